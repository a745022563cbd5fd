// Stand-in for the platform's kd.bos.id.ID: unique longs that increase, also from run to run.
package kd.bos.id;

public class ID {
    private static long last;

    public static synchronized long genLongId() {
        last = Math.max(last + 1, System.currentTimeMillis() * 1000);
        return last;
    }
}
