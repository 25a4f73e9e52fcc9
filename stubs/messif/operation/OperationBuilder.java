/*
 * Stand-in for the outside library's operation builder (no registry serves it): collects named
 * parameters and builds the operation, which fails on a parameter the operation does not take or a
 * missing one.
 */
package messif.operation;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class OperationBuilder<T> {

    private final Class<T> type;
    private final Map<String, Object> params = new HashMap<>();
    private boolean checkFields = false;

    private OperationBuilder(Class<T> type) {
        this.type = type;
    }

    public static <T> OperationBuilder<T> create(Class<T> type) {
        return new OperationBuilder<>(type);
    }

    public OperationBuilder<T> addParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public OperationBuilder<T> checkFields(boolean checkFields) {
        this.checkFields = checkFields;
        return this;
    }

    /** The operation's constructor takes the parameters it knows out of the map it is given. */
    public T build() {
        Map<String, Object> left = new HashMap<>(params);
        T ret;
        try {
            ret = type.getConstructor(Map.class, boolean.class).newInstance(left, checkFields);
        } catch (InvocationTargetException ex) {
            throw new IllegalArgumentException(ex.getCause().getMessage(), ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(type.getName() + " is not an operation", ex);
        }
        if (!left.isEmpty()) {
            throw new IllegalArgumentException(type.getSimpleName() + " takes no parameters " + left.keySet());
        }
        return ret;
    }

    /** Takes the parameter out of the map; a required one must be there. */
    public static Object take(Map<String, Object> params, String name, boolean required) {
        Object ret = params.remove(name);
        if (ret == null && required) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return ret;
    }
}
