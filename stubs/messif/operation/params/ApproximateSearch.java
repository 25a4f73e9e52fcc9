/*
 * Stand-in for the outside library's approximate-search parameters (no registry serves it).
 */
package messif.operation.params;

public interface ApproximateSearch {

    enum Type {
        ABS_OBJ_COUNT
    }
}
