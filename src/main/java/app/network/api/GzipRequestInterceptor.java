package app.network.api;

import android.os.Build;

import ec.a0_2;
import ec.d0_2;
import ec.e0_2;
import ec.f0_2;
import ec.v_2;
import ec.x_2;
import ec.z_2;

import app.ui.AppUtils;

import java.io.IOException;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Adds fixed client headers to every request, gzips PUT and POST bodies, and logs timing.
 */
public class GzipRequestInterceptor implements x_2 {

    @Override
    public f0_2 a(x_2.a_2 chain) throws IOException {
        d0_2 originalRequest = chain.request();
        v_2 reqHeader = originalRequest.e();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        d0_2.a_2 builder = originalRequest.h()
                .b("api-key", "YOUR_API_KEY")
                .b("user-agent", "release-5.7")
                .b("device-type", "android")
                .b("device-info", "Manufacturer:" + manufacturer + ", Model:" + model)
                .b("app-mode", "streaming")
                .b("app-version", "5.7")
                .b("android-version", AppUtils.getDeviceInfo())
                .b("app-name", AppUtils.getPackageSuffix())
                .b("is-white-label", "0");
        // The request's own headers are applied after the fixed ones, so a name set on both is
        // written last by the request.
        if (reqHeader.size() > 0) {
            String sortedHeaders[] = reqHeader.c().toArray(new String[0]);
            for (String header : sortedHeaders) {
                builder.b(header, reqHeader.a(header));
            }
        }
        // Only PUT and POST bodies that are not yet encoded and not multipart get gzipped
        if (originalRequest.d("Content-Encoding") == null && !(originalRequest.a() instanceof a0_2)
                && (originalRequest.g().equalsIgnoreCase("put") || originalRequest.g().equalsIgnoreCase("post"))) {
            // The method is kept and only the body is swapped for a compressed one.
            builder.b("Content-Encoding", "gzip").d(originalRequest.g(), gzipBody(originalRequest.a()));
        }
        d0_2 gzipRequest = builder.a();

        // Timing covers everything downstream in the chain, including the network round trip.
        long t1 = System.nanoTime();
        logging.AppLogger.logFormat("Request %s%n", gzipRequest.j());

        f0_2 response = chain.a(gzipRequest);

        long t2 = System.nanoTime();
        // Nanoseconds become milliseconds, for example 12,345,678 ns is logged as 12.3ms.
        logging.AppLogger.logFormat("Response %s in %.1fms%n", response.T().j(), (t2 - t1) / 1e6d);

        return response;
    }

    public final e0_2 gzipBody(final e0_2 body) {
        return new e0_2() {
            @Override
            public z_2 contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // With a length of -1, OkHttp sends the body in chunks instead of with a
                // Content-Length.
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the gzip trailer; without it the compressed body would be
                // incomplete.
                gzipSink.close();
            }
        };
    }
}
