/*
 * Runs a short TCP echo speed test against servers started in the same JVM and checks its
 * bookkeeping once the completion callback fires. The Wi-Fi DHCP gateway is pointed at loopback so
 * the gateway ping can reach a local address. The test blocks on a latch that the callback counts
 * down, then reads the samples, counters, times and result lines.
 */
package com.bradania.android.sdk.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.bradania.android.sdk.speedtest.model.Sample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SdkSpeedServers;

@RunWith(RobolectricTestRunner.class)
public class TcpSpeedTestTest {

    @Test
    public void echoTestCountsSentAndReceivedProbesAndLogsTheGatewayPing() throws Exception {
        SdkSpeedServers.start(0);
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        Bundle params = new Bundle();
        params.putInt("testDuration", 2);
        params.putInt("sleep", 100);
        params.putInt("pingSleep", 200);
        CountDownLatch finished = new CountDownLatch(1);
        // Errors passed to the callback are not inspected here; getErrors is asserted afterwards
        // instead.
        TcpSpeedTest test = new TcpSpeedTest(app, params, error -> finished.countDown());
        test.start();
        assertTrue(finished.await(40, TimeUnit.SECONDS));

        int sent = 0;
        int received = 0;
        // Null slots in the sample array are skipped. A probe counts as received only if it has a
        // receive time and a size of 47, so sent equal to received means no loss.
        for (Sample sample : test.getSamples()) {
            if (sample == null) continue;
            sent++;
            if (sample.receivedNanos > 0 && sample.size == 47) received++;
        }
        assertTrue("sent " + sent, sent >= 10);
        assertEquals("loss", sent, received);
        assertEquals(0, (int) test.getErrors());
        assertEquals(0, (int) test.getOutOfOrderCount());
        assertTrue(test.getEndTime() > test.getStartTime());
        assertTrue(test.getResults().toString(), test.getResults().values().stream().anyMatch(line -> line.contains("127.0.0.1")));
    }
}
