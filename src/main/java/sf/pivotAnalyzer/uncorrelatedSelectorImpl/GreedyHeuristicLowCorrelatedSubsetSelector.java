package sf.pivotAnalyzer.uncorrelatedSelectorImpl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import sf.objects.impl.Sketch;
import sf.pivotAnalyzer.uncorrelatedSelector.InvertedSketchesCorrelationCounter;

/**
 * Selects bits one at a time: the first bit, then always the bit whose highest correlation with
 * the bits chosen so far is the lowest.
 */
public class GreedyHeuristicLowCorrelatedSubsetSelector extends InvertedSketchesCorrelationCounter {

    public GreedyHeuristicLowCorrelatedSubsetSelector(List<Sketch> invertedSketches, int sampleObjectNumber, float correlationToAchieve) {
        super(invertedSketches, sampleObjectNumber, correlationToAchieve);
    }

    @Override
    public int[] getIndexesOfLowCorrelatedPivots(int tuplesLength, int count, boolean absoluteValues) {
        return getIndexesOfLowCorrelatedPivots(count, absoluteValues);
    }

    public int[] getIndexesOfLowCorrelatedPivots(int count, boolean absoluteValues) {
        int n = invertedSketches.size();
        if (count >= n) {
            return IntStream.range(0, n).toArray();
        }
        // the highest correlation of each bit with the chosen ones; chosen bits are marked by NaN
        float[] maxCorrelations = new float[n];
        Arrays.fill(maxCorrelations, Float.NEGATIVE_INFINITY);
        int[] ret = new int[count];
        for (int c = 0; c < count; c++) {
            int next = 0;
            for (int i = 0; i < n; i++) {
                if (Float.isNaN(maxCorrelations[next]) || maxCorrelations[i] < maxCorrelations[next]) {
                    next = i;
                }
            }
            ret[c] = next;
            maxCorrelations[next] = Float.NaN;
            for (int i = 0; i < n; i++) {
                if (!Float.isNaN(maxCorrelations[i])) {
                    maxCorrelations[i] = Math.max(maxCorrelations[i], getCorrelation(i, next, absoluteValues));
                }
            }
        }
        return ret;
    }
}
