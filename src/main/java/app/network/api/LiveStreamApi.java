/*
 * Declares the Retrofit endpoints the app calls on its backend for live streaming, scorecards,
 * match data, broadcasts and app configuration. Each method returns an unexecuted Call whose body
 * is parsed into a raw JsonObject, leaving field access to the caller. Every method except
 * checkAppVersion takes a udid header and an Authorization header, alongside path ids, query
 * values or a request body.
 */
package app.network.api;

import com.norvirex.streaming.api.response.CreateLiveStreamRequest;
import com.norvirex.streaming.api.response.GoLiveStreamRequest;
import com.norvirex.streaming.api.response.UpdateYoutubeIdRequest;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LiveStreamApi {



    @GET("scorecard/get-live-streaming-match-summary/{matchId}")
    Call<JsonObject> getLiveStreamingMatchSummary(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("matchId") int matchId);


    @GET("other/get-streaming-app-config-data")
    Call<JsonObject> getStreamingAppConfig(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken);

    /**
     * Here the match id is a String, while several other scorecard endpoints take an int, so
     * callers must pass the type each method declares.
     */
    @GET("scorecard/get-mini-scorecard/{match_id}")
    Call<JsonObject> getMiniScorecard(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("match_id") String matchId
    );

    @GET("youtube/get-tournament-sponsor-and-ground-logo/{tournamentId}/{groundId}")
    Call<JsonObject> getTournamentSponsorAndGroundLogo(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("tournamentId") int tournamentId,
            @Path("groundId") int groundId);

    @GET("staticcontent/get-live-streaming-help-details")
    Call<JsonObject> getLiveStreamingHelpDetails(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken);

    @GET("youtube/get-user-broadcasts/{matchId}")
    Call<JsonObject> getUserBroadcasts(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("matchId") int matchId);

    @GET("scorecard/get-scorecard/{match_id}")
    Call<JsonObject> getScorecard(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("match_id") int matchId);

    @GET("scorecard/get-upcoming-scorecard/{match_id}")
    Call<JsonObject> getUpcomingScorecard(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("match_id") String matchId
    );

    @GET("scorecard/get-upcoming-scorecard-info/{match_id}")
    Call<JsonObject> getUpcomingScorecardInfo(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("match_id") int matchId
    );

    /**
     * The JsonObject body is sent as the caller built it, so the caller supplies the field names
     * and values the server expects.
     */
    @POST("youtube/check-match-live-streaming-plan")
    Call<JsonObject> checkMatchLiveStreamingPlan(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body JsonObject jsonObject);


    @POST("youtube/submit-streaming-feedback")
    Call<JsonObject> submitStreamingFeedback(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body JsonObject jsonObject);

    /**
     * batsmanType fills a path segment while filter travels as a query parameter, and a null
     * filter is left out of the url.
     */
    @GET("scorecard/get-live-streaming-player-profile-with-stat/{matchId}/{batsmanType}")
    Call<JsonObject> getLiveStreamingPlayerProfile(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("matchId") int matchId,
            @Path("batsmanType") String batsmanType,
            @Query("filter") String filter);

    /**
     * Both the match id and the innings number are path segments; for example, 42 and 2 give
     * scorecard/get-live-streaming-partnership-data/42/2.
     */
    @GET("scorecard/get-live-streaming-partnership-data/{matchId}/{inning}")
    Call<JsonObject> getLiveStreamingPartnershipData(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("matchId") int matchId,
            @Path("inning") int inning);

    /**
     * This method, editLiveStreamingStatus, goLiveBroadcastNow, completeLiveBroadcast and
     * removeLiveBroadcast send typed request objects rather than JsonObject, so their JSON shape
     * comes from those classes and the converter.
     */
    @POST("youtube/add-live-broadcast")
    Call<JsonObject> addLiveBroadcast(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body CreateLiveStreamRequest createLiveStreamRequest);

    @PUT("youtube/edit-live-streaming-status")
    Call<JsonObject> editLiveStreamingStatus(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body GoLiveStreamRequest goLiveStreamRequest);


    /**
     * This is the only method that fixes a content-type header through a static annotation.
     */
    @Headers("content-type: application/json")
    @POST("scoring/sync-video-analysis-data")
    Call<JsonObject> syncVideoAnalysisData(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body JsonObject jsonObject);

    @HTTP(method = "DELETE", path = "youtube/remove-live-broadcast", hasBody = true)
    Call<JsonObject> removeLiveBroadcast(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body GoLiveStreamRequest createLiveStreamRequest
    );


    /**
     * This is the only endpoint without udid or Authorization headers; it takes the OS and version
     * as path segments and the app name as a query value.
     */
    @GET("setting/check-app-version/{device_os}/{version}")
    Call<JsonObject> checkAppVersion(
            @Path("device_os") String deviceOs,
            @Path("version") String version,
            @Query("app") String app);

    @POST("youtube/enable-match-ticker-youtube-own-channel")
    Call<JsonObject> enableMatchTickerYoutubeOwnChannel(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body JsonObject jsonObject);


    /**
     * The path is sent exactly as spelled, steaming included, so changing the spelling changes the
     * url requested.
     */
    @POST("match/set-match-facebook-steaming-url")
    Call<JsonObject> setMatchFacebookStreamingUrl(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body JsonObject jsonObject);


    @POST("youtube/complete-match-live-streaming-plan")
    Call<JsonObject> completeMatchLiveStreamingPlan(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body JsonObject jsonObject);


    @POST("youtube/go-live-broadcast-now")
    Call<JsonObject> goLiveBroadcastNow(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body GoLiveStreamRequest goLiveStreamRequest);

    /**
     * This POST is identified only by its headers and sends an empty body.
     */
    @POST("scoring/get-video-upload-detail")
    Call<JsonObject> getVideoUploadDetail(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken);

    @POST("youtube/complete-live-broadcast")
    Call<JsonObject> completeLiveBroadcast(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body GoLiveStreamRequest goLiveStreamRequest);


    /**
     * Unlike getMatchHeroes, this takes the match id as a String.
     */
    @GET("match/get-match-player-all/{match_id}")
    Call<JsonObject> getMatchPlayerAll(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("match_id") String matchId
    );

    @GET("match/get-match-heroes/{match_id}")
    Call<JsonObject> getMatchHeroes(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("match_id") int matchId
    );

    @POST("youtube/send-report-in-mail")
    Call<JsonObject> sendReportInMail(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body JsonObject jsonObject);



    @POST("match/set-match-steaming-url")
    Call<JsonObject> setMatchStreamingUrl(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Body UpdateYoutubeIdRequest updateYoutubeIdRequest);


    /**
     * The video id becomes the last path segment, and Retrofit url-encodes path values, so an id
     * with reserved characters still forms a single segment.
     */
    @DELETE("match/delete-streaming-url/{videoId}")
    Call<JsonObject> deleteStreamingUrl(
            @Header("udid") String udid,
            @Header("Authorization") String accessToken,
            @Path("videoId") String videoId);
}
