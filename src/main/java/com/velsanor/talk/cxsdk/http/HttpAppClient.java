/*
 * Queues form-encoded POSTs on one worker thread and hands each result back to a callback on the
 * Android main thread. request submits a task to the single-thread executor. That task rewrites
 * the URL with resolve, writes the entity, reads the body with readText and passes the status,
 * body and any Throwable to deliver. deliver posts the callback to the main looper. The closed
 * flag is written by unregister on the caller's thread and read on the main thread just before
 * each callback, so after unregister no pending callback runs.
 */
package com.velsanor.talk.cxsdk.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velsanor.talk.cxsdk.http.response.BaseHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Description: http请求客户端. Requests run off the main thread and report on it.
 * The system property "cxsdk.api.origin" (e.g. http://127.0.0.1:8080), when set, replaces the
 * scheme, host and port of every request URL.
 */
public final class HttpAppClient {

    private static final String CHARSET = "UTF-8";
    /**
     * Built lazily by getInstance and set back to null by unregister, so the first getInstance
     * after an unregister builds a fresh client.
     */
    private static HttpAppClient instance = null;

    /**
     * With one thread, requests run strictly one after another in submission order, so a slow
     * request holds up the ones behind it. shutdownNow in unregister interrupts the running
     * request and drops the queued ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because unregister may write it on any thread while deliver's posted Runnable reads
     * it on the main thread.
     */
    private volatile boolean closed = false;

    public static HttpAppClient getInstance() {
        if (instance == null) {
            synchronized (HttpAppClient.class) {
                if (instance == null) {
                    instance = new HttpAppClient();
                }
            }
        }
        return instance;
    }

    /**
     * POSTs the form entity; the handler gets the status code and body text, or the Throwable.
     */
    public void request(final String url, final Map<String, String> headers, final String entity, final BaseHttpResponse handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // These defaults reach the handler when the request fails before any response
                // arrives: status 0, a null body, and the Throwable.
                int statusCode = 0;
                String body = null;
                Throwable error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Set before the caller's headers because setRequestProperty overwrites an
                    // existing key, so a Content-Type in headers replaces this default.
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    OutputStream out = conn.getOutputStream();
                    // A null entity is sent as an empty body rather than failing.
                    out.write((entity != null ? entity : "").getBytes(CHARSET));
                    out.close();
                    statusCode = conn.getResponseCode();
                    // For status 400 and above the body comes from the error stream.
                    // getErrorStream can return null, and then the handler gets a null body with a
                    // non-zero status.
                    InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
                    body = in != null ? readText(in) : null;
                    conn.disconnect();
                } catch (Throwable e) {
                    error = e;
                }
                deliver(handler, statusCode, body, error);
            }
        });
    }

    /**
     * Shuts the client down: requests still in flight report nothing, and the next getInstance()
     * makes a new client.
     */
    public void unregister() {
        // Set before the executor is shut down, so a request interrupted mid-flight cannot deliver
        // its result. Results already posted to the main looper are also dropped, because the flag
        // is checked when they run.
        closed = true;
        executor.shutdownNow();
        // The singleton is cleared only if it still points to this client, so unregistering a
        // client that getInstance has already replaced leaves the newer one in place.
        synchronized (HttpAppClient.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void deliver(final BaseHttpResponse handler, final int statusCode, final String body, final Throwable error) {
        // A null handler makes the request fire-and-forget; nothing is posted.
        if (handler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    handler.onResponse(statusCode, body, error);
                }
            }
        });
    }

    private static String resolve(String url) throws Exception {
        String origin = System.getProperty("cxsdk.api.origin");
        // Only the scheme, host and port are replaced: getFile keeps the path and query. For
        // example, a URL with path /sdk/reg and query ?a=1 becomes origin + "/sdk/reg?a=1". Any
        // fragment is dropped.
        return TextUtils.isEmpty(origin) ? url : origin + new URL(url).getFile();
    }

    private static String readText(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The whole body is collected as bytes and decoded once at the end, so a multi-byte UTF-8
        // character split across two 4096-byte reads still decodes correctly.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString(CHARSET);
    }
}
