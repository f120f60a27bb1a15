/*
 * Holds a match id, title, description, format and isOfficial value; the constructor sets them all
 * and no method reads or changes them afterwards.
 */
package com.norvirex.streaming.api.response;

public class CreateLiveStreamRequest {
    private int matchId;
    private String title;
    private String description;
    private String format;
    private int isOfficial;

    public CreateLiveStreamRequest(int matchId, String title, String description, String format,int isOfficial) {
        this.matchId = matchId;
        this.title = title;
        this.description = description;
        this.format = format;
        this.isOfficial = isOfficial;
    }
}
