/*
 * Counts how many sketches have each cardinality, for every listed sketch length, by streaming
 * objects from a JSON file. main sends stdout to a ".cards" summary and stderr to a per-object
 * CSV. evaluateCardinalitiesOfSketches tallies cardinalities into a map pre-filled by initMap.
 * main then prints one "card;count" line for each value from 0 through sketchLength.
 */
package main.tools.sketches;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import main.tools.Tools;

import messif.data.DataObject;

import sf.objects.impl.Sketch;

public class StatsOfSketchCardinalities {

    public static void main(String[] args) throws FileNotFoundException {
        int[] lengths = new int[]{256};
        for (int sketchLength : lengths) {
            String path = "c:\\Datasets\\profiset\\JSON\\with_sketches\\profi-neuralnet-1000-query_GHP_90_" + sketchLength + ".json";
            System.setOut(new PrintStream(path + ".cards"));
            System.setErr(new PrintStream(path + "_all_cards.csv"));
            String sketchFieldName = "sk" + sketchLength + "_long";

            Iterator it = Tools.getIterator(path);

            SortedMap<Integer, Integer> cards = evaluateCardinalitiesOfSketches(it, sketchLength, sketchFieldName);

            // Because of the pre-filled map, cardinalities that never occur print 0 rather than
            // null.
            for (int card = 0; card <= sketchLength; card++) {
                System.out.println(card + ";" + cards.get(card));
            }
        }
    }

    private static SortedMap<Integer, Integer> evaluateCardinalitiesOfSketches(Iterator<DataObject> it, int sketchLength, String sketchFieldName) {
        SortedMap<Integer, Integer> ret = initMap(sketchLength);
        while (it.hasNext()) {
            DataObject dataObj = it.next();

            long[] sketchLongs = dataObj.getField(sketchFieldName, long[].class);
            Integer card = new Sketch(sketchLongs).getCardinality();
            // Writes one "id;cardinality" row per object to the stderr CSV.
            System.err.println(dataObj.getID() + ";" + card);

            // Relies on initMap having a key for every cardinality from 0 to sketchLength before
            // incrementing.
            Integer val = ret.get(card);
            ret.put(card, val + 1);
        }
        return ret;
    }

    private static SortedMap<Integer, Integer> initMap(int sketchLength) {
        SortedMap<Integer, Integer> ret = new TreeMap<>();
        for (int i = 0; i <= sketchLength; i++) {
            ret.put(i, 0);
        }
        return ret;
    }
}
