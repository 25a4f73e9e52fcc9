/*
 * Restores a serialized search algorithm from a file and loads the query objects. It then runs a
 * k-nearest-neighbour search for the first query and prints the answer as JSON on standard error.
 * The distance function compares the "sk194_long" field with a Hamming distance over longs, and it
 * is passed with the query rather than taken from the stored algorithm.
 */
package main.tools;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import messif.algorithm.Algorithm;
import messif.algorithm.AlgorithmMethodException;
import messif.data.DataObject;
import messif.distance.DataObjectDistanceFunc;
import messif.distance.DistanceFunc;
import messif.distance.impl.HammingDistanceLongs;
import messif.operation.OperationBuilder;
import messif.operation.answer.AbstractAnswer;
import messif.operation.params.ApproximateSearch;
import messif.operation.search.KNNOperation;
import messif.utility.json.JSONException;
import messif.utility.json.JSONWriter;

/**
 * Main class for running a kNN query on a stored algorithm.
 * 
 * 
 */
public class TMP {

    /** Class logger */
    public static final Logger LOG = Logger.getLogger(TMP.class.getName());

    /**
     * Program that restores a stored algorithm and evaluates a kNN query for the first query object
     *
     * @param args the program arguments
     * @throws java.io.IOException
     * @throws java.lang.NullPointerException
     * @throws java.lang.ClassNotFoundException
     */
    public static void main(String[] args) throws IOException, NullPointerException, ClassNotFoundException {

        String path = "h:\\Skola\\2020\\09_Proteiny\\algs\\sketchesOnly_64_from_512_sk194b.bin";
        String queriesPath = "c:\\Datasets\\proteins\\490000dataset\\queries\\512\\sketches_from64pivots\\Queries_1001_withDists_sk320b.json";

        Algorithm restoreFromFile = Algorithm.restoreFromFile(path);

        // The query list must not be empty, since get(0) below reads its first element.
        List<DataObject> queries = Tools.getObjects(queriesPath);


        DistanceFunc df = new HammingDistanceLongs();
        String fieldName = "sk194_long";
        // Wrapping the function makes the distance read only the named field of each object, so
        // queries need that field too.
        df = new DataObjectDistanceFunc(fieldName, df);

        // do search
        evaluateKNN(restoreFromFile, queries.get(0), 10, df, true);

    }// end

    /**
     * Do query for given Q and k and optionally print the answer.
     *
     * @param alg
     * @param query
     * @param k
     * @param distFunc
     * @param print whether the answer should be printed to the error output
     * @throws messif.utility.json.JSONException
     * @throws java.io.IOException
     */
    private static void evaluateKNN(Algorithm alg, DataObject query, int k, DistanceFunc distFunc, boolean print) throws JSONException, IOException {

        try {
            // The operation carries k, the distance function, the approximation type and the query
            // record. The named parameters must match what the kNN operation expects, or build
            // fails.
            KNNOperation knnQuery = OperationBuilder.create(KNNOperation.class)
                    .addParam("k", k)
                    .addParam("distance_function", distFunc)
                    .addParam("approx_type", ApproximateSearch.Type.ABS_OBJ_COUNT)
                    .addParam("query_record", query)
                    .build();
            // The answer is produced synchronously by the restored algorithm.
            AbstractAnswer knnAnswer = alg.evaluate(knnQuery);

            if (print) {
                JSONWriter.writeToJSON(System.err, knnAnswer, true);
            }

        } catch (AlgorithmMethodException | NoSuchMethodException ex) {
            // Evaluation failures are logged and swallowed, so nothing is printed for that query.
            // JSON and IO errors from printing still propagate to the caller.
            LOG.log(Level.SEVERE, null, ex);
        }
    }

}// end
