/*
 * Splash screen that gates entry to the streaming landing screen. onCreate shows the version label
 * and starts a server version check. A reply with code 1 opens a maintenance, forced-update or
 * optional-update dialog. Any other code loads the app config, which stores the Facebook-streaming
 * flag and then posts launchTask. After splashDelayMillis, launchTask forwards the launch extras,
 * or a built-in sample set, to StreamingLandingActivity and closes the splash. If the version
 * check fails, an error state shows a retry button that runs the check again. pendingAction,
 * handler and launchTask are shared across these steps.
 */
package com.norvirex.streaming;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.attrs.AppConstants;
import app.logging.AppLogger;
import app.network.api.ApiClient;
import app.network.api.ApiResponseCallback;
import app.ui.AppUtils;
import app.ui.PrefsManager;

import com.norvirex.streaming.android.view.Button;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    public TextView versionText;

    /**
     * Delay in milliseconds before launchTask runs, so 1000 is one second; the config path and the
     * optional-update dialog both use it.
     */
    public int splashDelayMillis = 1000;

    /**
     * It is set just before showUpdateDialog is called, and the same value is passed in as
     * actionType.
     */
    public int pendingAction = -1; // 1 - maintenance dialog, 2 - force update dialog, 3 - optional update dialog
    public boolean canProceed = false;
    public ProgressBar progressBar;
    public Button tryButton;
    /**
     * It is created along with the activity, so it is tied to that thread's looper; launchTask is
     * posted to it.
     */
    public Handler handler = new Handler();
    /**
     * finish() runs after startActivity, so the splash leaves the back stack and Back from the
     * landing screen does not return here.
     */
    public Runnable launchTask = new Runnable() {
        @Override
        public void run() {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // getInt returns 0 when the key is absent; the id is only logged here.
                int appInstalledMatchId = extras.getInt("matchId");
                // Log a copy without the credentials it carries
                Bundle loggedExtras = new Bundle(extras);
                // The removals act on the copy, so the extras forwarded to the landing screen
                // still carry the token and stream URL.
                loggedExtras.remove("accessToken");
                loggedExtras.remove("rtmpUrl");
                AppLogger.log(loggedExtras);
                AppLogger.log("Match IDIs " + appInstalledMatchId);
            } else {
                // No extras: launch with sample match data
                extras = new Bundle();
                extras.putInt("matchId", 2923574);
                extras.putInt("current_inning", 1);
                extras.putInt("extra_is_official", 1);
                extras.putInt("extra_transaction_id", 0);
                extras.putInt("userId", 22);
                extras.putString("userName", "DemoUser");
                extras.putString("accessToken", "YOUR_ACCESS_TOKEN");
                extras.putString("matchName", "Live Cricket Match | Harbor Lions 2021 vs Riverside XI | 29-Jan-22 03:16 PM 26 overs | Let The Game Begin Tournament(Testing) (Super League) | PitchPulse");
                extras.putString("matchDesc", "WatchFullScorecardonPitchPulse: https: //scorecard.example/PpDMmdGe3K7drs5t9Round: SuperLeagueTeams: HarborLions2021vsRiversideXITournament: LetTheGameBeginTournament(Testing)PitchPulseisworld's largest Cricket Network. Millions of cricketers use PitchPulse App to Live Score their Local Cricket Matches and Tournaments. Join this revolution by downloading PitchPulse App today - https://pitchpulse.example/app #PitchPulse #Cricket #OnlineScore #ScoringApp #HarborLions2021 #RiversideXI #TestGround #LiveCricket #LiveScore #CricketVideo #CricketHighlights #BestScoringApp #LocalMatch#LetTheGameBeginTournament(Testing) #SuperLeague");
                extras.putString("udid", "YOUR_DEVICE_ID");
                extras.putInt("extra_streaming_purchased_plan_inning", 2);
                extras.putString("rtmpUrl", "rtmp://a.rtmp.youtube.com/live2/YOUR_STREAM_KEY");
            }

            // A missing udid reads as the default "" and counts as blank, so it is also replaced
            // by the device's Android ID.
            if (AppUtils.isBlank(extras.getString("udid", ""))) {
                extras.putString("udid", AppUtils.getAndroidId(SplashActivity.this));
            }

            Intent intent = new Intent(SplashActivity.this, StreamingLandingActivity.class);
            // The landing screen receives every key, including the credentials that were kept out
            // of the log.
            intent.putExtras(extras);
            startActivity(intent);
            finish();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        versionText = findViewById(R.id.splash_txt_version);
        // The retry button becomes visible only through showErrorState, and it restarts the whole
        // chain from the version check.
        tryButton = findViewById(R.id.btn_try);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVersion();
            }
        });
        progressBar = findViewById(R.id.progressBarSync);
        showVersionName();
        checkVersion();

    }

    /**
     * First step of the startup chain: it reads the installed versionName and the app identifier,
     * sends them to the version_check endpoint, and then either opens a dialog or calls
     * loadAppConfig.
     */
    public final void checkVersion() {
        String version = null;
        String application = null;
        // If the package lookup fails, version and application stay null and are sent that way.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // last segment of the package name identifies the app
            application = getPackageName().split("\\.")[getPackageName().split("\\.").length - 1];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Sends platform "android", the versionName and the last package segment, e.g. "streaming"
        // for com.norvirex.streaming.
        ApiClient.request("version_check", NorviRexStreaming.component.checkAppVersion("android", version, application), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse error, BaseResponse response) {
                // On error only the retry UI is shown; no dialog, config load or launch follows.
                if (error != null) {
                    showErrorState(error.getMessage());
                    AppLogger.logError("Error ", error.toString());
                } else {
                    AppLogger.log("CHECK FOR VERSION response: " + response);
                    try {
                        // The Gson payload is re-parsed through its string form into an org.json
                        // object so it can be read with optInt and optString.
                        JsonElement data = (JsonObject) response.getData();
                        final JSONObject json = new JSONObject(data.toString());
                        // Moves to the UI thread so the dialogs are built there, whichever thread
                        // delivers this callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The checks run in priority order: with is_maintenance 1 and
                                // is_force_update 1, only the maintenance dialog shows. optInt
                                // yields 0 for a missing flag, so a code 1 reply with neither flag
                                // set gets the optional-update dialog.
                                if (json.optInt("code") == 1) {
                                    String title = json.optString("title");
                                    if (json.optInt("is_maintenance") == 1) {
                                        String maintenanceMessage = json.optString("maintenance_message");
                                        pendingAction = 1;
                                        showUpdateDialog(title, maintenanceMessage, pendingAction);
                                    } else if (json.optInt("is_force_update") == 1) {
                                        String forceUpdateMessage = json.optString("message");
                                        pendingAction = 2;
                                        showUpdateDialog(title, forceUpdateMessage, pendingAction);
                                    } else {
                                        canProceed = true;
                                        pendingAction = 3;
                                        String optionalUpdateMessage = json.optString("message");
                                        showUpdateDialog(title, optionalUpdateMessage, pendingAction);
                                    }
                                } else {
                                    // Any code other than 1, including a missing code that reads
                                    // as 0, skips the dialogs and goes straight to the config
                                    // load.
                                    loadAppConfig();
                                }
                            }

                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * actionType 1, 2 or 3 picks the button labels. The maintenance dialog passes "" as its
     * positive label. Negative closes the app for types 1 and 2 and continues the launch for type
     * 3. Positive opens the store page and closes the app.
     */
    public final void showUpdateDialog(String title, String message, final int actionType) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        // Maintenance and forced update both end the app when cancelled; only the
                        // optional update lets the user continue.
                        if (actionType == 1 || actionType == 2) {
                            finish();
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            String version = null;
                            try {
                                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                // Continuing from the optional-update dialog posts launchTask
                                // directly and skips loadAppConfig, so the stored Facebook flag
                                // keeps whatever value it already had.
                                handler.postDelayed(launchTask, splashDelayMillis);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        // The store page opens in another app through ACTION_VIEW, and the splash
                        // finishes so the user returns to nothing here.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_playstore_streaming_url))));
                        finish();
                        break;
                }
            }
        };
        // Any actionType other than 1, 2 or 3 shows no dialog; none of the three cases shows one
        // while the activity is finishing.
        switch (actionType) {
            case 1:
                if (!isFinishing())
                    AppUtils.showCustomAlertDialog(this, title, message, "", "CANCEL", dialogClickListener, true);
                break;
            case 2:
                if (!isFinishing())
                    AppUtils.showCustomAlertDialog(this, title, message, "UPDATE", "CANCEL", dialogClickListener, true);
                break;
            case 3:
                if (!isFinishing())
                    AppUtils.showCustomAlertDialog(this, title, message, "UPDATE", "NOT NOW", dialogClickListener, true);
                break;
        }
    }

    /**
     * Sends the device's Android ID and the launching intent's accessToken (null when that extra
     * is absent) and saves the Facebook-streaming flag. Every path through the callback posts
     * launchTask, so a config failure does not block the launch.
     */
    public final void loadAppConfig() {
        ApiClient.request("getAppConfigData", NorviRexStreaming.component.getStreamingAppConfig(AppUtils.getAndroidId(this), getIntent().getStringExtra("accessToken")), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("err " + err);
                    // On error the launch still proceeds after the usual delay; the stored flag is
                    // left unchanged.
                    handler.postDelayed(launchTask, splashDelayMillis);
                    return;
                } else {
                    try {
                        AppLogger.log("getMarketPlaceBrandAdDetails " + response);
                        JSONObject json = response.getJsonObject();
                        PrefsManager prefs = PrefsManager.open(SplashActivity.this, AppConstants.PREFS_NAME);
                        // The default of 1 means a missing key enables Facebook streaming; only
                        // exactly 1 stores true, so a value of 0 or 2 stores false.
                        prefs.putBoolean("key_enable_facebook_streaming", json.optInt("enable_facebook_streaming", 1) == 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached after a successful save and also after a JSONException, so a malformed
                // config still launches.
                if (!isFinishing())
                    handler.postDelayed(launchTask, splashDelayMillis);
            }
        });


    }

    /**
     * If the lookup or setText fails, the exception is printed and the label keeps its layout
     * text.
     */
    public final void showVersionName() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress bar is hidden and the retry button shown, so the user can start checkVersion
     * again by hand.
     */
    public final void showErrorState(String message) {
        AppUtils.showToast(message, this);
        progressBar.setVisibility(View.INVISIBLE);
        tryButton.setVisibility(View.VISIBLE);
    }

}
