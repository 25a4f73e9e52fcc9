package sf.objects.sketchcreator;

import java.util.List;

import messif.data.DataObject;

import sf.objects.impl.Sketch;

/**
 * Adds one batch of sample objects to the inverted sketches: batch object j is sample object
 * firstObject + j.
 */
public class InvertedSketchesCreatorThread extends Thread {

    private final List<DataObject> batch;
    private final List<Sketch> invertedSketches;
    private final ObjectToSketchTransformator transformator;
    private final int firstObject;
    private int sampleObjectNumber = 0;

    public InvertedSketchesCreatorThread(List<DataObject> batch, int threadId, List<Sketch> invertedSketches,
            ObjectToSketchTransformator transformator, int firstObject) {
        super("InvertedSketchesCreatorThread-" + threadId);
        this.batch = batch;
        this.invertedSketches = invertedSketches;
        this.transformator = transformator;
        this.firstObject = firstObject;
    }

    @Override
    public void run() {
        for (int j = 0; j < batch.size(); j++) {
            transformator.transformToInvertedFile(batch.get(j), invertedSketches, firstObject + j);
            sampleObjectNumber++;
        }
    }

    /**
     * The number of objects processed since the last call.
     */
    public int getAndResetSampleObjectNumber() {
        int ret = sampleObjectNumber;
        sampleObjectNumber = 0;
        return ret;
    }
}
