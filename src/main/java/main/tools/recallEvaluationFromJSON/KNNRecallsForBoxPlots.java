/*
 * Computes per-query recall of approximate kNN answers against a ground truth for every JSON
 * result file in a folder. It writes a header row naming each file, then one "queryId;recall" row
 * per query. main redirects standard output and error to CSV files. evaluate then loads the ground
 * truth once, cut to k records, and parses each result file with no limits. Both go to
 * evaluateAndPrintInfo, which matches queries by ID and counts shared neighbour IDs.
 */
package main.tools.recallEvaluationFromJSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import main.tools.Tools;

import messif.data.DataObject;

public class KNNRecallsForBoxPlots {

    public static void main(String[] args) throws FileNotFoundException {
        String groundTruthPath = "c:\\Datasets\\proteins\\490000dataset\\ground_truths\\ground_truth_queries_1001_random_block_ALL_to_use.txt";
        String folder = "h:\\Skola\\2020\\09_Proteiny\\results_490000\\resultsOnSketches_other_k_NN\\1000\\";
        String output = folder + "BoxPots.csv";
        System.setOut(new PrintStream(output));
        System.setErr(new PrintStream(output + "_distsComps.csv"));


        Integer k = 100;
        // A negative range makes KNNResults treat the range as unlimited, so only k trims the
        // ground-truth answers.
        float range = -1.0f;

        evaluate(System.out, groundTruthPath, folder, k, range);
    }

    private static void evaluate(PrintStream ps, String groundTruthPath, String folder, Integer k, float range ) {
        // Keeps only regular files whose names end in "json", so the CSV outputs written into the
        // same folder are not picked up.
        File[] files = new File(folder).listFiles((File dir, String name) -> new File(dir, name).isFile() && name.endsWith("json"));

        KNNResults groundTruth = new KNNResults(groundTruthPath, k, range);

        for (int i = 0; i < files.length; i++) {
            KNNResults approxQueries = new KNNResults(files[i].getAbsolutePath());
            evaluateAndPrintInfo(ps, groundTruth, approxQueries, files[i].getName());
        }
    }

    private static void evaluateAndPrintInfo(PrintStream ps, KNNResults groundTruth, KNNResults approxEvaluation, String fileName) {
        List<DataObject> approxEvaluatedQueries = approxEvaluation.getEvaluatedQueries();

        System.err.println("\n" + fileName);
        ps.println("\n" + fileName + ";");
        
        for (int i = 0; i < approxEvaluatedQueries.size(); i++) {
            DataObject approxQuery = approxEvaluatedQueries.get(i);
            DataObject groundTruthQuery = groundTruth.getEvaluatedQueryById(approxQuery.getField(KNNResults.FIELD_QUERY_ID, String.class));
            // A query missing from the ground truth is logged and skipped, so it produces no row.
            if (groundTruthQuery == null) {
                Logger.getLogger(KNNRecallsForBoxPlots.class.getName()).log(Level.SEVERE, "Invalid approx query: {0}", approxQuery.getField(KNNResults.FIELD_QUERY_ID, String.class));
                continue;
            }
            List<String> approxQueryResult = Tools.getIDs(approxQuery.getField(KNNResults.FIELD_RECORDS, DataObject[].class));
            DataObject[] trueNN = groundTruthQuery.getField(KNNResults.FIELD_RECORDS, DataObject[].class);

            int found = 0;
            for (int j = 0; j < trueNN.length; j++) {
                String groundTruthNN = trueNN[j].getID();

                // List.contains is a linear scan, so each query costs the product of both answer
                // lengths.
                if (approxQueryResult.contains(groundTruthNN)) {
                    found++;
                }
            }
            // Recall is the share of true neighbours found; e.g. 73 of 100 gives 0.73. An empty
            // ground-truth answer gives 0f/0, which is NaN in float arithmetic.
            float recall = ((float) found) / trueNN.length;
            ps.println(approxQuery.getField(KNNResults.FIELD_QUERY_ID) + ";" + recall);
        }
        ps.flush();
        System.err.flush();
    }
}
