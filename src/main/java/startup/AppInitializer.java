package startup;

import android.content.Context;

import app.setup.AppSetup;

/** The SDK start as the channel screen calls it: the same as {@link AppSetup#initialize}. */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init(Context context) {
        AppSetup.initialize(context);
    }
}
