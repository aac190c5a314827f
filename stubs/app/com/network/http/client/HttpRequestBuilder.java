// Stand-in for the HTTP client library's request builder, which is not available from any
// registry. A small working client written from the app's own call sites: real HTTP with
// HttpURLConnection on a worker thread, callbacks on the main thread.
package com.network.http.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestBuilder {

    /** setMethod value for a GET with the params in the query string. */
    private static final int METHOD_GET = 0;
    /** setMethod value for a POST of the params as a form. */
    private static final int METHOD_POST = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private int timeoutSeconds = 20;
    private int retryCount = 0;
    private int method = METHOD_POST;
    private int mode = 1;
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();

    public HttpRequestBuilder(Context context) {
        this.context = context;
    }

    public HttpRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestBuilder setTimeout(int seconds) {
        this.timeoutSeconds = seconds;
        return this;
    }

    public HttpRequestBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public HttpRequestBuilder setMethod(int method) {
        this.method = method;
        return this;
    }

    /**
     * The response mode; the app always passes 1 (JSON). It is kept, and the body is always
     * offered both parsed and as text.
     */
    public HttpRequestBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public HttpRequestBuilder setParams(Map<String, String> params) {
        this.params = params != null ? params : new HashMap<String, String>();
        return this;
    }

    public HttpRequestBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers != null ? headers : new HashMap<String, String>();
        return this;
    }

    public void send(final JsonResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException lastError = null;
                for (int attempt = 0; attempt <= retryCount; attempt++) {
                    try {
                        execute(callback);
                        return;
                    } catch (IOException e) {
                        lastError = e;
                        Log.i("LOG", "HttpRequestBuilder: attempt " + attempt + " failed: " + e);
                    }
                }
                post(callback, 0, String.valueOf(lastError.getMessage()), false);
            }
        }).start();
    }

    private void execute(JsonResponseCallback callback) throws IOException {
        String form = encodeParams();
        String target = url;
        if (method == METHOD_GET && form.length() > 0)
            target = url + (url.contains("?") ? "&" : "?") + form;

        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestMethod(method == METHOD_GET ? "GET" : "POST");
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());

            if (method != METHOD_GET) {
                byte[] body = form.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = readAll(in);
            post(callback, status, text, status >= 200 && status < 300);
        } finally {
            connection.disconnect();
        }
    }

    private String encodeParams() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            form.append('=');
            form.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1)
                buffer.write(chunk, 0, read);
        } finally {
            in.close();
        }
        return buffer.toString("UTF-8");
    }

    private void post(final JsonResponseCallback callback, final int status, final String body, final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        Log.i("LOG", "HttpRequestBuilder: body is not a JSON object");
                    }
                    callback.onSuccess(json, body);
                } else {
                    callback.onFailure(status, body);
                }
            }
        });
    }
}
