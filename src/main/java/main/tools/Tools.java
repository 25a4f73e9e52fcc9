/*
 * Reads object files through a stream iterator into lists, arrays, ID maps or field-only copies,
 * taking either the first count objects or a random sample. It also reads sketches by ID and
 * ";"-separated CSV columns. Each file reader wraps IOException in UncheckedIOException, so
 * callers declare no checked exceptions. The remaining helpers pick list elements, print records
 * as JSON and pivots as ID pairs, and compute the intrinsic dimensionality of a set of distances.
 */
package main.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import messif.data.DataObject;
import messif.data.util.StreamDataObjectIterator;
import messif.record.Record;
import messif.record.RecordImpl;
import messif.utility.json.JSONWriter;

import sf.objects.impl.Sketch;

/**
 * Loading, sampling and printing of objects and sketches shared by the tools. A count of -1 means
 * all objects; ";" separates CSV values.
 */
public class Tools {

    /**
     * Wraps the checked IOException so the stream-style getters built on this need no throws
     * clause.
     */
    public static StreamDataObjectIterator getIterator(String path) {
        try {
            return new StreamDataObjectIterator(path);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static List<DataObject> getObjects(String path) {
        return getObjects(path, -1);
    }

    /**
     * Any negative count, not only -1, reads to the end of the file, because getObjectsByIterator
     * tests count < 0.
     */
    public static List<DataObject> getObjects(String path, int count) {
        return getObjectsByIterator(getIterator(path), count);
    }

    public static DataObject[] getObjectsArray(String path, int count) {
        return getObjects(path, count).toArray(new DataObject[0]);
    }

    /**
     * Objects that hold only their ID and the given field.
     */
    public static DataObject[] getSubObjects(String path, String fieldName, int count) {
        List<DataObject> objects = getObjects(path, count);
        DataObject[] ret = new DataObject[objects.size()];
        for (int i = 0; i < ret.length; i++) {
            Map<String, Object> map = new LinkedHashMap<>();
            Object field = objects.get(i).getField(fieldName);
            // The ID goes in first, and the LinkedHashMap keeps it first in the record's field
            // order.
            map.put(DataObject.ID_FIELD, objects.get(i).getID());
            // An object without the field becomes a record with only its ID instead of holding a
            // null value.
            if (field != null) {
                map.put(fieldName, field);
            }
            ret[i] = new RecordImpl(map);
        }
        return ret;
    }

    public static Map<String, DataObject> getObjectsAsLocatorMap(String path, int count) {
        Map<String, DataObject> ret = new LinkedHashMap<>();
        for (DataObject object : getObjects(path, count)) {
            // On a duplicate ID the later object replaces the earlier one but keeps the first
            // one's place in the order.
            ret.put(object.getID(), object);
        }
        return ret;
    }

    /**
     * A random sample of min(count, all) objects of the file.
     */
    public static List<DataObject> getRandomObjects(String path, int count) {
        // Reads and shuffles the whole file, so memory grows with the file and not with count.
        List<DataObject> all = getObjects(path);
        Collections.shuffle(all);
        // Copying the sublist detaches the sample from the full shuffled list, which can then be
        // released.
        return new ArrayList<>(all.subList(0, Math.min(count, all.size())));
    }

    /**
     * The next count objects of the iterator, or all that remain when count is -1.
     */
    public static List<DataObject> getObjectsByIterator(Iterator<DataObject> iterator, int count) {
        List<DataObject> ret = new ArrayList<>();
        // A count of 0 returns an empty list without touching the iterator; otherwise reading
        // stops at count or at the end of input.
        while (iterator.hasNext() && (count < 0 || ret.size() < count)) {
            ret.add(iterator.next());
        }
        return ret;
    }

    public static DataObject randomObject(List<DataObject> objects) {
        // The list must not be empty: nextInt(0) throws IllegalArgumentException.
        return objects.get(ThreadLocalRandom.current().nextInt(objects.size()));
    }

    public static List<String> getIDs(DataObject[] objects) {
        List<String> ret = new ArrayList<>();
        for (DataObject object : objects) {
            ret.add(object.getID());
        }
        return ret;
    }

    /**
     * The elements at the given indexes, in that order.
     */
    public static <T> List<T> filterList(List<T> list, int[] indexes) {
        List<T> ret = new ArrayList<>();
        for (int index : indexes) {
            // An out-of-range index throws, and a repeated index repeats its element.
            ret.add(list.get(index));
        }
        return ret;
    }

    public static <T> T[] copyArray(T[] array) {
        // Array clone is shallow: the copy holds the same element references.
        return array.clone();
    }

    /**
     * ID to sketch, in file order.
     */
    public static Map<String, long[]> getSketchesWithId(String path, String sketchFieldName) {
        Map<String, long[]> ret = new LinkedHashMap<>();
        Iterator<DataObject> it = getIterator(path);
        while (it.hasNext()) {
            DataObject object = it.next();
            ret.put(object.getID(), object.getField(sketchFieldName, long[].class));
        }
        return ret;
    }

    public static List<Sketch> getSketchesFromObjects(List<DataObject> objects, String sketchFieldName) {
        List<Sketch> ret = new ArrayList<>();
        for (DataObject object : objects) {
            ret.add(new Sketch(object.getField(sketchFieldName, long[].class)));
        }
        return ret;
    }

    /**
     * One list a column, from the first columnCount columns of every non-empty line.
     */
    @SuppressWarnings("unchecked")
    public static List<String>[] parseCsv(String path, int columnCount, boolean trim) {
        // Java cannot create a generic array directly, hence the raw array and the unchecked
        // suppression.
        List<String>[] ret = new List[columnCount];
        for (int i = 0; i < columnCount; i++) {
            ret[i] = new ArrayList<>();
        }
        try {
            for (String line : Files.readAllLines(Paths.get(path))) {
                // Blank or whitespace-only lines add nothing to any column.
                if (line.trim().isEmpty()) {
                    continue;
                }
                // String.split drops trailing empty values, so "a;b;" yields 2 values; a short
                // line adds nothing to its missing columns, and later entries of those columns
                // then shift against the row numbers.
                String[] values = line.split(";");
                for (int i = 0; i < Math.min(columnCount, values.length); i++) {
                    ret[i].add(trim ? values[i].trim() : values[i]);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return ret;
    }

    /**
     * Prints the records as JSON, one a line, and flushes the stream.
     */
    public static void printRecords(OutputStream os, Iterator<? extends Record> records) {
        try {
            // The PrintStream is flushed but not closed, so the caller's stream stays open.
            JSONWriter writer = new JSONWriter(new PrintStream(os));
            while (records.hasNext()) {
                writer.write(records.next());
            }
            writer.flush();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Prints consecutive pivots as "id;id" lines.
     */
    public static void printAsPairs(DataObject[] pivots, PrintStream ps) {
        // Pairs are taken 0-1, 2-3 and so on; with 5 pivots, 2 lines print and the last pivot is
        // skipped.
        for (int i = 0; i + 1 < pivots.length; i += 2) {
            ps.println(pivots[i].getID() + ";" + pivots[i + 1].getID());
        }
    }

    /**
     * The intrinsic dimensionality of the distances: mean^2 / (2 * variance).
     *
     * @param print whether to print the value, with no line end, on standard output
     */
    public static double getIDim(Float[] values, boolean print) {
        double sum = 0;
        for (Float value : values) {
            sum += value;
        }
        double mean = sum / values.length;
        double variance = 0;
        for (Float value : values) {
            variance += (value - mean) * (value - mean);
        }
        variance /= values.length;
        // For the distances 1 and 3: mean 2, variance ((1-2)^2 + (3-2)^2) / 2 = 1, so the result
        // is 4 / 2 = 2.
        double iDim = mean * mean / (2 * variance);
        if (print) {
            System.out.print(iDim);
        }
        return iDim;
    }
}
