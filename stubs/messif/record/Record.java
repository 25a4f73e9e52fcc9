/*
 * Stand-in for the outside library's record type (no registry serves it): a record is a map of
 * named fields.
 */
package messif.record;

import java.io.Serializable;
import java.util.Map;

public interface Record extends Serializable {

    /** The fields of this record by name. */
    Map<String, Object> getMap();
}
