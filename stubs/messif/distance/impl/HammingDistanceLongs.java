/*
 * Stand-in for the outside library's Hamming distance (no registry serves it): the number of bits
 * in which two arrays of longs differ; the longer array's extra longs count all their set bits.
 */
package messif.distance.impl;

import messif.distance.DistanceFunc;

public class HammingDistanceLongs implements DistanceFunc<long[]> {

    private static final long serialVersionUID = 1L;

    @Override
    public float getDistance(long[] o1, long[] o2) {
        int ret = 0;
        for (int i = 0; i < Math.max(o1.length, o2.length); i++) {
            ret += Long.bitCount((i < o1.length ? o1[i] : 0) ^ (i < o2.length ? o2[i] : 0));
        }
        return ret;
    }
}
