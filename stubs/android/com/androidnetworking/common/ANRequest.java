/*
 * Stand-in for the networking library's request: a small working replacement over
 * HttpURLConnection. The request runs on a background thread, a POST sends its body parameters
 * form-encoded, and the reply (text, or a bitmap decoded with BitmapFactory) or an ANError is
 * delivered on the main looper, since callers touch views in their listeners.
 */
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ANRequest {

    private final String method;
    private final String url;
    private final Map<String, String> bodyParameters;

    private ANRequest(Builder builder) {
        method = builder.method;
        url = builder.url;
        bodyParameters = builder.bodyParameters;
    }

    public static class Builder {
        private final String method;
        private final String url;
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        /**
         * The tag is dropped in this stub, unlike the library, which keeps it so that requests can
         * be cancelled by tag.
         */
        public Builder setTag(Object tag) {
            return this;
        }

        /**
         * The priority is ignored in this stub, unlike the library, which uses it to order the
         * requests waiting to run.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    private interface Reply {
        void deliver(byte[] body);
    }

    public void getAsString(final StringRequestListener listener) {
        send(body -> listener.onResponse(new String(body, StandardCharsets.UTF_8)), listener::onError);
    }

    public void getAsBitmap(final BitmapRequestListener listener) {
        send(body -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
            if (bitmap == null) {
                listener.onError(new ANError("The reply is not an image: " + url, null));
            } else {
                listener.onResponse(bitmap);
            }
        }, listener::onError);
    }

    private void send(final Reply reply, final java.util.function.Consumer<ANError> onError) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each request starts its own new thread here, rather than running on the library's shared
        // executor.
        new Thread(() -> {
            try {
                final byte[] body = execute();
                mainHandler.post(() -> reply.deliver(body));
            } catch (final ANError error) {
                mainHandler.post(() -> onError.accept(error));
            }
        }, "ANRequest " + url).start();
    }

    private byte[] execute() throws ANError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if ("POST".equals(method)) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : bodyParameters.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                byte[] bytes = form.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new ANError("HTTP " + status + " from " + url, null);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toByteArray();
        } catch (ANError e) {
            throw e;
        } catch (Exception e) {
            throw new ANError("No connection to " + url, e);
        }
    }
}
