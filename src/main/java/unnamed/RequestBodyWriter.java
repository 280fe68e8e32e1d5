package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * POST тело для HTTPUrlConnection
 */
public class RequestBodyWriter implements BodyWriter {
    public final String    body;

    public RequestBodyWriter(String body){
        this.body = body;
    }
     @Override
     public void writeBody(HttpURLConnection urlc) throws IOException{
            final byte[] buf = body.getBytes("UTF-8");
            try {
                // Fixed-length mode sends Content-Length from the UTF-8 byte count, not the
                // character count. A failure here is ignored and the body is still written.
                urlc.setFixedLengthStreamingMode(buf.length);
            } catch (Throwable ex) {
            }
            OutputStream os = urlc.getOutputStream();
            try {
                // The stream is closed only after a failed write; the write exception then goes
                // on to the caller.
                os.write(buf);
            } catch (Throwable ex) {
                // поток закрывается только при ошибке записи
                if (os != null) {
                    os.close();
                }
                throw ex;
            }
     }

    @Override
    public String toString() {
        if (body == null) {
            return super.toString();
        }
        return body;
    }

    @Override
    public boolean isRepeatable() {
        // The body is written once to the connection stream, so a failed request is not resent
        // with this writer.
        return false;
    }
}
