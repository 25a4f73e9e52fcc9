/*
 * Plain stand-in for the outside protein-structure comparison, which needs a native library that
 * no registry serves: the Euclidean distance of the float vectors under the descriptor name. The
 * weight w of the real comparison has no part here.
 */
package messif.distance.impl;

import messif.data.DataObject;
import messif.distance.DistanceFunc;

public class ProteinDistance implements DistanceFunc<DataObject> {

    private static final long serialVersionUID = 1L;

    private final String descriptorName;

    public ProteinDistance(String descriptorName, float w) {
        this.descriptorName = descriptorName;
    }

    @Override
    public float getDistance(DataObject o1, DataObject o2) {
        float[] v1 = o1.getField(descriptorName, float[].class);
        float[] v2 = o2.getField(descriptorName, float[].class);
        double sum = 0;
        for (int i = 0; i < v1.length; i++) {
            sum += (v1[i] - v2[i]) * (v1[i] - v2[i]);
        }
        return (float) Math.sqrt(sum);
    }
}
