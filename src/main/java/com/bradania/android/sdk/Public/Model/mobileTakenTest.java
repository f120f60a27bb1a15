/*
 * Flattens one SpeedTestResult, its Server, and the caller's user id, location and VPN status into
 * public fields. The field names serve as the JSON keys of the results body.
 * mobileTakenTestWrapper nests it under "test".
 */
package com.bradania.android.sdk.Public.Model;

import android.content.Context;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.network.DomainProvider;

/**
 * One taken test as the results API (SaveMobileTakenTest) takes it.
 */
public class mobileTakenTest {
    public int UserId;
    public int ClientId;
    public String PackageName;
    public Location Location;
    /**
     * Boxed so that it can be null when the server has no Id.
     */
    public Integer ServerId;
    public String ServerDomain;
    public String ISP;
    public long Date;
    public int Ping;
    public int Jitter;
    public float DownloadSpeed;
    public float UploadSpeed;
    public long TestLength;
    public Integer ConnectionType;
    /**
     * ConnectionType above and these string fields copy whatever the result holds, including null
     * when the builder never set them.
     */
    public String NetworkOperator;
    public String DeviceInfo;
    public long CellId;
    public int CellSignalStrength;
    public int VpnStatus;

    /**
     * server and result must be non-null, and result.getDate() must be non-null, or construction
     * throws; SpeedTestResult.isValid checks the server and the date.
     */
    public mobileTakenTest(Context context, int userId, Location location, Server server, SpeedTestResult result, int vpnStatus) {
        UserId = userId;
        // Read from DomainProvider's static at construction time, so it must already be set.
        ClientId = DomainProvider.clientId;
        PackageName = context.getPackageName();
        Location = location;
        ServerId = server.Id;
        ServerDomain = server.Domain;
        ISP = server.UserISP;
        // Stored as epoch milliseconds.
        Date = result.getDate().getTime();
        Ping = result.getPing();
        Jitter = result.getJitter();
        DownloadSpeed = result.getDownloadSpeed();
        UploadSpeed = result.getUploadSpeed();
        TestLength = result.getLength();
        ConnectionType = result.getConnectionType();
        NetworkOperator = result.getNetworkOperator();
        DeviceInfo = result.getDeviceInfo();
        CellId = result.getCellId();
        CellSignalStrength = result.getCellSignalStrength();
        VpnStatus = vpnStatus;
    }
}
