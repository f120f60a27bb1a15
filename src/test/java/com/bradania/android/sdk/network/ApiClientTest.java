/*
 * Tests server selection in ApiClient. A best-server lookup with no client id configured must fail
 * with a fixed message before any server-list request reaches the local speed servers.
 * pickBestServer must prefer a server whose ping succeeds over one whose host cannot be resolved,
 * yet still return the failing one when it is the only choice.
 */
package com.bradania.android.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.network.request.ApiClient;
import com.bradania.android.sdk.network.request.ServerLookupCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import standin.SdkSpeedServers;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkSpeedServers.start(0);
    }

    /**
     * Runs fetchBestServer and idles the main looper until either callback stores an outcome or 20
     * s pass. Success yields the data object, failure yields the message string, and null means
     * neither callback fired.
     */
    private Object lookup() {
        AtomicReference<Object> outcome = new AtomicReference<>();
        ApiClient.fetchBestServer(context, new ServerLookupCallback() {
            @Override
            public void onSuccess(Object data) {
                outcome.set(data);
            }

            @Override
            public void onFailure(String message) {
                outcome.set(message);
            }
        }, true);
        long deadline = System.currentTimeMillis() + 20000;
        while (outcome.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.get();
    }

    @Test
    public void lookupWithoutClientIdFailsBeforeAnyRequest() {
        int before = SdkSpeedServers.serverListRequests.size();
        assertEquals("Wrong clientId. Please, contact us to get more information.", lookup());
        // An unchanged request count shows that the failure came before any network request.
        assertEquals(before, SdkSpeedServers.serverListRequests.size());
    }

    @Test
    public void bestServerIsTheLowestMeasuredPingNotAFailedOne() {
        Server unreachable = new Server();
        unreachable.Domain = "no-such-host.invalid";
        Server local = new Server();
        local.Domain = "127.0.0.1";
        assertEquals(local, ApiClient.pickBestServer(Arrays.asList(unreachable, local)));
        // When the list holds only the unreachable server, that server is still returned rather
        // than nothing.
        assertEquals(unreachable, ApiClient.pickBestServer(Arrays.asList(unreachable)));
    }
}
