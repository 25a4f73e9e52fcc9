/*
 * Runs kNN search with k=5000 on sketches for every pivot count and sketch length pair, writing
 * each answer set as records to its own JSON file. main builds the query, data and output paths
 * from the two parameter lists. evaluate replaces stdout with the output file and loads query and
 * data sketches keyed by ID. It then runs KNNOnSketchesEvaluator, prints the records and closes
 * the stream. The calls must run one after another, since each replaces System.out.
 */
package main.tools.sketches;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import main.tools.Tools;

import messif.algorithm.AlgorithmMethodException;
import messif.record.Record;

import sf.knnEvaluations.KNNOnSketchesEvaluator;

public class EvaluateQueriesOnSketches {

    public static void main(String[] args) throws AlgorithmMethodException, NoSuchMethodException, FileNotFoundException {

        String[] skLengths = {"256", "512", "1024", "1536", "2048", "2560"};
        String[] pivotCounts = {"512"};

        int k = 5000;
        for (String pivotCount : pivotCounts) {
            for (String skLength : skLengths) {
                String queryPath = "c:\\Datasets\\proteins\\490000dataset\\queries\\" + pivotCount + "\\Queries_1001_withDists_sk" + skLength + "b.json";
                String dataPath = "c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\" + pivotCount + "\\results_" + pivotCount + "_sk" + skLength + "b.json";

                // The output folder includes k in its path; new PrintStream throws
                // FileNotFoundException if the file cannot be created there.
                String output = "h:\\Skola\\2020\\09_Proteiny\\results_490000\\resultsOnSketches_other_k_NN\\" + k + "\\results_" + pivotCount + "_sk" + skLength + "b.json";
                evaluate(queryPath, dataPath, output, k, skLength);

            }
        }
    }

    private static void evaluate(String queryPath, String dataPath, String output, int k, String skLength) throws FileNotFoundException, AlgorithmMethodException, NoSuchMethodException {
        // Standard output is replaced on each call, so each combination gets its own file, closed at the end.
        System.setOut(new PrintStream(output));

        // The same field name, e.g. "sk512_long", is read from both queries and data, so both
        // files must hold sketches of this length.
        String sketchFieldName = "sk" + skLength + "_long";
        Map<String, long[]> queries = Tools.getSketchesWithId(queryPath, sketchFieldName);
        Map<String, long[]> data = Tools.getSketchesWithId(dataPath, sketchFieldName);

        Logger.getLogger(EvaluateQueriesOnSketches.class.getName()).log(Level.INFO, "Starting evaluation of {0}NN queries on sketches of length {1}", new Object[]{k, skLength});

        KNNOnSketchesEvaluator evaluator = new KNNOnSketchesEvaluator(queries, data, 20);

        List<Record> results = evaluator.evaluateAsRecords(k);

        Logger.getLogger(EvaluateQueriesOnSketches.class.getName()).log(Level.INFO, "The evaluation of {0}NN queries on sketches of length {1} is finished. Printing, now.", new Object[]{k, skLength});

        Tools.printRecords(System.out, results.iterator());

        // Closing ends this combination's file. The Logger calls are unaffected, since the default
        // console handler writes to stderr.
        System.out.close();
    }
}
