/*
 * Keeps a list of the cells the device can see, read from the cell info list held by
 * PassiveSampler.lastCell, and turns it into JSON that splits the cells into serving cells and
 * neighbours. Each setLocation call stores a copy of the location and posts a collection task to a
 * private HandlerThread. There collectCells reads each CellInfo into the shared scratch fields and
 * copies them into a new Cell or into a stored one that matches. writeTo, getData and reset read
 * or replace the list on the caller's thread, and they and collectCells are all synchronized on
 * the worker, so a merge and a read never interleave. writeTo adds nothing until the worker holds
 * at least one cell and a location, and it resets the timing markers but keeps the list until
 * reset is called.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

import com.google.gson.Gson;
import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.telephony.state.Cell;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.SignalRanges;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Accumulates cells across collections: a cell seen again updates its stored entry, so the list
 * grows only with cells it has not seen before.
 */
public class NeighborVisibilityWorker implements SignalWorker {

    /**
     * The reference is volatile because other threads read it; the list is merged, read and reset
     * only under this worker's lock. reset() swaps in a new list instead of only clearing the old
     * one.
     */
    private volatile List<Cell> cells;

    /**
     * Rebuilt at the start of every collection and filled only while diagnostics are enabled; it
     * holds every CellInfo read in that pass, including ones that were not stored.
     */
    JSONObject cellListJson;

    /**
     * Written by setLocation on the caller's thread; hasData needs it to be non-null before
     * writeTo produces output.
     */
    private Location lastLocation = null;
    /**
     * -1 means no collection has run since the last reset or write; the first posted collection
     * after that stamps the current time.
     */
    private volatile long startTime = -1;
    /**
     * Set when writeTo starts and put back to -1 when it ends, so outside writeTo it reads -1.
     */
    private volatile long sendTime = -1;

    /**
     * Scratch values for the one CellInfo being processed, cleared by resetFields before each one;
     * Integer.MAX_VALUE marks an int that was not reported and -1 marks a missing cellId, and
     * copyFieldsTo skips both.
     */
    int dbm = Integer.MAX_VALUE;
    int channel = Integer.MAX_VALUE;
    long cellId = -1;
    int mcc = Integer.MAX_VALUE;
    int mnc = Integer.MAX_VALUE;
    int lac = Integer.MAX_VALUE;
    int tac = Integer.MAX_VALUE;
    /**
     * For these boxed fields null means "not reported or failed validation", so copyFieldsTo only
     * sets values that passed a SignalRanges check.
     */
    Integer ssRsrp = null;
    Integer csiRsrp = null;
    String mccString = null;
    String mncString = null;
    String radio = "";
    Integer rscp = null;
    Integer tdscdmaLevel = null;
    Integer bitErrorRate = null;
    Integer gsmLevel = null;
    Integer gsmTimingAdvance = null;
    Integer cdmaDbm = null;
    Integer cdmaEcio = null;
    Integer evdoSnr = null;
    Integer cdmaLevel = null;
    Integer rsrp = null;
    Integer rsrq = null;
    Integer rssnr = null;
    Integer cqi = null;
    Integer rssi = null;
    Integer lteLevel = null;
    Integer lteTimingAdvance = null;
    Integer wcdmaDbm = null;
    Integer ssSinr = null;
    Integer ssRsrq = null;
    Integer csiSinr = null;
    Integer csiRsrq = null;
    Integer nrLevel = null;
    Integer nrPci = null;
    /**
     * These flags are only ever set to true, so a stored cell shows a connection or registration
     * state only if the latest reading reported it.
     */
    boolean primaryConnected = false;
    boolean secondaryConnected = false;
    boolean registered = false;
    Integer bsic = null;
    Integer pci = null;
    Integer networkId = null;
    Integer systemId = null;
    Integer psc = null;
    Integer cpid = null;

    Gson gson;
    /**
     * Application context, used for the diagnostics check and the state broadcast, so the worker
     * does not keep a shorter-lived context alive.
     */
    private Context appContext;

    /**
     * Created on the first setLocation and recreated there if it has terminated; release quits it.
     */
    private HandlerThread thread;

    /**
     * reset runs here so the cell list exists before any other call, and hasData, writeTo and the
     * loops never meet a null list.
     */
    public NeighborVisibilityWorker(Context context) {
        appContext = context.getApplicationContext();
        gson = new Gson();
        reset();
    }

    @Override
    public String getName() {
        return "NeighborVisibility";
    }

    @Override
    public boolean hasData() {
        // The lock is not taken here, so the result can change before a caller acts on it; writeTo
        // repeats this check under its lock.
        return cells != null && !cells.isEmpty() && lastLocation != null;
    }

    @Override
    public synchronized void writeTo(JSONObject jsonObject, boolean shouldWriteLocation) {
        JSONObject cellList = new JSONObject();
        JSONObject servers = new JSONObject();
        JSONObject neighbours = new JSONObject();

        // With no cells or no location the method returns before touching jsonObject, so the
        // caller gets neither Location nor CellList.
        if(!hasData())return;

        sendTime = System.currentTimeMillis();

        try {

            // A single counter numbers both groups, so keys are unique across the whole list:
            // cells [server, neighbour, neighbour] give Servers {"0"} and Neighbours {"1","2"}.
            int index = 0;

            for (Cell cell : cells) {
                if (cell.getPriority() > 0) servers.put(String.valueOf(index++), cell.toJson());
                else neighbours.put(String.valueOf(index++), cell.toJson());
            }

            if (shouldWriteLocation) {
                jsonObject.put("Location", PassiveLocationTracker.locationToJson(lastLocation));
            }
            // A group with no entries is left out, so a list of only neighbours gives a CellList
            // holding "Neighbours" alone, and an empty list never reaches here.
            if (servers.length() > 0) cellList.put("Servers", servers);
            if (neighbours.length() > 0) cellList.put("Neighbours", neighbours);

            jsonObject.put("CellList", cellList);
        } catch (Exception ignored) {
        }

        // The window markers go back to -1 so the next collection starts a new window; the cells
        // themselves stay until reset.
        startTime = -1;
        sendTime = -1;
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void release() {
        if(thread != null) {
            // quit stops the looper without running tasks still queued, so collections posted but
            // not yet run are dropped.
            thread.quit();
        }
        // onRelease is an empty hook here; it runs after the thread has been told to quit.
        onRelease();
    }

    @Override
    public synchronized void reset() {
        startTime = -1;
        sendTime = -1;
        // The old list is cleared before the new one is assigned, so code still holding the old
        // reference sees it empty.
        if (cells != null) cells.clear();
        cells = new ArrayList<>();
    }

    @Override
    public void setLocation(Location location) {
        // The thread is created lazily and replaced once it has terminated, so setLocation keeps
        // working after release.
        if(thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new HandlerThread("NeighborVisibility");
            thread.start();
        }

        // A copy is stored so later changes to the caller's Location object do not alter the one
        // written out.
        lastLocation = new Location(location);
        // A new Handler is made for each call, but all of them share the thread's single looper,
        // so collections run one at a time in the order they were posted.
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first collection after a reset or a write sets the start time;
                    // later ones keep it.
                    if (startTime == -1) {
                        startTime = System.currentTimeMillis();
                    }
                    // Failures in a collection are swallowed here, so a bad reading never stops
                    // the background thread.
                    collectCells();
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public synchronized Object getData(int type) {
        // Type 0 gives the collected list as a JSON string, 1 a map whose "CellList" value is a
        // JSONObject, 2 a fixed sample string; any other type gives null.
        if (type == 0) {
            return buildCellListString();
        } else if (type == 1) {
            return buildCellMap();
        } else if (type == 2) {
            return buildCellInfoJson();
        }
        return null;
    }

    /**
     * Collects data about the visible cells on the background thread, under the lock that writeTo,
     * reset and getData take, so they never see the list half merged.
     */
    private synchronized void collectCells() {
        try {

            // Replaced at the start of each run, before the empty check, so a run with no cell
            // info leaves an empty object here.
            cellListJson = new JSONObject();
            List<CellInfo> cellInfoList = PassiveSampler.lastCell.cellInfoList;
            // With no cell info the pass ends without a broadcast, and cells stored by earlier
            // passes stay as they are.
            if (cellInfoList == null || cellInfoList.isEmpty()) return;
            int cellInfoIndex = 0;
            for (CellInfo cellInfo : cellInfoList) {
                // Clears every value left by the previous CellInfo, so a field that one radio type
                // never sets cannot carry over from another cell.
                resetFields();
                // Connection status needs API 28; below that both flags stay false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    primaryConnected =  cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING;
                    secondaryConnected = cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING;
                }
                registered = cellInfo.isRegistered();

                if (cellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();

                    // ARFCN and BSIC need API 24; on older devices channel stays Integer.MAX_VALUE
                    // and bsic stays null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channel = identityGsm.getArfcn();
                        bsic = identityGsm.getBsic();
                    }
                    CellSignalStrengthGsm signalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();

                    lac = identityGsm.getLac();
                    mcc = identityGsm.getMcc();
                    mnc = identityGsm.getMnc();
                    radio = "Gsm";
                    cellId = identityGsm.getCid();

                    // The reported dBm is preferred; if it fails validation the ASU level is
                    // converted, and if both fail dbm stays Integer.MAX_VALUE and copyFieldsTo
                    // leaves it unset.
                    if (SignalRanges.GsmSignal.validateRssi(signalStrengthGsm.getDbm()) != null) {
                        dbm = signalStrengthGsm.getDbm();
                    } else if (SignalRanges.GsmSignal.toDbm(signalStrengthGsm.getAsuLevel()) != null) {
                        dbm = SignalRanges.GsmSignal.toDbm(signalStrengthGsm.getAsuLevel());
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SignalRanges.GsmSignal.validateBer(signalStrengthGsm.getBitErrorRate()) != null) {
                        bitErrorRate = signalStrengthGsm.getBitErrorRate();
                    }
                    if (SignalRanges.GsmSignal.validateLevel(signalStrengthGsm.getLevel()) != null) {
                        gsmLevel = signalStrengthGsm.getLevel();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalRanges.GsmSignal.validateTimingAdvance(signalStrengthGsm.getTimingAdvance()) != null) {
                        gsmTimingAdvance = signalStrengthGsm.getTimingAdvance();
                    }
                } else if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte identityLte = ((CellInfoLte) cellInfo).getCellIdentity();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channel = identityLte.getEarfcn();
                    }
                    CellSignalStrengthLte signalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();

                    tac = identityLte.getTac();
                    mcc = identityLte.getMcc();
                    mnc = identityLte.getMnc();
                    radio = "Lte";
                    cellId = identityLte.getCi();
                    pci = identityLte.getPci();

                    // Below API 26 the first test is false, so RSRP always comes from the ASU
                    // conversion; from API 26 the ASU is used only when the reported RSRP fails
                    // validation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalRanges.LteSignal.validateRsrp(signalStrengthLte.getRsrp()) != null) {
                        rsrp = signalStrengthLte.getRsrp();
                    } else if (SignalRanges.LteSignal.toDbm(signalStrengthLte.getAsuLevel()) != null) {
                        rsrp = SignalRanges.LteSignal.toDbm(signalStrengthLte.getAsuLevel());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalRanges.LteSignal.validateRsrq(signalStrengthLte.getRsrq()) != null) {
                        rsrq = signalStrengthLte.getRsrq();
                    }
                    // The raw value is divided by 10 with integer truncation both for the check
                    // and for storage, so a reading of 135 is stored as 13 and -27 as -2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalRanges.LteSignal.validateSnr(signalStrengthLte.getRssnr() / 10) != null) {
                        rssnr = signalStrengthLte.getRssnr() / 10;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalRanges.LteSignal.validateCqi(signalStrengthLte.getCqi()) != null) {
                        cqi = signalStrengthLte.getCqi();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SignalRanges.LteSignal.validateRssi(signalStrengthLte.getRssi()) != null) {
                        rssi = signalStrengthLte.getRssi();
                    }
                    if (SignalRanges.LteSignal.validateLevel(signalStrengthLte.getLevel()) != null) {
                        lteLevel = signalStrengthLte.getLevel();
                    }
                    // Unlike the other LTE values, timing advance has no API level check.
                    if (SignalRanges.LteSignal.validateTimingAdvance(signalStrengthLte.getTimingAdvance()) != null) {
                        lteTimingAdvance = signalStrengthLte.getTimingAdvance();
                    }
                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channel = identityWcdma.getUarfcn();
                    }
                    CellSignalStrengthWcdma signalStrengthWcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                    lac = identityWcdma.getLac();
                    mcc = identityWcdma.getMcc();
                    mnc = identityWcdma.getMnc();
                    radio = "Wcdma";
                    cellId = identityWcdma.getCid();
                    psc = identityWcdma.getPsc();
                    // WCDMA signal goes into wcdmaDbm rather than dbm, with the same ASU fallback
                    // as GSM.
                    if (SignalRanges.WcdmaSignal.validateRscp(signalStrengthWcdma.getDbm()) != null) {
                        wcdmaDbm = signalStrengthWcdma.getDbm();
                    } else if (SignalRanges.WcdmaSignal.toDbm(signalStrengthWcdma.getAsuLevel()) != null){
                        wcdmaDbm = SignalRanges.WcdmaSignal.toDbm(signalStrengthWcdma.getAsuLevel());
                    }
                } else if (cellInfo instanceof CellInfoCdma) {
                    CellIdentityCdma identityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();

                    // CDMA sets no channel, MCC or MNC; the base station id becomes cellId, and
                    // network and system ids are kept apart.
                    radio = "Cdma";
                    CellSignalStrengthCdma signalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                    cellId = identityCdma.getBasestationId();
                    networkId = identityCdma.getNetworkId();
                    systemId = identityCdma.getSystemId();

                    // Three sources are tried in turn, CDMA dBm, then EVDO dBm, then the overall
                    // dBm, and the first that passes validation wins.
                    if (SignalRanges.CdmaSignal.validateDbm(signalStrengthCdma.getCdmaDbm()) != null) {
                        cdmaDbm = signalStrengthCdma.getCdmaDbm();
                    } else if (SignalRanges.CdmaSignal.validateDbm(signalStrengthCdma.getEvdoDbm()) != null) {
                        cdmaDbm = signalStrengthCdma.getEvdoDbm();
                    } else if (SignalRanges.CdmaSignal.validateDbm(signalStrengthCdma.getDbm()) != null) {
                        cdmaDbm = signalStrengthCdma.getDbm();
                    }
                    if (SignalRanges.CdmaSignal.validateEcio(signalStrengthCdma.getCdmaEcio()) != null) {
                        cdmaEcio = signalStrengthCdma.getCdmaEcio();
                    } else if (SignalRanges.CdmaSignal.validateEcio(signalStrengthCdma.getEvdoEcio()) != null) {
                        cdmaEcio = signalStrengthCdma.getEvdoEcio();
                    }
                    if (SignalRanges.CdmaSignal.validateSnr(signalStrengthCdma.getEvdoSnr()) != null) {
                        evdoSnr = signalStrengthCdma.getEvdoSnr();
                    }
                    if (SignalRanges.CdmaSignal.validateLevel(signalStrengthCdma.getLevel()) != null) {
                        cdmaLevel = signalStrengthCdma.getLevel();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                    CellIdentity identityNr = ((CellInfoNr) cellInfo).getCellIdentity();

                    // If the identity is not a CellIdentityNr nothing is read, radio stays empty,
                    // and the cell is not stored.
                    if (identityNr instanceof CellIdentityNr) {

                        channel = ((CellIdentityNr) identityNr).getNrarfcn();
                        tac = ((CellIdentityNr) identityNr).getTac();
                        // NR and TD-SCDMA report MCC and MNC as strings, so the int mcc and mnc
                        // stay Integer.MAX_VALUE for these cells.
                        mccString = ((CellIdentityNr) identityNr).getMccString();
                        mncString = ((CellIdentityNr) identityNr).getMncString();
                        radio = "Nr";
                        CellSignalStrengthNr signalStrengthNr = (CellSignalStrengthNr)((CellInfoNr) cellInfo).getCellSignalStrength();
                        cellId = ((CellIdentityNr) identityNr).getNci();
                        nrPci = ((CellIdentityNr) identityNr).getPci();

                        if (SignalRanges.NrSignal.validateSsSinr(signalStrengthNr.getSsSinr()) != null) {
                            ssSinr = signalStrengthNr.getSsSinr();
                        }
                        if (SignalRanges.NrSignal.validateSsRsrq(signalStrengthNr.getSsRsrq()) != null) {
                            ssRsrq = signalStrengthNr.getSsRsrq();
                        }
                        // SS-RSRP falls back to the overall dBm when it fails validation; both are
                        // checked with the same RSRP range.
                        if (SignalRanges.NrSignal.validateRsrp(signalStrengthNr.getSsRsrp()) != null) {
                            ssRsrp = signalStrengthNr.getSsRsrp();
                        } else if (SignalRanges.NrSignal.validateRsrp(signalStrengthNr.getDbm()) != null){
                            ssRsrp = signalStrengthNr.getDbm();
                        }
                        if (SignalRanges.NrSignal.validateCsiSinr(signalStrengthNr.getCsiSinr()) != null) {
                            csiSinr = signalStrengthNr.getCsiSinr();
                        }
                        if (SignalRanges.NrSignal.validateRsrq(signalStrengthNr.getCsiRsrq()) != null) {
                            csiRsrq = signalStrengthNr.getCsiRsrq();
                        }
                        if (SignalRanges.NrSignal.validateRsrp(signalStrengthNr.getCsiRsrp()) != null) {
                            csiRsrp = signalStrengthNr.getCsiRsrp();
                        }
                        if (SignalRanges.NrSignal.validateLevel( signalStrengthNr.getLevel()) != null) {
                            nrLevel = signalStrengthNr.getLevel();
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
                    CellIdentityTdscdma identity = ((CellInfoTdscdma) cellInfo).getCellIdentity();

                    channel = identity.getUarfcn();
                    lac = identity.getLac();
                    mccString = identity.getMccString();
                    mncString = identity.getMncString();
                    radio = "Tdscdma";
                    CellSignalStrengthTdscdma signalStrengthTdscdma = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();
                    cellId = identity.getCid();
                    cpid = identity.getCpid();
                    // RSCP falls back to the overall dBm when the reported RSCP fails validation.
                    if (SignalRanges.TdscdmaSignal.validateRscp(signalStrengthTdscdma.getRscp()) != null) {
                        rscp = signalStrengthTdscdma.getRscp();
                    } else if (SignalRanges.TdscdmaSignal.validateRscp(signalStrengthTdscdma.getDbm()) != null){
                        rscp = signalStrengthTdscdma.getDbm();
                    }
                    if (SignalRanges.TdscdmaSignal.validateLevel(signalStrengthTdscdma.getLevel()) != null) {
                        tdscdmaLevel = signalStrengthTdscdma.getLevel();
                    }
                }
                int found = 0;
                // A cell counts as found if its cellId is not Integer.MAX_VALUE or any secondary
                // id is present and not Integer.MAX_VALUE; for example cellId Integer.MAX_VALUE
                // with pci 100 is found, while cellId Integer.MAX_VALUE with every secondary id
                // null is not.
                if ((this.cellId != Integer.MAX_VALUE) || (cpid != null && cpid != Integer.MAX_VALUE) || (nrPci != null && nrPci != Integer.MAX_VALUE) || (bsic != null && bsic != Integer.MAX_VALUE) || (networkId != null && networkId != Integer.MAX_VALUE) || (systemId != null && systemId != Integer.MAX_VALUE) || (pci != null && pci != Integer.MAX_VALUE) || (psc != null && psc != Integer.MAX_VALUE)) {
                    found = 1;
                }

                // An empty radio means no branch recognised the CellInfo, and cellId -1 means no
                // id was read; either one keeps the reading out of the list.
                if (found == 1 && cellId != -1 && !radio.isEmpty()) {
                    Cell cell = new Cell(cellId, radio, channel);

                    // Fields are copied into the candidate before the search, so matches compares
                    // a fully filled Cell against the stored ones.
                    copyFieldsTo(cell);
                    // Update an already known cell instead of adding a duplicate
                    boolean matched = false;
                    for (Cell c: cells) {
                        if (c.matches(cell)) {
                            // The stored entry is rewritten from the scratch fields rather than
                            // swapped for the candidate, so it keeps its place in the list and
                            // therefore its index in the output.
                            copyFieldsTo(c);
                            matched = true;
                            break;
                        }
                    }
                    if (!matched)
                        cells.add(cell);
                }

                // The check runs for every CellInfo, including ones just skipped, so diagnostics
                // can show cells with cellId -1 or an empty radio; they get their own index
                // counter.
                if (SdkUtils.isDiagnosticsEnabled(appContext)) {
                    Cell cell = new Cell(cellId, radio, channel);
                    copyFieldsTo(cell);
                    cellListJson.put(String.valueOf(cellInfoIndex++), cell.toJson());
                }
            }

            // The broadcast is sent only after the loop finishes; an early return or an exception
            // means no broadcast for that pass.
            if (SdkUtils.isDiagnosticsEnabled(appContext)) {
                Bundle bundle = new Bundle();
                bundle.putString("state", "NVM");
                bundle.putString("data", cellListJson.toString());
                SdkUtils.sendStateBroadcast(appContext.getApplicationContext(), bundle);
            }


        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets cellInfo fields
     */
    private void resetFields() {
        // The sentinels set here, -1, Integer.MAX_VALUE, null, "" and false, are exactly the
        // values copyFieldsTo and the found check treat as "not reported".
        cellId = -1;
        tac = Integer.MAX_VALUE;
        lac = Integer.MAX_VALUE;
        mnc = Integer.MAX_VALUE;
        mcc = Integer.MAX_VALUE;
        channel = Integer.MAX_VALUE;
        dbm = Integer.MAX_VALUE;
        mccString = null;
        mncString = null;
        radio = "";
        nrPci = null;
        cpid = null;
        psc = null;
        systemId = null;
        networkId = null;
        pci = null;
        bsic = null;
        csiRsrp = null;
        ssRsrp = null;
        nrLevel = null;
        csiRsrq = null;
        csiSinr = null;
        ssRsrq = null;
        ssSinr = null;
        wcdmaDbm = null;
        lteTimingAdvance = null;
        lteLevel = null;
        cqi = null;
        rssi = null;
        rssnr = null;
        rsrq = null;
        rsrp = null;
        cdmaLevel = null;
        evdoSnr = null;
        cdmaEcio = null;
        cdmaDbm = null;
        gsmTimingAdvance = null;
        gsmLevel = null;
        bitErrorRate = null;
        tdscdmaLevel = null;
        rscp = null;
        primaryConnected = false;
        secondaryConnected = false;
        registered = false;
    }

    /**
     * cellId, radio and channel are not copied here; they go through the Cell constructor, so only
     * the other values are set on the target.
     */
    private void copyFieldsTo(Cell cellIdentity) {
        if (cellIdentity == null) return;
        // The target is cleared first, so a value that is absent in this reading is not kept from
        // an earlier reading of the same cell.
        cellIdentity.clear();
        if (lac != Integer.MAX_VALUE) cellIdentity.setLac(lac);
        if (mcc != Integer.MAX_VALUE) cellIdentity.setMcc(mcc);
        if (mnc != Integer.MAX_VALUE) cellIdentity.setMnc(mnc);
        if (tac != Integer.MAX_VALUE) cellIdentity.setTac(tac);
        if (nrPci != null) cellIdentity.setNrPci(nrPci);

        if (mccString != null) cellIdentity.setMccString(mccString);
        if (mncString != null) cellIdentity.setMncString(mncString);
        if (primaryConnected) cellIdentity.setPrimaryConnected();
        if (secondaryConnected) cellIdentity.setSecondaryConnected();
        if (registered) cellIdentity.setRegistered();

        // dbm is only set by the GSM branch, so for other radios this is skipped and their own
        // signal fields carry the strength.
        if (dbm != Integer.MAX_VALUE) cellIdentity.setDbm(dbm);

        if (ssRsrp != null) cellIdentity.setSsRsrp(ssRsrp);
        if (csiRsrp != null) cellIdentity.setCsiRsrp(csiRsrp);
        if (rscp != null) cellIdentity.setRscp(rscp);
        if (tdscdmaLevel != null) cellIdentity.setTdscdmaLevel(tdscdmaLevel);
        if (bitErrorRate != null) cellIdentity.setBitErrorRate(bitErrorRate);
        if (gsmLevel != null) cellIdentity.setGsmLevel(gsmLevel);
        if (gsmTimingAdvance != null) cellIdentity.setGsmTimingAdvance(gsmTimingAdvance);
        if (cdmaDbm != null) cellIdentity.setCdmaDbm(cdmaDbm);
        if (cdmaEcio != null) cellIdentity.setCdmaEcio(cdmaEcio);
        if (evdoSnr != null) cellIdentity.setEvdoSnr(evdoSnr);
        if (cdmaLevel != null) cellIdentity.setCdmaLevel(cdmaLevel);
        if (rsrp != null) cellIdentity.setRsrp(rsrp);
        if (rsrq != null) cellIdentity.setRsrq(rsrq);
        if (rssnr != null) cellIdentity.setRssnr(rssnr);
        if (cqi != null) cellIdentity.setCqi(cqi);
        if (rssi != null) cellIdentity.setRssi(rssi);
        if (lteLevel != null) cellIdentity.setLteLevel(lteLevel);
        if (lteTimingAdvance != null) cellIdentity.setLteTimingAdvance(lteTimingAdvance);
        if (wcdmaDbm != null) cellIdentity.setWcdmaDbm(wcdmaDbm);
        if (ssSinr != null) cellIdentity.setSsSinr(ssSinr);
        if (ssRsrq != null) cellIdentity.setSsRsrq(ssRsrq);
        if (csiSinr != null) cellIdentity.setCsiSinr(csiSinr);
        if (csiRsrq != null) cellIdentity.setCsiRsrq(csiRsrq);
        if (nrLevel != null) cellIdentity.setNrLevel(nrLevel);
        if (bsic != null) cellIdentity.setBsic(bsic);
        if (pci != null) cellIdentity.setPci(pci);
        if (networkId != null) cellIdentity.setNetworkId(networkId);
        if (systemId != null) cellIdentity.setSystemId(systemId);
        if (psc != null) cellIdentity.setPsc(psc);
        if (cpid != null) cellIdentity.setCpid(cpid);
    }

    /**
     * @return cells as a map under the "CellList" key
     */
    private HashMap<String, Object> buildCellMap() {
        HashMap<String, Object> obj = new HashMap<>();
        JSONObject cellList = new JSONObject();
        JSONObject servers = new JSONObject();
        JSONObject neighbours = new JSONObject();
        int index = 0;
        // The list is copied before iterating; getData already holds the lock when it calls this.
        List<Cell> cellsCopy = new ArrayList<>(cells);
        try {
            for (Cell cell : cellsCopy) {
                if (cell.getPriority() > 0) servers.put(String.valueOf(index++), cell.toJson());
                else neighbours.put(String.valueOf(index++), cell.toJson());
            }
            if (servers.length() > 0) {
                cellList.put("Servers", servers);
            }
            if (neighbours.length() > 0) {
                cellList.put("Neighbours", neighbours);
            }
            // The value under "CellList" is a JSONObject, not a string, unlike type 0, which
            // returns the same structure already serialized.
            obj.put("CellList", cellList);
        } catch (Exception ignore) {

        }

        return obj;
    }

    /**
     * @return cells in string View
     */
    private String buildCellListString() {
        JSONObject jsonObject = new JSONObject();
        JSONObject cellList = new JSONObject();
        JSONObject servers = new JSONObject();
        JSONObject neighbours = new JSONObject();
        int index = 0;
        try {
            // Iterates the live list, which holds here because getData calls this under the
            // worker's lock.
            for (Cell cell : cells) {
                if (cell.getPriority() > 0) servers.put(String.valueOf(index++), cell.toJson());
                else neighbours.put(String.valueOf(index++), cell.toJson());
            }
            if (servers.length() > 0) {
                cellList.put("Servers", servers);
            }
            if (neighbours.length() > 0) {
                cellList.put("Neighbours", neighbours);
            }
            jsonObject.put("CellList", cellList);
        } catch (Exception ignored) {

        }

        return jsonObject.toString();
    }

    /**
     * @return a sample cell list with one server and one neighbour
     */
    private String buildCellInfoJson() {
        JSONObject jsonObject = new JSONObject();
        JSONObject cellList = new JSONObject();
        JSONObject servers = new JSONObject();
        JSONObject neighbours = new JSONObject();

        try {
            // Built only from Cell.buildSample(), independent of collected data. The keys
            // "0" and "1" follow the shared-index scheme.
            servers.put("0", Cell.buildSample().toJson());
            neighbours.put("1", Cell.buildSample().toJson());

            // Both groups are always present here, unlike the collected output, where an empty
            // group is left out.
            cellList.put("Servers", servers);
            cellList.put("Neighbours", neighbours);

            jsonObject.put("CellList", cellList);
        } catch (Exception ignored) {
        }
        return jsonObject.toString();
    }

    /**
     * Reads startTime without the lock; the field is volatile, so the latest value written by any
     * thread is seen.
     */
    public static long getStartTime(NeighborVisibilityWorker object) {
        return object.startTime;
    }

    public static long setStartTime(NeighborVisibilityWorker object, long start) {
        // Returns the value it just assigned, so a caller can set and read the start time in one
        // expression.
        return object.startTime = start;
    }

    public static void collect(NeighborVisibilityWorker object) {
        // Runs a collection on the caller's thread, waiting for the worker's lock; unlike
        // setLocation it neither sets startTime nor changes the stored location.
        object.collectCells();
    }
}
