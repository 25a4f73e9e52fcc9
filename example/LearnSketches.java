/*
 * Learns sketches from pivot pairs: java -cp target/sketch-tools.jar example/LearnSketches.java DATA PIVOTS
 * DATA and PIVOTS are object files whose objects hold numeric arrays, compared by their L1 distance.
 */
import java.util.List;

import main.tools.Tools;
import messif.data.DataObject;
import messif.distance.impl.Sapir3DistanceFunction;
import sf.objects.sketchcreator.impl.GenHyperplane;

public class LearnSketches {

    public static void main(String[] args) {
        // every pair of the first 12 pivots is a candidate bit: 66 of them
        GenHyperplane sketcher = new GenHyperplane(new Sapir3DistanceFunction(), args[1], 12);
        List<DataObject> sample = Tools.getObjects(args[0], 500);
        // keeps the bits set for 45 % to 55 % of the sample, narrows them greedily to 24, and picks
        // the least correlated 8 and 16 by the genetic search; writes 8_pairs.csv, 16_pairs.csv and
        // DATA's name with _sk8b.json and _sk16b.json in place of its extension
        sketcher.transformAllObjectsToSketchesComplete(args[0], ".", sample, 0.5f, new int[]{8, 16}, 24);
    }
}
