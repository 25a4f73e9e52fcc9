/*
 * For each sketch length, finds the files in the folder whose names end in that length plus
 * "b.json". For each, it writes a summary of pairwise correlations among its sketches to a CSV
 * next to the file. The sketches are converted to inverted form and given to
 * GeneticHeuristicCorrelationSubsetSearch, which here only serves as the correlation counter.
 * print then scans the upper triangle of the correlation matrix for average, min, max and sign
 * counts.
 */
package main.tools.sketches;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;

import main.tools.Tools;

import messif.data.DataObject;

import sf.objects.impl.Sketch;
import sf.objects.sketchcreator.ObjectToSketchTransformator;
import sf.pivotAnalyzer.uncorrelatedSelector.InvertedSketchesCorrelationCounter;
import sf.pivotAnalyzer.uncorrelatedSelectorImpl.GeneticHeuristicCorrelationSubsetSearch;

public class PrintBitCorrelationsOfSketches {

    public static void main(String[] args) throws FileNotFoundException {
        String folderPath = "c:\\Datasets\\proteins\\490000dataset\\dataset\\sketches\\512\\";
        int[] lengths = new int[]{256, 512, 1024, 1536, 2048, 2560};
        for (int length : lengths) {
            String sketchFieldName = "sk" + length + "_long";

            // E.g. length 1024 matches names ending in "1024b.json"; the lambda captures the
            // loop's length for this iteration.
            File[] paths = new File(folderPath).listFiles((File dir, String name) -> name.endsWith(length + "b.json"));

            for (File file : paths) {
                String filePathWithSketches = file.getAbsolutePath();

                System.setOut(new PrintStream(filePathWithSketches + "_corrInfo.csv"));

                List<DataObject> objects = Tools.getObjects(filePathWithSketches);

                List<Sketch> sketches = Tools.getSketchesFromObjects(objects, sketchFieldName);
                // The count goes to stderr because stdout is now the per-file CSV.
                System.err.println("Found " + sketches.size() + " sketches");

                List<Sketch> invertedSketches = ObjectToSketchTransformator.tranformSketchesToInvertedSketches(sketches);
                InvertedSketchesCorrelationCounter correlationsCounter = new GeneticHeuristicCorrelationSubsetSearch(invertedSketches, sketches.size(), 0f);
                print(correlationsCounter, true, true);
                // Closing the per-file stream finishes its CSV before the next file replaces
                // stdout.
                System.out.close();
            }
        }
    }

    private static void print(InvertedSketchesCorrelationCounter correlationsCounter, boolean printMatrix, boolean absoluteValues) {
        float[][] sketchesCorrelations = correlationsCounter.getSketchesCorrelations(printMatrix, absoluteValues);
        float corrSum = 0;

        int numberOfNegative = 0;
        int numberOfPositive = 0;
        // Starting min at 1 and max at -1 lets the first correlation in [-1, 1] replace both.
        float min = 1;

        float max = -1;
        // Only entries with j greater than i are read, so each pair counts once and the diagonal
        // is skipped.
        for (int i = 0; i < sketchesCorrelations.length - 1; i++) {
            float[] corrLine = sketchesCorrelations[i];
            for (int j = i + 1; j < corrLine.length; j++) {
                float cor = corrLine[j];
                if (cor < 0) {
                    numberOfNegative++;
                } else if (cor > 0) {
                    numberOfPositive++;
                }
                if (cor < min) {
                    min = cor;
                }
                if (cor > max) {
                    max = cor;
                }
                corrSum += cor;
            }
        }
        int parts = 1;
        // With parts=1 this is n*(n-1)/2, the number of pairs summed above; e.g. 256 rows give
        // 32640.
        int counter = sketchesCorrelations.length / parts * (sketchesCorrelations.length / parts - 1) / 2 * parts;
        System.out.println("Average correlation is " + corrSum / counter);
        System.out.println("Min: " + min);
        System.out.println("Max: " + max);
        System.out.println("Number of negative pairwise correlations: " + numberOfNegative);
        System.out.println("Number of positive pairwise correlations: " + numberOfPositive);

        System.out.println("\n\n\n\n");
    }
}
