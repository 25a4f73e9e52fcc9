/*
 * Prints every pairwise distance among a small sample of objects, one number per line on standard
 * error.
 */
package main.tools;

import java.util.List;

import messif.data.DataObject;
import messif.distance.DistanceFunc;
import messif.distance.impl.Sapir3DistanceFunction;

/**
 * Main class for file checking
 * 
 * 
 */
public class CheckFile {

    /**
     * Program that loads a few objects from a file and prints the distances between all their pairs
     *
     * @param args the program arguments
     */
    public static void main(String[] args) {

        String path = "c:\\Datasets\\mpeg7\\1M\\metaobject.data.gz.json";
        List<DataObject> objects = Tools.getObjects(path, 10);
        DistanceFunc df = new Sapir3DistanceFunction();

        // The loops cover all ordered pairs, including each object with itself. With 10 objects
        // that gives 100 lines, and no IDs are printed beside them.
        for (DataObject obj1 : objects) {
            for (DataObject obj2 : objects) {
                float distance = df.getDistance(obj1, obj2);
                System.err.println(distance);
            }
        }

    }// end
}
