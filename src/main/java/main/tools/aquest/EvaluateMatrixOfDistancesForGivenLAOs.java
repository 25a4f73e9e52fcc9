/*
 * Recomputes a distance matrix using the same row and column IDs as an existing matrix, with
 * distances taken from a file of descriptors. Rows and columns come from the headers of the
 * original matrix, and objects are looked up by ID in a map built from the descriptor file. Each
 * printed line is a row ID followed by one distance per column, in the original column order;
 * a row missing from the descriptors is skipped and a missing column's value is left empty.
 * Every value is followed by ";", and the lines go to standard output.
 */
package main.tools.aquest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import main.tools.Tools;

import messif.data.DataObject;
import messif.distance.DistanceFunc;
import messif.distance.impl.ProteinDistance;

import questnns.tools.ToolsIO;

/**
 * This class loads a file with LAOs. Then it evaluates distances between LAOs given by the row and column
 * headers of an original distance matrix and prints them.
 * 
 */
public class EvaluateMatrixOfDistancesForGivenLAOs {

    /**
     * Class logger
     */
    public static final Logger LOG = java.util.logging.Logger.getLogger(EvaluateMatrixOfDistancesForGivenLAOs.class.getName());

    /**
     * This class loads a file with LAOs. Then it evaluates distances between LAOs given by the row and column
     * headers of an original distance matrix.
     * <p>
     * Program params:
     * <ol>
     * <li>file with LAOs</li>
     * <li>descriptorName</li>
     * <li>path to the original matrix</li>
     * </ol>
     *
     * @param args the program arguments
     * @throws java.io.FileNotFoundException
     */
    public static void main(String[] args) throws FileNotFoundException {

        // file with IDs
        String pathToOrigMatrix = args[2];

        // parse headers of the original matrix
        String[][] headers = ToolsIO.parseHeadersOfRowsAndColumnsOfMatrix(pathToOrigMatrix);

        // The arguments are read by position: args[0] is the descriptor file, args[1] the
        // descriptor name and args[2] the original matrix. Fewer than three arguments throw
        // ArrayIndexOutOfBoundsException.
        File fileWithDescriptors = new File(args[0]);
        String descriptorName = args[1];
        float w = 0.0f;

        // prepare descriptors
        DistanceFunc df = new ProteinDistance(descriptorName, w);
        LOG.log(Level.INFO, "Processing file {0}", fileWithDescriptors.getName());

        // do the work
        String descriptorsPath = fileWithDescriptors.getAbsolutePath();
        String output = "c:\\Users\\jdoe\\Documents\\NetBeansProjects\\Skola\\a_quest_for_nn_search\\data\\Matrices\\Proteins\\Transformed\\" + fileWithDescriptors.getName() + "_distMatrix.csv";

        // Results go to standard output; the output path is only computed here.
        evaluateForDescriptorsAndPrint(headers, descriptorsPath, df, output);

    }

    /**
     * Evaluate the matrix of distances for the given rows and columns and print out the result.
     *
     * @param headers
     * @param descriptorsPath
     * @param df
     * @param output not used
     */
    private static void evaluateForDescriptorsAndPrint(String[][] headers, String descriptorsPath, DistanceFunc df, String output) {
        // All descriptors are loaded into memory at once, keyed by ID, so each lookup below is a
        // direct map access.
        Map<String, DataObject> objectsAsLocatorMap = Tools.getObjectsAsLocatorMap(descriptorsPath, -1);
        
        // headers[0] holds the row IDs and headers[1] the column IDs of the original matrix.
        String[] rows = headers[0];
        String[] columns = headers[1];

        // rows are evaluated and printed only from the row with ID 265797 on
        boolean print = false;
        for (String row : rows) {
            // A row whose ID is missing is logged and skipped.
            if (!objectsAsLocatorMap.containsKey(row)) {
                LOG.log(Level.SEVERE, "List of sketches does not contain sketch with ID {0}", row);
                continue;
            }
            DataObject rowObj = objectsAsLocatorMap.get(row);
            // Once set, print stays true, so every row from that one to the end is printed. For
            // rows [a, 265797, b] and columns [x, y] the output is two lines, "265797;d;d;" and
            // "b;d;d;".
            if(rowObj.getID().equals("265797"))
                print = true;
            
            if(print) {
                System.out.print(row+";");

                for (String column : columns) {
                    // A column whose ID is missing is logged and left empty, so the columns stay aligned.
                    if (!objectsAsLocatorMap.containsKey(column)) {
                        LOG.log(Level.SEVERE, "List of sketches does not contain sketch with ID {0}", column);
                        System.out.print(";");
                        continue;
                    }
                    DataObject colObj = objectsAsLocatorMap.get(column);

                    float distance = df.getDistance(rowObj, colObj);
                    
                    System.out.print(distance+";");
                }
                System.out.println();
            }
        }
        // Flushing makes sure the buffered output is complete when the method returns.
        System.out.flush();
    }// end

}
