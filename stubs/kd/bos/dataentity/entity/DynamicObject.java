// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: an entity's properties.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    public final String entity;
    public final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public Object get(String property) {
        return values.get(property);
    }

    public String getString(String property) {
        return values.get(property) == null ? null : values.get(property).toString();
    }
}
