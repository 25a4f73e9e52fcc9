/*
 * Estimates the intrinsic dimensionality of Hamming distances between sketches by sampling random
 * object pairs. evaluate loads up to objCount objects once and, if given a path, appends stdout to
 * that file. For each sketch length it prints a label and calls forParam. forParam reads the
 * sketch field for that length and passes the sampled distances to Tools.getIDim. The results are
 * returned in the order of sketchLengths.
 */
package main.tools.sketches;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

import main.tools.Tools;

import messif.data.DataObject;
import messif.distance.impl.HammingDistanceLongs;

public class EvaluateIDimOfSketches {

    public static void main(String[] args) throws FileNotFoundException {
        String dataPath = "c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\512\\results_512_sk1024b.json";
        String output = "h:\\Skola\\2020\\09_Proteiny\\px_functions\\iDims.csv";
        int objCount = 1000000;
        int randomDistancesCount = 1000000;
        int[] sketchLengths = {1024};
        evaluate(dataPath, output, objCount, randomDistancesCount, sketchLengths);
    }

    public static double[] evaluate(String dataPath, String outputForIDim, int objCount, int randomDistancesCount, int... sketchLengths) throws FileNotFoundException {
        List<DataObject> objects = Tools.getObjects(dataPath, objCount);
        
        // Append mode makes repeated runs add rows to the same file; with null, stdout is left as
        // is.
        if(outputForIDim != null)
            System.setOut(new PrintStream(new FileOutputStream(outputForIDim, true)));
        
        double[] ret = new double[sketchLengths.length];
        for (int i = 0; i < sketchLengths.length; i++) {
            int sketchLength = sketchLengths[i];
            
            // The label has no line break; the println in forParam ends the row after getIDim.
            System.out.print(dataPath + ";iDim for sketches of length;" + sketchLength + ";");
            double iDim = EvaluateIDimOfSketches.forParam(objects, sketchLength, randomDistancesCount);
            ret[i] = iDim;
        }
        return ret;
    }

    private static double forParam(List<DataObject> objects, int sketchLength, int randomDistancesCount) throws FileNotFoundException{
        HammingDistanceLongs hammingDistanceLongs = new HammingDistanceLongs();
        // E.g. length 1024 reads the field "sk1024_long" from every sampled object.
        String skFieldName = "sk" + sketchLength + "_long";
        
        Float[] values = new Float[randomDistancesCount];
        // The sample size is randomDistancesCount, independent of how many objects were loaded;
        // each sample draws two objects through Tools.randomObject.
        for (int i = 0; i < randomDistancesCount; i++) {
            DataObject o1 = Tools.randomObject(objects);
            DataObject o2 = Tools.randomObject(objects);
            long[] sketch1 = o1.getField(skFieldName, long[].class);
            long[] sketch2 = o2.getField(skFieldName, long[].class);
            values[i] = hammingDistanceLongs.getDistance(sketch1, sketch2);
        }
        
        double iDim = Tools.getIDim(values, true);
        System.out.println();
        
        return iDim;
    }
    
}
