/*
 * Declares Retrofit calls to YouTube live streaming resources: creating a stream and a broadcast,
 * binding one to the other, and listing streams by id. Each call takes the authorization,
 * content-type and accept headers from the caller, and part selects which resource parts are sent
 * and returned.
 */
package app.network.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface YoutubeLiveApi {

    @POST("liveStreams")
    Call<JsonObject> insertLiveStream(
            @Header("authorization") String authToken,
            @Header("content-type") String contentType,
            @Header("accept") String accept,
            @Query("part") String part, @Body JsonObject jsonObject);

    @POST("liveBroadcasts")
    Call<JsonObject> insertLiveBroadcast(
            @Header("authorization") String authToken,
            @Header("content-type") String contentType,
            @Header("accept") String accept,
            @Query("part") String part, @Body JsonObject jsonObject);


    /**
     * Binding sends no body; the stream and broadcast ids travel as query values alongside part.
     */
    @POST("liveBroadcasts/bind")
    Call<JsonObject> bindLiveBroadcast(
            @Header("authorization") String authToken,
            @Header("content-type") String contentType,
            @Header("accept") String accept,
            @Query("part") String part,
            @Query("streamId") String streamId,
            @Query("id") String broadcastId
            );

    @GET("liveStreams")
    Call<JsonObject> listLiveStreams(
            @Header("authorization") String authToken,
            @Header("content-type") String contentType,
            @Header("accept") String accept,
            @Query("part") String part,
            @Query("id") String id
    );

}
