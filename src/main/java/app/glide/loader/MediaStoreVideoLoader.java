/*
 * Serves media store video Uris from their stored thumbnails, but only when the size counts as a
 * thumbnail size and the target frame option holds -1. Otherwise buildLoadData returns null, which
 * declines the load so that another loader may take it. The factory keeps the given Context, and
 * each loader it builds holds the application Context.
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

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import java.io.InputStream;

public class MediaStoreVideoLoader implements ModelLoader<Uri, InputStream> {

    public final Context context;

    public MediaStoreVideoLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull Uri uri, int width, int height,
                                                               @NonNull Options options) {
        // Both checks must pass, so a thumbnail-sized request whose options carry a target frame
        // of 1000000 microseconds still gets null here.
        if (MediaStoreUtil.isThumbnailSize(width, height) && isFrameOptionOriginal(options)) {
            return new ModelLoader.LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri));
        }

        return null;
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    public final boolean isFrameOptionOriginal(Options options) {
        Long frameTimeMicros = options.get(VideoDecoder.TARGET_FRAME);
        // The null check comes first because comparing a null Long with -1 would unbox null and
        // throw, so a null option value counts as not original.
        return frameTimeMicros != null && frameTimeMicros == -1;
    }

    public static class MediaStoreVideoLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public MediaStoreVideoLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new MediaStoreVideoLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
