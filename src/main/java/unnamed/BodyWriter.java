package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The body of a POST request, written to the connection.
 */
public interface BodyWriter {
    void writeBody(HttpURLConnection urlc) throws IOException;

    /**
     * Whether writeBody can run again when the request is retried.
     */
    boolean isRepeatable();
}
