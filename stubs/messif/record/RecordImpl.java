/*
 * Stand-in for the outside library's plain record (no registry serves it): a data object that
 * holds the given map of fields.
 */
package messif.record;

import java.util.Map;

import messif.data.DataObject;

public class RecordImpl implements DataObject {

    private final Map<String, Object> map;

    public RecordImpl(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Map<String, Object> getMap() {
        return map;
    }
}
