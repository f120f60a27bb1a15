/*
 * Serves media store image Uris from their stored thumbnails when the requested size counts as a
 * thumbnail size, and declines other sizes by returning null so that a different loader can take
 * the request. The factory keeps the given Context, and each loader it builds holds the
 * application Context.
 */
package app.glide.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class MediaStoreImageLoader implements ModelLoader<Uri, InputStream> {

    public final Context context;

    public MediaStoreImageLoader(Context context) {
        // Holding the application Context keeps the loader from retaining a shorter-lived Context
        // such as an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull Uri uri, int width, int height,
                                                                @NonNull Options options) {
        if (MediaStoreUtil.isThumbnailSize(width, height)) {
            // The key is the Uri alone, so every thumbnail-sized request for one Uri shares a
            // cache key.
            return new ModelLoader.LoadData<>(new ObjectKey(uri), ThumbFetcher
                    .buildImageFetcher(context, uri));
        }

        return null;
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return MediaStoreUtil.isMediaStoreImageUri(uri);
    }

    public static class MediaStoreImageLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public MediaStoreImageLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new MediaStoreImageLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
