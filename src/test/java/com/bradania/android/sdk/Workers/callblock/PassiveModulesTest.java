/*
 * Drives each passive measurement module by hand. For every phone state it sets the static
 * last-cell field that the sampler normally fills, pushes one location tick and waits; it then
 * reads the counters the module writes into a JSON record. Each test pins one counting rule with a
 * short sequence of states, such as how call and data states are classified per network type or
 * how out-of-service periods are counted. The last test reads a 5G cell through the telephony
 * shadow and checks how a cell id too wide for an int is written.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.PassiveTestSupport;
import com.bradania.android.sdk.telephony.state.PhoneState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Each module's counts from a sequence of phone states, one per location tick as the sampler feeds them. */
@RunWith(RobolectricTestRunner.class)
public class PassiveModulesTest {

    /**
     * Short aliases for the platform's call, data and network-type constants, so that each
     * state(...) row reads like a table.
     */
    private static final int IDLE = TelephonyManager.CALL_STATE_IDLE;
    private static final int OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;
    private static final int CONNECTED = TelephonyManager.DATA_CONNECTED;
    private static final int DISCONNECTED = TelephonyManager.DATA_DISCONNECTED;
    private static final int LTE = TelephonyManager.NETWORK_TYPE_LTE;
    private static final int GPRS = TelephonyManager.NETWORK_TYPE_GPRS;

    private Context context;
    private final Location location = new Location("gps");

    @Before
    public void setUp() {
        context = PassiveTestSupport.app();
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        // the system services the modules read are made once, on the main thread
        com.bradania.android.sdk.utils.SdkUtils.isWifiConnected(context);
    }

    /**
     * Builds a PhoneState with the fields the modules compare. chNumber is fixed at 100 in every
     * state, so only the arguments differ from one tick to the next.
     */
    private static PhoneState state(int networkType, int callState, int dataState, int cellId, int serviceState) {
        PhoneState s = new PhoneState();
        s.networkType = networkType;
        s.callState = callState;
        s.dataState = dataState;
        s.cellId = cellId;
        s.chNumber = 100;
        s.listenerServiceState = serviceState;
        return s;
    }

    /** Feeds the states one tick each and returns what the module writes into a record. */
    private JSONObject feed(SignalWorker worker, PhoneState... states) throws Exception {
        for (PhoneState s : states) {
            // The state is stored before setLocation, so the tick that setLocation starts sees
            // this state and not the previous one.
            PassiveSampler.lastCell = s;
            worker.setLocation(location);
            // The condition is never true, so waitFor simply pauses for 150 ms. That gives the
            // module time to handle the tick before the next state overwrites lastCell.
            PassiveTestSupport.waitFor(() -> false, 150);
        }
        JSONObject json = new JSONObject();
        // Counters are read only after all ticks have been fed, and release follows, so the same
        // worker is never fed again.
        worker.writeTo(json, false);
        worker.release();
        return json;
    }

    @Test
    public void dominatingNetworksCountsDataSessionsWithoutACall() throws Exception {
        JSONObject json = feed(new DominatingNetworksWorker(context),
                state(LTE, IDLE, CONNECTED, 1, 0),
                state(LTE, IDLE, CONNECTED, 1, 0),
                state(LTE, IDLE, DISCONNECTED, 1, 0),
                state(LTE, OFFHOOK, DISCONNECTED, 1, 0));
        // Two idle, connected ticks count as LTE data and the idle, disconnected tick counts as
        // idle. The off-hook tick counts as voice even though data is disconnected.
        assertEquals(2, json.optInt("access_netw_lte_data"));
        assertEquals(1, json.optInt("access_netw_lte_idle"));
        assertEquals(1, json.optInt("access_netw_lte_voice"));
    }

    @Test
    public void mobilityCountsARealHandoverButNotALostCellId() throws Exception {
        JSONObject json = feed(new MobilityHandoverWorker(context),
                state(GPRS, OFFHOOK, DISCONNECTED, 100, 0),
                state(GPRS, OFFHOOK, DISCONNECTED, Integer.MAX_VALUE, 0),
                state(GPRS, OFFHOOK, DISCONNECTED, 100, 0),
                state(GPRS, OFFHOOK, DISCONNECTED, 200, 0));
        // The drop to Integer.MAX_VALUE and the return to 100 count as no handover; only the
        // change from 100 to 200 does, giving 1.
        assertEquals(1, json.optInt("voiceIntraFreqHO_gsm"));
    }

    @Test
    public void voiceCountsAnOutgoingCallAndVolteOnLte() throws Exception {
        JSONObject json = feed(new VoiceTrafficQualityWorker(context),
                state(LTE, IDLE, CONNECTED, 1, 0),
                state(LTE, OFFHOOK, CONNECTED, 1, 0),
                state(LTE, OFFHOOK, CONNECTED, 1, 0),
                state(LTE, IDLE, CONNECTED, 1, 0));
        // The single change from IDLE to OFFHOOK counts as one outgoing call, and the two off-hook
        // ticks on LTE give Volte_ava 2.
        assertEquals(1, json.optInt("MOC_Num"));
        assertEquals(2, json.optInt("Volte_ava"));
    }

    @Test
    public void phoneStateSplitsCallAndSession() throws Exception {
        JSONObject json = feed(new PhoneStateWorker(context),
                state(LTE, IDLE, DISCONNECTED, 1, 0),
                state(LTE, IDLE, CONNECTED, 1, 0),
                state(LTE, OFFHOOK, DISCONNECTED, 1, 0),
                state(LTE, OFFHOOK, CONNECTED, 1, 0),
                state(LTE, OFFHOOK, CONNECTED, 1, 0));
        // Idle and disconnected is idle, idle and connected is a session, and off-hook and
        // disconnected is a call. The last two ticks, off-hook and connected, give
        // call_and_session 2.
        assertEquals(1, json.optInt("state_idle"));
        assertEquals(1, json.optInt("state_session"));
        assertEquals(1, json.optInt("state_call"));
        assertEquals(2, json.optInt("state_call_and_session"));
    }

    @Test
    public void coverageCountsEachLossOfService() throws Exception {
        JSONObject json = feed(new CoverageWorker(context),
                state(LTE, IDLE, CONNECTED, 1, 0),
                state(LTE, IDLE, CONNECTED, 1, 1),
                state(LTE, IDLE, CONNECTED, 1, 1),
                state(LTE, IDLE, CONNECTED, 1, 0),
                state(LTE, IDLE, CONNECTED, 1, 1));
        // A service state of 1 marks a tick as out of service. Service is lost at the second and
        // the fifth tick, giving 2 losses, and three ticks are out of service in all, giving 3.
        assertEquals(2, json.optInt("out_of_serv_state_num"));
        assertEquals(3, json.optInt("out_of_serv_state_tim"));
    }

    @Test
    public void networkModuleCountsTheActiveConnectionType() throws Exception {
        PhoneState wifi = state(LTE, IDLE, CONNECTED, 1, 0);
        wifi.activeConnType = "WIFI";
        PhoneState lte = state(LTE, IDLE, CONNECTED, 1, 0);
        lte.activeConnType = "LTE";
        JSONObject json = feed(new NetworkModule(context), lte, wifi, lte);
        // The key follows activeConnType, not networkType: the two ticks set to "LTE" give 2 and
        // the one set to "WIFI" gives 1.
        assertEquals(2, json.optInt("Network_LTE"));
        assertEquals(1, json.optInt("Network_WIFI"));
    }

    @Test
    public void aFiveGCellIdWiderThanAnIntIsNotWrittenCutDown() throws Exception {
        // Fine location is granted before the cell info is read, since the platform guards that
        // list behind this permission.
        shadowOf(PassiveTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The NCI here is larger than Integer.MAX_VALUE, so it cannot fit in an int without losing
        // bits.
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoNrBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(0x900000001L).setTac(77)
                        .setNrarfcn(620000).setMcc("262").setMnc("01").build())
                .build()));

        // as the sampler reads the cell each second and writes it into a record
        PhoneState cell = new PhoneState();
        cell.readTelephonyState(context);
        JSONObject json = cell.toJson(new JSONObject());
        assertEquals(77, json.optInt("TAC"));
        // TAC is written as given, while CellID is left out entirely rather than written as a
        // cut-down int.
        assertFalse(json.has("CellID"));
    }
}
