/*
 * Two bucket counters that are raised one at a time and read directly by Histogram when it prints.
 */
package main.tools.recallEvaluationFromJSON;

/**
 * One bucket of a {@link Histogram}.
 */
public class HistogramValue {

    int numberOfGroundTruthDists = 0;

    int numberOfPreservedDists = 0;

    public void incNumberOfGroundTruthDists() {
        numberOfGroundTruthDists++;
    }

    public void incNumberOfPreservedDists() {
        numberOfPreservedDists++;
    }
}
