/*
 * Checks the app's Glide loaders under Robolectric: which loader the registry returns for a
 * GlideUrl and for a Uri, a full download through them from a local HTTP server, which inputs each
 * loader declines, and that HttpGlideUrlLoader reuses one model object for equal URLs.
 */
package app.glide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.glide.loader.HttpGlideUrlLoader;
import app.glide.loader.HttpUriLoader;
import app.glide.loader.MediaStoreImageLoader;
import app.glide.loader.MediaStoreVideoLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.request.FutureTarget;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideLoadsThroughRegisteredLoaders() throws Exception {
        byte[] body = "image bytes".getBytes();
        // Port 0 lets the system pick a free port; the URL below reads back the real one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /img gets status 200 and the same fixed body.
        server.createContext("/img", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img";
            List<ModelLoader<GlideUrl, ?>> loaders = Glide.get(context).getRegistry().getModelLoaders(new GlideUrl(url));
            // Exactly one GlideUrl loader is registered, so the download below can only go through
            // HttpGlideUrlLoader.
            assertEquals(1, loaders.size());
            assertTrue(loaders.get(0) instanceof HttpGlideUrlLoader);
            // For a Uri only the first loader is checked; others may follow it.
            assertTrue(Glide.get(context).getRegistry().getModelLoaders(Uri.parse(url)).get(0) instanceof HttpUriLoader);

            FutureTarget<File> future = Glide.with(context).downloadOnly().load(url).submit();
            // Polls for up to 3000 passes of 10 ms, about 30 seconds. Each pass idles
            // Robolectric's paused main looper so that work Glide posts to it can run.
            for (int i = 0; i < 3000 && !future.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The file Glide downloaded must hold exactly the bytes the server sent.
            assertArrayEquals(body, Files.readAllBytes(future.get().toPath()));
        } finally {
            // Stops the server even when an assertion fails, which frees the port.
            server.stop(0);
        }
    }

    @Test
    public void loadersDeclineWhatTheyCannotServe() {
        Options options = new Options();
        // Only http and https URIs are accepted: an ftp URI and a bare path are both declined.
        assertFalse(new HttpUriLoader(null).handles(Uri.parse("ftp://host/a.png")));
        assertFalse(new HttpUriLoader(null).handles(Uri.parse("/sdcard/a.png")));
        assertTrue(new HttpUriLoader(null).handles(Uri.parse("https://host/a.png")));

        Uri image = Uri.parse("content://media/external/images/media/1");
        Uri video = Uri.parse("content://media/external/video/media/1");
        MediaStoreImageLoader images = new MediaStoreImageLoader(context);
        assertTrue(images.handles(image));
        assertFalse(images.handles(video));
        assertNotNull(images.buildLoadData(image, 100, 100, options));
        // The same image URI gets load data at 100×100 but none at 1000×1000, so size alone can
        // make the loader decline.
        assertNull(images.buildLoadData(image, 1000, 1000, options));

        MediaStoreVideoLoader videos = new MediaStoreVideoLoader(context);
        assertTrue(videos.handles(video));
        // Unset, the frame option reads as Glide's default, the original frame (-1); any other frame gets no data.
        assertNotNull(videos.buildLoadData(video, 100, 100, options));
        assertNull(videos.buildLoadData(video, 100, 100, new Options().set(VideoDecoder.TARGET_FRAME, 5L)));
        // One side being too large is enough for it to decline, even with the default frame.
        assertNull(videos.buildLoadData(video, 1000, 100, options));
    }

    @Test
    public void equalUrlsShareOneCachedModel() {
        // The factory is built with null, so this loader needs no multi-model factory to work.
        HttpGlideUrlLoader loader = (HttpGlideUrlLoader) new HttpGlideUrlLoader.HttpGlideUrlLoaderFactory().build(null);
        GlideUrl first = new GlideUrl("http://host/a.png");
        Options options = new Options();
        assertSame(first, loader.buildLoadData(first, 10, 10, options).sourceKey);
        // An equal GlideUrl built later, asked for at another size, still gets the first instance
        // back as its sourceKey, so equal URLs share one cached model.
        assertSame(first, loader.buildLoadData(new GlideUrl("http://host/a.png"), 20, 30, options).sourceKey);
    }
}
