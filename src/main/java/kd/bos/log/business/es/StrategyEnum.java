package kd.bos.log.business.es;

/**
 * The rules that open the next log index; the value is stored in t_log_index.fstrategy.
 */
public enum StrategyEnum {
    NO_ONE("none"),
    TIME("time"),
    CAPACITY("capacity"),
    TIMEWITHCAPACITY("timewithcapacity");

    private final String value;

    StrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
