/*
 * Looks up every view the StreamingActivity screen uses in an inflated layout and stores each one
 * straight into a field of that activity, so the activity needs no lookups of its own. The
 * constructor does all the work in one pass, in a fixed order: for each id it asks Butter Knife's
 * Utils for a required view, typed to the field's class where a class is given, and assigns it
 * onto target. The source View must already hold the complete layout, since an absent id or a view
 * of another class ends the binding with an exception. unbind only drops this object's reference
 * to the activity, so the view fields it filled stay set.
 */
package com.norvirex.streaming;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.norvirex.streaming.android.view.CircleImageView;
import com.norvirex.streaming.android.view.TextView;

/**
 * Implements Unbinder so the owner can call unbind once the views are no longer needed; the
 * constructor must be given the view that holds every id below.
 */
public class StreamingActivity_ViewBinding implements Unbinder {
    /**
     * Held only so that unbind has a reference to clear; the constructor sets it before any lookup
     * runs.
     */
    public StreamingActivity target;

    /**
     * Each findRequiredViewAsType call throws an IllegalStateException that quotes the field text
     * when the id is absent from source or the view cannot be cast to the requested class. Lookups
     * that ran before the failing one have already assigned their fields, and later ones never
     * run.
     */
    public StreamingActivity_ViewBinding(StreamingActivity target, View source) {
        this.target = target;

        target.btnScore = Utils.findRequiredViewAsType(source, R.id.btnScore, "field 'btnScore'", Button.class);
        // Overlay group: the options list, its LinearLayout container and the RelativeLayout
        // overlay are three separate ids, and each must be present in source even if the layout
        // keeps them hidden.
        target.recyclerViewOverlayOptions = Utils.findRequiredViewAsType(source, R.id.recyclerViewOverlayOptions, "field 'recyclerViewOverlayOptions'", RecyclerView.class);
        target.layOverlayOptions = Utils.findRequiredViewAsType(source, R.id.layOverlayOptions, "field 'layOverlayOptions'", LinearLayout.class);
        target.layOverlay = Utils.findRequiredViewAsType(source, R.id.layOverlay, "field 'layOverlay'", RelativeLayout.class);
        // Partnership panel: one RecyclerView, six text fields and, last, their LinearLayout
        // container layPartnership.
        target.recyclerPartnership = Utils.findRequiredViewAsType(source, R.id.recyclerPartnership, "field 'recyclerPartnership'", RecyclerView.class);
        // TextView in this file is the app's own com.norvirex.streaming.android.view.TextView,
        // not android.widget.TextView. The layout has to declare that class for every id requested
        // as TextView, or the typed result will not fit the field.
        target.tvExtrasPartnership = Utils.findRequiredViewAsType(source, R.id.tvExtrasPartnership, "field 'tvExtrasPartnership'", TextView.class);
        target.tvOversPartnership = Utils.findRequiredViewAsType(source, R.id.tvOversPartnership, "field 'tvOversPartnership'", TextView.class);
        target.tvOversPartnershipLabel = Utils.findRequiredViewAsType(source, R.id.tvOversPartnershipLabel, "field 'tvOversPartnershipLabel'", TextView.class);
        target.tvScorePartnership = Utils.findRequiredViewAsType(source, R.id.tvScorePartnership, "field 'tvScorePartnership'", TextView.class);
        target.tvInningPartnership = Utils.findRequiredViewAsType(source, R.id.tvInningPartnership, "field 'tvInningPartnership'", TextView.class);
        target.tvTeamNamePartnership = Utils.findRequiredViewAsType(source, R.id.tvTeamNamePartnership, "field 'tvTeamNamePartnership'", TextView.class);
        target.layPartnership = Utils.findRequiredViewAsType(source, R.id.layPartnership, "field 'layPartnership'", LinearLayout.class);
        // findRequiredView is called without a type, so only presence is checked and any View
        // class in the layout fits this field.
        target.viewPlayerOfTheMatch = Utils.findRequiredView(source, R.id.viewPlayerOfTheMatch, "field 'viewPlayerOfTheMatch'");
        // Playing XI panel: a tournament name, then one name label and one RecyclerView per team,
        // team A first and team B second.
        target.layPlayingXI = Utils.findRequiredViewAsType(source, R.id.layPlayingXI, "field 'layPlayingXI'", LinearLayout.class);
        target.tvPlayingXITournamentName = Utils.findRequiredViewAsType(source, R.id.tvPlayingXITournamentName, "field 'tvPlayingXITournamentName'", TextView.class);
        target.tvPlayingXITeamAName = Utils.findRequiredViewAsType(source, R.id.tvPlayingXITeamAName, "field 'tvPlayingXITeamAName'", TextView.class);
        target.recyclerViewPlayingXITeamA = Utils.findRequiredViewAsType(source, R.id.recyclerViewPlayingXITeamA, "field 'recyclerViewPlayingXITeamA'", RecyclerView.class);
        target.tvPlayingXITeamBName = Utils.findRequiredViewAsType(source, R.id.tvPlayingXITeamBName, "field 'tvPlayingXITeamBName'", TextView.class);
        target.recyclerViewPlayingXITeamB = Utils.findRequiredViewAsType(source, R.id.recyclerViewPlayingXITeamB, "field 'recyclerViewPlayingXITeamB'", RecyclerView.class);
        target.layMatchPreview = Utils.findRequiredViewAsType(source, R.id.layMatchPreview, "field 'layMatchPreview'", LinearLayout.class);
        target.tvMatchPreviewTournamentName = Utils.findRequiredViewAsType(source, R.id.tvMatchPreviewTournamentName, "field 'tvMatchPreviewTournamentName'", TextView.class);
        target.tvMatchPreviewGroundAndCity = Utils.findRequiredViewAsType(source, R.id.tvMatchPreviewGroundAndCity, "field 'tvMatchPreviewGroundAndCity'", TextView.class);
        // Both team logos in the match preview must be the app's CircleImageView; a plain
        // ImageView at these ids fails the typed lookup.
        target.ivMatchPreviewTeamALogo = Utils.findRequiredViewAsType(source, R.id.ivMatchPreviewTeamALogo, "field 'ivMatchPreviewTeamALogo'", CircleImageView.class);
        target.tvMatchPreviewTeamAName = Utils.findRequiredViewAsType(source, R.id.tvMatchPreviewTeamAName, "field 'tvMatchPreviewTeamAName'", TextView.class);
        target.ivMatchPreviewTeamBLogo = Utils.findRequiredViewAsType(source, R.id.ivMatchPreviewTeamBLogo, "field 'ivMatchPreviewTeamBLogo'", CircleImageView.class);
        target.tvMatchPreviewTeamBName = Utils.findRequiredViewAsType(source, R.id.tvMatchPreviewTeamBName, "field 'tvMatchPreviewTeamBName'", TextView.class);
        target.tvMatchPreviewOvers = Utils.findRequiredViewAsType(source, R.id.tvMatchPreviewOvers, "field 'tvMatchPreviewOvers'", TextView.class);
        // Match summary panel: tournament name, result line and name, overs and score for each
        // team, then two blocks. The lookup after layMatchSummaryTeamA binds team A batting and
        // team B bowling, and the one after layMatchSummaryTeamB binds team B batting and team A
        // bowling.
        target.layMatchSummary = Utils.findRequiredViewAsType(source, R.id.layMatchSummary, "field 'layMatchSummary'", LinearLayout.class);
        target.tvMatchSummaryTournamentName = Utils.findRequiredViewAsType(source, R.id.tvMatchSummaryTournamentName, "field 'tvMatchSummaryTournamentName'", TextView.class);
        target.tvMatchSummaryWonBy = Utils.findRequiredViewAsType(source, R.id.tvMatchSummaryWonBy, "field 'tvMatchSummaryWonBy'", TextView.class);
        target.tvMatchSummaryTeamAName = Utils.findRequiredViewAsType(source, R.id.tvMatchSummaryTeamAName, "field 'tvMatchSummaryTeamAName'", TextView.class);
        target.tvMatchSummaryTeamAOver = Utils.findRequiredViewAsType(source, R.id.tvMatchSummaryTeamAOver, "field 'tvMatchSummaryTeamAOver'", TextView.class);
        target.tvMatchSummaryTeamAScore = Utils.findRequiredViewAsType(source, R.id.tvMatchSummaryTeamAScore, "field 'tvMatchSummaryTeamAScore'", TextView.class);
        target.tvMatchSummaryTeamBName = Utils.findRequiredViewAsType(source, R.id.tvMatchSummaryTeamBName, "field 'tvMatchSummaryTeamBName'", TextView.class);
        target.tvMatchSummaryTeamBOver = Utils.findRequiredViewAsType(source, R.id.tvMatchSummaryTeamBOver, "field 'tvMatchSummaryTeamBOver'", TextView.class);
        target.tvMatchSummaryTeamBScore = Utils.findRequiredViewAsType(source, R.id.tvMatchSummaryTeamBScore, "field 'tvMatchSummaryTeamBScore'", TextView.class);
        target.layMatchSummaryTeamA = Utils.findRequiredViewAsType(source, R.id.layMatchSummaryTeamA, "field 'layMatchSummaryTeamA'", LinearLayout.class);
        target.rvMatchSummaryTeamABatting = Utils.findRequiredViewAsType(source, R.id.rvMatchSummaryTeamABatting, "field 'rvMatchSummaryTeamABatting'", RecyclerView.class);
        target.rvMatchSummaryTeamBBowling = Utils.findRequiredViewAsType(source, R.id.rvMatchSummaryTeamBBowling, "field 'rvMatchSummaryTeamBBowling'", RecyclerView.class);
        target.layMatchSummaryTeamB = Utils.findRequiredViewAsType(source, R.id.layMatchSummaryTeamB, "field 'layMatchSummaryTeamB'", LinearLayout.class);
        target.rvMatchSummaryTeamBBatting = Utils.findRequiredViewAsType(source, R.id.rvMatchSummaryTeamBBatting, "field 'rvMatchSummaryTeamBBatting'", RecyclerView.class);
        target.rvMatchSummaryTeamABowling = Utils.findRequiredViewAsType(source, R.id.rvMatchSummaryTeamABowling, "field 'rvMatchSummaryTeamABowling'", RecyclerView.class);
        // Batsman career card: a plain ImageView for the photo and ten text fields, from name and
        // role through to the hundreds count.
        target.layBatsmanCareer = Utils.findRequiredViewAsType(source, R.id.layBatsmanCareer, "field 'layBatsmanCareer'", LinearLayout.class);
        target.imgPlayerProfile = Utils.findRequiredViewAsType(source, R.id.imgPlayerProfile, "field 'imgPlayerProfile'", ImageView.class);
        target.tvBatsmanCareerPlayerName = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerName, "field 'tvBatsmanCareerPlayerName'", TextView.class);
        target.tvBatsmanCareerPlayerRole = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerRole, "field 'tvBatsmanCareerPlayerRole'", TextView.class);
        target.tvBatsmanCareerPlayerMatches = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerMatches, "field 'tvBatsmanCareerPlayerMatches'", TextView.class);
        target.tvBatsmanCareerPlayerInnings = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerInnings, "field 'tvBatsmanCareerPlayerInnings'", TextView.class);
        target.tvBatsmanCareerPlayerRuns = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerRuns, "field 'tvBatsmanCareerPlayerRuns'", TextView.class);
        target.tvBatsmanCareerPlayerHighestRuns = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerHighestRuns, "field 'tvBatsmanCareerPlayerHighestRuns'", TextView.class);
        target.tvBatsmanCareerPlayerAverage = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerAverage, "field 'tvBatsmanCareerPlayerAverage'", TextView.class);
        target.tvBatsmanCareerPlayerStrikeRate = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerStrikeRate, "field 'tvBatsmanCareerPlayerStrikeRate'", TextView.class);
        target.tvBatsmanCareerPlayerFifties = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerFifties, "field 'tvBatsmanCareerPlayerFifties'", TextView.class);
        target.tvBatsmanCareerPlayerHundreds = Utils.findRequiredViewAsType(source, R.id.tvBatsmanCareerPlayerHundreds, "field 'tvBatsmanCareerPlayerHundreds'", TextView.class);
        // Bowler career card, bound to its own ids: a separate ImageView and nine text fields,
        // from name and role through to best bowling.
        target.layBowlercareer = Utils.findRequiredViewAsType(source, R.id.layBowlercareer, "field 'layBowlercareer'", LinearLayout.class);
        target.imgPlayerBowler = Utils.findRequiredViewAsType(source, R.id.imgPlayerBowler, "field 'imgPlayerBowler'", ImageView.class);
        target.tvBowlerCareerPlayerName = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayerName, "field 'tvBowlerCareerPlayerName'", TextView.class);
        target.tvBowlerCareerPlayerRole = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayerRole, "field 'tvBowlerCareerPlayerRole'", TextView.class);
        target.tvBowlerCareerPlayerMatches = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayerMatches, "field 'tvBowlerCareerPlayerMatches'", TextView.class);
        target.tvBowlerCareerPlayerInnings = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayerInnings, "field 'tvBowlerCareerPlayerInnings'", TextView.class);
        target.tvBowlerCareerPlayerWickets = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayerWickets, "field 'tvBowlerCareerPlayerWickets'", TextView.class);
        target.tvBowlerCareerPlayerEconomy = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayerEconomy, "field 'tvBowlerCareerPlayerEconomy'", TextView.class);
        target.tvBowlerCareerPlayerAverage = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayerAverage, "field 'tvBowlerCareerPlayerAverage'", TextView.class);
        target.tvBowlerCareerPlayer3Wickets = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayer3Wickets, "field 'tvBowlerCareerPlayer3Wickets'", TextView.class);
        target.tvBowlerCareerPlayerBestBowling = Utils.findRequiredViewAsType(source, R.id.tvBowlerCareerPlayerBestBowling, "field 'tvBowlerCareerPlayerBestBowling'", TextView.class);
        // tvPoorConnection is also bound, under the same id, by the web ticker binding, each
        // lookup within its own activity's layout.
        target.tvPoorConnection = Utils.findRequiredViewAsType(source, R.id.tvPoorConnection, "field 'tvPoorConnection'", TextView.class);
        // Boundary panel is bound last: a container, an image and four text fields. If one of
        // these ids is absent, every field above has still been assigned.
        target.layBoundary = Utils.findRequiredViewAsType(source, R.id.layBoundary, "field 'layBoundary'", LinearLayout.class);
        target.ivBoundary = Utils.findRequiredViewAsType(source, R.id.ivBoundary, "field 'ivBoundary'", ImageView.class);
        target.tvPower = Utils.findRequiredViewAsType(source, R.id.tvPower, "field 'tvPower'", TextView.class);
        target.tvImpact = Utils.findRequiredViewAsType(source, R.id.tvImpact, "field 'tvImpact'", TextView.class);
        target.tvVelocity = Utils.findRequiredViewAsType(source, R.id.tvVelocity, "field 'tvVelocity'", TextView.class);
        target.tvTwist = Utils.findRequiredViewAsType(source, R.id.tvTwist, "field 'tvTwist'", TextView.class);
    }

    /**
     * Clears only the activity reference. The activity's view fields keep their views, and no
     * check guards against a second call, which simply assigns null again.
     */
    @Override
    public void unbind() {
        target = null;
    }
}
