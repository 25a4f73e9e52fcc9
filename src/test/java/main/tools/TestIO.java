package main.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

/**
 * Lays the tools' inputs in the working directory under the literal names their mains read, and
 * captures what they print.
 */
public final class TestIO {

    public interface Job {

        void run() throws Exception;
    }

    public static Path write(String name, String... lines) throws IOException {
        Path path = Paths.get(name);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        return Files.write(path, Arrays.asList(lines));
    }

    public static void writeGzip(String name, String... lines) throws IOException {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(Paths.get(name)))) {
            out.write((String.join("\n", lines) + "\n").getBytes());
        }
    }

    public static String read(String name) throws IOException {
        return Files.readString(Paths.get(name));
    }

    /** Runs the job and gives what it printed on standard error (or output); both streams are restored after it. */
    public static String capture(boolean err, Job job) throws Exception {
        PrintStream out = System.out;
        PrintStream error = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (err) {
            System.setErr(new PrintStream(bytes, true));
        } else {
            System.setOut(new PrintStream(bytes, true));
        }
        try {
            job.run();
        } finally {
            System.setOut(out);
            System.setErr(error);
        }
        return bytes.toString();
    }

    /** A JSON object line with the ID and one field. */
    public static String object(String id, String field, Object value) {
        String json = value instanceof long[] ? Arrays.toString((long[]) value) : value instanceof float[] ? Arrays.toString((float[]) value) : "\"" + value + "\"";
        return "{\"_id\":\"" + id + "\",\"" + field + "\":" + json + "}";
    }
}
