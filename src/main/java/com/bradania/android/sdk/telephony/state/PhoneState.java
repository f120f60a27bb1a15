/*
 * Holds a mutable snapshot of the device's telephony state: signal metrics for each radio
 * technology, operator and SIM strings, call and data state, the derived network type and the
 * serving cell. Integer.MAX_VALUE marks an unknown int and null an unknown string, and toJson
 * leaves out any value still at its marker. readTelephonyState resets the telephony fields and
 * then fills them from TelephonyManager, Cell and SdkUtils. clearCellValues resets only the signal
 * metrics, which no method here fills. copyFrom duplicates another snapshot, and toJson writes the
 * identity and network fields into a caller's JSONObject.
 */
package com.bradania.android.sdk.telephony.state;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.bradania.android.sdk.utils.SdkUtils;
import org.json.JSONObject;

public class PhoneState {

	/**
	 * Every int field starts at Integer.MAX_VALUE, the shared "unknown" marker; the reset methods
	 * restore it and toJson tests for it.
	 */
	public int listenerCallState = Integer.MAX_VALUE;
	public int listenerDataConnection = Integer.MAX_VALUE;
	public int listenerServiceState = Integer.MAX_VALUE;

	public int tdscdmaRsrp = Integer.MAX_VALUE;
    public int tdscdmaLevel = Integer.MAX_VALUE;
	public int gsmRssi = Integer.MAX_VALUE;
	public int gsmBer = Integer.MAX_VALUE;
	public int gsmLevel = Integer.MAX_VALUE;
	public int gsmTimingAdvance = Integer.MAX_VALUE;
    public int cdmaDbm = Integer.MAX_VALUE;
	public int cdmaEcio = Integer.MAX_VALUE;
	public int evdoSnr = Integer.MAX_VALUE;
	public int cdmaLevel = Integer.MAX_VALUE;
    public int lteRsrp = Integer.MAX_VALUE;
	public int lteRsrq = Integer.MAX_VALUE;
	public int lteRssnr = Integer.MAX_VALUE;
	public int lteCqi = Integer.MAX_VALUE;
	public int lteRssi = Integer.MAX_VALUE;
	public int lteLevel = Integer.MAX_VALUE;
	public int lteTimingAdvance = Integer.MAX_VALUE;
	public int wcdmaRscp = Integer.MAX_VALUE;
	public int nrSsSinr = Integer.MAX_VALUE;
	public int nrSsRsrq = Integer.MAX_VALUE;
	public int nrSsRsrp = Integer.MAX_VALUE;
	public int nrCsiSinr = Integer.MAX_VALUE;
	public int nrCsiRsrq = Integer.MAX_VALUE;
	public int nrCsiRsrp = Integer.MAX_VALUE;
    public int nrLevel = Integer.MAX_VALUE;

	/**
	 * The raw variants are copied, printed and cleared together with the other signal metrics.
	 */
	public int lteRsrpRaw = Integer.MAX_VALUE;
	public int lteRsrqRaw = Integer.MAX_VALUE;
	public int gsmBerRaw = Integer.MAX_VALUE;
	public int gsmRssiRaw = Integer.MAX_VALUE;
	public int wcdmaRscpRaw = Integer.MAX_VALUE;

	/**
	 * A null string means not read or not available; readTelephonyState also stores an empty
	 * operator or country string as null.
	 */
	public String fiveGMode = null;
	public String activeConnType = null;
	public String phoneTypeStr = null;
	public String networkOperator = null;
	public String simOperator = null;
	public String networkCountryIso = null;
	public String simCountryIso = null;

	/**
	 * Stays false below API 26, because isDataEnabled is only queried from Android O.
	 */
	public boolean isDataEnabled = false;
	public int dataState = Integer.MAX_VALUE;
	public int networkType = Integer.MAX_VALUE;
	public int callState = Integer.MAX_VALUE;
	public int cellId = Integer.MAX_VALUE;
	public int chNumber = Integer.MAX_VALUE;

	/**
	 * Filled only on API 23 and above; otherwise it stays unknown and toJson omits it.
	 */
	public int phoneCount = Integer.MAX_VALUE;

    /**
     * Neither readTelephonyState nor clearCellValues resets these three fields; only copyFrom
     * assigns them here.
     */
    public String duplexMode = null;
	public int lChNumber = Integer.MAX_VALUE;
	public int[] cellBandwidths = null;

    /**
     * Serving cell from the last read; toJson takes MCC, MNC, LAC and TAC from it.
     */
    public Cell cellIdentity = null;

	public String signalStrengthStr = null;
	public String serviceStateStr = null;
	/**
	 * Has no initializer, so it is null until a read or a copy assigns it.
	 */
	public List<CellInfo> cellInfoList;

	/**
	 * Overwrites every field of this object with the values of state, which must not be null.
	 * Strings are shared by reference, while the list and the array get their own containers.
	 */
	public void copyFrom(PhoneState state) {
		this.listenerCallState = state.listenerCallState;
		this.listenerDataConnection = state.listenerDataConnection;
		this.listenerServiceState = state.listenerServiceState;
		this.signalStrengthStr = state.signalStrengthStr;
		this.serviceStateStr = state.serviceStateStr;
		this.gsmLevel = state.gsmLevel;
		this.tdscdmaRsrp = state.tdscdmaRsrp;
		this.gsmTimingAdvance = state.gsmTimingAdvance;
		this.tdscdmaLevel = state.tdscdmaLevel;
		this.gsmRssi = state.gsmRssi;
		this.gsmBer = state.gsmBer;
		this.cdmaDbm = state.cdmaDbm;
		this.cdmaEcio = state.cdmaEcio;
		this.evdoSnr = state.evdoSnr;
		this.cdmaLevel = state.cdmaLevel;
		this.lteRsrp = state.lteRsrp;
		this.lteRsrq = state.lteRsrq;
		this.lteRssnr = state.lteRssnr;
		this.lteCqi = state.lteCqi;
		this.lteTimingAdvance = state.lteTimingAdvance;
		this.lteLevel = state.lteLevel;
		this.lteRssi = state.lteRssi;
		this.wcdmaRscp = state.wcdmaRscp;
		this.nrSsSinr = state.nrSsSinr;
		this.nrSsRsrq = state.nrSsRsrq;
		this.nrSsRsrp = state.nrSsRsrp;
		this.nrCsiSinr = state.nrCsiSinr;
		this.nrCsiRsrq = state.nrCsiRsrq;
		this.nrCsiRsrp = state.nrCsiRsrp;
		this.nrLevel = state.nrLevel;
		this.lteRsrpRaw = state.lteRsrpRaw;
		this.lteRsrqRaw = state.lteRsrqRaw;
		this.gsmBerRaw = state.gsmBerRaw;
		this.gsmRssiRaw = state.gsmRssiRaw;
		this.wcdmaRscpRaw = state.wcdmaRscpRaw;
		this.fiveGMode = state.fiveGMode;
		this.activeConnType = state.activeConnType;
		this.phoneTypeStr = state.phoneTypeStr;
		this.networkOperator = state.networkOperator;
		this.simOperator = state.simOperator;
		this.networkCountryIso = state.networkCountryIso;
		this.simCountryIso = state.simCountryIso;

		// new ArrayList throws on a null source, and catching that turns a null list into a null
		// copy. The copy is shallow: both snapshots share the same CellInfo objects.
		try {
			this.cellInfoList = new ArrayList<>(state.cellInfoList);
		} catch (Exception ignore) {
			this.cellInfoList = null;
		}

		this.isDataEnabled = state.isDataEnabled;
		this.dataState = state.dataState;
		this.networkType = state.networkType;
		this.callState = state.callState;
		this.cellId = state.cellId;
		this.chNumber = state.chNumber;
		this.phoneCount = state.phoneCount;
        this.duplexMode = state.duplexMode;
		this.lChNumber = state.lChNumber;

		// Copies the array so later writes to the source array do not show up in this snapshot.
		if (state.cellBandwidths != null)
			this.cellBandwidths = Arrays.copyOf(state.cellBandwidths, state.cellBandwidths.length);

        // The serving cell goes through Cell.copyOf rather than being shared by reference.
        this.cellIdentity = Cell.copyOf(state.cellIdentity);
	}

    /**
     * Labels each value with a short prefix; the list uses its own toString, and Arrays.toString
     * prints a null bandwidth array as "null".
     */
    @Override
    public String toString() {
        return "PState{" +
                "tActiveConnection='" + activeConnType + '\'' +
                ", tCellID=" + cellId +
                ", lCallState=" + listenerCallState +
                ", lDataConnection=" + listenerDataConnection +
                ", lServiceState=" + listenerServiceState +
                ", lSignalStrengthStr='" + signalStrengthStr + '\'' +
                ", lServiceStateStr='" + serviceStateStr + '\'' +
                ", lTDSCDMA_RSRP=" + tdscdmaRsrp +
                ", lTDSCDMA_LEVEL=" + tdscdmaLevel +
                ", lGSM_LEVEL=" + gsmLevel +
                ", lGSM_TIMING_ADVANCE=" + gsmTimingAdvance +
                ", lGSM_RSSI=" + gsmRssi +
                ", lGSM_BER=" + gsmBer +
                ", lCDMA_dBm=" + cdmaDbm +
                ", lCDMA_ECIO=" + cdmaEcio +
                ", lEVDO_SNR=" + evdoSnr +
                ", lCDMA_LEVEL=" + cdmaLevel +
                ", lLTE_RSRP=" + lteRsrp +
                ", lLTE_RSRQ=" + lteRsrq +
                ", lLTE_RSSNR=" + lteRssnr +
                ", lLTE_CQI=" + lteCqi +
                ", lLTE_RSSI=" + lteRssi +
                ", lLTE_LEVEL=" + lteLevel +
                ", lLTE_TIMING_ADVANCE=" + lteTimingAdvance +
                ", lNR_SS_SINR=" + nrSsSinr +
                ", lNR_SS_RSRQ=" + nrSsRsrq +
                ", lNR_SS_RSRP=" + nrSsRsrp +
                ", lNR_CSI_SINR=" + nrCsiSinr +
                ", lNR_CSI_RSRQ=" + nrCsiRsrq +
                ", lNR_CSI_RSRP=" + nrCsiRsrp +
                ", lNR_LEVEL=" + nrLevel +
                ", lWCDMA_RSCP=" + wcdmaRscp +
                ", lLTE_RSRP_RAW=" + lteRsrpRaw +
                ", lLTE_RSRQ_RAW=" + lteRsrqRaw +
                ", lGSM_BER_RAW=" + gsmBerRaw +
                ", lGSM_RSSI_RAW=" + gsmRssiRaw +
                ", lWCDMA_RSCP_RAW=" + wcdmaRscpRaw +
                ", t5GMode=" + fiveGMode +
                ", tPhoneTypeStr='" + phoneTypeStr + '\'' +
                ", tNetworkOperator='" + networkOperator + '\'' +
                ", tSimOperator='" + simOperator + '\'' +
                ", tNetworkCountryIso='" + networkCountryIso + '\'' +
                ", tSimCountryIso='" + simCountryIso + '\'' +
                ", tCellInfoList=" + cellInfoList +
                ", tIsDataEnabled=" + isDataEnabled +
                ", tDataState=" + dataState +
                ", tNetworkType=" + networkType +
                ", tCallState=" + callState +
                ", tChNumber=" + chNumber +
                ", tPhoneCount=" + phoneCount +
                ", lDuplexMode=" + duplexMode +
                ", lChNumber=" + lChNumber +
                ", lCellBandwidths=" + Arrays.toString(cellBandwidths) +
                '}';
    }

	/**
	 * Refreshes the telephony fields from the system service; the signal metrics are left
	 * untouched.
	 */
	public void readTelephonyState(Context context) {
		// The reset comes before the service lookup, so a missing service leaves these fields
		// unknown instead of holding the previous read.
		simCountryIso = null;
		networkCountryIso = null;
		simOperator = null;
		networkOperator = null;
		phoneTypeStr = null;
		fiveGMode = null;
		activeConnType = null;

		dataState = Integer.MAX_VALUE;
		chNumber = Integer.MAX_VALUE;
		cellId = Integer.MAX_VALUE;
		callState = Integer.MAX_VALUE;
		networkType = Integer.MAX_VALUE;
		phoneCount = Integer.MAX_VALUE;

		cellInfoList = null;
		isDataEnabled = false;

		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Without a TelephonyManager the method returns with the values just reset.
		if (tManager == null)
			return;

		dataState = tManager.getDataState();
		callState = tManager.getCallState();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			isDataEnabled = tManager.isDataEnabled();

		// Fetched before the serving cell is chosen, because getServingCell picks from this list.
		cellInfoList = Cell.getCellInfos(context);

		// Each getter is called twice, once for the check and once for the value; an empty result
		// stays null so that toJson omits it.
		if (tManager.getNetworkOperator() != null && !tManager.getNetworkOperator().isEmpty())
			networkOperator = tManager.getNetworkOperator();

		if (tManager.getSimOperator() != null && !tManager.getSimOperator().isEmpty())
			simOperator = tManager.getSimOperator();

		if (tManager.getNetworkCountryIso() != null && !tManager.getNetworkCountryIso().isEmpty())
			networkCountryIso = tManager.getNetworkCountryIso();

		if (tManager.getSimCountryIso() != null && !tManager.getSimCountryIso().isEmpty())
			simCountryIso = tManager.getSimCountryIso();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			phoneCount = tManager.getPhoneCount();

		// Maps the phone type to a label; any other code becomes "UNKNOWN_" plus the number, for
		// example type 7 gives "UNKNOWN_7".
		if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			phoneTypeStr = "NONE";
		}
		else if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			phoneTypeStr = "GSM";
		}
		else if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			phoneTypeStr = "CDMA";
		}
		else if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP) {
			phoneTypeStr = "SIP";
		}
		else
			phoneTypeStr = "UNKNOWN_" + tManager.getPhoneType();

		cellIdentity = Cell.getServingCell(cellInfoList);
        if (cellIdentity != null) {
			// A 5G id wider than an int, or an unknown one (Long.MAX_VALUE), stays unknown.
			cellId = cellIdentity.getCellId() < Integer.MAX_VALUE ? (int) cellIdentity.getCellId() : Integer.MAX_VALUE;
            // chNumber is assigned only when a serving cell exists; otherwise it keeps the unknown
            // value set above.
            chNumber = cellIdentity.getChannelNumber();
        }

		// Two paths: with a named serving cell, the network type follows the cell type, and
		// without one it comes from TelephonyManager with fallbacks.
		if (cellIdentity != null && cellIdentity.getTypeName() != null) {

			String identityType = cellIdentity.getTypeName();

			// The system subtype is checked first, so an IWLAN connection wins over whatever cell
			// type is reported.
			int systemNetworkType = SdkUtils.getNetworkSubtype(context);
			if (systemNetworkType == TelephonyManager.NETWORK_TYPE_IWLAN)
				networkType = TelephonyManager.NETWORK_TYPE_IWLAN;
			else if (identityType.contentEquals("Gsm"))
				networkType = TelephonyManager.NETWORK_TYPE_GPRS;
			else if (identityType.contentEquals("Cdma"))
				networkType = TelephonyManager.NETWORK_TYPE_CDMA;
			else if (identityType.contentEquals("Tdscdma"))
				networkType = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
			else if (identityType.contentEquals("Wcdma"))
				networkType = TelephonyManager.NETWORK_TYPE_UMTS;
			else if (identityType.contentEquals("Lte")) {
				// An LTE cell is raised to NR when SdkUtils reports a 5G type, and the mode name
				// goes to fiveGMode; without that report it stays LTE and fiveGMode stays null.
				networkType = TelephonyManager.NETWORK_TYPE_LTE;
				Integer systemNetworkType5G = SdkUtils.get5GNetworkType(context);
				if (systemNetworkType5G != null) {
					fiveGMode = SdkUtils.get5GModeName(systemNetworkType5G);
					networkType = TelephonyManager.NETWORK_TYPE_NR;
				}
			}
			else if (identityType.contentEquals("Nr")) {
				// For an NR cell the network type is set to NR and fiveGMode is left null. A type
				// name that matches no branch leaves networkType at Integer.MAX_VALUE.
				networkType = TelephonyManager.NETWORK_TYPE_NR;
			}

			// Wi-Fi overrides only the connection label; networkType still describes the cellular
			// side.
			if (SdkUtils.isWifiConnected(context))
				activeConnType = "WIFI";
            else
			    activeConnType = SdkUtils.connectionTypeName(networkType);
		}
		else {
			// getNetworkType can throw, for example without phone-state permission on newer
			// Android; any exception is caught and the type is set to unknown.
			try {
				networkType = tManager.getNetworkType();

				// The 5G lookup runs only for types that mayBe5G accepts, and it replaces
				// networkType only when it returns a value.
				if (SdkUtils.mayBe5G(networkType)) {
					Integer systemNetworkType5G = SdkUtils.get5GNetworkType(context);
					if (systemNetworkType5G != null)
						networkType = systemNetworkType5G;
				}
			}
			catch (Exception e) {
				networkType = Integer.MAX_VALUE;
			}

			// 0 is TelephonyManager.NETWORK_TYPE_UNKNOWN, so either unknown marker triggers the
			// fallback to the system network subtype.
			if (networkType == 0 || networkType == Integer.MAX_VALUE) {
				Integer systemNetworkType = SdkUtils.getNetworkSubtype(context);

				// 100, 101 and NR are treated as 5G here: their mode name is kept in fiveGMode and
				// the stored type becomes NR.
				if (systemNetworkType != null && (systemNetworkType == 100 || systemNetworkType == 101 || systemNetworkType == TelephonyManager.NETWORK_TYPE_NR)) {
					fiveGMode = SdkUtils.get5GModeName(systemNetworkType);
					systemNetworkType = TelephonyManager.NETWORK_TYPE_NR;
				}
				// A null subtype is stored as 0, the unknown type, not as Integer.MAX_VALUE.
				networkType = systemNetworkType != null ? systemNetworkType : 0;
			}

			if (SdkUtils.isWifiConnected(context))
				activeConnType = "WIFI";
            else
			    activeConnType = SdkUtils.connectionTypeName(networkType);
		}
	}

	/**
	 * Resets every signal-strength metric, raw ones included, to the unknown marker. The listener,
	 * telephony and cell identity fields keep their values.
	 */
	public void clearCellValues() {

		gsmBerRaw = Integer.MAX_VALUE;
		gsmRssiRaw = Integer.MAX_VALUE;
		wcdmaRscpRaw = Integer.MAX_VALUE;
		lteRsrqRaw = Integer.MAX_VALUE;
		lteRsrpRaw = Integer.MAX_VALUE;
        nrLevel = Integer.MAX_VALUE;
        nrCsiRsrp = Integer.MAX_VALUE;
        nrCsiRsrq = Integer.MAX_VALUE;
        nrCsiSinr = Integer.MAX_VALUE;
        nrSsRsrp = Integer.MAX_VALUE;
        nrSsRsrq = Integer.MAX_VALUE;
        nrSsSinr = Integer.MAX_VALUE;
		wcdmaRscp = Integer.MAX_VALUE;
		lteTimingAdvance = Integer.MAX_VALUE;
		lteLevel = Integer.MAX_VALUE;
		lteRssi = Integer.MAX_VALUE;
		lteCqi = Integer.MAX_VALUE;
		lteRssnr = Integer.MAX_VALUE;
		lteRsrq = Integer.MAX_VALUE;
		lteRsrp = Integer.MAX_VALUE;
		cdmaLevel = Integer.MAX_VALUE;
        evdoSnr = Integer.MAX_VALUE;
        cdmaEcio = Integer.MAX_VALUE;
        cdmaDbm = Integer.MAX_VALUE;
		gsmTimingAdvance = Integer.MAX_VALUE;
		gsmLevel = Integer.MAX_VALUE;
        gsmBer = Integer.MAX_VALUE;
        gsmRssi = Integer.MAX_VALUE;
		tdscdmaLevel = Integer.MAX_VALUE;
		tdscdmaRsrp = Integer.MAX_VALUE;
	}

	/**
	 * Adds the known fields to the given object and returns it; a null argument returns null and
	 * adds nothing.
	 */
	public JSONObject toJson(JSONObject json){

		if (json == null)
			return null;

		// An exception from any put is swallowed; keys added before it stay, and the rest are
		// skipped.
		try {

			String networkTypeStr = SdkUtils.connectionTypeName(networkType);
            // Without braces, the else binds to the inner if: the MCC string is used only when a
            // serving cell exists and its numeric MCC is unknown.
            if (cellIdentity != null)
				if (cellIdentity.getMcc() != Integer.MAX_VALUE)
					json.put("MCC", cellIdentity.getMcc());
				else if (cellIdentity.getMccString() != null)
					json.put("MCC", cellIdentity.getMccString());
			// Same rule for MNC: the number is preferred, with the string as fallback.
			if (cellIdentity != null)
				if (cellIdentity.getMnc() != Integer.MAX_VALUE)
					json.put("MNC", cellIdentity.getMnc());
				else if (cellIdentity.getMncString() != null)
					json.put("MNC", cellIdentity.getMncString());
			// LAC and TAC are written only when known, so a cell may supply one, both or neither.
			if (cellIdentity != null && cellIdentity.getLac() != Integer.MAX_VALUE)
				json.put("LAC", cellIdentity.getLac());
			if (cellIdentity != null && cellIdentity.getTac() != Integer.MAX_VALUE)
				json.put("TAC", cellIdentity.getTac());
			if (cellId != Integer.MAX_VALUE)
				json.put("CellID", cellId);
			if (!networkTypeStr.isEmpty())
				json.put("NetworkType", networkTypeStr);
			if (fiveGMode != null && !fiveGMode.isEmpty())
				json.put("5GMode", fiveGMode);
			if (activeConnType != null && !activeConnType.isEmpty())
				json.put("ActiveConnType", activeConnType);
			if (chNumber != Integer.MAX_VALUE)
				json.put("ChNumber", chNumber);
			// Written as text in Arrays.toString form, for example "[20000, 10000]", not as a JSON
			// array.
			if (cellBandwidths != null && cellBandwidths.length > 0)
				json.put("CellBandwidths", Arrays.toString(cellBandwidths));
			if (networkOperator != null && !networkOperator.isEmpty())
				json.put("NetworkOperator", networkOperator);
			if (simOperator != null && !simOperator.isEmpty())
				json.put("SimOperator", simOperator);
			if (networkCountryIso != null && !networkCountryIso.isEmpty())
				json.put("NetworkCountryIso", networkCountryIso);
			if (simCountryIso != null && !simCountryIso.isEmpty())
				json.put("SimCountryIso", simCountryIso);
			if (phoneCount != Integer.MAX_VALUE)
				json.put("PhoneCount", phoneCount);
			if (phoneTypeStr != null && !phoneTypeStr.isEmpty())
				json.put("PhoneType", phoneTypeStr);

		}
		catch (Exception ignored) {
		}

		// Returns the same object that was passed in, now with the added keys.
		return json;
	}
}
