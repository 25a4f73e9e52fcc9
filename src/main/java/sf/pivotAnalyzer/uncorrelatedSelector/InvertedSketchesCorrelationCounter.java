package sf.pivotAnalyzer.uncorrelatedSelector;

import java.util.List;

import sf.objects.impl.Sketch;

/**
 * Pearson correlations of the bits of sketches, counted from their inverted sketches: inverted
 * sketch k has bit j set when sample object j has bit k set.
 */
public abstract class InvertedSketchesCorrelationCounter {

    protected final List<Sketch> invertedSketches;

    protected final int sampleObjectNumber;

    /** The cardinality of each inverted sketch, counted once for all pairs. */
    private final int[] cardinalities;

    /** A selection whose correlation reaches this value needs no further search. */
    protected final float correlationToAchieve;

    public InvertedSketchesCorrelationCounter(List<Sketch> invertedSketches, int sampleObjectNumber, float correlationToAchieve) {
        this.invertedSketches = invertedSketches;
        this.sampleObjectNumber = sampleObjectNumber;
        this.correlationToAchieve = correlationToAchieve;
        this.cardinalities = invertedSketches.stream().mapToInt(Sketch::getCardinality).toArray();
    }

    /**
     * The correlations of every pair of bits.
     *
     * @param print whether to print the matrix as ";" rows on standard output
     * @param absoluteValues whether to give the absolute values
     */
    public float[][] getSketchesCorrelations(boolean print, boolean absoluteValues) {
        float[][] ret = new float[invertedSketches.size()][invertedSketches.size()];
        for (int i = 0; i < ret.length; i++) {
            for (int j = i; j < ret.length; j++) {
                ret[i][j] = ret[j][i] = getCorrelation(i, j, absoluteValues);
            }
        }
        if (print) {
            for (float[] row : ret) {
                StringBuilder line = new StringBuilder();
                for (float value : row) {
                    line.append(value).append(';');
                }
                System.out.println(line);
            }
        }
        return ret;
    }

    /**
     * The Pearson correlation of bits i and j over the sample objects; 0 when either bit never changes.
     */
    protected float getCorrelation(int i, int j, boolean absoluteValue) {
        long[] bits1 = invertedSketches.get(i).getAsLongArray();
        long[] bits2 = invertedSketches.get(j).getAsLongArray();
        int both = 0;
        for (int w = 0; w < Math.min(bits1.length, bits2.length); w++) {
            both += Long.bitCount(bits1[w] & bits2[w]);
        }
        double p1 = (double) cardinalities[i] / sampleObjectNumber;
        double p2 = (double) cardinalities[j] / sampleObjectNumber;
        double variances = p1 * (1 - p1) * p2 * (1 - p2);
        if (variances <= 0) {
            return 0;
        }
        float ret = (float) (((double) both / sampleObjectNumber - p1 * p2) / Math.sqrt(variances));
        return absoluteValue ? Math.abs(ret) : ret;
    }

    /**
     * Indexes of count inverted sketches with low mutual correlation; all indexes when count is not
     * smaller than their number.
     *
     * @param tuplesLength the number of bits an index stands for
     */
    public abstract int[] getIndexesOfLowCorrelatedPivots(int tuplesLength, int count, boolean absoluteValues);
}
