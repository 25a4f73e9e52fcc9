/*
 * Stand-in for the outside library's sequential scan (no registry serves it): keeps the inserted
 * records and answers a kNN query by measuring every one of them.
 */
package messif.algorithm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import messif.algorithm.Algorithm;
import messif.algorithm.AlgorithmMethodException;
import messif.data.DataObject;
import messif.distance.DataObjectDistanceFunc;
import messif.distance.DistanceFunc;
import messif.operation.answer.AbstractAnswer;
import messif.operation.crud.InsertOperation;
import messif.operation.search.KNNOperation;

public class SequentialScan extends Algorithm {

    private static final long serialVersionUID = 1L;

    private final DistanceFunc<DataObject> distanceFunc;
    private List<DataObject> records;

    @SuppressWarnings("unchecked")
    public SequentialScan(DistanceFunc distanceFunc) {
        this.distanceFunc = distanceFunc;
    }

    @Override
    public void init() {
        records = new ArrayList<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public AbstractAnswer evaluate(Object operation) throws AlgorithmMethodException, NoSuchMethodException {
        if (records == null) {
            throw new AlgorithmMethodException("The algorithm is not initialized", null);
        }
        if (operation instanceof InsertOperation) {
            InsertOperation insert = (InsertOperation) operation;
            for (DataObject record : insert.records) {
                if (insert.checkFields && distanceFunc instanceof DataObjectDistanceFunc
                        && record.getField(((DataObjectDistanceFunc<?>) distanceFunc).getFieldName()) == null) {
                    throw new AlgorithmMethodException("Record " + record.getID() + " lacks the field "
                            + ((DataObjectDistanceFunc<?>) distanceFunc).getFieldName(), null);
                }
            }
            records.addAll(Arrays.asList(insert.records));
            return null;
        }
        if (operation instanceof KNNOperation) {
            KNNOperation knn = (KNNOperation) operation;
            DistanceFunc<DataObject> func = knn.distanceFunction != null ? knn.distanceFunction : distanceFunc;
            float[] dists = new float[records.size()];
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                dists[i] = func.getDistance(knn.queryRecord, records.get(i));
                order.add(i);
            }
            // a stable sort: objects at the same distance keep their insertion order
            order.sort(Comparator.comparingDouble(i -> dists[i]));
            order = order.subList(0, Math.min(knn.k, order.size()));
            DataObject[] answer = new DataObject[order.size()];
            float[] answerDists = new float[order.size()];
            for (int i = 0; i < answer.length; i++) {
                answer[i] = records.get(order.get(i));
                answerDists[i] = dists[order.get(i)];
            }
            return new AbstractAnswer(knn.queryRecord.getID(), answer, answerDists);
        }
        throw new NoSuchMethodException("No method for " + operation.getClass().getName());
    }
}
