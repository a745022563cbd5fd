package kd.bos.log.business.etl.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description: ETL作业编码
 */
public class GenIDUtils {

    /**
     * yyyyMMdd of start and a four-digit sequence: one more than lastCode's when lastCode is of the
     * same day, else 0001.
     */
    public static String nextID(Date start, String lastCode) {
        String day = new SimpleDateFormat("yyyyMMdd").format(start);
        int sequence = lastCode != null && lastCode.startsWith(day) ? Integer.parseInt(lastCode.substring(day.length())) + 1 : 1;
        return day + String.format("%04d", sequence);
    }
}
