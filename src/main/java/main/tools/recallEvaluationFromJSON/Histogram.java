package main.tools.recallEvaluationFromJSON;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts of ground-truth and preserved distances in buckets of a fixed width, keyed by their
 * lower bounds.
 */
public class Histogram {

    /** Lets a value that lies on a bound up to float error fall in the bucket that starts there. */
    private static final float BOUND_TOLERANCE = 1e-4f;

    private final Map<Float, HistogramValue> values = new TreeMap<>();

    /**
     * Buckets from 0 up to maxDistance.
     */
    public Histogram(float maxDistance, float intervalWidth) {
        for (int i = 0; i < Math.round(maxDistance / intervalWidth); i++) {
            values.put(lowerBound(i, intervalWidth), new HistogramValue());
        }
    }

    /**
     * The lower bound of the bucket of the value, equal to the key the histogram holds.
     */
    public static float roundDown(float value, float intervalWidth) {
        return lowerBound((int) Math.floor(value / intervalWidth + BOUND_TOLERANCE), intervalWidth);
    }

    /** The lower bound of bucket i, rounded to six decimals so that it prints as it is meant. */
    private static float lowerBound(int i, float intervalWidth) {
        return (float) (Math.round((double) i * intervalWidth * 1e6) / 1e6);
    }

    /**
     * The bucket of that lower bound; a new one when it lies past the histogram's buckets.
     */
    public HistogramValue getHistogramValue(float key) {
        return values.computeIfAbsent(key, k -> new HistogramValue());
    }

    /**
     * Prints "lowerBound;groundTruthCount;preservedCount" lines, ascending.
     */
    public void printHistogram(PrintStream ps) {
        for (Map.Entry<Float, HistogramValue> value : values.entrySet()) {
            ps.println(value.getKey() + ";" + value.getValue().numberOfGroundTruthDists + ";" + value.getValue().numberOfPreservedDists);
        }
    }
}
