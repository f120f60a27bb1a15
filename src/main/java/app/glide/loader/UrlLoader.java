package app.glide.loader;

import androidx.annotation.NonNull;

import b3.n_2;
import b3.o_2;
import b3.r_2;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads {@link InputStream}s from {@link URL}s using a wrapped {@link n_2} for {@link b3.g_2}s.
 */
public class UrlLoader implements n_2<URL, InputStream> {

    public final n_2<b3.g_2, InputStream> glideUrlLoader;

    public UrlLoader(n_2<b3.g_2, InputStream> glideUrlLoader) {
        this.glideUrlLoader = glideUrlLoader;
    }

    @NonNull
    @Override
    public a_2<InputStream> b(@NonNull URL url, int width, int height, @NonNull u2.g_2 options) {
        // The URL is wrapped in a b3.g_2 and loading goes to the wrapped loader with the same size
        // and options.
        return glideUrlLoader.b(new b3.g_2(url), width, height, options);
    }

    /**
     * @param model The model representing the image.
     * @return {@code true} for all URLs
     */
    @Override
    public boolean a(@NonNull URL model) {
        // Every URL is accepted; no scheme check is made here.
        return true;
    }

    /**
     * Default factory for {@link UrlLoader}s.
     */
    public static class UrlLoaderFactory implements o_2<URL, InputStream> {

        @Override
        public n_2<URL, InputStream> b(@NonNull r_2 multiFactory) {
            // The wrapped loader is whatever the multi factory supplies for b3.g_2 to InputStream.
            return new UrlLoader(multiFactory.d(b3.g_2.class, InputStream.class));
        }
    }
}
