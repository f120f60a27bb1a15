/*
 * Turns Android CellInfo entries into Cell objects and collects signal readings per cell as
 * histograms of value to times seen. getCellInfos fetches the modem list, getServingCell and
 * getNeighborCells split it by registration, and fromCellInfo copies identity, operator and one
 * dBm reading per entry. Passive workers can also build a Cell themselves and feed it through the
 * setters, which add to histograms and to a keyed map of latest readings. toJson() serialises
 * identity, priority and those readings, while copyOf and clear work over the same fixed list of
 * histograms.
 */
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
public class Cell {
    /**
     * A long because an NR cell identity from getNci is a long; the other technologies' ids fit in
     * an int.
     */
    private long cellId;
    private String type;
    private int channel;
    private boolean registered;
    private String mcc;
    private String mnc;
    /**
     * Integer.MAX_VALUE marks an unknown area code until setOperator, setLac, setTac or the CDMA
     * branch sets it; it holds a LAC or a TAC depending on type.
     */
    private int areaCode = Integer.MAX_VALUE;
    /**
     * Key is the reading, value the number of times it was seen; SparseIntArray keeps keys in
     * ascending order.
     */
    private final SparseIntArray gsmCells = new SparseIntArray();
    private final SparseIntArray lteCells = new SparseIntArray();
    private final SparseIntArray wcdmaCells = new SparseIntArray();
    private final SparseIntArray cdmaCells = new SparseIntArray();

    public Cell(long cellId, String type, int channel) {
        this.cellId = cellId;
        this.type = type;
        this.channel = channel;
    }

    /**
     * The modem's current cell list; empty without the location permission or a telephony service.
     */
    public static List<CellInfo> getCellInfos(Context context) {
        try {
            // Checked before touching the telephony service, since getAllCellInfo needs fine
            // location; any exception below also ends in an empty list, so callers never receive
            // null.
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

    public static Cell getServingCell(List<CellInfo> cellInfos) {
        // Only the first registered entry counts; when several are registered, as with two active
        // SIMs, the later ones are ignored. Null comes back for a null list, for no registered
        // entry, or when the first registered entry is of a type fromCellInfo doesn't handle.
        if (cellInfos == null) return null;
        for (CellInfo info : cellInfos) {
            if (info.isRegistered()) {
                return fromCellInfo(info);
            }
        }
        return null;
    }

    public static List<Cell> getNeighborCells(List<CellInfo> cellInfos) {
        List<Cell> cells = new ArrayList<>();
        if (cellInfos == null) return cells;
        for (CellInfo info : cellInfos) {
            if (!info.isRegistered()) {
                Cell cell = fromCellInfo(info);
                // Unhandled types come back null and are dropped, so the list can be shorter than
                // the number of non-registered entries.
                if (cell != null) cells.add(cell);
            }
        }
        return cells;
    }

    public static void logCellInfos(List<CellInfo> cellInfos) {
        if (cellInfos == null) return;
        for (CellInfo info : cellInfos) {
            Log.d("Cell", String.valueOf(info));
        }
    }

    /**
     * Returns null for any CellInfo subtype not listed here, so callers must check. Each branch
     * takes id, channel, operator and area code from its matching identity class.
     */
    static Cell fromCellInfo(CellInfo info) {
        Cell cell;
        if (info instanceof CellInfoGsm) {
            android.telephony.CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
            cell = new Cell(id.getCid(), "Gsm", id.getArfcn());
            cell.setOperator(id.getMccString(), id.getMncString(), id.getLac());
            add(cell.gsmCells, ((CellInfoGsm) info).getCellSignalStrength().getDbm());
        } else if (info instanceof CellInfoLte) {
            android.telephony.CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
            cell = new Cell(id.getCi(), "Lte", id.getEarfcn());
            cell.setOperator(id.getMccString(), id.getMncString(), id.getTac());
            add(cell.lteCells, ((CellInfoLte) info).getCellSignalStrength().getDbm());
        } else if (info instanceof CellInfoWcdma) {
            android.telephony.CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
            cell = new Cell(id.getCid(), "Wcdma", id.getUarfcn());
            cell.setOperator(id.getMccString(), id.getMncString(), id.getLac());
            add(cell.wcdmaCells, ((CellInfoWcdma) info).getCellSignalStrength().getDbm());
        } else if (info instanceof CellInfoCdma) {
            android.telephony.CellIdentityCdma id = ((CellInfoCdma) info).getCellIdentity();
            // CDMA gives no channel number or MCC/MNC here, so channel is Integer.MAX_VALUE, mcc
            // and mnc stay null and the network id is stored as the area code.
            cell = new Cell(id.getBasestationId(), "Cdma", Integer.MAX_VALUE);
            cell.areaCode = id.getNetworkId();
            add(cell.cdmaCells, ((CellInfoCdma) info).getCellSignalStrength().getDbm());
        } else if (info instanceof CellInfoNr) {
            // The cast is needed because CellInfoNr.getCellIdentity is declared to return the base
            // CellIdentity type.
            CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) info).getCellIdentity();
            // No dBm is recorded for NR, so every histogram of this cell starts empty.
            cell = new Cell(id.getNci(), "Nr", id.getNrarfcn());
            cell.setOperator(id.getMccString(), id.getMncString(), id.getTac());
        } else {
            return null;
        }
        // Set after the branches so every handled type copies the registration flag from its
        // CellInfo.
        cell.registered = info.isRegistered();
        return cell;
    }

    private static void add(SparseIntArray values, int value) {
        // Integer.MAX_VALUE is the platform's unavailable value and is skipped; get returns 0 for
        // an absent key, so a first sighting stores 1. Example: {-95: 2} plus -95 becomes {-95:
        // 3}.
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
        // Any JSONException stops the filling, and the object built up to that point is returned.
        try {
            json.put("Type", type);
            json.put("CellId", cellId);
            json.put("Channel", channel);
            // JSONObject.put with a null value removes the key, so a null mcc or mnc leaves MCC or
            // MNC out of the output.
            json.put("MCC", mcc);
            json.put("MNC", mnc);
            json.put("AreaCode", areaCode);
            json.put("Registered", registered);
            if (withSignal) {
                SparseIntArray[] all = {gsmCells, lteCells, wcdmaCells, cdmaCells};
                for (SparseIntArray values : all) {
                    // keyAt(0) is the smallest key, so Dbm is the lowest level seen; if more than
                    // one histogram is filled, the later one in the array overwrites. Example:
                    // gsmCells {-101: 1, -90: 4} gives -101.
                    if (values.size() > 0) json.put("Dbm", values.keyAt(0));
                }
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    // --- members the passive workers call (PhoneState, NeighborVisibility, Voice, CallBlock) ---
    private boolean primaryConnected;
    private boolean secondaryConnected;
    private final SparseIntArray lteRssnr = new SparseIntArray();
    private final SparseIntArray lteRsrq = new SparseIntArray();
    private final SparseIntArray nrRsrp = new SparseIntArray();
    private final SparseIntArray nrSinr = new SparseIntArray();
    private final SparseIntArray mosScores = new SparseIntArray();
    /** Further readings of a neighbour scan, by their JSON key. */
    private final java.util.LinkedHashMap<String, Object> values = new java.util.LinkedHashMap<>();

    /**
     * Null in gives null out. Histogram entries are copied into the new cell's own arrays, so
     * changing the copy's histograms leaves the original's untouched; the values entries are put
     * into the copy's own map.
     */
    public static Cell copyOf(Cell cell) {
        if (cell == null) return null;
        Cell copy = new Cell(cell.cellId, cell.type, cell.channel);
        copy.registered = cell.registered;
        copy.primaryConnected = cell.primaryConnected;
        copy.secondaryConnected = cell.secondaryConnected;
        copy.mcc = cell.mcc;
        copy.mnc = cell.mnc;
        copy.areaCode = cell.areaCode;
        SparseIntArray[] from = cell.histograms();
        SparseIntArray[] to = copy.histograms();
        // Works because histograms() returns the same fixed order for both cells, so index i names
        // the same kind of reading on each side.
        for (int i = 0; i < from.length; i++) {
            for (int j = 0; j < from[i].size(); j++) to[i].put(from[i].keyAt(j), from[i].valueAt(j));
        }
        copy.values.putAll(cell.values);
        return copy;
    }

    /** A cell with every field at its unknown value, as an example of the output. */
    public static Cell buildSample() {
        // Only the type is known: cellId and channel are Integer.MAX_VALUE, areaCode keeps its
        // default, mcc and mnc stay null, registration is false and every histogram is empty.
        return new Cell(Integer.MAX_VALUE, "Lte", Integer.MAX_VALUE);
    }

    /**
     * A new histogram field must be listed here too, or copyOf won't copy it and clear won't empty
     * it.
     */
    private SparseIntArray[] histograms() {
        return new SparseIntArray[]{gsmCells, lteCells, wcdmaCells, cdmaCells, lteRssnr, lteRsrq, nrRsrp, nrSinr, mosScores};
    }

    public int getChannelNumber() { return channel; }
    public String getType() { return type; }
    public String getTypeName() { return type; }
    public String getMccString() { return mcc; }
    public String getMncString() { return mnc; }
    public int getMcc() { return parse(mcc); }
    public int getMnc() { return parse(mnc); }
    /**
     * Both read the one areaCode: for Lte and Nr it is a TAC, so getLac returns Integer.MAX_VALUE;
     * for any other type it is a LAC, and getTac returns Integer.MAX_VALUE.
     */
    public int getLac() { return "Lte".equals(type) || "Nr".equals(type) ? Integer.MAX_VALUE : areaCode; }
    public int getTac() { return "Lte".equals(type) || "Nr".equals(type) ? areaCode : Integer.MAX_VALUE; }
    public SparseIntArray getLteRssnr() { return lteRssnr; }
    public SparseIntArray getRsrqValues() { return lteRsrq; }
    public SparseIntArray getNrRsrp() { return nrRsrp; }
    public SparseIntArray getNrSinr() { return nrSinr; }
    public SparseIntArray getMosScoreValues() { return mosScores; }

    /**
     * Null or non-numeric text gives Integer.MAX_VALUE, the same unknown marker the int fields
     * use; "310" gives 310.
     */
    private static int parse(String s) {
        try {
            return s == null ? Integer.MAX_VALUE : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** 2 for the primary serving cell, 1 for a secondary or registered one, 0 for a neighbour. */
    public int getPriority() {
        // Primary wins over everything: a primary cell that is also registered still gives 2.
        return primaryConnected ? 2 : (secondaryConnected || registered) ? 1 : 0;
    }

    /** The same cell: technology, cell id and channel. */
    public boolean matches(Cell other) {
        // Operator, area code, registration and readings are ignored, so a fresh reading of the
        // same cell matches the old one.
        return other != null && cellId == other.cellId && channel == other.channel
                && (type == null ? other.type == null : type.equals(other.type));
    }

    /** Forgets everything but the identity (type, cell id, channel). */
    public void clear() {
        // The identity stays, so matches still holds against the same cell after clearing.
        registered = primaryConnected = secondaryConnected = false;
        mcc = mnc = null;
        areaCode = Integer.MAX_VALUE;
        for (SparseIntArray h : histograms()) h.clear();
        values.clear();
    }

    public JSONObject toJson() {
        JSONObject json = toJson(true);
        try {
            json.put("Priority", getPriority());
            // Extra readings follow the base keys in the order they were first set; a reading set
            // again keeps its place and takes the newest value.
            for (java.util.Map.Entry<String, Object> e : values.entrySet()) json.put(e.getKey(), e.getValue());
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * setLac and setTac write the same field; which getter reports it depends on type.
     */
    public void setLac(int v) { areaCode = v; }
    public void setTac(int v) { areaCode = v; }
    /**
     * The int is turned into text, so a leading zero is lost: setMnc(1) stores "1", not "01".
     */
    public void setMcc(int v) { mcc = String.valueOf(v); }
    public void setMnc(int v) { mnc = String.valueOf(v); }
    public void setMccString(String v) { mcc = v; }
    public void setMncString(String v) { mnc = v; }
    public void setPrimaryConnected() { primaryConnected = true; }
    public void setSecondaryConnected() { secondaryConnected = true; }
    public void setRegistered() { registered = true; }
    /** The cell's level, kept under its technology. */
    public void setDbm(int v) {
        // Tdscdma shares the Wcdma histogram and Nr goes into nrRsrp; any other type drops the
        // value, and add drops Integer.MAX_VALUE as well.
        if ("Gsm".equals(type)) add(gsmCells, v);
        else if ("Lte".equals(type)) add(lteCells, v);
        else if ("Wcdma".equals(type) || "Tdscdma".equals(type)) add(wcdmaCells, v);
        else if ("Cdma".equals(type)) add(cdmaCells, v);
        else if ("Nr".equals(type)) add(nrRsrp, v);
    }
    /**
     * These five setters add to a histogram and also keep the latest value under a JSON key.
     */
    public void setSsRsrp(int v) { add(nrRsrp, v); values.put("SsRsrp", v); }
    public void setSsSinr(int v) { add(nrSinr, v); values.put("SsSinr", v); }
    public void setRssnr(int v) { add(lteRssnr, v); values.put("Rssnr", v); }
    public void setRsrq(int v) { add(lteRsrq, v); values.put("Rsrq", v); }
    /**
     * The bit error rate goes into mosScores, the histogram getMosScoreValues returns.
     */
    public void setBitErrorRate(int v) { add(mosScores, v); values.put("BitErrorRate", v); }
    /**
     * The remaining setters keep only the latest value for toJson, with no histogram behind them.
     */
    public void setNrPci(int v) { values.put("NrPci", v); }
    public void setCsiRsrp(int v) { values.put("CsiRsrp", v); }
    public void setRscp(int v) { values.put("Rscp", v); }
    public void setTdscdmaLevel(int v) { values.put("TdscdmaLevel", v); }
    public void setGsmLevel(int v) { values.put("GsmLevel", v); }
    public void setGsmTimingAdvance(int v) { values.put("GsmTimingAdvance", v); }
    public void setCdmaDbm(int v) { values.put("CdmaDbm", v); }
    public void setCdmaEcio(int v) { values.put("CdmaEcio", v); }
    public void setEvdoSnr(int v) { values.put("EvdoSnr", v); }
    public void setCdmaLevel(int v) { values.put("CdmaLevel", v); }
    public void setRsrp(int v) { values.put("Rsrp", v); }
    public void setCqi(int v) { values.put("Cqi", v); }
    public void setRssi(int v) { values.put("Rssi", v); }
    public void setLteLevel(int v) { values.put("LteLevel", v); }
    public void setLteTimingAdvance(int v) { values.put("LteTimingAdvance", v); }
    public void setWcdmaDbm(int v) { values.put("WcdmaDbm", v); }
    public void setSsRsrq(int v) { values.put("SsRsrq", v); }
    public void setCsiSinr(int v) { values.put("CsiSinr", v); }
    public void setCsiRsrq(int v) { values.put("CsiRsrq", v); }
    public void setNrLevel(int v) { values.put("NrLevel", v); }
    public void setBsic(int v) { values.put("Bsic", v); }
    public void setPci(int v) { values.put("Pci", v); }
    public void setNetworkId(int v) { values.put("NetworkId", v); }
    public void setSystemId(int v) { values.put("SystemId", v); }
    public void setPsc(int v) { values.put("Psc", v); }
    public void setCpid(int v) { values.put("Cpid", v); }
}
