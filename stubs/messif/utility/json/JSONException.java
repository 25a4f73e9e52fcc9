/*
 * Stand-in for the outside library's JSON error (no registry serves it). It is unchecked: TMP.main
 * lets it through without declaring it.
 */
package messif.utility.json;

public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause);
    }
}
