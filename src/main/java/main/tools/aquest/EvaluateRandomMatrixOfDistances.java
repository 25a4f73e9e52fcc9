/*
 * Draws a random sample of 2 * SIZE sketches, splits it into a row half and a column half, and
 * writes their full distance matrix as semicolon-separated text. Standard output is redirected to
 * the output file before anything is printed, so evaluateAndPrint writes straight into that file.
 * The distance is Hamming over longs on the "sk<sketchLength>_long" field.
 */
package main.tools.aquest;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;

import main.tools.Tools;

import messif.data.DataObject;
import messif.distance.DataObjectDistanceFunc;
import messif.distance.DistanceFunc;
import messif.distance.impl.HammingDistanceLongs;

/**
 * This class loads a random subset of LAOs from a file, splits it into two halves and evaluates
 * the distance matrix between them. The matrix is printed into a file.
 * 
 */
public class EvaluateRandomMatrixOfDistances {

    
    /** Number of LAOs in each half of the random selection. */
    public static final Integer SIZE = 3000;
    
    
    /**
     * Loads a random subset of LAOs, splits it into two halves and prints the distance matrix between them
     * into the output file.
     *
     * @param args the program arguments
     * @throws java.io.FileNotFoundException
     */
    public static void main(String[] args) throws FileNotFoundException {

        int sketchLength = 512;
        String path = "c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\512\\results_512_sk" + sketchLength + "b.json";
        // file where the evaluated matrix will be printed
        String output = "c:\\Users\\jdoe\\Documents\\NetBeansProjects\\Skola\\a_quest_for_nn_search\\data\\Matrices\\Proteins\\Transformed\\GHP_50_" + sketchLength + ".data_distMatrix.csv";
        
        
        // prepare descriptors
        DistanceFunc df = new DataObjectDistanceFunc("sk" + sketchLength + "_long", new HammingDistanceLongs());

        // do the work
        System.setOut(new PrintStream(output));
        List<DataObject> objects = Tools.getRandomObjects(path, 2 * SIZE);
        // With SIZE 3000, rows are objects 0 to 2999 and columns are objects 3000 to 5999. Fewer
        // than 3000 objects makes subList throw; with fewer than 6000 the column half is simply
        // shorter.
        List<DataObject> list1 = objects.subList(0, SIZE);
        List<DataObject> list2 = objects.subList(SIZE, objects.size());
        evaluateAndPrint(df, list1, list2);

    }

    /**
     * Evaluate the matrix of distances between the two lists and print out the result.
     *
     * @param df    
     * @param list1 objects of the rows
     * @param list2 objects of the columns
     */
    public static void evaluateAndPrint(DistanceFunc df, List<DataObject> list1, List<DataObject> list2) {

        // print headers
        System.out.print(";");
        for (DataObject lao2 : list2) {
            System.out.print(lao2.getID() + ";");
        }
        System.out.println("");

        // print distances
        for (DataObject lao1 : list1) {
            // Each line starts with the row ID and ends with a trailing ";".
            System.out.print(lao1.getID() + ";");

            for (DataObject lao2 : list2) {
                // The matrix has list1.size() times list2.size() cells, for example 3000 x 3000 =
                // 9,000,000 distances.
                float dist = df.getDistance(lao1, lao2);
                System.out.print(dist + ";");

            }
            System.out.println("");
        }

        System.out.flush();
    }// end

}
