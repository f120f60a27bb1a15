package com.norvirex.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingAlertsTest {

    static void battery(StreamingActivity activity, int level, int status) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void lowBatteryAlertsTheScorerAtTwentyAndFifteenPercent() throws Exception {
        int matchId = 900000 + (int) (Math.random() * 99999);
        MqttClient scorer = new MqttClient(NorviRexStreaming.DEFAULT_MQTT_URL, MqttClient.generateClientId(), new MemoryPersistence());
        scorer.connect();
        BlockingQueue<String> alerts = new LinkedBlockingQueue<>();
        try {
            scorer.subscribe("scoreralert-" + matchId, 1, (topic, message) -> alerts.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            // A retained ticker tells when the screen's client is connected.
            scorer.publish("tickerscore-" + matchId, ("{\"data\":{\"current_inning\":1,\"match_type\":\"T20\",\"team_a\":{\"name\":\"Lions\",\"innings\":[{\"inning\":1,"
                    + "\"summary\":{\"score\":\"87/2\",\"over\":\"(10.3 Ov)\"}}]},\"team_b\":{\"name\":\"Tigers\",\"innings\":[{\"inning\":2,\"summary\":{}}]}}}").getBytes(StandardCharsets.UTF_8), 1, true);
            Intent intent = StreamingActivityTest.houseChannelIntent("rtmp://127.0.0.1:1/live/key");
            intent.putExtra("matchId", matchId);
            StreamingActivity activity = Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
            StreamingActivityTest.idleUntil(() -> "Lions".equals(activity.tvTitle.getText().toString()));

            battery(activity, 40, BatteryManager.BATTERY_STATUS_DISCHARGING);
            battery(activity, 18, BatteryManager.BATTERY_STATUS_CHARGING);
            assertNull(alerts.poll(1, TimeUnit.SECONDS));
            battery(activity, 18, BatteryManager.BATTERY_STATUS_DISCHARGING);
            assertEquals("{\"event\":\"batteryLow\"}", alerts.poll(10, TimeUnit.SECONDS));
            battery(activity, 17, BatteryManager.BATTERY_STATUS_DISCHARGING);
            battery(activity, 14, BatteryManager.BATTERY_STATUS_DISCHARGING);
            assertEquals("{\"event\":\"batteryLow\"}", alerts.poll(10, TimeUnit.SECONDS));
            battery(activity, 10, BatteryManager.BATTERY_STATUS_DISCHARGING);
            assertNull(alerts.poll(1, TimeUnit.SECONDS));
            assertTrue(alerts.isEmpty());
        } finally {
            scorer.publish("tickerscore-" + matchId, new byte[0], 1, true);
            scorer.disconnect();
            scorer.close();
        }
    }
}
