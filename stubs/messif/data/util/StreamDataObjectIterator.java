/*
 * Stand-in for the outside library's object-file iterator (no registry serves it): streams the JSON
 * objects of a file one after another, through gzip when the file starts with gzip's magic bytes.
 * Integers read as Integer or Long, decimals as Float, arrays as lists and objects as records.
 */
package messif.data.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import messif.data.DataObject;
import messif.record.RecordImpl;

public class StreamDataObjectIterator implements Iterator<DataObject> {

    private final JsonParser parser;
    private JsonToken next;

    public StreamDataObjectIterator(String path) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        in.mark(2);
        boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
        in.reset();
        parser = new JsonFactory().createParser(gzip ? new GZIPInputStream(in) : in);
        next = advance();
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public DataObject next() {
        if (next != JsonToken.START_OBJECT) {
            throw new NoSuchElementException(next == null ? "No more objects" : "Not a JSON object: " + next);
        }
        try {
            DataObject ret = (DataObject) readValue();
            next = advance();
            return ret;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private JsonToken advance() {
        try {
            JsonToken token = parser.nextToken();
            if (token == null) {
                parser.close();
            }
            return token;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Reads the value at the current token. */
    private Object readValue() throws IOException {
        switch (parser.currentToken()) {
            case START_OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String name = parser.currentName();
                    parser.nextToken();
                    map.put(name, readValue());
                }
                return new RecordImpl(map);
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    list.add(readValue());
                }
                return list;
            case VALUE_NUMBER_INT:
                return parser.getNumberValue();
            case VALUE_NUMBER_FLOAT:
                return parser.getFloatValue();
            case VALUE_STRING:
                return parser.getText();
            case VALUE_TRUE:
            case VALUE_FALSE:
                return parser.getBooleanValue();
            default:
                return null;
        }
    }
}
