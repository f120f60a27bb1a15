// Stand-in for the app's REST backend (every LiveStreamApi endpoint), state kept in memory (plain HTTP server).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Answers the backend's paths with its envelope: {"status":true,"data":...} or
 * {"status":false,"error":{"code","message"}}; a request without Authorization gets a 401.
 * Its data: the app versions (latest, minimum) and maintenance flag that the version check
 * compares against, the app config, the help content, and per match its data sections, its paid
 * streaming plans and its broadcasts.
 */
public class BackendStandIn {

    /** The setting the app reads its backend URL from. */
    public static final String URL_PROPERTY = "norvirex.backend.url";
    public static final int DEFAULT_PORT = 8088;
    public static final int DEMO_MATCH_ID = 2923574;

    /** A paid streaming plan bought for a match: how many innings it covers. */
    static final class Plan {
        final int matchId, innings;
        boolean completed;
        Plan(int matchId, int innings) { this.matchId = matchId; this.innings = innings; }
    }

    private static BackendStandIn current;

    private final HttpServer server;
    public String latestVersion = "5.7";
    public String minimumVersion = "5.0";
    public boolean maintenance;
    public JsonObject appConfig = new JsonObject();
    /** The help panel's content; null answers the help request with an error. */
    public JsonObject helpDetails;
    public JsonObject videoUploadDetail = new JsonObject();
    private final Map<Integer, JsonObject> matches = new HashMap<>();
    private final Map<Integer, Plan> plans = new HashMap<>();
    private final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    private final Map<String, JsonArray> sponsors = new HashMap<>();
    /** What the app sent that has no answer beyond an acknowledgement: mails, feedback, ball syncs... */
    public final List<JsonObject> received = new ArrayList<>();
    /** Broadcasts (video ids) whose video doesn't reach the ingest: going live leaves their status as it is. */
    public final Set<String> notReceiving = new HashSet<>();
    private int nextId = 1000;

    private BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        appConfig.addProperty("enable_facebook_streaming", 1);
        helpDetails = JsonParser.parseString("{\"main_title\":\"How to live stream your match\","
                + "\"description\":\"Pick where to stream, set up the camera and go live.\","
                + "\"download_pdf\":{\"button_text\":\"Download guide\",\"media\":\"" + url() + "static/streaming-guide.pdf\"},"
                + "\"watch_video\":{\"button_text\":\"Watch video\",\"media\":\"dQw4w9WgXcQ\"}}").getAsJsonObject();
        videoUploadDetail.addProperty("ACCESS_KEY_ID", "STANDIN-ACCESS-KEY");
        videoUploadDetail.addProperty("SECRET_ACCESS_KEY", "STANDIN-SECRET-KEY");
        videoUploadDetail.addProperty("BUCKET_NAME", "sample-video-analysis");
        videoUploadDetail.addProperty("REGION", "us-east-1");
        videoUploadDetail.addProperty("API_VERSION", "2006-03-01");
        addMatch(DEMO_MATCH_ID, "Harbor Lions 2021", "Riverside XI", "Limited Overs", "26");
        server.start();
    }

    /** Starts on any free port, points the app at it (the setting) and returns its base URL. */
    public static String start() throws IOException {
        return start(0).url();
    }

    public static synchronized BackendStandIn start(int port) throws IOException {
        current = new BackendStandIn(port);
        System.setProperty(URL_PROPERTY, current.url());
        return current;
    }

    /** The one started last. */
    public static BackendStandIn current() {
        return current;
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in at " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A match and its data: upcoming-scorecard info and an empty scorecard, both teams yet to bat. */
    public synchronized JsonObject addMatch(int matchId, String teamA, String teamB, String matchType, String overs) {
        JsonObject match = new JsonObject();
        JsonObject info = JsonParser.parseString("{\"match_type\":\"" + matchType + "\",\"overs\":\"" + overs + "\","
                + "\"team_a\":{\"id\":1,\"name\":\"" + teamA + "\",\"logo\":\"\"},\"team_b\":{\"id\":2,\"name\":\"" + teamB + "\",\"logo\":\"\"},"
                + "\"start_datetime\":\"2022-01-29T15:16:00\",\"tournament_name\":\"\",\"tournament_round_name\":\"\"}").getAsJsonObject();
        match.add("upcoming_info", info);
        match.add("upcoming_scorecard", JsonParser.parseString("{\"current_inning\":1,"
                + "\"team_a\":{\"id\":1,\"name\":\"" + teamA + "\",\"innings\":[]},"
                + "\"team_b\":{\"id\":2,\"name\":\"" + teamB + "\",\"innings\":[]}}"));
        matches.put(matchId, match);
        return match;
    }

    /** Sets one data section of a match: summary, mini_scorecard, scorecard, upcoming_scorecard,
     *  upcoming_info, partnership, player_profile, heroes or squads. player_profile holds a career
     *  per player as the ticker names them: {"batsmen":{"sb":..,"nsb":..},"bowlers":{"sb":..}}. */
    public synchronized void setMatchData(int matchId, String section, JsonElement data) {
        matches.get(matchId).add(section, data);
    }

    public synchronized void addPlan(int matchId, int transactionId, int innings) {
        plans.put(transactionId, new Plan(matchId, innings));
    }

    public synchronized void setSponsors(int tournamentId, int groundId, JsonArray list) {
        sponsors.put(tournamentId + "/" + groundId, list);
    }

    /** The match's broadcasts, as the user-broadcasts request lists them. */
    public synchronized JsonArray broadcasts(int matchId) {
        JsonArray list = new JsonArray();
        for (JsonObject b : broadcasts.values())
            if (b.get("match_id").getAsInt() == matchId)
                list.add(b);
        return list;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String[] seg = path.split("/");
        JsonObject body = readBody(exchange);
        String query = exchange.getRequestURI().getQuery();
        if (query != null) // a GET's query parameters (name=value), read as its body
            for (String pair : query.split("&"))
                body.addProperty(pair.replaceFirst("=.*", ""), pair.replaceFirst("^[^=]*=?", ""));
        try {
            if (!path.startsWith("setting/check-app-version/") && !path.startsWith("static/")
                    && blank(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error(401, "Unauthorized"));
                return;
            }
            send(exchange, 200, answer(path, seg, body));
        } catch (RuntimeException e) {
            send(exchange, 200, error(400, "Bad request: " + e));
        }
    }

    private JsonObject answer(String path, String[] seg, JsonObject body) {
        String route = seg.length >= 2 ? seg[0] + "/" + seg[1] : path;
        switch (route) {
            case "setting/check-app-version":
                return ok(versionCheck(seg[3]));
            case "other/get-streaming-app-config-data":
                return ok(appConfig);
            case "staticcontent/get-live-streaming-help-details":
                return helpDetails == null ? error(404, "No help content") : ok(helpDetails);
            case "scorecard/get-live-streaming-match-summary":
                return matchSection(seg[2], "summary");
            case "scorecard/get-mini-scorecard":
                return matchSection(seg[2], "mini_scorecard");
            case "scorecard/get-scorecard":
                return matchSection(seg[2], "scorecard");
            case "scorecard/get-upcoming-scorecard":
                return matchSection(seg[2], "upcoming_scorecard");
            case "scorecard/get-upcoming-scorecard-info":
                return matchSection(seg[2], "upcoming_info");
            case "scorecard/get-live-streaming-partnership-data":
                return matchSection(seg[2], "partnership");
            case "scorecard/get-live-streaming-player-profile-with-stat":
                return playerProfile(seg[2], "BOWLER".equals(str(body, "filter", "filter")) ? "bowlers" : "batsmen", seg[3]);
            case "match/get-match-heroes":
                return matchSection(seg[2], "heroes");
            case "match/get-match-player-all":
                return matchSection(seg[2], "squads");
            case "youtube/get-tournament-sponsor-and-ground-logo": {
                JsonArray list = sponsors.get(seg[2] + "/" + seg[3]);
                return ok(list == null ? new JsonArray() : list);
            }
            case "youtube/get-user-broadcasts":
                return matches.containsKey(Integer.parseInt(seg[2])) ? ok(broadcasts(Integer.parseInt(seg[2]))) : error(404, "Match not found");
            case "youtube/add-live-broadcast":
                return addBroadcast(body);
            case "youtube/go-live-broadcast-now": {
                JsonObject b = broadcasts.get(str(body, "video_id", "videoId"));
                return b != null && notReceiving.contains(str(body, "video_id", "videoId")) ? ok(b) : setStatus(body, "live");
            }
            case "youtube/edit-live-streaming-status":
                return setStatus(body, str(body, "status", "status"));
            case "youtube/complete-live-broadcast":
                return setStatus(body, "complete");
            case "youtube/remove-live-broadcast": {
                if (broadcasts.remove(str(body, "video_id", "videoId")) == null)
                    return error(404, "Broadcast not found");
                JsonObject data = new JsonObject();
                data.addProperty("status", "deleted");
                return ok(data);
            }
            case "youtube/check-match-live-streaming-plan":
                return checkPlan(body);
            case "youtube/complete-match-live-streaming-plan": {
                Plan plan = plans.get(num(body, "transaction_id", "transactionId"));
                if (plan == null || plan.matchId != num(body, "match_id", "matchId"))
                    return error(95027, "No active streaming plan for this match");
                plan.completed = true;
                return ok(new JsonObject());
            }
            case "youtube/submit-streaming-feedback":
                return acknowledge(path, body, "Thank you for your feedback");
            case "youtube/send-report-in-mail":
                return acknowledge(path, body, "Mail sent");
            case "youtube/enable-match-ticker-youtube-own-channel":
                return acknowledge(path, body, "Ticker enabled");
            case "match/set-match-facebook-steaming-url":
            case "match/set-match-steaming-url":
            case "match/delete-streaming-url":
            case "scoring/sync-video-analysis-data":
                return acknowledge(path, body, "Saved");
            case "scoring/get-video-upload-detail":
                return ok(videoUploadDetail);
            default:
                return error(404, "No such path: " + path);
        }
    }

    /** code 1 asks the app for a dialog: maintenance first, then force update below the minimum
     *  version, then the optional update below the latest. */
    private JsonObject versionCheck(String version) {
        JsonObject data = new JsonObject();
        boolean force = compareVersions(version, minimumVersion) < 0;
        boolean update = compareVersions(version, latestVersion) < 0;
        data.addProperty("code", maintenance || update || force ? 1 : 0);
        data.addProperty("title", maintenance ? "Under maintenance" : force ? "Update required" : "Update available");
        data.addProperty("is_maintenance", maintenance ? 1 : 0);
        data.addProperty("maintenance_message", "We are improving the service. Please try again later.");
        data.addProperty("is_force_update", force ? 1 : 0);
        data.addProperty("message", force ? "This version is no longer supported. Please update to " + latestVersion + "."
                : "Version " + latestVersion + " is available.");
        return data;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q)
                return Integer.compare(p, q);
        }
        return 0;
    }

    private JsonObject matchSection(String matchId, String section) {
        JsonObject match = matches.get(Integer.parseInt(matchId));
        if (match == null)
            return error(404, "Match not found");
        return ok(match.has(section) ? match.get(section) : new JsonObject());
    }

    /** The career of the player the request names: its sb or nsb among the batsmen or bowlers. */
    private JsonObject playerProfile(String matchId, String role, String player) {
        JsonObject profiles = matchSection(matchId, "player_profile");
        JsonObject players = profiles.has("data") ? profiles.getAsJsonObject("data").getAsJsonObject(role) : null;
        return players == null ? profiles : ok(players.has(player) ? players.get(player) : new JsonObject());
    }

    private JsonObject addBroadcast(JsonObject body) {
        int matchId = num(body, "match_id", "matchId");
        if (!matches.containsKey(matchId))
            return error(404, "Match not found");
        int id = ++nextId;
        JsonObject b = new JsonObject();
        b.addProperty("title", str(body, "title", "title"));
        b.addProperty("stream_name", "Stream " + (broadcasts(matchId).size() + 1));
        b.addProperty("video_id", "vid" + id);
        b.addProperty("stream_id", "str" + id);
        b.addProperty("rtmp_url", "rtmp://127.0.0.1/live2/key" + id);
        b.addProperty("match_id", matchId);
        b.addProperty("resolution", str(body, "format", "format"));
        b.addProperty("status", "ready");
        boolean otherLive = false;
        for (JsonElement e : broadcasts(matchId))
            otherLive |= "live".equals(e.getAsJsonObject().get("status").getAsString());
        b.addProperty("is_any_other_stream_live", otherLive ? 1 : 0);
        broadcasts.put("vid" + id, b);
        return ok(b);
    }

    private JsonObject setStatus(JsonObject body, String status) {
        JsonObject b = broadcasts.get(str(body, "video_id", "videoId"));
        if (b == null)
            return error(404, "Broadcast not found");
        b.addProperty("status", status);
        return ok(b);
    }

    /** Official matches stream freely; others need a plan bought for the match that covers the
     *  current inning and is not completed. */
    private JsonObject checkPlan(JsonObject body) {
        int matchId = num(body, "match_id", "matchId");
        if (num(body, "is_official", "isOfficial") == 1)
            return ok(new JsonObject());
        Plan plan = plans.get(num(body, "transaction_id", "transactionId"));
        if (plan == null || plan.matchId != matchId)
            return error(95027, "There is no active streaming plan for this match.");
        String videoId = str(body, "video_id", "videoId");
        JsonObject b = videoId == null ? null : broadcasts.get(videoId);
        if (b != null && "complete".equals(b.get("status").getAsString()))
            return error(95025, "This stream has ended and can't be resumed. Start a new stream.");
        if (plan.completed || num(body, "current_inning", "currentInning") > plan.innings)
            return error(95026, "Your streaming plan covers " + plan.innings + " innings and has been used.");
        return ok(new JsonObject());
    }

    private JsonObject acknowledge(String path, JsonObject body, String message) {
        JsonObject copy = body.deepCopy();
        copy.addProperty("path", path);
        received.add(copy);
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        return ok(data);
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject body, String snake, String camel) {
        JsonElement e = body.has(snake) ? body.get(snake) : body.get(camel);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject body, String snake, String camel) {
        String s = str(body, snake, camel);
        return s == null ? 0 : Integer.parseInt(s);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        o.add("data", data);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.add("error", err);
        return o;
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
