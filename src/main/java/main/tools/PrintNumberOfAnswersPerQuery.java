/*
 * Prints, for each query in a ground-truth file, its ID and how many answers it has, capped at
 * topN, as "id;count" lines.
 */
package main.tools;

import java.util.List;

import messif.data.DataObject;

/**
 * Main class for printing the number of answers per query from a ground truth JSON file.
 * 
 * 
 */
public class PrintNumberOfAnswersPerQuery {

    /**
     * Program that prints the query ID and the number of its answer records, capped at 30
     *
     * @param args the program arguments
     */
    public static void main(String[] args) {

        String path = "c:\\Datasets\\proteins\\490000dataset\\ground_truth.json";
        int topN = 30;
        List<DataObject> evaluatedQueries = Tools.getObjects(path);
        for (DataObject evaluatedQuery : evaluatedQueries) {

            String id = evaluatedQuery.getField("queryObj_id", String.class);
            Object[] records = evaluatedQuery.getField("answer_records", Object[].class);
            // With 45 answers this prints 30, and with 12 it prints 12.
            int valueToPrint = Math.min(topN, records.length);

            System.out.println(id + ";" + valueToPrint);
        }
    }// end
}
