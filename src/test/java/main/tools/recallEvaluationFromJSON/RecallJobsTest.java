/*
 * Tests the jobs that turn kNN answers on sketches into recall tables and distance histograms, and
 * the classes beneath them. The main test is a chain on disk. Queries and data for six sketch
 * lengths go to EvaluateQueriesOnSketches, and its 2560-bit answer file is then copied into the
 * folders read by KNNRecallsForBoxPlots and by KNNResultsToStatPlotBothFilteringsRangeKNN, each
 * run against a ground truth written here. The smaller tests check how KNNResults cuts answers by
 * k and range, how Histogram rounds to bucket bounds, and how KNNOnSketchesEvaluator orders and
 * breaks ties.
 */
package main.tools.recallEvaluationFromJSON;

import static main.tools.TestIO.capture;
import static main.tools.TestIO.object;
import static main.tools.TestIO.read;
import static main.tools.TestIO.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import main.tools.Tools;
import main.tools.sketches.EvaluateQueriesOnSketches;
import messif.data.DataObject;
import messif.record.Record;
import sf.knnEvaluations.KNNOnSketchesEvaluator;

class RecallJobsTest {

    /**
     * The trailing separator on these folders lets file names be appended directly, as with
     * BoxPots.csv and GraphPerDists.csv.
     */
    private static final String BOX_PLOTS = "h:\\Skola\\2020\\09_Proteiny\\results_490000\\resultsOnSketches_other_k_NN\\1000\\";
    private static final String HISTOGRAMS = "h:\\Skola\\2020\\09_Proteiny\\results_490000\\GESAMT new\\";

    /**
     * Builds one answer line with a record per ID, the distances in Arrays.toString form, and a
     * count equal to the number of IDs; ids and distances are expected to have equal length.
     */
    private static String answer(String queryId, String[] ids, float[] distances) {
        StringBuilder records = new StringBuilder();
        for (String id : ids) {
            records.append(records.length() == 0 ? "" : ",").append("{\"_id\":\"").append(id).append("\"}");
        }
        return "{\"queryObj_id\":\"" + queryId + "\",\"answer_records\":[" + records + "],\"answer_distances\":"
                + java.util.Arrays.toString(distances) + ",\"answer_count\":" + ids.length + "}";
    }

    @Test
    void answersOnSketchesGiveRecallsAndHistograms() throws Exception {
        Random random = new Random(2);
        // One Random with seed 2 feeds all six lengths, so each file's values depend on the loop
        // order.
        for (int length : new int[]{256, 512, 1024, 1536, 2048, 2560}) {
            String field = "sk" + length + "_long";
            write("c:\\Datasets\\proteins\\490000dataset\\queries\\512\\Queries_1001_withDists_sk" + length + "b.json",
                    object("q0", field, random.longs(length / 64).toArray()), object("q1", field, random.longs(length / 64).toArray()));
            String[] data = new String[6];
            for (int i = 0; i < data.length; i++) {
                // d5 is a fresh long array and therefore all zeros; the other objects are random.
                data[i] = object("d" + i, field, i == 5 ? new long[length / 64] : random.longs(length / 64).toArray());
            }
            write("c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\512\\results_512_sk" + length + "b.json", data);
        }
        capture(false, () -> EvaluateQueriesOnSketches.main(new String[0]));

        String results = "h:\\Skola\\2020\\09_Proteiny\\results_490000\\resultsOnSketches_other_k_NN\\5000\\results_512_sk2560b.json";
        List<DataObject> answers = Tools.getObjects(results);
        assertEquals(2, answers.size());
        DataObject q1 = answers.get(1);
        assertEquals("q1", q1.getField("queryObj_id", String.class));
        // There are six records, all the data objects, so k cuts nothing here.
        assertEquals(6, q1.getField("answer_count", Integer.class));
        float[] distances = q1.getField("answer_distances", float[].class);
        for (int j = 1; j < distances.length; j++) {
            assertTrue(distances[j - 1] <= distances[j]);
        }
        // d5 is all zeros: its distance is the query's cardinality
        long[] query = Tools.getSketchesWithId("c:\\Datasets\\proteins\\490000dataset\\queries\\512\\Queries_1001_withDists_sk2560b.json", "sk2560_long").get("q1");
        int d5 = Tools.getIDs(q1.getField("answer_records", DataObject[].class)).indexOf("d5");
        // With d5 all zeros, XOR leaves the query itself, so the Hamming distance equals the
        // query's number of set bits.
        assertEquals(new sf.objects.impl.Sketch(query).getCardinality(), distances[d5]);

        // recalls: the ground truth names d0 and one object that no answer holds
        Files.createDirectories(Paths.get(BOX_PLOTS));
        Files.copy(Paths.get(results), Paths.get(BOX_PLOTS, "sk2560.json"), StandardCopyOption.REPLACE_EXISTING);
        // qX is absent from the ground truth, so this file gets a heading but no query line.
        write(BOX_PLOTS + "/unknown.json", answer("qX", new String[]{"d0"}, new float[]{0}));
        write("c:\\Datasets\\proteins\\490000dataset\\ground_truths\\ground_truth_queries_1001_random_block_ALL_to_use.txt",
                answer("q0", new String[]{"d0", "zz"}, new float[]{0.1f, 0.2f}), answer("q1", new String[]{"d1"}, new float[]{0.1f}));
        capture(false, () -> KNNRecallsForBoxPlots.main(new String[0]));
        String recalls = read(BOX_PLOTS + "BoxPots.csv");
        // q0 finds d0 but not zz, which no data object holds, giving 1 of 2 = 0.5. q1's only
        // ground-truth object, d1, is among its six answers, giving 1.0.
        assertTrue(recalls.contains("\nsk2560.json;\nq0;0.5\nq1;1.0\n"), recalls);
        assertTrue(recalls.contains("\nunknown.json;\n"), recalls);
        assertFalse(recalls.contains("qX"), recalls);

        // histogram: ground truth cut to the distances below 0.5; 0.06 opens its own bucket
        Files.createDirectories(Paths.get(HISTOGRAMS));
        Files.copy(Paths.get(results), Paths.get(HISTOGRAMS, "sk2560.json"), StandardCopyOption.REPLACE_EXISTING);
        // Only q0 is in this ground truth; the distances 0.5 and 0.7 fall outside the cut.
        write("c:\\Datasets\\proteins\\490000dataset\\ground_truth.json",
                answer("q0", new String[]{"d0", "d1", "d2", "zz", "d3", "d4"}, new float[]{0, 0.01f, 0.06f, 0.49f, 0.5f, 0.7f}));
        capture(false, () -> KNNResultsToStatPlotBothFilteringsRangeKNN.main(new String[0]));
        String[] histogram = read(HISTOGRAMS + "GraphPerDists.csv").split("\n");
        // There is a heading and 25 buckets of width 0.02, from 0.0 to 0.48, each printing the
        // ground-truth count and then the preserved count. 0 and 0.01 both round to 0.0, and d0
        // and d1 are answered, giving 2;2. d2 fills 0.06, giving 1;1. zz at 0.49 lands in 0.48 but
        // is never answered, giving 1;0.
        assertEquals(26, histogram.length);
        assertEquals(List.of("sk2560.json;", "0.0;2;2", "0.02;0;0", "0.04;0;0", "0.06;1;1"), List.of(histogram).subList(0, 5));
        assertEquals("0.48;1;0", histogram[25]);
        String comps = read(HISTOGRAMS + "GraphPerDists.csv_distsComps.csv");
        // The answers made by the sketch job carry no computation count or time, and the expected
        // line shows both printed as null.
        assertTrue(comps.contains("Query:;q1;Distance computations:;null;Time:;null"), comps);
    }

    @Test
    void resultsAreCutByKAndRange() throws Exception {
        write("cut.json", answer("q", new String[]{"a", "b", "c", "d"}, new float[]{0.1f, 0.3f, 0.5f, 0.7f}));
        // Range 0.5 keeps 0.1 and 0.3 but not 0.5 itself, so the range bound is exclusive; k = 10
        // cuts nothing.
        assertArrayEquals(new float[]{0.1f, 0.3f}, new KNNResults("cut.json", 10, 0.5f).getEvaluatedQueryById("q").getField(KNNResults.FIELD_DISTANCES, float[].class));
        DataObject byK = new KNNResults("cut.json", 1, 0.5f).getEvaluatedQueries().get(0);
        assertEquals(1, byK.getField(KNNResults.FIELD_ANSWER_COUNT, Integer.class));
        assertEquals("a", byK.getField(KNNResults.FIELD_RECORDS, DataObject[].class)[0].getID());
        // A negative range is read as no range: it becomes Float.MAX_VALUE and all four answers
        // stay.
        KNNResults negative = new KNNResults("cut.json", 10, -1f);
        assertEquals(Float.MAX_VALUE, negative.getRange());
        assertEquals(4, negative.getEvaluatedQueries().get(0).getField(KNNResults.FIELD_ANSWER_COUNT, Integer.class));
        // an answer nested in result -> opAnswer keeps the query ID it holds
        write("nested.json", "{\"result\":{\"opAnswer\":" + answer("n", new String[]{"e"}, new float[]{0.2f}) + "}}");
        assertEquals("e", new KNNResults("nested.json").getEvaluatedQueryById("n").getField(KNNResults.FIELD_RECORDS, DataObject[].class)[0].getID());
    }

    @Test
    void histogramBucketsAtTheirBounds() {
        // 0.06 is its own bucket bound and is not pushed down to 0.04 by float error in 0.06 /
        // 0.02; 0.0399 falls to 0.02, and 0.1 stays 0.1.
        assertEquals(0.06f, Histogram.roundDown(0.06f, 0.02f));
        assertEquals(0.02f, Histogram.roundDown(0.0399f, 0.02f));
        assertEquals(0.1f, Histogram.roundDown(0.1f, 0.02f));
        // The buckets below the first argument, 0.0, 0.02 and 0.04, exist from the start and are
        // printed even when empty; 0.3 lies beyond them and is created when asked for.
        Histogram histogram = new Histogram(0.06f, 0.02f);
        histogram.getHistogramValue(Histogram.roundDown(0.3f, 0.02f)).incNumberOfGroundTruthDists();
        histogram.getHistogramValue(Histogram.roundDown(0.04f, 0.02f)).incNumberOfPreservedDists();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        histogram.printHistogram(new PrintStream(out, true));
        // Printing goes by ascending bound, each line as bound;ground-truth count;preserved count.
        assertEquals("0.0;0;0\n0.02;0;0\n0.04;0;1\n0.3;1;0\n", out.toString());
    }

    @Test
    void knnAnswersAreAscendingWithTiesInDataOrder() throws Exception {
        Map<String, long[]> data = new LinkedHashMap<>();
        data.put("two", new long[]{0b11});
        data.put("oneA", new long[]{0b01});
        data.put("oneB", new long[]{0b10});
        data.put("zero", new long[]{0});
        Map<String, long[]> queries = new LinkedHashMap<>();
        queries.put("second", new long[]{0b11});
        queries.put("first", new long[]{0});
        // k = 3 of four data objects. Answers come back in the queries' insertion order, so index
        // 1 holds the query named first.
        List<Record> answers = new KNNOnSketchesEvaluator(queries, data, 4).evaluateAsRecords(3);
        DataObject first = (DataObject) answers.get(1);
        assertEquals("second", ((DataObject) answers.get(0)).getField("queryObj_id", String.class));
        assertEquals(List.of("zero", "oneA", "oneB"), Tools.getIDs(first.getField("answer_records", DataObject[].class)));
        // Against 0, zero is at distance 0 and oneA and oneB are at 1 each; the tie keeps data
        // order, and two, at distance 2, is cut by k.
        assertArrayEquals(new float[]{0, 1, 1}, first.getField("answer_distances", float[].class));
        assertEquals(3, first.getField("answer_count", Integer.class));
    }
}
