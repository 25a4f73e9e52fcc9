/*
 * Stand-in for the outside library's field distance (no registry serves it): compares one field of
 * two data objects by the given distance function.
 */
package messif.distance;

import java.util.List;

import messif.data.DataObject;

public class DataObjectDistanceFunc<T> implements DistanceFunc<DataObject> {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final DistanceFunc<T> fieldDistance;

    public DataObjectDistanceFunc(String fieldName, DistanceFunc<T> fieldDistance) {
        this.fieldName = fieldName;
        this.fieldDistance = fieldDistance;
    }

    /** The name of the field that this distance reads. */
    public String getFieldName() {
        return fieldName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public float getDistance(DataObject o1, DataObject o2) {
        return fieldDistance.getDistance((T) read(o1), (T) read(o2));
    }

    /** The field's value; a list read from a file comes as long[] when it holds integers, else float[]. */
    private Object read(DataObject object) {
        Object value = object.getField(fieldName);
        if (value instanceof List) {
            boolean integers = ((List<?>) value).stream().allMatch(v -> v instanceof Integer || v instanceof Long);
            return integers ? object.getField(fieldName, long[].class) : object.getField(fieldName, float[].class);
        }
        return value;
    }
}
