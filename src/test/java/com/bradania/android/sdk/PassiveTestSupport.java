/*
 * Static helpers shared by the SDK tests. resetSingletons nulls cached static fields by
 * reflection, so each test's new Application gets fresh SDK objects. waitFor pumps the main looper
 * while polling a condition; the tests use it both to wait for something and, with a condition
 * that is always false, just to let time pass. lteCell and app supply the device inputs and the
 * context the tests set on shadows.
 */
package com.bradania.android.sdk;

import android.app.Application;
import android.os.Looper;
import android.telephony.CellInfoLte;

import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the SDK tests: fresh process-wide singletons, waiting with the main looper running. */
public final class PassiveTestSupport {

    /**
     * Private, so the class is never instantiated.
     */
    private PassiveTestSupport() {
    }

    /** Each Robolectric test has a new Application; drops singletons that kept the previous one. */
    public static void resetSingletons() throws Exception {
        // WorkManagerImpl caches two static instances, and both are cleared.
        clear("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance");
        clear("com.bradania.android.sdk.Room.AppDatabase", "instance");
        clear("com.bradania.android.sdk.utils.DebugLogger", "instance");
        clear("com.bradania.android.sdk.utils.UniqueIdProvider", "instance");
        clear("com.bradania.android.sdk.settings.FeatureSettings", "instance");
        // A cached flag rather than an instance; nulling it works only because the field is an
        // object type, since set would throw on a primitive.
        clear("com.bradania.android.sdk.location.EuCountryChecker", "isEuCountry");
    }

    private static void clear(String className, String... fields) throws Exception {
        Class<?> c = Class.forName(className);
        for (String name : fields) {
            // getDeclaredField sees only fields declared on that class and throws
            // NoSuchFieldException when the name is gone, so a renamed field fails set-up instead
            // of being skipped.
            Field f = c.getDeclaredField(name);
            // Needed because the fields are private.
            f.setAccessible(true);
            // The null receiver works because the fields are static.
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idles first, so posted work runs before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The 100 ms pause between checks gives background threads time to progress.
            Thread.sleep(100);
        }
        // After the deadline there is one last pump and check, so a condition met during the final
        // sleep still counts; with millis 0 this is the only check.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    public static CellInfoLte lteCell(int ci, int tac, int earfcn, boolean registered) {
        // MCC and MNC are fixed; only the cell id, TAC, EARFCN and registered flag vary between
        // calls.
        return CellInfoLteBuilder.newBuilder()
                .setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(tac).setEarfcn(earfcn)
                        .setMcc("262").setMnc("01").build())
                .build();
    }

    public static Application app() {
        // Robolectric's Application for the running test; a new one is created for each test.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
