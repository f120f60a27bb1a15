package com.norvirex.streaming;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Own-channel screen: saved streams (with Google sign-in) and upcoming streams in two tabs.
 */
public class CreateStreamOwnChannelActivity extends AppCompatActivity {
    /** OAuth token of the signed-in Google account; the stream screen checks its YouTube stream with it. */
    public static String authToken;
}
