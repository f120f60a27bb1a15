package app.glide;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.glide.loader.HttpGlideUrlLoader;
import app.glide.loader.HttpUriLoader;
import app.glide.loader.MediaStoreImageLoader;
import app.glide.loader.MediaStoreVideoLoader;
import app.glide.loader.UrlLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;
import java.net.URL;

/**
 * Registers the app's model loaders with Glide; named in the manifest as a "GlideModule" meta-data,
 * which Glide reads when no generated AppGlideModule is present.
 */
@SuppressWarnings("deprecation")
public class LoaderModule implements GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.replace(GlideUrl.class, InputStream.class, new HttpGlideUrlLoader.HttpGlideUrlLoaderFactory())
                .replace(URL.class, InputStream.class, new UrlLoader.UrlLoaderFactory())
                .prepend(Uri.class, InputStream.class, new HttpUriLoader.HttpUriLoaderFactory())
                .prepend(Uri.class, InputStream.class, new MediaStoreImageLoader.MediaStoreImageLoaderFactory(context))
                .prepend(Uri.class, InputStream.class, new MediaStoreVideoLoader.MediaStoreVideoLoaderFactory(context));
    }
}
