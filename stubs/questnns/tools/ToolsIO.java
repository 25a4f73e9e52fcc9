/*
 * Stand-in for the outside project's matrix reader (no registry serves it): reads the row and
 * column IDs of a distance-matrix CSV whose first line is ";col1;col2;...;" and whose other lines
 * start with their row ID.
 */
package questnns.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ToolsIO {

    /** {row IDs, column IDs} of the matrix. */
    public static String[][] parseHeadersOfRowsAndColumnsOfMatrix(String path) {
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(path))) {
            String[] columns = reader.readLine().substring(1).split(";");
            List<String> rows = new ArrayList<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isEmpty()) {
                    rows.add(line.substring(0, line.indexOf(';')));
                }
            }
            return new String[][]{rows.toArray(new String[0]), columns};
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
