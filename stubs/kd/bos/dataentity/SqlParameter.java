// Stand-in for the platform's kd.bos.dataentity.SqlParameter: a named, typed SQL parameter.
package kd.bos.dataentity;

public class SqlParameter {
    public final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.value = value;
    }
}
