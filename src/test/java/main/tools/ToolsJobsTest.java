/*
 * Runs command-line jobs of the tools package end to end. Each test writes inputs at the fixed
 * paths a job reads, calls its main, and then checks the files or captured standard output it
 * produces against values recomputed here, such as Hamming distances between random long-array
 * sketches. Inputs come from a Random seeded with 1, so reruns see the same data, but each value
 * depends on how many numbers earlier calls in the same test drew. Jobs are chained through the
 * disk: a file that one job stores is copied or read back before the next step.
 */
package main.tools;

import static main.tools.TestIO.capture;
import static main.tools.TestIO.object;
import static main.tools.TestIO.read;
import static main.tools.TestIO.write;
import static main.tools.TestIO.writeGzip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import main.tools.aquest.EvaluateMatrixOfDistancesForGivenLAOs;
import main.tools.aquest.EvaluateRandomMatrixOfDistances;
import main.tools.sketches.EvaluateIDimOfSketches;
import main.tools.sketches.StatsOfSketchCardinalities;
import messif.data.DataObject;

class ToolsJobsTest {

    /**
     * JUnit Jupiter makes a new test instance for each method by default, so every test starts
     * this seed-1 sequence afresh and its data do not depend on which tests ran before.
     */
    private final Random random = new Random(1);

    /**
     * Each long carries 64 bits, so sketch(4) is a 256-bit sketch and sketch(16) a 1024-bit one.
     */
    private long[] sketch(int longs) {
        return random.longs(longs).toArray();
    }

    /**
     * Counts differing bits with XOR and bitCount over a's length, so b must be at least as long;
     * for example 0b11 against 0b01 gives XOR 0b10 and a distance of 1.
     */
    private static int hamming(long[] a, long[] b) {
        int ret = 0;
        for (int i = 0; i < a.length; i++) {
            ret += Long.bitCount(a[i] ^ b[i]);
        }
        return ret;
    }

    @Test
    void seqScanIsBuiltStoredAndAnswersTheFirstQuery() throws Exception {
        String data = "c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\64_512\\results_512_sk194b.json";
        Path built = Paths.get("h:\\Skola\\2020\\09_Proteiny\\results_490000\\ALG_sketches_only\\sketchesOnly_32_from_512_sk194b.bin");
        // Twelve data objects of four longs each; the answer checked below keeps ten of them, so
        // two must be ranked out.
        String[] lines = new String[12];
        long[][] sketches = new long[12][];
        for (int i = 0; i < lines.length; i++) {
            sketches[i] = sketch(4);
            lines[i] = object("o" + i, "sk194_long", sketches[i]);
        }
        write(data, lines);
        long[] query = sketch(4);
        write("c:\\Datasets\\proteins\\490000dataset\\queries\\512\\sketches_from64pivots\\Queries_1001_withDists_sk320b.json",
                object("q0", "sk194_long", query), object("q1", "sk194_long", sketch(4)));

        // The job reads the data file written above and stores the built algorithm at the path
        // held in built; the copy that follows puts it under the name the next job restores,
        // replacing any earlier copy so that reruns do not fail.
        BuildSeqScanAlgorithm.main(new String[0]);
        Files.copy(built, Paths.get("h:\\Skola\\2020\\09_Proteiny\\algs\\sketchesOnly_64_from_512_sk194b.bin"), StandardCopyOption.REPLACE_EXISTING);
        // The captured output of TMP is saved as answer.json so that Tools.getObjects can parse it
        // back into a DataObject.
        write("answer.json", capture(true, () -> TMP.main(new String[0])));

        DataObject answer = Tools.getObjects("answer.json").get(0);
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            expected.add(i);
        }
        // List.sort is stable, so objects at equal Hamming distance stay in index order, which is
        // also their order in the data file; the job is expected to break ties the same way.
        expected.sort(Comparator.comparingInt(i -> hamming(query, sketches[i])));
        assertEquals("q0", answer.getField("queryObj_id", String.class));
        // Only q0's answer is read, at index 0, and it must hold 10 records even though 12 objects
        // exist.
        assertEquals(10, answer.getField("answer_count", Integer.class));
        DataObject[] records = answer.getField("answer_records", DataObject[].class);
        float[] distances = answer.getField("answer_distances", float[].class);
        for (int j = 0; j < 10; j++) {
            assertEquals("o" + expected.get(j), records[j].getID());
            // The int distance widens to float for assertEquals; distances up to 256 are exact in
            // float, so exact equality holds.
            assertEquals(hamming(query, sketches[expected.get(j)]), distances[j]);
        }

        // an object without the sketch field is refused: nothing is stored
        Files.delete(built);
        // The data now hold one valid line and one object lacking the sk194_long field. Deleting
        // the stored file first makes Files.delete throw if the first build never wrote it, and it
        // means the file's absence afterwards can only come from this build storing nothing.
        write(data, lines[0], "{\"_id\":\"bad\"}");
        BuildSeqScanAlgorithm.main(new String[0]);
        assertFalse(Files.exists(built));
    }

    @Test
    void checkFilePrintsAllPairsOfTenObjects() throws Exception {
        // Eleven objects are written, yet 100 lines are expected: 10 × 10 ordered pairs with
        // self-pairs included, so the job uses only ten of them.
        String[] lines = new String[11];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "{\"_id\":\"" + i + "\",\"a\":[" + i + ",1.5],\"b\":[" + (2 * i) + "],\"name\":\"x\"}";
        }
        writeGzip("c:\\Datasets\\mpeg7\\1M\\metaobject.data.gz.json", lines);
        String[] printed = capture(true, () -> CheckFile.main(new String[0])).split("\n");
        assertEquals(100, printed.length);
        assertEquals("0.0", printed[0]);
        assertEquals("3.0", printed[1]);
        // 99 - 9 = 90 = 9·10 + 0 pairs objects 9 and 0: a differs by 9 and b by 18, which sum to
        // 27. Likewise printed[1] pairs 0 and 1 with 1 + 2 = 3, and printed[0] is object 0 against
        // itself.
        assertEquals("27.0", printed[99 - 9]);
    }

    @Test
    void numberOfAnswersIsCappedAt30() throws Exception {
        write("c:\\Datasets\\proteins\\490000dataset\\ground_truth.json", answer("q1", 45), answer("q2", 12));
        // q1 has 45 answers but is reported as 30; q2's 12 is below the cap and is printed as it
        // is.
        assertEquals("q1;30\nq2;12\n", capture(false, () -> PrintNumberOfAnswersPerQuery.main(new String[0])));
    }

    /**
     * Builds one ground-truth answer line with count records named "0", "1", … and distances
     * i/100. List.toString joins the items with ", " inside brackets, which is still valid JSON:
     * for example, count 2 gives records [{"_id":"0"}, {"_id":"1"}] and distances [0.0, 0.01].
     */
    static String answer(String queryId, int count) {
        List<String> records = new ArrayList<>();
        List<String> distances = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            records.add("{\"_id\":\"" + i + "\"}");
            distances.add(i / 100f + "");
        }
        return "{\"queryObj_id\":\"" + queryId + "\",\"answer_records\":" + records + ",\"answer_distances\":" + distances + ",\"answer_count\":" + count + "}";
    }

    @Test
    void objectsAreSelectedByTheLocatorFileInDataOrder() throws Exception {
        String[] lines = new String[20];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = object(String.valueOf(1000 + i), "v", new long[]{i});
        }
        writeGzip("c:\\Datasets\\profiset\\JSON\\profi-neuralnet-1M.data.gz_JSON.data.gz", lines);
        // The locator lines test parsing. " 1015 " must match despite its spaces, and the empty
        // line and the unknown 9999 select nothing. 1003 is given once with a ;x suffix and once
        // plainly, yet it is written only once.
        write("c:\\Datasets\\profiset\\groundtruth-profineural-1M-q1000_all_locators.txt", " 1015 ", "1003;x", "", "9999", "1003");
        SelectObjectsByIDs.main(new String[0]);
        assertEquals(lines[3] + "\n" + lines[15] + "\n", read("h:\\Skola\\2021_Doe_Jane\\DeCAF\\LAOs100NNFrom1MGroundTruth.txt.gz.json"));
    }

    @Test
    void randomMatrixMeasuresTheSketchesOfItsLength() throws Exception {
        // 3002 objects with 512-bit sketches; their IDs are their indexes as strings, so a matrix
        // ID can be parsed back to find its sketch.
        String[] lines = new String[3002];
        List<long[]> sketches = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            sketches.add(sketch(8));
            lines[i] = object(String.valueOf(i), "sk512_long", sketches.get(i));
        }
        write("c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\512\\results_512_sk512b.json", lines);
        EvaluateRandomMatrixOfDistances.main(new String[0]);
        List<String> matrix = Files.readAllLines(Paths.get("c:\\Users\\jdoe\\Documents\\NetBeansProjects\\Skola\\a_quest_for_nn_search\\data\\Matrices\\Proteins\\Transformed\\GHP_50_512.data_distMatrix.csv"));
        // The 3001 lines are a header plus 3000 rows. The header splits into three fields, so
        // columns[2] is an object ID, and row[2] is the distance from row[0] to it.
        assertEquals(3001, matrix.size());
        String[] columns = matrix.get(0).split(";");
        String[] row = matrix.get(1).split(";");
        assertEquals(3, columns.length);
        assertEquals(hamming(sketches.get(Integer.parseInt(row[0])), sketches.get(Integer.parseInt(columns[2]))), Float.parseFloat(row[2]));
    }

    @Test
    void matrixForGivenLaosPrintsTheRowsFrom265797On() throws Exception {
        // The descriptors are a at (0,0), 265797 at (3,4) and b at (0,1).
        write("laos.json", object("a", "desc", new float[]{0, 0}), object("265797", "desc", new float[]{3, 4}), object("b", "desc", new float[]{0, 1}));
        // row y and column x are not among the descriptors
        write("orig.csv", ";a;x;b;", "a;1;1;1;", "y;1;1;1;", "265797;1;1;1;", "b;1;1;1;");
        String printed = capture(false, () -> EvaluateMatrixOfDistancesForGivenLAOs.main(new String[]{"laos.json", "desc", "orig.csv"}));
        // Rows before 265797 (a and y) are skipped. For 265797 the distance to a is √(9+16) = 5.0,
        // column x is left empty, and the distance to b is √(9+9) ≈ 4.2426405. For b the values
        // are 1.0 to a and 0.0 to itself.
        assertEquals("265797;5.0;;4.2426405;\nb;1.0;;0.0;\n", printed);
    }

    @Test
    void iDimRowsAreAppended() throws Exception {
        String data = "c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\512\\results_512_sk1024b.json";
        String[] lines = new String[30];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = object(String.valueOf(i), "sk1024_long", sketch(16));
        }
        write(data, lines);
        String output = "h:\\Skola\\2020\\09_Proteiny\\px_functions\\iDims.csv";
        // The job appends one row per run, so rows from earlier runs are removed first; otherwise
        // the count of two would not hold.
        Files.deleteIfExists(Paths.get(output));
        capture(false, () -> EvaluateIDimOfSketches.main(new String[0]));
        capture(false, () -> EvaluateIDimOfSketches.main(new String[0]));
        String[] rows = read(output).split("\n");
        assertEquals(2, rows.length);
        for (String row : rows) {
            // Each row names the data file, a label and the sketch length 1024, and it ends in the
            // iDim value after the last semicolon.
            assertTrue(row.startsWith(data + ";iDim for sketches of length;1024;"));
            double iDim = Double.parseDouble(row.substring(row.lastIndexOf(';') + 1));
            assertTrue(iDim > 0 && iDim < 512, row);
        }
        // Distances 1 and 3 have mean 2 and population variance 1, and the expected 2.0 agrees
        // with mean² / (2 · variance) = 4 / 2.
        assertEquals(2.0, Tools.getIDim(new Float[]{1f, 3f}, false));
    }

    @Test
    void cardinalitiesAreCountedForEveryValue() throws Exception {
        String path = "c:\\Datasets\\profiset\\JSON\\with_sketches\\profi-neuralnet-1000-query_GHP_90_256.json";
        write(path, object("a", "sk256_long", new long[]{0, 0, 0, 0}), object("b", "sk256_long", new long[]{1, 3, 0, -1}),
                object("c", "sk256_long", new long[]{-1, -1, -1, -1}), object("d", "sk256_long", new long[]{3, 0, 0, 1L << 63}));
        capture(false, () -> StatsOfSketchCardinalities.main(new String[0]));
        // Cardinality is the count of set bits. b is 1 + 2 + 0 + 64 = 67, because −1 sets all 64
        // bits. c is 4 · 64 = 256. d is 2 + 0 + 0 + 1 = 3, since 1L << 63 is the single sign bit.
        assertEquals("a;0\nb;67\nc;256\nd;3\n", read(path + "_all_cards.csv"));
        String[] cards = read(path + ".cards").split("\n");
        assertEquals(257, cards.length);
        assertEquals(List.of("0;1", "1;0", "3;1", "67;1", "256;1"), List.of(cards[0], cards[1], cards[3], cards[67], cards[256]));
    }

    @Test
    void randomObjectsAreADistinctSampleOfAtMostAll() throws Exception {
        write("few.json", object("a", "v", new long[]{1}), object("b", "v", new long[]{2}), object("c", "v", new long[]{3}));
        // Asking for 10 of 3 objects returns all three without duplicates; asking for 2 returns
        // two distinct IDs.
        assertEquals(new HashSet<>(List.of("a", "b", "c")), new HashSet<>(Tools.getIDs(Tools.getRandomObjects("few.json", 10).toArray(new DataObject[0]))));
        assertEquals(2, new HashSet<>(Tools.getIDs(Tools.getRandomObjects("few.json", 2).toArray(new DataObject[0]))).size());
        // Long.MIN_VALUE and −1 must survive the round trip through the JSON file with their sign
        // bits intact.
        assertArrayEquals(new long[]{Long.MIN_VALUE, -1}, Tools.getSketchesWithId(writeLongs(), "sk").get("x"));
    }

    /**
     * Returns the path so that the file can be written inside the assertion's argument list.
     */
    private static String writeLongs() throws Exception {
        write("longs.json", object("x", "sk", new long[]{Long.MIN_VALUE, -1}));
        return "longs.json";
    }
}
