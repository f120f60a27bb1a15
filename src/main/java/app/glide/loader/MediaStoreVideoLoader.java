package app.glide.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import b3.n_2;
import b3.o_2;
import b3.r_2;

import e3.i0_2;

import java.io.InputStream;

public class MediaStoreVideoLoader implements n_2<Uri, InputStream> {

    public final Context context;

    public MediaStoreVideoLoader(Context context) {
        // Only the application context is kept, so a loader never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public n_2.a_2<InputStream> b(@NonNull Uri uri, int width, int height,
                                                               @NonNull u2.g_2 options) {
        // Both the size check and the original frame option must hold; otherwise null is returned.
        if (w2.b_2.d(width, height) && isFrameOptionOriginal(options)) {
            return new n_2.a_2<>(new q3.d_2(uri), w2.c_2.g(context, uri));
        }

        return null;
    }

    @Override
    public boolean a(@NonNull Uri uri) {
        return w2.b_2.c(uri);
    }

    /**
     * Only an explicit -1 counts as the original frame. An unset option reads as null and is
     * checked before unboxing, so it gives false rather than throwing.
     */
    public final boolean isFrameOptionOriginal(u2.g_2 options) {
        Long frameTimeMicros = options.c(i0_2.d);
        return frameTimeMicros != null && frameTimeMicros == -1;
    }

    public static class MediaStoreVideoLoaderFactory implements o_2<Uri, InputStream> {
        public final Context context;

        public MediaStoreVideoLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public n_2<Uri, InputStream> b(@NonNull r_2 multiFactory) {
            return new MediaStoreVideoLoader(context);
        }
    }
}
