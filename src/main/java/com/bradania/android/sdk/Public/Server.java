/*
 * Mirrors one entry of the server list, and printInfo turns it into a one-line description.
 */
package com.bradania.android.sdk.Public;

/**
 * A measurement server as the server list returns it (Gson field names are the JSON keys).
 * Id 0 marks a custom server reached through CustomDownloadURL / CustomUploadURL.
 */
public class Server {
    public Integer Id;
    public String Domain;
    public String Scheme;
    public String DownloadFolderPath;
    public String UploadFolderPath;
    public String Script;
    public String CustomDownloadURL;
    public String CustomUploadURL;
    public String UserISP;
    /**
     * Starts as an empty object, but a JSON null for this key replaces it with null, which
     * printInfo handles.
     */
    public Location Location = new Location();

    public static class Location {
        public String City;
        public String Country;
        public String CountryCode;
    }

    public String printInfo() {
        // For example, "host|Paris|FR|ISP"; a null Location gives "host||ISP", and a null string
        // field prints as "null".
        return Domain + "|" + (Location != null ? Location.City + "|" + Location.CountryCode : "") + "|" + UserISP;
    }
}
