/*
 * Tests how GenHyperplane learns sketch bits from pairs of pivots, and how bit correlations are
 * measured and used to choose bits. Points are one- or two-dimensional float vectors in a vec
 * field, measured with Sapir3DistanceFunction. The bit patterns A, B and C over eight objects make
 * every expected correlation exact. The last test checks that the parallel and batched
 * inverted-sketch paths give the same bits as plain per-object transforms.
 */
package sf;

import static main.tools.TestIO.capture;
import static main.tools.TestIO.object;
import static main.tools.TestIO.read;
import static main.tools.TestIO.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import main.tools.Tools;
import main.tools.sketches.PrintBitCorrelationsOfSketches;
import messif.data.DataObject;
import messif.distance.impl.Sapir3DistanceFunction;
import messif.record.RecordImpl;
import sf.objects.impl.Sketch;
import sf.objects.sketchcreator.ObjectToSketchTransformator;
import sf.objects.sketchcreator.impl.GenHyperplane;
import sf.pivotAnalyzer.uncorrelatedSelectorImpl.GeneticHeuristicCorrelationSubsetSearch;
import sf.pivotAnalyzer.uncorrelatedSelectorImpl.GreedyHeuristicLowCorrelatedSubsetSelector;

class SketchLearningTest {

    // bits over 8 objects: A, B and C are mutually uncorrelated
    private static final long A = 0b11110000, B = 0b11001100, C = 0b10101010;

    /**
     * Object i gets ID oi and a one-value vec; for example, points(1, 3) gives o0 at 1 and o1 at
     * 3.
     */
    private static String[] points(double... xs) {
        String[] ret = new String[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ret[i] = object("o" + i, "vec", new float[]{(float) xs[i]});
        }
        return ret;
    }

    /**
     * Each value becomes a one-long sketch whose low 8 bits hold one bit's values over the 8
     * objects.
     */
    private static List<Sketch> sketches(long... values) {
        List<Sketch> ret = new ArrayList<>();
        for (long value : values) {
            ret.add(new Sketch(new long[]{value}));
        }
        return ret;
    }

    @Test
    void bitCorrelationsAreSummedUpBesideTheSketchFile() throws Exception {
        String file = "c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\512\\/x_sk256b.json";
        String[] lines = new String[8];
        for (int j = 0; j < 8; j++) {
            // bit 0 and 1 follow A, bit 2 is its complement, bit 3 follows B, bit 4 is always set
            long a = A >> j & 1;
            // Object j takes bit j of A and of B. A = 0b11110000 sets objects 4–7 and B =
            // 0b11001100 sets objects 2, 3, 6 and 7. They overlap in 2 = 4 · 4 / 8 objects, hence
            // they are uncorrelated. The other three longs are zero.
            lines[j] = object("o" + j, "sk256_long", new long[]{a | a << 1 | (1 - a) << 2 | (B >> j & 1) << 3 | 1 << 4, 0, 0, 0});
        }
        write(file, lines);
        capture(false, () -> PrintBitCorrelationsOfSketches.main(new String[0]));
        String[] info = read(file + "_corrInfo.csv").split("\n");
        // This is the row for bit 0 against bits 0–4. The complemented bit 2 scores 1.0 rather
        // than −1, and no pair is counted as negative, so the values are absolute; the constant
        // bit 4 scores 0.
        assertEquals("1.0;1.0;1.0;0.0;0.0;", info[0]);
        assertEquals("0.0;0.0;0.0;0.0;0.0;", info[4]);
        // The summary covers the ten pairs among these five bits: (0,1), (0,2) and (1,2) score 1.0
        // and the rest score 0, so the average is 3 / 10 = 0.3.
        assertEquals(List.of("Average correlation is 0.3", "Min: 0.0", "Max: 1.0", "Number of negative pairwise correlations: 0",
                "Number of positive pairwise correlations: 3"), Arrays.asList(info).subList(5, 10));
    }

    @Test
    void sketchesAreLearnedFromBalancedBits() throws Exception {
        // pivots 0, 10 and 4: bit 0 is x > 5 (3 of 10 objects), bit 1 is x > 2 (7: flipped to x < 2),
        // bit 2 is x < 7 (all: left out)
        write("pivots.json", object("A", "vec", new float[]{0}), object("B", "vec", new float[]{10}), object("C", "vec", new float[]{4}));
        write("learn.json", points(1, 1, 1, 3, 3, 3, 3, 6, 6, 6));
        GenHyperplane sketcher = new GenHyperplane(new Sapir3DistanceFunction(), "pivots.json", 3);
        List<DataObject> sample = Tools.getObjects("learn.json");
        // The float argument 1.5 is refused. With 0.3 below, bits 0 and 1 (3 of 10 ones, after the
        // flip for bit 1) are kept, and bit 2, which is set for every object, is not.
        assertThrows(IllegalArgumentException.class, () -> sketcher.transformAllObjectsToSketchesComplete("learn.json", ".", sample, 1.5f, new int[]{2}, 10));

        sketcher.transformAllObjectsToSketchesComplete("learn.json", ".", sample, 0.3f, new int[]{2}, 10);
        // There is one line per kept bit, naming the pivot pair it compares; the output names come
        // from the sketch length 2 and the input file name.
        assertEquals("A;B\nC;A\n", read("2_pairs.csv"));
        // For x = 1, bit 0 (x > 5) is 0 and bit 1 (x < 2) is 1, giving 0b10 = 2. For x = 3 neither
        // bit is set, giving 0. For x = 6 only bit 0 is set, giving 1.
        long[] expected = {2, 2, 2, 0, 0, 0, 0, 1, 1, 1};
        List<DataObject> learned = Tools.getObjects("learn_sk2b.json");
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(new long[]{expected[i]}, learned.get(i).getField("sk2_long", long[].class));
        }
    }

    @Test
    void correlatedBitsAreRemovedBeforeSketchesAreAdded() throws Exception {
        // write returns an object whose string form is the file path, and the four pivots at 0, 2,
        // 5 and 9 are then read back from it.
        DataObject[] pivots = Tools.getObjectsArray(write("pivots4.json", points(0, 2, 5, 9)).toString(), -1);
        Random random = new Random(3);
        write("sample.json", points(random.doubles(40, 0, 10).toArray()));
        GenHyperplane sketcher = new GenHyperplane(new Sapir3DistanceFunction(), pivots);
        // Keeps 3 low-correlated bits measured on the 40 sample points, so each stored sketch is
        // below 2³ = 8.
        sketcher.removeCorrelatedBits(3, "sample.json", true);
        sketcher.addSketchesToObjects("sample.json", "sample_sk3.json");
        assertEquals(3, sketcher.getSketchLength());
        assertTrue(Tools.getObjects("sample_sk3.json").get(0).getField("sk3_long", long[].class)[0] < 8);

        GenHyperplane all = new GenHyperplane(new Sapir3DistanceFunction(), pivots);
        // Asks for 4 · 3 = 12 bits, yet the field checked is sk6_long: four pivots give only six
        // unordered pairs, so the sketch length is 6.
        all.removeCorrelatedBits(pivots.length * (pivots.length - 1), "sample.json", true);
        all.addSketchesToObjects("sample.json", "sample_sk6.json");
        assertEquals(40, Tools.getObjects("sample_sk6.json").stream().filter(o -> o.getField("sk6_long") != null).count());
    }

    @Test
    void correlationsAndSelectorsLeaveOutADuplicatedBit() {
        float[][] correlations = new GreedyHeuristicLowCorrelatedSubsetSelector(sketches(A, A, ~A & 0xFF, 0xFF, B), 8, 0f).getSketchesCorrelations(false, false);
        // This is the row of the first A. It is 1 with itself and with its copy, −1 with its
        // complement (signed here, unlike the job test above), and 0 with the constant 0xFF and
        // with B.
        assertArrayEquals(new float[]{1, 1, -1, 0, 0}, correlations[0]);

        List<Sketch> duplicated = sketches(A, B, A, C);
        // Indexes 0 and 2 both hold A; the greedy selector keeps the first and skips the copy.
        assertArrayEquals(new int[]{0, 1, 3}, new GreedyHeuristicLowCorrelatedSubsetSelector(duplicated, 8, 0f).getIndexesOfLowCorrelatedPivots(3, true));
        int[] genetic = new GeneticHeuristicCorrelationSubsetSearch(duplicated, 8, 0f).getIndexesOfLowCorrelatedPivots(1, 3, true);
        assertEquals(3, genetic.length);
        // The genetic search may pick either copy of A but never both; binarySearch relies on
        // genetic being in ascending order.
        assertTrue(Arrays.binarySearch(genetic, 0) < 0 || Arrays.binarySearch(genetic, 2) < 0, Arrays.toString(genetic));
        // Asking for all four bits leaves no choice, so the duplicate is kept.
        assertArrayEquals(new int[]{0, 1, 2, 3}, new GeneticHeuristicCorrelationSubsetSearch(duplicated, 8, 0f).getIndexesOfLowCorrelatedPivots(1, 4, true));
    }

    @Test
    void parallelAndBatchedTransformsAgreeWithPlainOnes() {
        Random random = new Random(4);
        DataObject[] pivots = new DataObject[5];
        for (int i = 0; i < pivots.length; i++) {
            pivots[i] = point("p" + i, random);
        }
        GenHyperplane sketcher = new GenHyperplane(new Sapir3DistanceFunction(), pivots);
        List<DataObject> objects = new ArrayList<>();
        List<Sketch> sketches = new ArrayList<>();
        // 8200 objects are enough to need more than one batch below; the plain sketches are made
        // one at a time for comparison.
        for (int i = 0; i < 8200; i++) {
            objects.add(point("o" + i, random));
            sketches.add(sketcher.transform(objects.get(i)));
        }
        Map<String, Float> distances = new HashMap<>();
        assertArrayEquals(sketches.get(0).getAsLongArray(), sketcher.transformInParallel(objects.get(0), distances).getAsLongArray());
        // The parallel transform fills the map with one distance per pivot, 5 in all.
        assertEquals(5, distances.size());

        // 17 batches of 500 on 16 threads
        List<Sketch> batched = sketcher.createInvertedSketches(objects.iterator());
        List<Sketch> plain = ObjectToSketchTransformator.tranformSketchesToInvertedSketches(sketches);
        assertEquals(8200, sketcher.getSampleObjectNumber());
        // There is one inverted sketch per bit: five pivots form 10 pairs, so there are 10 bit
        // columns, each holding the values of all 8200 objects.
        assertEquals(10, batched.size());
        for (int k = 0; k < plain.size(); k++) {
            assertEquals(plain.get(k).getCardinality(), batched.get(k).getCardinality());
            for (int j = 0; j < objects.size(); j++) {
                assertEquals(plain.get(k).getBitValue(j), batched.get(k).getBitValue(j));
            }
        }
    }

    private static DataObject point(String id, Random random) {
        // Map.of gives an immutable map; the record's vec is a list of two floats.
        return new RecordImpl(Map.of("_id", id, "vec", List.of(random.nextFloat(), random.nextFloat())));
    }
}
