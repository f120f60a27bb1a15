package app.glide.loader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads {@link InputStream}s from {@link URL}s using a wrapped {@link ModelLoader} for {@link GlideUrl}s.
 */
public class UrlLoader implements ModelLoader<URL, InputStream> {

    public final ModelLoader<GlideUrl, InputStream> glideUrlLoader;

    public UrlLoader(ModelLoader<GlideUrl, InputStream> glideUrlLoader) {
        this.glideUrlLoader = glideUrlLoader;
    }

    @NonNull
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull URL url, int width, int height, @NonNull Options options) {
        // The URL is wrapped in a GlideUrl and loading goes to the wrapped loader with the same size
        // and options.
        return glideUrlLoader.buildLoadData(new GlideUrl(url), width, height, options);
    }

    /**
     * @param model The model representing the image.
     * @return {@code true} for all URLs
     */
    @Override
    public boolean handles(@NonNull URL model) {
        // Every URL is accepted; no scheme check is made here.
        return true;
    }

    /**
     * Default factory for {@link UrlLoader}s.
     */
    public static class UrlLoaderFactory implements ModelLoaderFactory<URL, InputStream> {

        @Override
        public ModelLoader<URL, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The wrapped loader is whatever the multi factory supplies for GlideUrl to InputStream.
            return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
