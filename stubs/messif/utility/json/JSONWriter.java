/*
 * Stand-in for the outside library's JSON writer (no registry serves it): writes records one a line
 * through Jackson's streaming generator.
 */
package messif.utility.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import messif.record.Record;

/**
 * Turns records, maps, iterables, arrays, numbers, booleans and other values into JSON through
 * Jackson's streaming generator, recursing through writeValue. A writer instance writes one record
 * a line, and its close also closes the stream, as Jackson's default does; writeToJSON leaves the
 * stream open.
 */
public class JSONWriter implements Closeable {

    private final JsonGenerator generator;

    public JSONWriter(PrintStream out) throws IOException {
        generator = new JsonFactory().createGenerator(out).setRootValueSeparator(null);
    }

    /** Writes the record as one line. */
    public void write(Record record) throws JSONException {
        try {
            writeValue(generator, record);
            generator.writeRaw('\n');
        } catch (IOException ex) {
            throw new JSONException(ex);
        }
    }

    public void flush() throws IOException {
        generator.flush();
    }

    @Override
    public void close() throws IOException {
        generator.close();
    }

    /** Writes the value to the stream, indented when pretty is true, and leaves the stream open. */
    public static void writeToJSON(PrintStream out, Object value, boolean pretty) throws JSONException, IOException {
        JsonGenerator generator = new JsonFactory().createGenerator(out).disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        if (pretty) {
            generator.useDefaultPrettyPrinter();
        }
        writeValue(generator, value);
        generator.writeRaw('\n');
        generator.close();
    }

    private static void writeValue(JsonGenerator generator, Object value) throws IOException {
        if (value instanceof Record) {
            value = ((Record) value).getMap();
        }
        if (value == null) {
            generator.writeNull();
        } else if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                generator.writeFieldName(String.valueOf(entry.getKey()));
                writeValue(generator, entry.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            generator.writeStartArray();
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    writeValue(generator, item);
                }
            } else {
                for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                    writeValue(generator, java.lang.reflect.Array.get(value, i));
                }
            }
            generator.writeEndArray();
        } else if (value instanceof Float || value instanceof Double) {
            generator.writeNumber(((Number) value).floatValue());
        } else if (value instanceof Number) {
            generator.writeNumber(((Number) value).longValue());
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else {
            generator.writeString(value.toString());
        }
    }
}
