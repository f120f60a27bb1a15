/*
 * Holds a match id, video id and stream id, plus an optional status; only the constructors set
 * them, and no method exposes them.
 */
package com.norvirex.streaming.api.response;

public class GoLiveStreamRequest {
    private int matchId;
    private String videoId;
    private String streamId;
    private String status;

    /**
     * This form leaves status null.
     */
    public GoLiveStreamRequest(int matchId, String videoId, String streamId) {
        this.matchId = matchId;
        this.videoId = videoId;
        this.streamId = streamId;
    }

    public GoLiveStreamRequest(int matchId, String videoId, String streamId,String status) {
        this.matchId = matchId;
        this.videoId = videoId;
        this.streamId = streamId;
        this.status=status;
    }
}
