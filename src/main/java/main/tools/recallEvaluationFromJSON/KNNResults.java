/*
 * Loads evaluated kNN queries from a JSON file and rewrites each into a flat record. Each answer
 * is cut to at most k objects whose distances fall below range. The shorter constructors chain to
 * the three-argument one, which parses the file with Tools.getObjects and then replaces the list
 * in consolidateRestriction. Callers read the result through getEvaluatedQueries or look up one
 * query by ID. Two static helpers read fields of a query's statistics record.
 */
package main.tools.recallEvaluationFromJSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import main.tools.Tools;

import messif.data.DataObject;
import messif.record.RecordImpl;

public class KNNResults {

    public static final String FIELD_DISTANCES = "answer_distances";
    public static final String FIELD_RECORDS = "answer_records";
    public static final String FIELD_QUERY_ID = "queryObj_id";
    public static final String FIELD_ANSWER_COUNT = "answer_count";
    private List<DataObject> evaluatedQueries;
    private int k;
    private float range;

    public KNNResults(String filePath) {
        // Integer.MAX_VALUE as k leaves the answer count uncapped; the chained range of
        // Float.MAX_VALUE does the same for distances.
        this(filePath, Integer.MAX_VALUE);
    }

    public KNNResults(String filePath, int k) {
        this(filePath, k, Float.MAX_VALUE);
    }

    public KNNResults(String filePath, int k, float range) {
        Logger.getLogger(KNNResults.class.getName()).log(Level.INFO, "Parsing file {0}", filePath);
        evaluatedQueries = Tools.getObjects(filePath);
        // Any negative range is read as unlimited.
        if(range<0){
            range = Float.MAX_VALUE;
        }
        consolidateRestriction(k, range);
        this.k = k;
        this.range = range;
    }

    private void consolidateRestriction(int k, float range) {
        List<DataObject> newAnswers = new ArrayList<>();

        for (DataObject query : evaluatedQueries) {
            String queryId = query.getField(KNNResults.FIELD_QUERY_ID, String.class);
            if (queryId == null) {
                // without a query ID, the answer is nested in result -> opAnswer, which holds the ID
                query = query.getField("result", DataObject.class);
                if (query != null) {
                    query = query.getField("opAnswer", DataObject.class);
                    // The nested opAnswer record replaces the outer one, so its map is the one
                    // copied below.
                    queryId = query.getField(KNNResults.FIELD_QUERY_ID, String.class);
                }
            }
            DataObject[] objs = query.getField(KNNResults.FIELD_RECORDS, DataObject[].class);
            float[] dists;
            int pos;
            // An empty answer skips reading the distance field, so such a record needs no
            // distances.
            if (objs.length == 0) {
                dists = new float[0];
                pos = 0;
            } else {
                dists = query.getField(KNNResults.FIELD_DISTANCES, float[].class);
                // binarySearch needs distances sorted ascending. E.g. dists {0.1,0.3,0.5} with
                // range 0.4 returns -3, so the insertion point 2 keeps two records. If a distance
                // equals range exactly, its index is kept as the cut, so that record is excluded.
                // With Float.MAX_VALUE the cut is the array length.
                pos = Arrays.binarySearch(dists, range);
                if (pos < 0) {
                    pos = Math.abs(pos) - 1;
                }
                // k then caps the cut; e.g. k=1 keeps only the first record even if more fall in
                // range.
                pos = Math.min(k, pos);
            }

            float[] newDists = getFirstFloats(pos, dists);
            DataObject[] newObjs = getFirstObjects(pos, objs);

            // Copying the original map keeps other fields such as statistics; the four answer
            // fields are then overwritten with the trimmed values.
            Map<String, Object> newAnswer = new HashMap<>(query.getMap());
            newAnswer.put(KNNResults.FIELD_RECORDS, newObjs);
            newAnswer.put(KNNResults.FIELD_DISTANCES, newDists);
            newAnswer.put(KNNResults.FIELD_QUERY_ID, queryId);
            // The answer count reflects the trimmed length, not the original one.
            newAnswer.put(KNNResults.FIELD_ANSWER_COUNT, newObjs.length);
            newAnswers.add(new RecordImpl(newAnswer));

        }

        this.evaluatedQueries = newAnswers;
    }

    public List<DataObject> getEvaluatedQueries() {
        return evaluatedQueries;
    }

    public int getK() {
        return k;
    }

    public float getRange() {
        return range;
    }

    private DataObject[] getFirstObjects(int pos, DataObject[] objs) {
        DataObject[] ret = new DataObject[pos];
        System.arraycopy(objs, 0, ret, 0, ret.length);
        return ret;
    }

    private float[] getFirstFloats(int pos, float[] dists) {
        float[] ret = new float[pos];
        System.arraycopy(dists, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Returns null when the record has no "statistics" sub-record.
     */
    public static Integer getDistanceComputations(DataObject answer) {
        DataObject stats = answer.getField("statistics", DataObject.class);
        if(stats != null)
            return stats.getField("DistanceComputations", Integer.class);
        return null;
    }
    public static Integer getTime(DataObject answer) {
        DataObject stats = answer.getField("statistics", DataObject.class);
        if(stats != null)
            return stats.getField("OperationTime", Integer.class);
        return null;
    }

    /**
     * Linear scan returning the first record with an equal ID; with no match it logs a warning and
     * returns null.
     */
    public DataObject getEvaluatedQueryById(String id) {
        for (DataObject evaluatedQuery : evaluatedQueries) {
            String queryId = evaluatedQuery.getField(KNNResults.FIELD_QUERY_ID, String.class);
            if(queryId.equals(id))
                return evaluatedQuery;
        }
        Logger.getLogger(KNNResults.class.getName()).log(Level.WARNING, "Evaluated query object with ID {0} not found.", id);
        return null;

    }
}
