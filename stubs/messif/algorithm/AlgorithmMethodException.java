/*
 * Stand-in for the outside library's error of an algorithm's method (no registry serves it).
 */
package messif.algorithm;

public class AlgorithmMethodException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlgorithmMethodException(String message, Throwable cause) {
        super(message, cause);
    }
}
