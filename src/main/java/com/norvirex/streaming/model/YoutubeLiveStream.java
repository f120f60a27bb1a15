/*
 * Gson fills these private fields by reflection from one broadcast entry, and the class exposes
 * them through getters only. Every key except title and resolution accepts the snake_case name or,
 * through alternate, the camelCase one, so either spelling in the payload fills the same field.
 */
package com.norvirex.streaming.model;

import com.google.gson.annotations.SerializedName;

/**
 * One broadcast of a match as listed by youtube/get-user-broadcasts.
 */
public class YoutubeLiveStream {
    @SerializedName(value = "title")
    private String title;
    @SerializedName(value = "stream_name", alternate = {"streamName"})
    private String streamName;
    @SerializedName(value = "video_id", alternate = {"videoId"})
    private String videoId;
    @SerializedName(value = "stream_id", alternate = {"streamId"})
    private String streamId;
    @SerializedName(value = "rtmp_url", alternate = {"rtmpUrl"})
    private String rtmpUrl;
    @SerializedName(value = "match_id", alternate = {"matchId"})
    private Integer matchId;
    @SerializedName(value = "is_any_other_stream_live", alternate = {"isAnyOtherStreamLive"})
    private int isAnyOtherStreamLive;
    @SerializedName(value = "resolution")
    private String resolution;

    public String getTitle() {
        return title;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public Integer getMatchId() {
        return matchId;
    }

    public int getIsAnyOtherStreamLive() {
        return isAnyOtherStreamLive;
    }

    public String getResolution() {
        return resolution;
    }
}
