/*
 * Adds a fixed set of app and device headers to each outgoing OkHttp request and gzip-compresses
 * eligible PUT and POST bodies. It also logs each request url and how long the rest of the chain
 * took to answer. Headers already on the request are copied over the defaults, so a caller can
 * override any of them.
 */
package app.network.api;

import android.os.Build;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.logging.AppLogger;
import app.ui.AppUtils;

import java.io.IOException;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Headers reqHeader = originalRequest.headers();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        Request.Builder builder = originalRequest.newBuilder()
                .header("api-key", "YOUR_API_KEY")
                .header("user-agent", "release-5.7")
                .header("device-type", "android")
                .header("device-info", "Manufacturer:" + manufacturer + ", Model:" + model)
                .header("app-mode", "streaming")
                .header("app-version", "5.7")
                .header("android-version", AppUtils.getDeviceInfo())
                .header("app-name", AppUtils.getPackageSuffix())
                .header("is-white-label", "0");
        // Because header() replaces rather than appends, copying the request's own headers after
        // the defaults lets them win, and a header with several values keeps only the last one.
        if (reqHeader.size() > 0) {
            String sortedHeaders[] = reqHeader.names().toArray(new String[0]);
            for (String header : sortedHeaders) {
                builder.header(header, reqHeader.get(header));
            }
        }
        // Only PUT and POST bodies that are not yet encoded and not multipart get gzipped
        if (originalRequest.header("Content-Encoding") == null && !(originalRequest.body() instanceof MultipartBody)
                && (originalRequest.method().equalsIgnoreCase("put") || originalRequest.method().equalsIgnoreCase("post"))) {
            // For example, a POST with a JSON body and no Content-Encoding is sent with
            // Content-Encoding gzip and a compressed body, while a GET or a multipart upload
            // passes through unchanged.
            builder.header("Content-Encoding", "gzip").method(originalRequest.method(), gzipBody(originalRequest.body()));
        }
        Request gzipRequest = builder.build();

        long t1 = System.nanoTime();
        AppLogger.logFormat("Request %s%n", gzipRequest.url());

        Response response = chain.proceed(gzipRequest);

        long t2 = System.nanoTime();
        AppLogger.logFormat("Response %s in %.1fms%n", response.request().url(), (t2 - t1) / 1e6d);

        return response;
    }

    public final RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // A length of -1 leaves the size unknown, so the body is sent without a fixed
                // Content-Length.
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink flushes the last compressed bytes and the gzip trailer
                // into the underlying sink; without it, the server would receive an incomplete
                // stream.
                gzipSink.close();
            }
        };
    }
}
