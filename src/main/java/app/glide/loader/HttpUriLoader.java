package app.glide.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import b3.n_2;
import b3.o_2;
import b3.r_2;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads {@link InputStream} data for http and https {@link Uri}s by delegating to a url loader.
 */
public class HttpUriLoader implements n_2<Uri, InputStream> {

    /**
     * The lookup is case-sensitive, so only these exact lowercase schemes match, and a Uri with no
     * scheme never matches.
     */
    public static final Set<String> SCHEMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    public final n_2<b3.g_2, InputStream> glideUrlLoader;

    public static class HttpUriLoaderFactory implements o_2<Uri, InputStream> {

        @Override
        public n_2<Uri, InputStream> b(@NonNull r_2 multiFactory) {
            // The actual loading goes to whatever loader the multi factory supplies for b3.g_2 to
            // InputStream.
            return new HttpUriLoader(multiFactory.d(b3.g_2.class, InputStream.class));
        }
    }

    public HttpUriLoader(n_2<b3.g_2, InputStream> glideUrlLoader) {
        this.glideUrlLoader = glideUrlLoader;
    }

    @Override
    public n_2.a_2<InputStream> b(@NonNull Uri uri, int width, int height,
                                                                @NonNull u2.g_2 options) {
        // The Uri is passed on in its string form; width, height and options go through unchanged.
        return glideUrlLoader.b(new b3.g_2(uri.toString()), width, height, options);
    }

    @Override
    public boolean a(@NonNull Uri model) {
        return SCHEMES.contains(model.getScheme());
    }
}
