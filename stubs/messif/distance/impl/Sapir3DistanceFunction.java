/*
 * Plain stand-in for the outside library's image-descriptor distance (no registry serves it): the
 * sum of the L1 distances of the numeric arrays that both objects hold under the same name.
 */
package messif.distance.impl;

import java.util.List;
import java.util.Map;

import messif.data.DataObject;
import messif.distance.DistanceFunc;

public class Sapir3DistanceFunction implements DistanceFunc<DataObject> {

    private static final long serialVersionUID = 1L;

    @Override
    public float getDistance(DataObject o1, DataObject o2) {
        float ret = 0;
        for (Map.Entry<String, Object> field : o1.getMap().entrySet()) {
            Object other = o2.getField(field.getKey());
            if (field.getValue() instanceof List && other instanceof List) {
                float[] v1 = o1.getField(field.getKey(), float[].class);
                float[] v2 = o2.getField(field.getKey(), float[].class);
                for (int i = 0; i < Math.min(v1.length, v2.length); i++) {
                    ret += Math.abs(v1[i] - v2[i]);
                }
            }
        }
        return ret;
    }
}
