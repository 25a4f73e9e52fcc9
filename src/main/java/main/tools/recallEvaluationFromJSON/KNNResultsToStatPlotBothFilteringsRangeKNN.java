/*
 * Measures, per bucket of ground-truth distance, how many true neighbours each approximate result
 * file preserves, for every JSON file in a folder. main sends stdout to one CSV and stderr to a
 * second. evaluate loads the ground truth limited to k=30 and distances below 0.5. For each file,
 * evaluateAndPrintInfo builds a fresh Histogram, logs each query's distance computations and time
 * to stderr, and fills the buckets. Once all of the file's queries are processed, it prints the
 * histogram after a header naming the file.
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

public class KNNResultsToStatPlotBothFilteringsRangeKNN {

    /**
     * The same width is passed to the Histogram constructor and to roundDown, so bucket keys and
     * bucket layout agree.
     */
    public static final Float HISTOGRAM_INTERVAL_WIDTH = 0.02f;
    public static final Float MAX_DISTANCE_FOR_HISTOGRAM_INIT = 0.5f;

    public static void main(String[] args) throws FileNotFoundException {
        String groundTruthPath = "c:\\Datasets\\proteins\\490000dataset\\ground_truth.json";
        
        
        
        String folder = "h:\\Skola\\2020\\09_Proteiny\\results_490000\\GESAMT new\\";
        String output = folder + "GraphPerDists.csv";
        System.setOut(new PrintStream(output));
        System.setErr(new PrintStream(output + "_distsComps.csv"));

        Integer k = 30;
        // Both limits trim the ground truth: each query keeps at most 30 neighbours, all at
        // distance below 0.5.
        float range = 0.5f;
        
        evaluate(System.out, groundTruthPath, folder, k, range);
    }

    private static void evaluate(PrintStream ps, String groundTruthPath, String folder, Integer k, float range) {
        File[] files = new File(folder).listFiles((File dir, String name) -> new File(dir, name).isFile() && name.endsWith("json"));

        KNNResults groundTruth = new KNNResults(groundTruthPath, k, range);

        for (int i = 0; i < files.length; i++) {
            // Approximate files are loaded without k or range limits, so every record they hold
            // counts.
            KNNResults approxQueries = new KNNResults(files[i].getAbsolutePath());
            evaluateAndPrintInfo(ps, groundTruth, approxQueries, files[i].getName());
        }
    }

    private static void evaluateAndPrintInfo(PrintStream ps, KNNResults groundTruth, KNNResults approxEvaluation, String fileName) {
        List<DataObject> approxEvaluatedQueries = approxEvaluation.getEvaluatedQueries();

        System.err.println();
        System.err.println(fileName);
        
        Histogram histogram = new Histogram(MAX_DISTANCE_FOR_HISTOGRAM_INIT, HISTOGRAM_INTERVAL_WIDTH);

        for (int i = 0; i < approxEvaluatedQueries.size(); i++) {

            DataObject approxQuery = approxEvaluatedQueries.get(i);
            
            // Stderr rows are semicolon-separated: query ID, distance computations and time,
            // printed as null when statistics are missing.
            System.err.print("Query:;" + approxQuery.getField(KNNResults.FIELD_QUERY_ID));
            System.err.print(";Distance computations:;" + KNNResults.getDistanceComputations(approxQuery));
            System.err.println(";Time:;" + KNNResults.getTime(approxQuery));
            
            
            DataObject groundTruthQuery = groundTruth.getEvaluatedQueryById(approxQuery.getField(KNNResults.FIELD_QUERY_ID, String.class));
            if (groundTruthQuery == null) {
                Logger.getLogger(KNNResultsToStatPlotBothFilteringsRangeKNN.class.getName()).log(Level.SEVERE, "Invalid approx query: {0}", approxQuery.getField(KNNResults.FIELD_QUERY_ID, String.class));
                continue;
            }
            List<String> approxQueryResult = Tools.getIDs(approxQuery.getField(KNNResults.FIELD_RECORDS, DataObject[].class));
            DataObject[] nearestNeighbours = groundTruthQuery.getField(KNNResults.FIELD_RECORDS, DataObject[].class);
            // dists is indexed in parallel with nearestNeighbours; KNNResults trims both to the
            // same length.
            float[] dists = groundTruthQuery.getField(KNNResults.FIELD_DISTANCES, float[].class);

            for (int j = 0; j < nearestNeighbours.length; j++) {
                String groundTruthNN = nearestNeighbours[j].getID();

                // Every true neighbour raises the ground-truth count of its distance bucket, and
                // the preserved count only when the approximate answer also contains it. The ratio
                // per bucket is therefore recall at that distance.
                HistogramValue histogramValue = histogram.getHistogramValue(Histogram.roundDown(dists[j], HISTOGRAM_INTERVAL_WIDTH));
                histogramValue.incNumberOfGroundTruthDists();

                if (approxQueryResult.contains(groundTruthNN)) {
                    histogramValue.incNumberOfPreservedDists();
                }
            }
        }
        // Printed after the loop, so the header and histogram of one file stay together.
        ps.println(fileName + ";");
        histogram.printHistogram(ps);
        ps.flush();
        System.err.flush();
    }
}
