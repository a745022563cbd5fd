// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

public class Row {
    private final String[] names;
    private final Object[] values;

    public Row(String[] names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        return values[index] == null ? null : ((Number) values[index]).longValue();
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    /** The column is matched by name, ignoring case. */
    public String getString(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return getString(i);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
