package app.ui;

/**
 * A broadcast created on the user's own YouTube channel, as kept by the own-channel screen: its
 * ids, ingestion address and format, and whether it was scheduled (eventType 1) or started at once
 * (eventType 0).
 */
public class VideoData {
    private String id;
    private String streamId;
    private String description;
    private String url;
    private String rtmpUrl;
    private String resolution;
    private int eventType;

    public VideoData(String id, String streamId, String description, String url, String rtmpUrl, String resolution, int eventType) {
        this.id = id;
        this.streamId = streamId;
        this.description = description;
        this.url = url;
        this.rtmpUrl = rtmpUrl;
        this.resolution = resolution;
        this.eventType = eventType;
    }

    public String getId() { return id; }
    public String getStreamId() { return streamId; }
    public String getDescription() { return description; }
    /** Thumbnail address. */
    public String getUrl() { return url; }
    public String getRtmpUrl() { return rtmpUrl; }
    public String getResolution() { return resolution; }
    public int getEventType() { return eventType; }
}
