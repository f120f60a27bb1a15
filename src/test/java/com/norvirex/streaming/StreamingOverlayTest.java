/*
 * Checks the score overlays that StreamingActivity lays over the camera picture. A test stores one
 * section of match data on the BackendStandIn, opens the activity for that match and picks an
 * overlay from the overlay menu. It then checks the views that overlay filled. The overlay on
 * screen is read back as the ImageObjectFilterRender on the camera's GL interface: it sits at TOP
 * while a card is up and at BOTTOM once the ticker is back. Time moves by idling Robolectric's
 * main looper, with short real sleeps so work done off that looper can post its results. Two tests
 * feed the activity through retained MQTT messages instead of the backend and clear them
 * afterwards.
 */
package com.norvirex.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonParser;

import app.attrs.AppConstants;
import app.ui.PrefsManager;
import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.encoder.utils.gl.TranslateTo;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class StreamingOverlayTest {
    private static BackendStandIn backend;
    /**
     * Each backend test takes the next id from 3100 upward, so matches stored on the shared
     * backend never overlap within a run.
     */
    private static int nextMatch = 3100;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * houseChannelIntent supplies the RTMP URL, and the match id is added on top; the channel
     * comes from whatever the preferences hold.
     */
    static StreamingActivity open(int matchId) {
        Intent intent = StreamingActivityTest.houseChannelIntent("rtmp://127.0.0.1:1/live/key");
        intent.putExtra("matchId", matchId);
        return Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
    }

    /** Opens the overlay menu and taps the named overlay. */
    static void choose(StreamingActivity activity, int name) {
        // The score button opens the overlay menu; 100 ms of looper time lets the menu appear
        // before the tap.
        activity.btnScore.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The menu row is picked by the text of its tvName view, given here as a string resource.
        LocalVideoActivityTest.tap(activity.recyclerViewOverlayOptions, R.id.tvName, activity.getString(name), R.id.tvName);
    }

    static ImageObjectFilterRender overlay(StreamingActivity activity) {
        // The cast is unchecked, so any other filter on the GL interface fails with a
        // ClassCastException rather than with an assertion.
        return (ImageObjectFilterRender) activity.rtmpCamera.getGlInterface().getFilter();
    }

    /** The card goes over the video (pinned to the top) and the ticker comes back after its seconds. */
    static void shownFor(StreamingActivity activity, int seconds) throws Exception {
        // Polls up to 300 rounds of 50 ms looper time plus a 20 ms real sleep, i.e. up to 15 s of
        // looper time, until the filter exists and sits at TOP.
        for (int i = 0; i < 300 && (overlay(activity) == null || overlay(activity).getPosition() != TranslateTo.TOP); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(TranslateTo.TOP, overlay(activity).getPosition());
        assertNotNull(overlay(activity).getImage());
        // Idles to 100 ms before the card's time is up, e.g. 3900 ms for 4 s, and the card must
        // still be at TOP; the next 200 ms pass the deadline and it must be at BOTTOM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L - 100));
        assertEquals(TranslateTo.TOP, overlay(activity).getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(TranslateTo.BOTTOM, overlay(activity).getPosition());
    }

    /**
     * One finished match: Lions 156/7 in 20.0 overs and Tigers 144/10 in 19.4, with one batter and
     * one bowler per side.
     */
    static final String SUMMARY = "{\"match_type\":\"T20\",\"tournament_name\":\"Harbor Cup\","
            + "\"match_summary\":{\"summary\":\"Lions won by 12 runs\"},\"score_data\":["
            + "{\"team_name\":\"Lions\",\"overs_played\":\"20.0\",\"total_run\":156,\"total_wicket\":7,"
            + "\"player_score_data\":[{\"player_name\":\"A Khan\",\"runs\":64,\"balls\":40}],"
            + "\"player_bowl_data\":[{\"player_name\":\"R Das\",\"runs\":30,\"wickets\":2,\"overs\":\"4\"}]},"
            + "{\"team_name\":\"Tigers\",\"overs_played\":\"19.4\",\"total_run\":144,\"total_wicket\":10,"
            + "\"player_score_data\":[{\"player_name\":\"B Roy\",\"runs\":51,\"balls\":33}],"
            + "\"player_bowl_data\":[{\"player_name\":\"S Pal\",\"runs\":22,\"wickets\":3,\"overs\":\"4\"}]}]}";

    @Test
    public void matchSummaryFromTheBackend() throws Exception {
        int matchId = nextMatch++;
        backend.addMatch(matchId, "Lions", "Tigers", "T20", "20");
        // The summary section is served for this match id only.
        backend.setMatchData(matchId, "summary", JsonParser.parseString(SUMMARY));
        StreamingActivity activity = open(matchId);
        choose(activity, R.string.match_summary);
        // Waits until the summary has reached the views, then checks that picking an overlay
        // closed the menu.
        StreamingActivityTest.idleUntil(() -> "Harbor Cup".equals(activity.tvMatchSummaryTournamentName.getText().toString()));
        assertEquals(View.GONE, activity.layOverlayOptions.getVisibility());
        assertEquals("Lions won by 12 runs", activity.tvMatchSummaryWonBy.getText().toString());
        // The score is shown as runs-wickets, so 156 and 7 become 156-7, while team B's overs show
        // as OVERS 19.4.
        assertEquals("156-7", activity.tvMatchSummaryTeamAScore.getText().toString());
        assertEquals("OVERS 19.4", activity.tvMatchSummaryTeamBOver.getText().toString());
        // One entry in player_score_data gives one row in the batting list.
        assertEquals(1, activity.rvMatchSummaryTeamABatting.getAdapter().getItemCount());
        shownFor(activity, 4);
    }

    /**
     * Registers a new match, stores one data section for it and returns its id.
     */
    static int match(String section, String json) {
        int matchId = nextMatch++;
        backend.addMatch(matchId, "Lions", "Tigers", "T20", "20");
        backend.setMatchData(matchId, section, JsonParser.parseString(json));
        return matchId;
    }

    @Test
    public void battingAndBowlingScorecardsFromTheBackend() throws Exception {
        int matchId = match("scorecard", "{\"match_type\":\"T20\",\"current_inning\":1,"
                + "\"team_a\":{\"name\":\"Lions\",\"innings\":[{\"inning\":1,\"total_run\":87,\"total_wicket\":2,"
                + "\"summary\":{\"score\":\"87/2\",\"over\":\"10.3\"}}],\"scorecard\":[{"
                + "\"batting\":[{\"name\":\"A Khan\",\"how_to_out\":\"not out\",\"runs\":40,\"balls\":25,\"4s\":4,\"6s\":1}],"
                + "\"bowling\":[{\"name\":\"S Pal\",\"runs\":20,\"wickets\":1,\"overs\":\"3\",\"maidens\":0}],"
                + "\"to_be_bat\":[{\"name\":\"C Sen\"}],\"fall_of_wicket\":{\"data\":[{\"dismiss_player_name\":\"D Roy\",\"run\":30,\"wicket\":1,\"over\":\"4.2\"}]}}]},"
                + "\"team_b\":{\"name\":\"Tigers\",\"innings\":[],\"scorecard\":[]}}");
        // key_batting_scorecard_second sets how long the batting scorecard stays up; it is 6 here,
        // and shownFor(activity, 6) below checks exactly that.
        PrefsManager.open(org.robolectric.RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putInt("key_batting_scorecard_second", 6);
        StreamingActivity activity = open(matchId);
        choose(activity, R.string.batting_scorecard);
        StreamingActivityTest.idleUntil(() -> "Lions".equals(activity.overlayScoreText.getText().toString()));
        assertEquals("87", activity.tvRuns.getText().toString());
        assertEquals("2", activity.tvWickets.getText().toString());
        // The data holds one batting entry and one to_be_bat entry, and the list shows two rows.
        assertEquals(2, activity.batsmenList.getAdapter().getItemCount());
        assertEquals(1, activity.fallOfWicketsList.getAdapter().getItemCount());
        shownFor(activity, 6);

        // Tigers is named because they are team_b, the side bowling while Lions bat in inning 1.
        choose(activity, R.string.bowling_scorecard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Tigers", activity.bowlingTeamNameText.getText().toString());
        assertEquals(1, activity.bowlersList.getAdapter().getItemCount());
        // The bowling card keeps the 4 s the other tests use, because only the batting time was
        // changed.
        shownFor(activity, 4);
    }

    /**
     * One partnership of 35 runs off 22 balls in inning 2, and a team score of 120/3 after 14.2
     * overs.
     */
    static final String PARTNERSHIP = "{\"match_type\":\"T20\",\"partnership_data\":[{\"team_id\":1,\"inning\":2,\"team_name\":\"Lions\","
            + "\"player_a_name\":\"A Khan\",\"player_a_runs\":20,\"player_b_name\":\"C Sen\",\"player_b_runs\":12,\"total_runs\":35,\"total_balls\":22}],"
            + "\"score_data\":[{\"team_id\":1,\"total_run\":120,\"total_wicket\":3,\"total_extra\":7,\"overs_played\":\"14.2\"}]}";

    @Test
    public void partnershipFromTheBackend() throws Exception {
        int matchId = match("partnership", PARTNERSHIP);
        StreamingActivity activity = open(matchId);
        choose(activity, R.string.partnership);
        StreamingActivityTest.idleUntil(() -> "Lions".equals(activity.tvTeamNamePartnership.getText().toString()));
        assertEquals("120/3", activity.tvScorePartnership.getText().toString());
        assertEquals("14.2", activity.tvOversPartnership.getText().toString());
        // Inning 2 from partnership_data is shown with the second_inning string.
        assertEquals(activity.getString(R.string.second_inning), activity.tvInningPartnership.getText().toString());
        assertEquals(1, activity.recyclerPartnership.getAdapter().getItemCount());
        shownFor(activity, 4);
    }

    @Test
    public void playingXIFromTheBackend() throws Exception {
        // Each squad has one player who counts; the other is either benched (is_in_squad 0) or a
        // substitute. The tournament name is empty.
        int matchId = match("squads", "{\"tournament_name\":\"\",\"team_a_name\":\"Lions\",\"team_b_name\":\"Tigers\","
                + "\"team_a_squad\":[{\"name\":\"A Khan\",\"is_in_squad\":1},{\"name\":\"B Bench\",\"is_in_squad\":0}],"
                + "\"team_b_squad\":[{\"name\":\"S Pal\",\"is_in_squad\":1},{\"name\":\"T Sub\",\"is_in_squad\":1,\"is_substitute\":1}]}");
        StreamingActivity activity = open(matchId);
        choose(activity, R.string.playing_xi);
        StreamingActivityTest.idleUntil(() -> "Lions".equals(activity.tvPlayingXITeamAName.getText().toString()));
        // An empty tournament_name is shown with the individual_match string.
        assertEquals(activity.getString(R.string.individual_match), activity.tvPlayingXITournamentName.getText().toString());
        // Only B Bench and T Sub drop out, so each team lists one player.
        assertEquals(1, activity.recyclerViewPlayingXITeamA.getAdapter().getItemCount());
        assertEquals(1, activity.recyclerViewPlayingXITeamB.getAdapter().getItemCount());
        shownFor(activity, 4);
    }

    @Test
    public void playerOfTheMatchFromTheBackend() throws Exception {
        int matchId = match("heroes", "{\"player_of_the_match\":{\"player_name\":\"A Khan\","
                + "\"bat_1st\":{\"match_title\":\"Lions v Tigers\",\"team_name\":\"Lions\",\"bat_run\":\"64\",\"bat_four\":\"6\",\"bat_six\":\"2\"}}}");
        StreamingActivity activity = open(matchId);
        choose(activity, R.string.player_of_the_match);
        // The player card is a separate view, so its fields are looked up by id inside
        // viewPlayerOfTheMatch.
        StreamingActivityTest.idleUntil(() -> "A Khan".equals(((android.widget.TextView) activity.viewPlayerOfTheMatch.findViewById(R.id.tvPlayerName)).getText().toString()));
        assertEquals("Lions", ((android.widget.TextView) activity.viewPlayerOfTheMatch.findViewById(R.id.tvTeamName)).getText().toString());
        shownFor(activity, 4);
    }

    @Test
    public void playerCareerFromTheBackend() throws Exception {
        // Three profiles: two batters with statistics and one bowler with bowl_statistics; each
        // career overlay below shows one of them.
        int matchId = match("player_profile", "{\"batsmen\":{\"sb\":{\"profile_data\":{\"name\":\"A Khan\",\"batting_hand\":\"Right hand bat\"},"
                + "\"statistics\":{\"Matches\":\"40\",\"Runs\":\"1210\",\"50s\":\"9\"}},"
                + "\"nsb\":{\"profile_data\":{\"name\":\"C Sen\"},\"statistics\":{\"Runs\":\"388\"}}},"
                + "\"bowlers\":{\"sb\":{\"profile_data\":{\"name\":\"S Pal\",\"bowling_style\":\"Off spin\"},\"bowl_statistics\":{\"Matches\":\"40\",\"Wickets\":\"31\"}}}}");
        StreamingActivity activity = open(matchId);
        choose(activity, R.string.striker_batsman_career);
        StreamingActivityTest.idleUntil(() -> "A Khan".equals(activity.tvBatsmanCareerPlayerName.getText().toString()));
        // Runs are read as the string 1210 from the statistics map and shown unchanged.
        assertEquals("1210", activity.tvBatsmanCareerPlayerRuns.getText().toString());
        assertEquals(View.VISIBLE, activity.layBatsmanCareer.getVisibility());
        shownFor(activity, 4);

        // The non-striker overlay reuses the same batsman views, which now show C Sen.
        choose(activity, R.string.non_striker_batsman_career);
        StreamingActivityTest.idleUntil(() -> "C Sen".equals(activity.tvBatsmanCareerPlayerName.getText().toString()));
        shownFor(activity, 4);

        choose(activity, R.string.bowler_career);
        // The wickets come from bowl_statistics, 31 here.
        StreamingActivityTest.idleUntil(() -> "31".equals(activity.tvBowlerCareerPlayerWickets.getText().toString()));
        assertEquals("S Pal", activity.tvBowlerCareerPlayerName.getText().toString());
        shownFor(activity, 4);
    }


    @Test
    public void eachOverlayTakesTheOneBeforeOffTheScreen() throws Exception {
        // One match carries summary, partnership and scorecard sections, so three overlays can be
        // shown one after another.
        int matchId = match("summary", SUMMARY);
        backend.setMatchData(matchId, "partnership", JsonParser.parseString(PARTNERSHIP));
        backend.setMatchData(matchId, "scorecard", JsonParser.parseString(SCORECARD));
        StreamingActivity activity = open(matchId);
        choose(activity, R.string.match_summary);
        shownFor(activity, 4);
        choose(activity, R.string.partnership);
        shownFor(activity, 4);
        // After a card times out its own layout stays visible, while the layout of the card before
        // it is GONE.
        assertEquals(View.GONE, activity.layMatchSummary.getVisibility());
        assertEquals(View.VISIBLE, activity.layPartnership.getVisibility());
        choose(activity, R.string.batting_scorecard);
        shownFor(activity, 4);
        assertEquals(View.GONE, activity.layPartnership.getVisibility());
        // The batting scorecard shows the batting layout and hides the bowling one.
        assertEquals(View.GONE, activity.bowlingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.battingLayout.getVisibility());
    }

    static final String SCORECARD = "{\"match_type\":\"T20\",\"current_inning\":1,"
            + "\"team_a\":{\"name\":\"Lions\",\"innings\":[{\"inning\":1,\"total_run\":87,\"total_wicket\":2,"
            + "\"summary\":{\"score\":\"87/2\",\"over\":\"10.3\"}}],\"scorecard\":[{"
            + "\"batting\":[{\"name\":\"A Khan\",\"how_to_out\":\"not out\",\"runs\":40,\"balls\":25,\"4s\":4,\"6s\":1}],"
            + "\"bowling\":[{\"name\":\"S Pal\",\"runs\":20,\"wickets\":1,\"overs\":\"3\",\"maidens\":0}],"
            + "\"to_be_bat\":[{\"name\":\"C Sen\"}],\"fall_of_wicket\":{\"data\":[{\"dismiss_player_name\":\"D Roy\",\"run\":30,\"wicket\":1,\"over\":\"4.2\"}]}}]},"
            + "\"team_b\":{\"name\":\"Tigers\",\"innings\":[],\"scorecard\":[]}}";

    @Test
    public void scorecardNamesTheInningInProgress() throws Exception {
        // The id falls in 620000..719998, which keeps this run's retained topic apart from other
        // runs.
        int matchId = 620000 + (int) (Math.random() * 99999);
        // Inning 2 is in progress: Lions made 160/6, and Tigers are 40/1 after 5.2 overs.
        org.eclipse.paho.client.mqttv3.MqttClient scorer = StreamingActivityTest.publishRetained("fullscore-" + matchId, "{\"data\":{\"match_type\":\"T20\",\"current_inning\":2,"
                + "\"team_a\":{\"name\":\"Lions\",\"innings\":[{\"inning\":1,\"total_run\":160,\"total_wicket\":6,\"summary\":{\"score\":\"160/6\",\"over\":\"20.0\"}}],\"scorecard\":[]},"
                + "\"team_b\":{\"name\":\"Tigers\",\"innings\":[{\"inning\":2,\"total_run\":40,\"total_wicket\":1,\"summary\":{\"score\":\"40/1\",\"over\":\"5.2\"}}],"
                + "\"scorecard\":[{\"batting\":[],\"bowling\":[],\"to_be_bat\":[],\"fall_of_wicket\":{\"data\":[]}}]}}}");
        try {
            StreamingActivity activity = open(matchId);
            // current_inning is 2, so the scorecard shows team_b's figures: runs read 40 rather
            // than 160.
            StreamingActivityTest.idleUntil(() -> "40".equals(activity.tvRuns.getText().toString()));
            // Both the scorecard and the ticker overlay name the inning from current_inning.
            assertEquals(activity.getString(R.string.second_inning), activity.inningText.getText().toString());
            assertEquals(activity.getString(R.string.second_inning), activity.tvInningOverlay.getText().toString());
        } finally {
            StreamingActivityTest.clearRetained(scorer, "fullscore-" + matchId);
        }
    }

    @Test
    public void sponsorsFromTheBackendRotateOverTheVideoAtTheInningBreak() throws Exception {
        // The id falls in 610000..709998.
        int matchId = 610000 + (int) (Math.random() * 99999);
        backend.addMatch(matchId, "Lions", "Tigers", "T20", "20");
        com.google.gson.JsonArray logos = new com.google.gson.JsonArray();
        for (String name : new String[]{"bank", "drinks"}) {
            com.google.gson.JsonObject sponsor = new com.google.gson.JsonObject();
            sponsor.addProperty("logo", backend.url() + "static/" + name + ".png");
            logos.add(sponsor);
        }
        // Ties the two logos to tournament 77 and ground 9, the ids that the inning-break ticker
        // below carries.
        backend.setSponsors(77, 9, logos);
        // A client of the test's own connects to the app's default broker, so the test can publish
        // to both topics with its own retain settings.
        org.eclipse.paho.client.mqttv3.MqttClient scorer = new org.eclipse.paho.client.mqttv3.MqttClient(NorviRexStreaming.DEFAULT_MQTT_URL,
                org.eclipse.paho.client.mqttv3.MqttClient.generateClientId(), new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
        scorer.connect();
        try {
            // The full scorecard is retained at QoS 1, so the activity receives it when it
            // subscribes.
            scorer.publish("fullscore-" + matchId, ("{\"data\":" + SCORECARD + "}").getBytes(), 1, true);
            StreamingActivity activity = open(matchId);
            // Waits until the scorecard is on screen before the inning break is sent.
            StreamingActivityTest.idleUntil(() -> "Lions".equals(activity.overlayScoreText.getText().toString()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The INNING-BREAK event is not retained; it reaches the activity only because the
            // activity is already subscribed.
            scorer.publish("tickerscore-" + matchId, ("{\"data\":{\"current_inning\":1,\"match_type\":\"T20\",\"tournament_id\":77,\"ground_id\":9,"
                    + "\"match_event_type\":\"INNING-BREAK\",\"team_a\":{\"name\":\"Lions\",\"innings\":[{\"inning\":1,\"summary\":{\"score\":\"160/6\",\"over\":\"(20.0 Ov)\"}}]},"
                    + "\"team_b\":{\"name\":\"Tigers\",\"innings\":[{\"inning\":2,\"summary\":{}}]}}}").getBytes(), 1, false);
            // The scorecard, then the overlay, then the sponsors: 45 s each.
            for (int i = 0; i < 150 && activity.bannerImage.getVisibility() != View.VISIBLE; i++) {
                // Up to 150 s of looper time, one second per round, covers the three 45 s phases
                // named above (135 s).
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(30);
            }
            assertEquals(View.VISIBLE, activity.bannerImage.getVisibility());
            // Both logos from the backend were loaded.
            assertEquals(2, activity.sponsors.size());
            // 600 ms of looper time lets the banner be placed on the video.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(TranslateTo.BOTTOM, overlay(activity).getPosition());
            // The overlay image has the width of the banner view, so the banner is drawn into the
            // picture at the width it is shown.
            assertEquals(activity.bannerImage.getWidth(), overlay(activity).getImage().getWidth());
            // Rotation starts at index 0 and moves to 1 after 5 s of looper time.
            assertEquals(0, activity.currentSponsorIndex);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(1, activity.currentSponsorIndex);
        } finally {
            // An empty retained payload removes the retained scorecard from the broker; the ticker
            // was sent unretained and needs no clearing.
            scorer.publish("fullscore-" + matchId, new byte[0], 1, true);
            scorer.disconnect();
            scorer.close();
        }
    }
}
