package app.glide.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b3.m_2;
import b3.n_2;
import b3.o_2;
import b3.r_2;

import java.io.InputStream;

import v2.j_2;

/**
 * A model loader for loading {@link java.io.InputStream} data from url models.
 */
public class HttpGlideUrlLoader implements n_2<b3.g_2, InputStream> {
    /**
     * An integer option that allows the timeout to be modified.
     */
    public static final u2.f_2<Integer> TIMEOUT =
            u2.f_2.f("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * When null, each model is used as given and equal urls are never swapped for a shared
     * instance.
     */
    @Nullable
    public final m_2<b3.g_2, b3.g_2> modelCache;

    /**
     * The default factory for {@link HttpGlideUrlLoader}s.
     */
    public static class HttpGlideUrlLoaderFactory implements o_2<b3.g_2, InputStream> {
        /**
         * Every loader built by this factory shares this one cache instance.
         */
        public final m_2<b3.g_2, b3.g_2> modelCache = new m_2<>(500L);

        @Override
        public n_2<b3.g_2, InputStream> b(r_2 multiFactory) {
            return new HttpGlideUrlLoader(modelCache);
        }
    }

    /**
     * @param modelCache An optional cache for url models
     */
    public HttpGlideUrlLoader(@Nullable m_2<b3.g_2, b3.g_2> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public n_2.a_2<InputStream> b(@NonNull b3.g_2 model, int width, int height,
                                                                @NonNull u2.g_2 options) {
        // Reuse an equal url instance from the cache, or cache this one.
        b3.g_2 url = model;
        if (modelCache != null) {
            // The cache is looked up and filled with 0 by 0, so the requested width and height
            // never split equal urls into separate entries.
            url = modelCache.a(model, 0, 0);
            if (url == null) {
                // On a miss the model is stored as its own value, so later equal models resolve to
                // this instance.
                modelCache.b(model, 0, 0, model);
                url = model;
            }
        }
        // Read per request, so the options of a single load can change the timeout.
        int timeout = options.c(TIMEOUT);

        // The cached instance, not always the model passed in, is used both as the key and as the
        // fetcher input.
        return new n_2.a_2<>(url, new j_2(url, timeout));
    }

    /**
     * @param model The model representing the image.
     * @return {@code true} for all url models
     */
    @Override
    public boolean a(@NonNull b3.g_2 model) {
        // Every url model is accepted; no scheme check is made here.
        return true;
    }
}
