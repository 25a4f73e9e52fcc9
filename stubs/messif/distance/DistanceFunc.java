/*
 * Stand-in for the outside library's distance function (no registry serves it).
 */
package messif.distance;

import java.io.Serializable;

public interface DistanceFunc<T> extends Serializable {

    float getDistance(T o1, T o2);
}
