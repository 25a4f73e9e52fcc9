/*
 * Stand-in for the outside library's data object (no registry serves it): a record whose "_id"
 * field is its ID and whose fields are converted to the type that a caller asks for.
 */
package messif.data;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messif.record.Record;
import messif.record.RecordImpl;

public interface DataObject extends Record {

    String ID_FIELD = "_id";

    default String getID() {
        return getField(ID_FIELD, String.class);
    }

    default Object getField(String name) {
        return getMap().get(name);
    }

    default <T> T getField(String name, Class<T> type) {
        return getField(name, type, null);
    }

    /** The field converted to the type; the default when the object has no such field. */
    default <T> T getField(String name, Class<T> type, T defaultValue) {
        Object value = getMap().get(name);
        return value == null ? defaultValue : type.cast(convert(value, type));
    }

    /** A new object with the fields of the given one and the added field. */
    static DataObject addField(DataObject object, String name, Object value) {
        Map<String, Object> map = new LinkedHashMap<>(object.getMap());
        map.put(name, value);
        return new RecordImpl(map);
    }

    private static Object convert(Object value, Class<?> type) {
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (value instanceof Number && type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (value instanceof Record && Map.class.isAssignableFrom(type)) {
            return new ConcurrentHashMap<>(((Record) value).getMap());
        }
        if (value instanceof List && type.isArray()) {
            List<?> list = (List<?>) value;
            Object ret = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (type == long[].class) {
                    Array.setLong(ret, i, ((Number) item).longValue());
                } else if (type == float[].class) {
                    Array.setFloat(ret, i, ((Number) item).floatValue());
                } else {
                    Array.set(ret, i, item);
                }
            }
            return ret;
        }
        throw new ClassCastException("Cannot read " + value.getClass().getSimpleName() + " as " + type.getSimpleName());
    }
}
