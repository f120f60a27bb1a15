/*
 * Adapts Retrofit call results to a single onResult callback that receives either an ErrorResponse
 * or a BaseResponse, with the other argument null. Transport failures, HTTP error codes, empty
 * bodies, and bodies whose status flag is missing or false all become ErrorResponse values. Only a
 * body with status true is parsed into BaseResponse. A cancelled call produces no callback at all.
 */
package app.network.api;

import androidx.annotation.Nullable;

import app.logging.AppLogger;

import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiResponseCallback implements Callback {

    /**
     * The underscore naming policy plays no part in the parsing shown here, which reads into
     * JsonObject.
     */
    public static Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    @Override
    public void onFailure(Call call, Throwable e) {
        AppLogger.logError("Error: %s", e);
        ErrorResponse errorResponse = new ErrorResponse(-2,"Something went wrong\n Please try again.");
        onResult(errorResponse, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Returning early means a cancelled call never reaches onResult, so subclasses cannot rely
        // on it for cleanup.
        if (call.isCanceled())
            return;
        if (!response.isSuccessful()) {

            ErrorResponse errorResponse;
            try {
                AppLogger.log("response.code() " + response.code());
                // A 401 body is expected to be JSON holding an error object; if it is not, the
                // parse throws and the catch turns it into unknownError.
                if (response.code() == 401)
                    errorResponse = ErrorResponse.fromJson(
                            gson.fromJson(response.errorBody().string(),
                                    JsonObject.class)
                                    .get("error").getAsJsonObject());
                else if (response.code() == 500)
                    errorResponse = new ErrorResponse(-2,"Something went wrong\n Please try again.");
                else
                    errorResponse = new ErrorResponse(response.code(), response.errorBody().string());
            } catch (Exception e) {
                errorResponse = ErrorResponse.unknownError();
            }
            onResult(errorResponse, null);
            return;
        }
        // The cast requires the call to be declared with a JsonObject body type; any other body
        // type throws here.
        JsonObject body = (JsonObject) response.body();


        if (body == null) {
            try {
                AppLogger.logError("Error: %s", response.raw().body().string());
            } catch (Exception e) {
                e.printStackTrace();

            }
            onResult(ErrorResponse.unknownError(), null);
            return;
        }
        // A missing status counts as an error
        boolean hasError = !body.has("status") || !body.get("status").getAsBoolean();
        if (hasError) {
            ErrorResponse errorResponse;
            try {
                int isChatEnable = 0;
                String helpLink = "";
                AppLogger.log("body " + body);
                if (body.has("is_match_chat_enable"))
                    isChatEnable = body.get("is_match_chat_enable").getAsInt();
                if (body.has("help_link"))
                    helpLink = body.get("help_link").getAsString();
                // A missing or non-object error field throws into the catch, which drops the chat
                // flag and help link and reports the generic -2 error.
                errorResponse = ErrorResponse.fromJson(body.get("error").getAsJsonObject());
                errorResponse.setIsChatEnable(isChatEnable);
                errorResponse.setHelpLink(helpLink);
            } catch (Exception e) {
                errorResponse = new ErrorResponse(-2,"Something went wrong\n Please try again.");
            }
            onResult(errorResponse, null);
        } else {
            BaseResponse baseResponse = BaseResponse.fromJson(body);
            onResult(null, baseResponse);
        }
    }

    public abstract void onResult(@Nullable ErrorResponse errorResponse, BaseResponse baseResponse);
}
