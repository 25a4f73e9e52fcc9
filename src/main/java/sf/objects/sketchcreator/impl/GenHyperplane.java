package sf.objects.sketchcreator.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import messif.data.DataObject;
import messif.distance.DistanceFunc;

import sf.objects.impl.Sketch;
import sf.objects.sketchcreator.ObjectToSketchTransformator;

/**
 * Generalized-hyperplane sketches. The pivots are held as consecutive pairs, one pair a bit: bit k
 * of an object is 1 when the object is closer to the second pivot of pair k than to the first.
 */
public class GenHyperplane extends ObjectToSketchTransformator {

    private static final long serialVersionUID = 1L;

    /**
     * @param pivots every pair i&lt;j of them gives one bit
     */
    public GenHyperplane(DistanceFunc distanceFunc, DataObject[] pivots) {
        super(distanceFunc, pivots);
        this.pivots = toPairs(this.pivots);
    }

    public GenHyperplane(DistanceFunc distanceFunc, String pivotFile, int pivotCount) {
        super(distanceFunc, pivotFile, pivotCount);
        this.pivots = toPairs(this.pivots);
    }

    private static DataObject[] toPairs(DataObject[] pivots) {
        DataObject[] ret = new DataObject[pivots.length * (pivots.length - 1)];
        int k = 0;
        for (int i = 0; i < pivots.length; i++) {
            for (int j = i + 1; j < pivots.length; j++) {
                ret[k++] = pivots[i];
                ret[k++] = pivots[j];
            }
        }
        return ret;
    }

    @Override
    public Sketch transform(DataObject objectToTransform, Map<String, Float> optionalInMemoryStorage) {
        // a pivot stands in several pairs: its distance is computed once an object
        Map<String, Float> distances = optionalInMemoryStorage == null ? new HashMap<>() : optionalInMemoryStorage;
        Sketch ret = new Sketch(getInvertedSketchesCount());
        for (int k = 0; k < getInvertedSketchesCount(); k++) {
            if (getDistance(objectToTransform, pivots[2 * k + 1], distances) < getDistance(objectToTransform, pivots[2 * k], distances)) {
                ret.setBitValuePositive(k);
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private float getDistance(DataObject object, DataObject pivot, Map<String, Float> storage) {
        Float ret = storage.get(pivot.getID());
        if (ret == null) {
            ret = distanceFunc.getDistance(object, pivot);
            storage.put(pivot.getID(), ret);
        }
        return ret;
    }

    /**
     * The same sketch as {@link #transform}, with the distances to the pivots computed on the thread pool.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Sketch transformInParallel(DataObject objectToTransform, Map<String, Float> optionalInMemoryStorage) {
        synchronized (this) {
            if (threadPool == null) {
                threadPool = Executors.newFixedThreadPool(PARALELISM, runnable -> {
                    Thread thread = new Thread(runnable);
                    thread.setDaemon(true);
                    return thread;
                });
            }
        }
        Map<String, Future<Float>> distances = new LinkedHashMap<>();
        for (DataObject pivot : pivots) {
            if (!optionalInMemoryStorage.containsKey(pivot.getID()) && !distances.containsKey(pivot.getID())) {
                distances.put(pivot.getID(), threadPool.submit(() -> distanceFunc.getDistance(objectToTransform, pivot)));
            }
        }
        try {
            for (Map.Entry<String, Future<Float>> distance : distances.entrySet()) {
                optionalInMemoryStorage.put(distance.getKey(), distance.getValue().get());
            }
        } catch (InterruptedException | ExecutionException ex) {
            throw new IllegalStateException(ex);
        }
        return transform(objectToTransform, optionalInMemoryStorage);
    }

    /**
     * Sets bit index of inverted sketch k for every bit k of the object's sketch that is 1.
     */
    @Override
    public void transformToInvertedFile(DataObject objectToTransform, List<Sketch> invertedSketches, int index) {
        Sketch sketch = transform(objectToTransform);
        for (int k = 0; k < getInvertedSketchesCount(); k++) {
            if (sketch.getBitValue(k)) {
                invertedSketches.get(k).setBitValuePositive(index);
            }
        }
    }

    /**
     * Keeps only the pairs of the given bit indexes, in that order; null keeps all.
     */
    @Override
    public void removeCorrelatedBits(int[] uncorrelatedBits) {
        if (uncorrelatedBits == null) {
            return;
        }
        DataObject[] ret = new DataObject[2 * uncorrelatedBits.length];
        for (int i = 0; i < uncorrelatedBits.length; i++) {
            ret[2 * i] = pivots[2 * uncorrelatedBits[i]];
            ret[2 * i + 1] = pivots[2 * uncorrelatedBits[i] + 1];
        }
        pivots = ret;
    }

    @Override
    public int getInvertedSketchesCount() {
        return pivots.length / 2;
    }

    /**
     * Swaps the pivots of pair k, so that bit k flips.
     */
    public void reorderPivotsToSwitchBits(int k) {
        DataObject first = pivots[2 * k];
        pivots[2 * k] = pivots[2 * k + 1];
        pivots[2 * k + 1] = first;
    }
}
