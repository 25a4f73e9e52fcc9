/*
 * Builds a sequential-scan index over precomputed sketches and saves it to a binary file. The
 * sketch length selects both the input file and the field that holds each object's sketch. That
 * field is read by a Hamming distance over longs. The steps must run in order: load the objects,
 * init the algorithm, insert every object in one operation, store it, then finalize.
 */
package main.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

import messif.algorithm.Algorithm;
import messif.algorithm.impl.SequentialScan;
import messif.data.DataObject;
import messif.distance.DataObjectDistanceFunc;
import messif.distance.DistanceFunc;
import messif.distance.impl.HammingDistanceLongs;
import messif.operation.OperationBuilder;
import messif.operation.crud.InsertOperation;

/**
 * Main class for building sequential scan from sketches in a JSON file.
 * 
 * 
 */
public class BuildSeqScanAlgorithm {

    /**
     * Program that assembles sequential scan algorithm from sketches
     *
     * @param args the program arguments
     */
    public static void main(String[] args) {

        try {

            // protein sketches config
            int skLength = 194;
            int pivots = 512;
            String dataPath = "c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\64_512\\results_512_sk" + skLength + "b.json";
            String output = "h:\\Skola\\2020\\09_Proteiny\\results_490000\\ALG_sketches_only\\sketchesOnly_32_from_" + pivots + "_sk" + skLength + "b.bin";
            // With skLength 194 the field is "sk194_long". The distance function and the insert
            // check both rely on this field existing in every object.
            String fieldName = "sk" + skLength + "_long";

            DataObject[] sketches = Tools.getSubObjects(dataPath, fieldName, -1);
            // Distances compare only the named field of two objects, so an object without that
            // field cannot be measured.
            DistanceFunc distFunc = new DataObjectDistanceFunc(fieldName, new HammingDistanceLongs());

            // build data structure
            Algorithm alg = new SequentialScan(distFunc);
            // Init must come before evaluate, or the algorithm is not ready to accept inserts.
            alg.init();

            // store objects in it
            InsertOperation insertOp = OperationBuilder.create(InsertOperation.class).addParam("records", sketches).checkFields(true).build();
            alg.evaluate(insertOp);

            // saving the structure
            alg.storeToFile(output);
            alg.finalize();

        } catch (Throwable ex) {
            // Any failure, including errors, is logged at SEVERE and main returns normally, so no
            // exception reaches the caller.
            Logger.getLogger(BuildSeqScanAlgorithm.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
