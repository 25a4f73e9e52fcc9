/*
 * Stand-in for the outside library's k-nearest-neighbour operation (no registry serves it). The
 * distance function and the approximation type are optional.
 */
package messif.operation.search;

import java.util.Map;

import messif.data.DataObject;
import messif.distance.DistanceFunc;
import messif.operation.OperationBuilder;

public class KNNOperation {

    public final int k;
    public final DistanceFunc<DataObject> distanceFunction;
    public final DataObject queryRecord;

    @SuppressWarnings("unchecked")
    public KNNOperation(Map<String, Object> params, boolean checkFields) {
        this.k = (Integer) OperationBuilder.take(params, "k", true);
        this.distanceFunction = (DistanceFunc<DataObject>) OperationBuilder.take(params, "distance_function", false);
        OperationBuilder.take(params, "approx_type", false);
        this.queryRecord = (DataObject) OperationBuilder.take(params, "query_record", true);
    }
}
