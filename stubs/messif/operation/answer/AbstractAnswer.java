/*
 * Stand-in for the outside library's kNN answer (no registry serves it): a record with the query's
 * ID, the answer records, their ascending distances and their count.
 */
package messif.operation.answer;

import java.util.LinkedHashMap;

import messif.data.DataObject;
import messif.record.RecordImpl;

public class AbstractAnswer extends RecordImpl {

    private static final long serialVersionUID = 1L;

    public AbstractAnswer(String queryId, DataObject[] records, float[] distances) {
        super(new LinkedHashMap<>());
        getMap().put("queryObj_id", queryId);
        getMap().put("answer_records", records);
        getMap().put("answer_distances", distances);
        getMap().put("answer_count", records.length);
    }
}
