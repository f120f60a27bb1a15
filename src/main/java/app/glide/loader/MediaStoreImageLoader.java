package app.glide.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import b3.n_2;
import b3.o_2;
import b3.r_2;

import java.io.InputStream;

public class MediaStoreImageLoader implements n_2<Uri, InputStream> {

    public final Context context;

    public MediaStoreImageLoader(Context context) {
        // Only the application context is kept, so a loader never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public n_2.a_2<InputStream> b(@NonNull Uri uri, int width, int height,
                                                                @NonNull u2.g_2 options) {
        // When the size check fails, null is returned and this loader supplies no data for the
        // request.
        if (w2.b_2.d(width, height)) {
            return new n_2.a_2<>(new q3.d_2(uri), w2.c_2
                    .f(context, uri));
        }

        return null;
    }

    @Override
    public boolean a(@NonNull Uri uri) {
        return w2.b_2.a(uri);
    }

    /**
     * The context is stored as given here; the loader itself switches to the application context.
     */
    public static class MediaStoreImageLoaderFactory implements o_2<Uri, InputStream> {
        public final Context context;

        public MediaStoreImageLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public n_2<Uri, InputStream> b(@NonNull r_2 multiFactory) {
            return new MediaStoreImageLoader(context);
        }
    }
}
