package com.bradania.android.sdk.telephony.state;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellIdentityNr;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseIntArray;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One cell as the modem reports it: identity, channel, registration and the signal levels seen
 * (dBm -> times seen, per technology).
 */
public class CellIdentity2 {
    private long cellId;
    private String type;
    private int channel;
    private boolean registered;
    private String mcc;
    private String mnc;
    private int areaCode = Integer.MAX_VALUE;
    private final SparseIntArray gsmCells = new SparseIntArray();
    private final SparseIntArray lteCells = new SparseIntArray();
    private final SparseIntArray wcdmaCells = new SparseIntArray();
    private final SparseIntArray cdmaCells = new SparseIntArray();

    public CellIdentity2(long cellId, String type, int channel) {
        this.cellId = cellId;
        this.type = type;
        this.channel = channel;
    }

    /**
     * The modem's current cell list; empty without the location permission or a telephony service.
     */
    public static List<CellInfo> getCellInfos(Context context) {
        try {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return Collections.emptyList();
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> infos = tm == null ? null : tm.getAllCellInfo();
            return infos == null ? Collections.<CellInfo>emptyList() : infos;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public static CellIdentity2 getServingCell(List<CellInfo> cellInfos) {
        if (cellInfos == null) return null;
        for (CellInfo info : cellInfos) {
            if (info.isRegistered()) {
                return fromCellInfo(info);
            }
        }
        return null;
    }

    public static List<CellIdentity2> getNeighborCells(List<CellInfo> cellInfos) {
        List<CellIdentity2> cells = new ArrayList<>();
        if (cellInfos == null) return cells;
        for (CellInfo info : cellInfos) {
            if (!info.isRegistered()) {
                CellIdentity2 cell = fromCellInfo(info);
                if (cell != null) cells.add(cell);
            }
        }
        return cells;
    }

    public static void logCellInfos(List<CellInfo> cellInfos) {
        if (cellInfos == null) return;
        for (CellInfo info : cellInfos) {
            Log.d("CellIdentity2", String.valueOf(info));
        }
    }

    static CellIdentity2 fromCellInfo(CellInfo info) {
        CellIdentity2 cell;
        if (info instanceof CellInfoGsm) {
            android.telephony.CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
            cell = new CellIdentity2(id.getCid(), "Gsm", id.getArfcn());
            cell.setOperator(id.getMccString(), id.getMncString(), id.getLac());
            add(cell.gsmCells, ((CellInfoGsm) info).getCellSignalStrength().getDbm());
        } else if (info instanceof CellInfoLte) {
            android.telephony.CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
            cell = new CellIdentity2(id.getCi(), "Lte", id.getEarfcn());
            cell.setOperator(id.getMccString(), id.getMncString(), id.getTac());
            add(cell.lteCells, ((CellInfoLte) info).getCellSignalStrength().getDbm());
        } else if (info instanceof CellInfoWcdma) {
            android.telephony.CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
            cell = new CellIdentity2(id.getCid(), "Wcdma", id.getUarfcn());
            cell.setOperator(id.getMccString(), id.getMncString(), id.getLac());
            add(cell.wcdmaCells, ((CellInfoWcdma) info).getCellSignalStrength().getDbm());
        } else if (info instanceof CellInfoCdma) {
            android.telephony.CellIdentityCdma id = ((CellInfoCdma) info).getCellIdentity();
            cell = new CellIdentity2(id.getBasestationId(), "Cdma", Integer.MAX_VALUE);
            cell.areaCode = id.getNetworkId();
            add(cell.cdmaCells, ((CellInfoCdma) info).getCellSignalStrength().getDbm());
        } else if (info instanceof CellInfoNr) {
            CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) info).getCellIdentity();
            cell = new CellIdentity2(id.getNci(), "Nr", id.getNrarfcn());
            cell.setOperator(id.getMccString(), id.getMncString(), id.getTac());
        } else {
            return null;
        }
        cell.registered = info.isRegistered();
        return cell;
    }

    private static void add(SparseIntArray values, int value) {
        if (value != Integer.MAX_VALUE) {
            values.put(value, values.get(value) + 1);
        }
    }

    private void setOperator(String mcc, String mnc, int areaCode) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.areaCode = areaCode;
    }

    public long getCellId() {
        return cellId;
    }

    public boolean isRegistered() {
        return registered;
    }

    public SparseIntArray getGsmCells() {
        return gsmCells;
    }

    public SparseIntArray getLteCells() {
        return lteCells;
    }

    public SparseIntArray getWcdmaCells() {
        return wcdmaCells;
    }

    public SparseIntArray getCdmaCells() {
        return cdmaCells;
    }

    /**
     * withSignal adds the dBm levels seen.
     */
    public JSONObject toJson(boolean withSignal) {
        JSONObject json = new JSONObject();
        try {
            json.put("Type", type);
            json.put("CellId", cellId);
            json.put("Channel", channel);
            json.put("MCC", mcc);
            json.put("MNC", mnc);
            json.put("AreaCode", areaCode);
            json.put("Registered", registered);
            if (withSignal) {
                SparseIntArray[] all = {gsmCells, lteCells, wcdmaCells, cdmaCells};
                for (SparseIntArray values : all) {
                    if (values.size() > 0) json.put("Dbm", values.keyAt(0));
                }
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
