package app.glide.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

import com.bumptech.glide.load.data.HttpUrlFetcher;

/**
 * A model loader for loading {@link java.io.InputStream} data from url models.
 */
public class HttpGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * An integer option that allows the timeout to be modified.
     */
    public static final Option<Integer> TIMEOUT =
            Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * When null, each model is used as given and equal urls are never swapped for a shared
     * instance.
     */
    @Nullable
    public final ModelCache<GlideUrl, GlideUrl> modelCache;

    /**
     * The default factory for {@link HttpGlideUrlLoader}s.
     */
    public static class HttpGlideUrlLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Every loader built by this factory shares this one cache instance.
         */
        public final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>(500L);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpGlideUrlLoader(modelCache);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    /**
     * @param modelCache An optional cache for url models
     */
    public HttpGlideUrlLoader(@Nullable ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height,
                                                                @NonNull Options options) {
        // Reuse an equal url instance from the cache, or cache this one.
        GlideUrl url = model;
        if (modelCache != null) {
            // The cache is looked up and filled with 0 by 0, so the requested width and height
            // never split equal urls into separate entries.
            url = modelCache.get(model, 0, 0);
            if (url == null) {
                // On a miss the model is stored as its own value, so later equal models resolve to
                // this instance.
                modelCache.put(model, 0, 0, model);
                url = model;
            }
        }
        // Read per request, so the options of a single load can change the timeout.
        int timeout = options.get(TIMEOUT);

        // The cached instance, not always the model passed in, is used both as the key and as the
        // fetcher input.
        return new ModelLoader.LoadData<>(url, new HttpUrlFetcher(url, timeout));
    }

    /**
     * @param model The model representing the image.
     * @return {@code true} for all url models
     */
    @Override
    public boolean handles(@NonNull GlideUrl model) {
        // Every url model is accepted; no scheme check is made here.
        return true;
    }
}
