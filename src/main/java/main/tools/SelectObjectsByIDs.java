/*
 * Streams a data file and keeps only the objects whose IDs appear in the first column of a locator
 * file. The matches are then written to an output file. Each found ID is removed from the wanted
 * set, so the stream stops as soon as every ID has been seen. Any IDs still left at the end are
 * reported as a warning.
 */
package main.tools;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import messif.data.DataObject;
import messif.data.util.StreamDataObjectIterator;
import messif.record.Record;

/**
 * Main class.
 * 
 * 
 */
public class SelectObjectsByIDs {

    /** Class logger */
    public static final Logger LOG = Logger.getLogger(SelectObjectsByIDs.class.getName());

    /**
     * Program that selects objects with the given locators from a data file and prints them into an output file
     *
     * @param args the program arguments
     * @throws java.io.FileNotFoundException
     */
    public static void main(String[] args) throws FileNotFoundException {

        String dataPath = "c:\\Datasets\\profiset\\JSON\\profi-neuralnet-1M.data.gz_JSON.data.gz";
        String locatorsPath = "c:\\Datasets\\profiset\\groundtruth-profineural-1M-q1000_all_locators.txt";
        String output = "h:\\Skola\\2021_Doe_Jane\\DeCAF\\LAOs100NNFrom1MGroundTruth.txt.gz.json";

        List<String>[] parseCsv = Tools.parseCsv(locatorsPath, 1, true);
        // A set drops duplicate locators and gives constant-time lookups while the data is
        // streamed.
        Set<String> locators = new HashSet<>(parseCsv[0]);
        StreamDataObjectIterator it = Tools.getIterator(dataPath);

        List<Record> ret = new ArrayList<>();
        int i = 1;
        while (it.hasNext()) {
            DataObject dataObj = it.next();
            // Every data ID must parse as a decimal integer; otherwise a NumberFormatException
            // ends the program.
            int idInt = Integer.parseInt(dataObj.getID());
            if (locators.contains(dataObj.getID())) {
                ret.add(dataObj);
                // Removing the ID after its first match means a later object with the same ID is
                // not added again. It also drives the early stop below.
                locators.remove(dataObj.getID());
                LOG.log(Level.INFO, "Found object. Remains: {0}", locators.size());
            }

            // i counts the objects read so far, so progress is logged every 10000 objects.
            if (i % 10000 == 0) {
                LOG.log(Level.INFO, "Read {0} objects", i);
            }

            if (locators.isEmpty()) {
                break;
            }
            i++;
        }

        if (!locators.isEmpty()) {
            LOG.log(Level.WARNING, "Some of the locators were not found! {0}", locators.size());
        }

        // Records are written in the order they appeared in the data file, not in locator-file
        // order.
        Tools.printRecords(new FileOutputStream(output), ret.iterator());

    }// end
}
