package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.pritelin._Application;

/**
 * A server request run off the main thread; the ChatCallback gets onEvent, onResult or onError, and onTaskFinished
 * on the main thread, each with the id and the tag.
 * URL: app.getServerUrl() + "/api/" + method + "?p=" + arg + "&p=" + arg ... + "&session=" + session id
 * (args URL-encoded in order); a signed request ends with "&sign=" + StringHasher.hash(the URL from "/api/" on).
 */
public class ApiRequest {
    /** The server address the code names; URLs built on it (LoginHelper's) go to app.getServerUrl(). */
    public static final String DEFAULT_SERVER = "https://api.storefront.example";

    /**
     * One thread runs the requests one at a time, in the order they were submitted. As a daemon
     * thread it does not keep the process alive.
     */
    static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ApiRequest");
        t.setDaemon(true);
        return t;
    });
    static Handler mainHandler;

    public final ChatCallback callback;
    public final int id;
    public Object tag;
    public boolean silent;
    public boolean signed;

    /** A failed request: code 1 = network failure, 2 = a reply that could not be read. */
    public static class ApiException extends RuntimeException {
        public final int code;

        public ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public ApiRequest(ChatCallback cb, int id) {
        this.callback = cb;
        this.id = id;
    }

    public ApiRequest withArg(Object tag) {
        this.tag = tag;
        return this;
    }

    /** A silent request shows no progress and turns a failure into onResult(id, null, tag). */
    public ApiRequest setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    /** params = {_Application app, String method, RequestCallback parser, args...} */
    public void execute(final Object... params) {
        if (callback != null && !silent) {
            // On the main thread onEvent runs at once, before the request is queued; from another
            // thread it is posted.
            if (Looper.myLooper() == Looper.getMainLooper()) callback.onEvent(id, tag);
            else post(() -> callback.onEvent(id, tag));
        }
        EXECUTOR.execute(() -> {
            Object result = null;
            ApiException error = null;
            try {
                result = runInBackground(params);
            } catch (ApiException e) {
                error = e;
            } catch (Throwable t) {
                // Anything else that is thrown is reported as code 2, like an unreadable reply.
                error = new ApiException(2, String.valueOf(t));
            }
            final Object res = result;
            final ApiException err = error;
            // Always posted to the main thread; deliver returns there when there is no callback.
            post(() -> deliver(res, err));
        });
    }

    void deliver(Object result, ApiException error) {
        if (callback == null) return;
        // A silent failure reaches onResult with a null result, and a silent request gets no
        // onTaskFinished.
        if (error != null && !silent) {
            callback.onError(id, error.code, error.getMessage(), tag);
        } else {
            callback.onResult(id, result, tag);
        }
        if (!silent) callback.onTaskFinished(id, error == null, tag);
    }

    static void post(Runnable r) {
        // The handler is created lazily under the class lock; posting happens outside the lock.
        synchronized (ApiRequest.class) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    public Object runInBackground(Object... params) throws Throwable {
        return get(params);
    }

    /** One GET of params = {app, method, RequestCallback, args...}, on the calling thread. */
    public final Object get(Object... params) {
        return request((_Application) params[0], buildUrl(params), "GET", null, (RequestCallback) params[2], 0, params);
    }

    public String buildUrl(Object[] args) {
        _Application app = (_Application) args[0];
        StringBuilder sb = new StringBuilder("/api/").append(args[1]);
        char sep = '?';
        // Starts at 3, because index 2 is the parser and never goes into the URL. {app, "x", cb,
        // "a b", 5} gives /api/x?p=a%20b&p=5.
        for (int i = 3; i < args.length; i++) {
            sb.append(sep).append("p=").append(encode(args[i]));
            sep = '&';
        }
        Object session = app.getSession();
        // The session comes after the arguments and before the signature, so the signature covers
        // it.
        if (session != null) {
            sb.append(sep).append("session=").append(encode(session));
            sep = '&';
        }
        if (signed) {
            // The hash covers only the part from "/api/" on, so changing the server address leaves
            // the signature as it is.
            String sign = StringHasher.hash(sb.toString());
            sb.append(sep).append("sign=").append(sign);
        }
        return app.getServerUrl() + sb;
    }

    static String encode(Object value) {
        try {
            // URLEncoder writes a space as "+", which is turned into "%20". A literal "+" is
            // already "%2B" and stays.
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends the request and returns what cb reads from the reply; throws ApiException on failure. */
    public Object request(_Application app, String url, String httpMethod, BodyWriter body, RequestCallback cb, int stage, Object... args) {
        // A URL built on the default address is sent to the configured server instead.
        if (url.startsWith(DEFAULT_SERVER)) url = app.getServerUrl() + url.substring(DEFAULT_SERVER.length());
        String reply;
        int status;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod(httpMethod);
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    body.writeBody(conn);
                    // The body is written and its stream closed before the status is read.
                    conn.getOutputStream().close();
                }
                status = conn.getResponseCode();
                // The error stream carries the body of 4xx and 5xx replies. It can be null, which
                // is read as "".
                InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
                reply = in == null ? "" : readText(in);
            } finally {
                // Disconnected on every path, also when reading fails.
                conn.disconnect();
            }
        } catch (IOException e) {
            // A null message becomes the text "null".
            throw new ApiException(1, String.valueOf(e.getMessage()));
        }
        // Any status other than 200, 201 and 204 included, fails with code 2 after the body has
        // been read.
        if (status != HttpURLConnection.HTTP_OK) throw new ApiException(2, "HTTP " + status);
        try {
            return cb.onResponse(reply);
        } catch (Exception e) {
            throw new ApiException(2, String.valueOf(e.getMessage()));
        }
    }

    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
