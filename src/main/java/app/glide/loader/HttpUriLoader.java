/*
 * Turns http and https Uri models into GlideUrl models and hands the load to a
 * GlideUrl-to-InputStream loader, which the multi factory supplies when the factory builds this
 * loader. handles filters by scheme, and buildLoadData only rewraps the model, so fetching,
 * caching and timeouts are left to the delegate.
 */
package app.glide.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads {@link InputStream} data for http and https {@link Uri}s by delegating to a url loader.
 */
public class HttpUriLoader implements ModelLoader<Uri, InputStream> {

    /**
     * Scheme matching is exact and case-sensitive: a Uri whose scheme is https matches, while one
     * with content or HTTPS does not, and a null scheme gives false.
     */
    public static final Set<String> SCHEMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    public final ModelLoader<GlideUrl, InputStream> glideUrlLoader;

    public static class HttpUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

        @Override
        public ModelLoader<Uri, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The actual loading goes to whatever loader the multi factory supplies for GlideUrl to
            // InputStream.
            return new HttpUriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public HttpUriLoader(ModelLoader<GlideUrl, InputStream> glideUrlLoader) {
        this.glideUrlLoader = glideUrlLoader;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull Uri uri, int width, int height,
                                                                @NonNull Options options) {
        // The whole Uri string becomes the url, and width, height and options reach the delegate
        // unchanged.
        return glideUrlLoader.buildLoadData(new GlideUrl(uri.toString()), width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        return SCHEMES.contains(model.getScheme());
    }
}
