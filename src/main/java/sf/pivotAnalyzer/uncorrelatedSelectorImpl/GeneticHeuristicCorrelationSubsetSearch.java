/*
 * Searches for count bits with a low average pairwise correlation by a genetic algorithm over
 * index subsets. The correlation matrix is computed once. A population of 20 random subsets is
 * then sorted by fitness for up to 200 generations, where the lower half is replaced by mutated
 * crossovers of random parents from the upper half. The result is the best subset, sorted. The
 * random generator is unseeded, so repeated runs can select different bits.
 */
package sf.pivotAnalyzer.uncorrelatedSelectorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.IntStream;

import sf.objects.impl.Sketch;
import sf.pivotAnalyzer.uncorrelatedSelector.InvertedSketchesCorrelationCounter;

/**
 * A genetic search for a subset of bits with a low average pairwise correlation. The better half
 * of each generation survives and breeds the other half by crossover and mutation; the search
 * stops early once the best subset reaches correlationToAchieve.
 */
public class GeneticHeuristicCorrelationSubsetSearch extends InvertedSketchesCorrelationCounter {

    private static final int POPULATION = 20;

    private static final int GENERATIONS = 200;

    /**
     * Unseeded, so shuffles, parent choices and mutations differ from run to run.
     */
    private final Random random = new Random();

    public GeneticHeuristicCorrelationSubsetSearch(List<Sketch> invertedSketches, int sampleObjectNumber, float correlationToAchieve) {
        super(invertedSketches, sampleObjectNumber, correlationToAchieve);
    }

    @Override
    public int[] getIndexesOfLowCorrelatedPivots(int tuplesLength, int count, boolean absoluteValues) {
        int n = invertedSketches.size();
        // Returning early also guarantees that mutate always finds a bit outside a subset, since
        // count is then below n.
        if (count >= n) {
            return IntStream.range(0, n).toArray();
        }
        float[][] correlations = getSketchesCorrelations(false, absoluteValues);
        // Keyed by array identity, not content: each subset array has its own entry, so a child
        // equal to a parent is scored again.
        Map<int[], Double> fitness = new IdentityHashMap<>();
        List<int[]> population = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        IntStream.range(0, n).forEach(all::add);
        for (int p = 0; p < POPULATION; p++) {
            Collections.shuffle(all, random);
            // Each initial subset is the first count indexes of a fresh shuffle, so its bits are
            // distinct.
            population.add(all.subList(0, count).stream().mapToInt(Integer::intValue).toArray());
        }
        for (int generation = 0; generation < GENERATIONS; generation++) {
            for (int[] subset : population) {
                // Only new children lack a score, so surviving subsets are not recomputed.
                fitness.computeIfAbsent(subset, s -> getAverageCorrelation(correlations, s));
            }
            population.sort(Comparator.comparingDouble(fitness::get));
            // The best subset is first after the ascending sort, so reaching the target ends the
            // search early.
            if (fitness.get(population.get(0)) <= correlationToAchieve) {
                break;
            }
            for (int p = POPULATION / 2; p < POPULATION; p++) {
                // Dropping the replaced subset's score keeps the identity map from growing with
                // dead arrays.
                fitness.remove(population.get(p));
                // Both parents come from the surviving half, which has indexes 0 to 9, and may be
                // the same subset.
                int[] child = crossover(population.get(random.nextInt(POPULATION / 2)), population.get(random.nextInt(POPULATION / 2)), count);
                mutate(child, n);
                population.set(p, child);
            }
        }
        // Children bred in the last generation have no score yet, so this sort computes the
        // missing ones before choosing the best.
        population.sort(Comparator.comparingDouble(s -> fitness.computeIfAbsent(s, x -> getAverageCorrelation(correlations, x))));
        int[] ret = population.get(0);
        // Sorts the chosen population array in place, so callers get ascending bit indexes.
        Arrays.sort(ret);
        return ret;
    }

    private static double getAverageCorrelation(float[][] correlations, int[] subset) {
        double sum = 0;
        for (int i = 0; i < subset.length; i++) {
            for (int j = i + 1; j < subset.length; j++) {
                sum += correlations[subset[i]][subset[j]];
            }
        }
        // Averages over the count*(count-1)/2 distinct pairs; with 8 bits, that is 28 pairs.
        return subset.length < 2 ? 0 : sum / (subset.length * (subset.length - 1) / 2);
    }

    /** count distinct bits drawn from both parents. */
    private int[] crossover(int[] parent1, int[] parent2, int count) {
        List<Integer> genes = new ArrayList<>();
        // The parents together hold at least count distinct bits, since each parent alone has
        // count distinct ones, so the child is always full size.
        IntStream.concat(Arrays.stream(parent1), Arrays.stream(parent2)).forEach(genes::add);
        Collections.shuffle(genes, random);
        // LinkedHashSet drops duplicates but keeps the shuffled order, so the first count bits are
        // a random draw.
        Set<Integer> child = new LinkedHashSet<>(genes);
        return child.stream().limit(count).mapToInt(Integer::intValue).toArray();
    }

    /** Replaces one bit of the subset by a bit out of it. */
    private void mutate(int[] subset, int n) {
        Set<Integer> members = new LinkedHashSet<>();
        Arrays.stream(subset).forEach(members::add);
        int gene;
        // Rejection sampling ends because count < n leaves at least one bit outside the subset.
        do {
            gene = random.nextInt(n);
        } while (members.contains(gene));
        // The new bit is outside the subset, so the bits stay distinct after the replacement.
        subset[random.nextInt(subset.length)] = gene;
    }
}
