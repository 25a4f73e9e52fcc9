/*
 * Stand-in for the outside library's search algorithm (no registry serves it): evaluates operations
 * and is stored to and restored from a file by Java serialization.
 */
package messif.algorithm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import messif.operation.answer.AbstractAnswer;

public abstract class Algorithm implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Prepares the algorithm to accept operations. */
    public abstract void init();

    /**
     * @throws NoSuchMethodException when the algorithm has no method for that operation
     */
    public abstract AbstractAnswer evaluate(Object operation) throws AlgorithmMethodException, NoSuchMethodException;

    public void storeToFile(String path) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(this);
        }
    }

    public static Algorithm restoreFromFile(String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return (Algorithm) in.readObject();
        }
    }

    /** Releases the algorithm; the stand-ins hold nothing beside memory. */
    @Override
    @SuppressWarnings("deprecation")
    public void finalize() {
    }
}
