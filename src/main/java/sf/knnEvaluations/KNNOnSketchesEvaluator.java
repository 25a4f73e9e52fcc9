/*
 * Answers kNN queries by scanning every data sketch with the Hamming distance, running one task
 * per query on a fixed thread pool. The results are collected in the query map's order. The data
 * map is split into parallel ID and sketch arrays once, in the constructor, and all tasks then
 * read them without writing.
 */
package sf.knnEvaluations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import messif.algorithm.AlgorithmMethodException;
import messif.data.DataObject;
import messif.distance.impl.HammingDistanceLongs;
import messif.operation.answer.AbstractAnswer;
import messif.record.Record;
import messif.record.RecordImpl;

/**
 * Evaluates kNN queries on sketches by the Hamming distance, scanning all data sketches.
 */
public class KNNOnSketchesEvaluator {

    private final Map<String, long[]> queries;
    private final String[] dataIds;
    private final long[][] dataSketches;
    private final int threads;

    public KNNOnSketchesEvaluator(Map<String, long[]> queries, Map<String, long[]> data, int threads) {
        this.queries = queries;
        // evaluate maps a sketch index back to its ID through dataIds, so index i of both arrays
        // must belong to the same entry of the data map.
        this.dataIds = data.keySet().toArray(new String[0]);
        this.dataSketches = data.values().toArray(new long[0][]);
        this.threads = threads;
    }

    /**
     * One answer record a query, in query order, holding its k nearest data sketches; sketches at
     * the same distance come in data order.
     */
    public List<Record> evaluateAsRecords(int k) throws AlgorithmMethodException {
        // A new pool is made for each call and shut down in the finally block, so no threads
        // outlive the call.
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            List<Future<Record>> answers = new ArrayList<>();
            for (Map.Entry<String, long[]> query : queries.entrySet()) {
                answers.add(pool.submit(() -> evaluate(query.getKey(), query.getValue(), k)));
            }
            List<Record> ret = new ArrayList<>();
            // Waiting on the futures in submission order keeps the answers in query order,
            // whatever order the tasks finish in.
            for (Future<Record> answer : answers) {
                ret.add(answer.get());
            }
            return ret;
        } catch (InterruptedException | ExecutionException ex) {
            throw new AlgorithmMethodException("Evaluation of kNN queries failed", ex);
        } finally {
            pool.shutdown();
        }
    }

    private Record evaluate(String queryId, long[] query, int k) {
        HammingDistanceLongs hamming = new HammingDistanceLongs();
        // the distance in the upper half, the data index in the lower half: sorting orders by both
        long[] keys = new long[dataSketches.length];
        for (int i = 0; i < keys.length; i++) {
            // Packing needs an integer distance and a non-negative index below 2^31. For example,
            // distance 3 at index 5 gives 3 << 32 | 5; after sorting, the low half gives back
            // index 5 and the high half gives back distance 3.
            keys[i] = (long) hamming.getDistance(query, dataSketches[i]) << 32 | i;
        }
        Arrays.sort(keys);
        // When k is larger than the data, every data sketch is returned.
        int count = Math.min(k, keys.length);
        DataObject[] records = new DataObject[count];
        float[] distances = new float[count];
        for (int j = 0; j < count; j++) {
            records[j] = new RecordImpl(Map.of(DataObject.ID_FIELD, dataIds[(int) keys[j]]));
            distances[j] = keys[j] >>> 32;
        }
        return new AbstractAnswer(queryId, records, distances);
    }
}
