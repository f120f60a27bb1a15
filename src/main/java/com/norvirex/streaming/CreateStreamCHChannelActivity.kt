/*
 * Lists one match's live streams and lets the user resume, create or delete them, then hands the
 * chosen stream to a streaming activity. onCreate reads the match and auth extras and starts four
 * independent requests: the stream list, the help texts, the match overs and the web ticker. A row
 * tap or the create button passes a permission check, then either a plan check (checkTimeOut, for
 * unofficial matches) or checkStreamRequirements. Those end in goLiveStream for a picked row or in
 * createLiveStream, whose callback itself calls goLiveStream. The liveStream field carries the
 * picked row across dialogs and the permission result, and GoLiveStreamCallback clears it once the
 * streaming activity is launched. When the streaming activity returns OK the list reloads, and a
 * match-end flag leads to the feedback flow, which finishes this activity.
 */
package com.norvirex.streaming

import app.adapter.BaseListAdapter
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.attrs.AppConstants
import app.attrs.FormatSelectionDialog
import app.attrs.YoutubeStreamAdapter
import app.network.api.ApiClient
import app.network.api.ApiResponseCallback
import app.ui.AnalyticsTracker
import app.ui.AppUtils
import app.ui.PrefsManager
import com.norvirex.norvirex.model.MobileStreamTheme
import com.norvirex.streaming.api.response.BaseResponse
import com.norvirex.streaming.api.response.CreateLiveStreamRequest
import com.norvirex.streaming.api.response.ErrorResponse
import com.norvirex.streaming.api.response.GoLiveStreamRequest
import com.norvirex.streaming.model.FilterModel
import com.norvirex.streaming.model.Summary
import com.norvirex.streaming.model.UpcomingMatchDetail
import com.norvirex.streaming.model.YoutubeLiveStream
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.bradania.android.sdk.Public.SpeedTestListener
import com.bradania.android.sdk.Public.SpeedTestResult
import androidx.core.content.ContextCompat
import com.norvirex.streaming.databinding.ActivityCreateStreamChannelBinding
import app.database.BallStatisticsDbHelper
import listeners.InsightsFilter
import app.listener.RecyclerItemClickListener
import app.logging.AppLogger
import org.json.JSONException
import org.json.JSONObject
import app.setup.AppSetup

/**
 * Three roles meet here: click handler for the create, empty-view and help buttons; InsightsFilter
 * receiver for the channel picker, handled in onFilterSelected; and SpeedTestListener, whose
 * upload result in onUploadTestFinished can also lead to going live.
 */
class CreateStreamCHChannelActivity : AppCompatActivity(), View.OnClickListener, InsightsFilter,
    SpeedTestListener {
    private lateinit var binding: ActivityCreateStreamChannelBinding
    private var progressDialog: Dialog? = null
    /**
     * Set by checkStreamRequirements and read later by the create path and by
     * onUploadTestFinished; while it is empty, an upload speed result is ignored.
     */
    private var resolutionFormat = ""
    /**
     * Default used until loadUpcomingMatchInfo answers. It drives the storage estimate: at 720, 20
     * overs give 20 * 200 / 1024 ≈ 3.91 GB.
     */
    private var overs = 20f
    /**
     * Help video and PDF links, both filled from the help section response; setLoading shows the
     * help block only when both are non-empty.
     */
    private var videoUrl = ""
    private var pdfUrl = ""
    /**
     * The same array is checked before any stream starts and is passed to requestPermissions, so
     * onRequestPermissionsResult checks exactly these three.
     */
    private var permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.INTERNET)
    private var matchId = 0
    /**
     * Defaults to 1 when the extra is missing; 0 sends taps and the create button through the plan
     * check in checkTimeOut first.
     */
    private var isOfficial = 1
    private var userId = 0
    private var userName: String? = null
    private var accessToken: String? = null
    private var udid: String? = null
    private var matchName: String? = null
    private var matchDesc: String? = null
    /**
     * The row picked for resume. It is set before a permission request so
     * onRequestPermissionsResult can carry on with it; null means a new stream is created.
     * GoLiveStreamCallback and the create button both reset it.
     */
    private var liveStream: YoutubeLiveStream? = null
    /**
     * transactionId, both innings values and isOfficial go into the plan check and are forwarded
     * to the streaming activity unchanged.
     */
    private var transactionId = 0
    private var currentInning = 0
    private var purchasedPlanInning = 0
    /**
     * Filled from the create response and passed to goLiveStream.
     */
    private var anyOtherStreamLive = 0

    /**
     * These four hold the ids and RTMP URL of the stream being created; CreateLiveStreamCallback
     * fills them. resolution is also set by goLiveStream and later read by sendEmail.
     */
    private var videoId = ""
    private var rtmpUrl = ""
    private var streamId = ""
    private var resolution = ""
    /**
     * Backs the adapter. It is cleared and refilled on every load, and its size decides whether
     * showStartStreamDialog sends the NEW_STREAMING_STARTED event.
     */
    private var liveStreams = mutableListOf<YoutubeLiveStream>()
    private var adapter: YoutubeStreamAdapter? = null
    /**
     * The two request codes keep the streaming activity's result (onActivityResult) apart from the
     * permission result (onRequestPermissionsResult).
     */
    private val liveStreamRequestCode = 9
    private val permissionRequestCode = 6
    /**
     * Filled by loadMatchScore and read only by sendEmail; it can stay null, or keep an older
     * score if a later load fails.
     */
    private var matchDetail: UpcomingMatchDetail? = null
    /**
     * Created once and rebuilt on each call of populateFilterList.
     */
    private var filterList: ArrayList<FilterModel>? = null
    private var mobileStreamTheme: MobileStreamTheme? = null

    /**
     * The intent must carry extras: the !! on extras throws otherwise. Ints missing from the
     * bundle read as 0, except extra_is_official, which defaults to 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSetup.initialize(applicationContext)

        binding = ActivityCreateStreamChannelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // setSupportActionBar has just run, so the action bar is present for these !! calls.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.elevation = 0.0f
        // Goes through the overridden setTitle, which styles the title only because the action bar
        // is already set at this point.
        title = getString(R.string.title_live_streams)
        //get data from intent
        val bundle = intent.extras!!
        matchId = bundle.getInt("matchId")
        isOfficial = bundle.getInt("extra_is_official", 1)
        userId = bundle.getInt("userId")
        userName = bundle.getString("userName")
        accessToken = bundle.getString("accessToken")
        udid = bundle.getString("udid")
        matchName = bundle.getString("matchName")
        AppLogger.log("matchName $matchName")
        matchDesc = bundle.getString("matchDesc")
        transactionId = bundle.getInt("extra_transaction_id")
        currentInning = bundle.getInt("current_inning")
        purchasedPlanInning = bundle.getInt("extra_streaming_purchased_plan_inning")
        // The theme is optional; it is only forwarded to the streaming activity when it was
        // present here.
        if (intent.hasExtra("extra_mobile_stream_theme")) {
            mobileStreamTheme = intent.getParcelableExtra("extra_mobile_stream_theme")
            AppLogger.log("mobileStreamTheme ${mobileStreamTheme?.name}")
        }

        //set listeners
        binding.btnCreateStream.setOnClickListener(this)
        // The empty view's action button shares onClick with the create button, so both start a
        // new stream the same way.
        binding.layEmptyView.btnAction.setOnClickListener(this)
        binding.layEmptyView.btnDownloadPdf.setOnClickListener(this)
        binding.layEmptyView.btnHelpVideo.setOnClickListener(this)

        //load help section
        loadHelpSection()

        //configure recyclerview
        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.rvLiveStreams.layoutManager = manager
        // Child clicks handle delete and resume on a row; a plain row tap is handled in
        // onItemClick below.
        binding.rvLiveStreams.addOnItemTouchListener(object : RecyclerItemClickListener() {
            override fun onItemChildClick(adapter: BaseListAdapter<*, *>?, view: View?, position: Int) {
                super.onItemChildClick(adapter, view, position)
                // Only the delete and resume children are handled; other child clicks do nothing.
                if (view!!.id == R.id.layDelete) {
                    AppUtils.showCustomAlertDialog(
                        this@CreateStreamCHChannelActivity,
                        getString(R.string.delete_video),
                        getString(R.string.are_you_sure_delete_video),
                        getString(R.string.yes),
                        getString(R.string.no),
                        { dialog, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    dialog.dismiss()
                                    // The row is read by the position captured at tap time, after
                                    // the user confirms.
                                    val youtubeLiveStream = adapter!!.data[position] as YoutubeLiveStream
                                    // The position goes along so DeleteLiveStreamCallback can
                                    // remove that same row when the server confirms.
                                    deleteLiveStream(youtubeLiveStream, position)
                                }
                                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                            }
                        },
                        true
                    )

                } else if (view.id == R.id.layResume) {
                    val youtubeLiveStream = adapter!!.data[position] as YoutubeLiveStream
                    // Unlike onClick, this check has no API-level guard.
                    if (!AppUtils.hasPermissions(this@CreateStreamCHChannelActivity, *permissions)) {
                        AppUtils.showNewAlertDialog(
                            this@CreateStreamCHChannelActivity,
                            R.drawable.microphone_camera_files,
                            getString(R.string.permission_title),
                            getString(R.string.stream_permission_msg, userName),
                            getString(R.string.ok_allow),
                            "",
                            View.OnClickListener { v ->
                                liveStream = youtubeLiveStream
                                if (v.id == R.id.btnAction) requestPermissions(permissions, permissionRequestCode)
                            },
                            false
                        )
                    } else {
                        liveStream = youtubeLiveStream
                        // Resume goes straight to the requirements check, whatever isOfficial is;
                        // only onItemClick routes unofficial matches through checkTimeOut.
                        checkStreamRequirements(youtubeLiveStream.resolution)
                    }

                }
            }

            override fun onItemClick(adapter: BaseListAdapter<*, *>, view: View, position: Int) {
                val youtubeLiveStream = adapter.data[position] as YoutubeLiveStream
                // For unofficial matches the plan check comes first with eventType -1. When it
                // passes, goLiveStream is called directly, with no permission or requirements
                // check.
                if (isOfficial == 0) {
                    checkTimeOut(youtubeLiveStream, -1)
                } else {
                    if (!AppUtils.hasPermissions(this@CreateStreamCHChannelActivity, *permissions)) {
                        AppUtils.showNewAlertDialog(
                            this@CreateStreamCHChannelActivity,
                            R.drawable.microphone_camera_files,
                            getString(R.string.permission_title),
                            getString(R.string.stream_permission_msg, userName),
                            getString(R.string.ok_allow),
                            "",
                            View.OnClickListener { v ->
                                liveStream = youtubeLiveStream
                                if (v.id == R.id.btnAction) requestPermissions(permissions, permissionRequestCode)
                            },
                            false
                        )
                    } else {
                        liveStream = youtubeLiveStream
                        // Official rows run the RAM and storage checks using the row's own
                        // resolution.
                        checkStreamRequirements(youtubeLiveStream.resolution)
                    }
                }
            }
        })

        // The change word inside the label is coloured. The whole text view opens the channel
        // picker, not just the word.
        binding.tvChangeChannel.text = AppUtils.highlightSubstring(
            getString(R.string.current_ch_youtube_channel),
            getString(R.string.change),
            ContextCompat.getColor(this, R.color.green_background_color),
            1.0f
        )

        binding.tvChangeChannel.setOnClickListener { showChangeChannelDialog() }

        //load live streams
        loadLiveStreams()

        //get match overs
        loadUpcomingMatchInfo()

        //enable web ticker
        enableWebTicker()
    }

    /**
     * The progress dialog is dismissed by LiveStreamsCallback. This runs from onCreate and again
     * after the streaming activity returns OK.
     */
    private fun loadLiveStreams() {
        val dialog = AppUtils.showCustomProgressDialog(this, true)
        ApiClient.request(
            "get_match_live_streams",
            NorviRexStreaming.component.getUserBroadcasts(udid, accessToken, matchId),
            LiveStreamsCallback(dialog, this)
        )
    }

    /**
     * Cannot be dismissed by tapping outside it. Yes submits an empty comment at once. No opens a
     * comment fragment that cannot be cancelled, and onCommentEntered submits its text. When the
     * server answers, FeedbackCallback finishes this activity.
     */
    private fun showEndMatchDialog() {
        AppUtils.showCustomAlertDialog(
            this,
            "",
            getString(R.string.feedback_desc_msg),
            getString(R.string.yes),
            getString(R.string.no),
            { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        dialog.dismiss()
                        submitFeedback("")
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialog.dismiss()
                        val commentDialogFragment = CommentDialogFragment.newInstance("")
                        commentDialogFragment.isCancelable = false
                        commentDialogFragment.show(supportFragmentManager, "fragment_alert")
                    }
                }
            },
            false
        )
    }

    /**
     * The format dialog receives the event type and match id as arguments; the score event below
     * fires whether or not a format is later chosen.
     */
    private fun showStartStreamDialog(eventType: Int) {
        val fm = supportFragmentManager
        val formatSelectionDialog = FormatSelectionDialog.newInstance()
        val bundle = Bundle()
        bundle.putInt("eventType", eventType)
        bundle.putInt("match_id", matchId)
        formatSelectionDialog.arguments = bundle
        formatSelectionDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        formatSelectionDialog.isCancelable = true
        formatSelectionDialog.show(fm, "fragment_alert")

        // Only when streams already exist is this counted as an additional stream. The score load
        // then ends in sendEmail with this event.
        if (liveStreams.size > 0) {
            loadMatchScore("NEW_STREAMING_STARTED")
        }
    }

    /**
     * The server request carries only the match, video and stream ids. The RTMP URL, name and
     * resolution ride in the callback for the streaming intent, and resolution is also kept for
     * sendEmail.
     */
    private fun goLiveStream(
        matchId: Int,
        videoId: String,
        streamId: String,
        rtmpUrl: String,
        streamName: String,
        anyOtherStreamLive: Int,
        resolution: String
    ) {
        AppLogger.log("Match Id  $matchId")
        this.resolution = resolution
        val dialog = AppUtils.showCustomProgressDialog(this, true)
        val goLiveStreamRequest = GoLiveStreamRequest(matchId, videoId, streamId)
        ApiClient.request(
            "go_live_stream",
            NorviRexStreaming.component.goLiveBroadcastNow(udid, accessToken, goLiveStreamRequest),
            GoLiveStreamCallback(dialog, this, rtmpUrl, videoId, streamId, matchId, streamName, resolution)
        )
    }

    /**
     * Reuses the go-live request type to name the stream to remove; the row's matchId must not be
     * null.
     */
    private fun deleteLiveStream(youtubeLiveStream: YoutubeLiveStream, position: Int) {
        val dialog = AppUtils.showCustomProgressDialog(this, true)
        val goLiveStreamRequest =
            GoLiveStreamRequest(youtubeLiveStream.matchId!!, youtubeLiveStream.videoId, youtubeLiveStream.streamId)
        ApiClient.request(
            "delete_match_live_streams",
            NorviRexStreaming.component.removeLiveBroadcast(udid, accessToken, goLiveStreamRequest),
            DeleteLiveStreamCallback(dialog, this, position)
        )
    }

    /**
     * The list is rebuilt on each opening so a changed preference shows up. The preselected entry
     * comes from the saved channel number, which onFilterSelected writes.
     */
    private fun showChangeChannelDialog() {
        populateFilterList()
        val filterDialogFragment = FilterDialogFragment.newInstance()
        filterDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        val bundle = Bundle()
        bundle.putString("dialog_title", getString(R.string.change_channel))
        bundle.putString("filterType", "")
        bundle.putParcelableArrayList("filter_data", filterList)
        val preferencesManager = PrefsManager.open(this@CreateStreamCHChannelActivity, AppConstants.PREFS_NAME)
        val selectedPosition = preferencesManager.getInt("pref_key_channel_number")
        bundle.putInt("selectedFilter", selectedPosition)
        filterDialogFragment.arguments = bundle
        filterDialogFragment.isCancelable = true
        filterDialogFragment.show(supportFragmentManager, "fragment_alert")
    }

    /**
     * Estimates storage in MB per over and converts to GB: 100 for 480, 200 for 720, 300 for 1080
     * or anything else. For example, 50 overs at 1080 need 50 * 300 / 1024 ≈ 14.65 GB. Less than
     * 1.5 GB of RAM blocks the start entirely. Too little storage only warns, and only when local
     * saving is on for this match. Otherwise it proceeds: it resumes liveStream if set, else it
     * creates a stream.
     */
    fun checkStreamRequirements(format: String) {
        try {
            // Stored first so the warning dialog's create path and a later upload-speed result use
            // the same format.
            resolutionFormat = format
            // The order matters for contains: a format is matched against 480, then 720, then
            // 1080, and the first hit wins.
            val requiredStorage: Float = if (format.contains("480")) {
                overs * 100 / 1024f //MB to GB
            } else if (format.contains("720")) {
                overs * 200 / 1024f //MB to GB
            } else if (format.contains("1080")) {
                overs * 300 / 1024f //MB to GB
            } else {
                overs * 300 / 1024f //MB to GB
            }

            val availableStorage = AppUtils.getAvailableStorageGb()
            val deviceRam = AppUtils.getTotalRamGb(this)
            AppLogger.log("format $format matchOvers $overs availableStorage $availableStorage requiredStorage $requiredStorage")
            AppLogger.log("deviceRam $deviceRam" + "requiredRam " + 1.5)
            // RAM is tested before storage, so a low-RAM device gets only an OK button and no way
            // to continue.
            if (deviceRam < 1.5) {
                //if not enough ram for streaming on device
                AppUtils.showCustomAlertDialog(
                    this,
                    getString(R.string.streaming_requirement),
                    getString(R.string.error_msg_ram),
                    getString(R.string.ok),
                    "",
                    { dialog, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) dialog.dismiss()
                    },
                    true
                )


            } else if (PrefsManager.open(this@CreateStreamCHChannelActivity, AppConstants.PREFS_NAME)
                    .getBoolean("pref_key_save_in_local-$matchId", false)
                && availableStorage < requiredStorage
            ) {
                AppLogger.log("storage check")
                //if available storage less than required storage for streaming
                AppUtils.showCustomAlertDialog(
                    this,
                    getString(R.string.streaming_warning),
                    getString(R.string.error_msg_storage),
                    getString(R.string.ok_sure),
                    getString(R.string.cancel),
                    { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                dialog.dismiss()
                                // Continuing after the warning follows the same choice as the
                                // no-warning branch below: resume the picked row, or create with
                                // the stored format and an empty name.
                                if (liveStream != null) {
                                    goLiveStream(
                                        liveStream!!.matchId!!,
                                        liveStream!!.videoId,
                                        liveStream!!.streamId,
                                        liveStream!!.rtmpUrl,
                                        liveStream!!.streamName,
                                        liveStream!!.isAnyOtherStreamLive,
                                        liveStream!!.resolution
                                    )
                                } else {
                                    createLiveStream(resolutionFormat, "")
                                }
                                // The analytics event is logged only when the user accepts the
                                // warning; an error from the tracker is printed and ignored.
                                try {
                                    AnalyticsTracker.getInstance(this@CreateStreamCHChannelActivity).logEvent(
                                        "NOT_ENOUGH_LOCAL_STORAGE_STREAM_STARTED",
                                        "MATCH_ID",
                                        "$matchId"
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                        }
                    },
                    true
                )
            } else {
                if (liveStream != null) {
                    goLiveStream(
                        liveStream!!.matchId!!,
                        liveStream!!.videoId,
                        liveStream!!.streamId,
                        liveStream!!.rtmpUrl,
                        liveStream!!.streamName,
                        liveStream!!.isAnyOtherStreamLive,
                        liveStream!!.resolution
                    )
                } else {
                    createLiveStream(resolutionFormat, "")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //check valid plan or not
    private fun checkTimeOut(youtubeLiveStream: YoutubeLiveStream?, eventType: Int) {
        AppLogger.log("Match Id  $matchId")
        val request = JsonObject()
        request.addProperty("match_id", matchId)
        request.addProperty("transaction_id", transactionId)
        request.addProperty("current_inning", currentInning)
        request.addProperty("is_official", isOfficial)
        if (youtubeLiveStream != null) {
            request.addProperty("video_id", youtubeLiveStream.videoId)
        }
        AppLogger.log("checkTimeOut request $request")
        ApiClient.request(
            "check_live_stream_time_out",
            NorviRexStreaming.component.checkMatchLiveStreamingPlan(udid, accessToken, request),
            object : ApiResponseCallback() {
                override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
                    if (err != null) {
                        AppLogger.log("check_live_stream_time_out err $err")
                        val title: String
                        // Error 95025 picks the resume_stream title, 95026 picks plan_utilise, and
                        // any other code picks no_plan_active. The server's message is the body in
                        // every case.
                        title = if (err.code == 95025) {
                            getString(R.string.resume_stream)
                        } else if (err.code == 95026) {
                            getString(R.string.plan_utilise)
                        } else {
                            getString(R.string.no_plan_active)

                        }
                        AppUtils.showCustomAlertDialog(
                            this@CreateStreamCHChannelActivity,
                            title,
                            err.message,
                            getString(R.string.ok),
                            "",
                            { dialog, which -> if (which == DialogInterface.BUTTON_POSITIVE) dialog.dismiss() },
                            false
                        )
                    } else {
                        AppLogger.log("check_live_stream_time_out response $response")
                        try {
                            // A resumed row skips checkStreamRequirements on this path.
                            if (youtubeLiveStream != null) {
                                goLiveStream(
                                    youtubeLiveStream.matchId!!,
                                    youtubeLiveStream.videoId,
                                    youtubeLiveStream.streamId,
                                    youtubeLiveStream.rtmpUrl,
                                    youtubeLiveStream.streamName,
                                    youtubeLiveStream.isAnyOtherStreamLive,
                                    youtubeLiveStream.resolution
                                )
                            } else {
                                //create new stream
                                if (eventType > 0) {
                                    showStartStreamDialog(eventType)
                                }
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        )
    }

    /**
     * Every call shown here passes an empty stream name. The format goes both into the request and
     * to the callback, which stores it as resolution.
     */
    private fun createLiveStream(format: String, streamName: String) {
        AppLogger.log("Match Id  $matchId")
        val dialog = AppUtils.showCustomProgressDialog(this, true)
        val makeLiveStreamRequest = CreateLiveStreamRequest(matchId, matchName, matchDesc, format, isOfficial)
        ApiClient.request(
            "create_live_stream",
            NorviRexStreaming.component.addLiveBroadcast(udid, accessToken, makeLiveStreamRequest),
            CreateLiveStreamCallback(dialog, this, format, streamName)
        )
    }

    //create new live stream and start streaming
    private class CreateLiveStreamCallback(
        private val dialog: Dialog?,
        private val activity: CreateStreamCHChannelActivity,
        private val format: String,
        private val streamName: String
    ) : ApiResponseCallback() {

        /**
         * Sends START_STREAMING first, then reads the ids from the response. It goes live only
         * when rtmp_url is non-blank. The go-live callback then sends RESUME_STREAMING, so a new
         * stream triggers two score loads and two sendEmail calls.
         */
        override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
            AppUtils.dismissDialogSafely(dialog)
            if (err != null) {
                AppLogger.log("create_live_stream err $err")
                AppUtils.showToast(err.message, activity)
            } else {
                AppLogger.log("create_live_stream response $response")
                //send event
                activity.loadMatchScore("START_STREAMING")
                try {
                    // If data is null, its string is "null". JSONObject then throws JSONException,
                    // which is caught, so nothing goes live.
                    val jsonResponse = JSONObject(response?.data.toString())
                    activity.resolution = format
                    //get rtmp url
                    activity.rtmpUrl = jsonResponse.optString("rtmp_url")
                    activity.videoId = jsonResponse.optString("video_id")
                    activity.streamId = jsonResponse.optString("stream_id")
                    activity.anyOtherStreamLive = jsonResponse.optInt("is_any_other_stream_live")
                    // optString returns an empty string for a missing key, so a response without
                    // rtmp_url stops here without any message.
                    if (!AppUtils.isBlank(activity.rtmpUrl)) activity.goLiveStream(
                        activity.matchId,
                        activity.videoId,
                        activity.streamId,
                        activity.rtmpUrl,
                        streamName,
                        activity.anyOtherStreamLive,
                        activity.resolution
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * A non-empty array replaces the list and adapter; an empty one shows the empty view and starts
     * a new stream. A server error shows the empty view and requires a non-null message.
     */
    private class LiveStreamsCallback(private val dialog: Dialog?, private val activity: CreateStreamCHChannelActivity) :
        ApiResponseCallback() {

        /**
         * The progress dialog is dismissed before either branch.
         */
        override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
            AppUtils.dismissDialogSafely(dialog)
            if (err != null) {
                AppLogger.log("get_match_live_streams err $err")
                activity.setLoading(true, err.message!!)

            } else {
                AppLogger.log("get_match_live_streams response $response")
                try {
                    val jsonArray = response?.jsonArray
                    val gson = Gson()
                    // A null array leaves the list and the views as they were.
                    if (jsonArray != null) {
                        activity.setLoading(false, "")
                        // Cleared before refilling, so reloading after a stream ends does not
                        // duplicate rows.
                        activity.liveStreams.clear()
                        for (i in 0 until jsonArray.length()) {
                            // Each element is turned back into a string and mapped by Gson onto
                            // YoutubeLiveStream.
                            val youtubeLiveStream = gson.fromJson(jsonArray.getJSONObject(i).toString(), YoutubeLiveStream::class.java)
                            activity.liveStreams.add(youtubeLiveStream)
                        }
                        //create and add adapter
                        if (activity.liveStreams.size > 0) {
                            // A new adapter is built on every load over the same list object.
                            activity.adapter = YoutubeStreamAdapter(R.layout.raw_youtube_stream, activity.liveStreams)
                            activity.binding.rvLiveStreams.adapter = activity.adapter
                        } else {
                            activity.setLoading(true, "")
                            // The click goes through onClick, so the permission and plan checks
                            // apply exactly as for a tap.
                            activity.binding.btnCreateStream.callOnClick()
                        }

                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    //update live stream obj and start streaming
    private class GoLiveStreamCallback(
        private val dialog: Dialog?,
        private val activity: CreateStreamCHChannelActivity,
        private val rtmpUrl: String,
        private val videoId: String,
        private val streamId: String,
        private val matchId: Int,
        private val streamName: String,
        private val resolution: String
    ) : ApiResponseCallback() {

        /**
         * Parses data only to validate it: the JSONObject is discarded, and a non-object response
         * throws and is caught before anything launches. AppConstants.STREAMING_TYPE 2 selects the
         * web-ticker activity; any other value selects StreamingActivity. Video-analyst mode is
         * always sent as 0.
         */
        override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
            AppUtils.dismissDialogSafely(dialog)
            if (err != null) {
                AppLogger.log("go_live_stream err $err")
                AppUtils.showToast(err.message, activity)

            } else {
                AppLogger.log("go_live_stream response $response")
                try {
                    JSONObject(response?.data.toString())
                    // Sent for both resumed and newly created streams; the create path has already
                    // sent START_STREAMING.
                    activity.loadMatchScore("RESUME_STREAMING")
                    val intent = if (AppConstants.STREAMING_TYPE == 2) {
                        Intent(activity.applicationContext, StreamingWebTickerActivity::class.java)
                    } else {
                        Intent(activity.applicationContext, StreamingActivity::class.java)
                    }


                    intent.putExtra("rtmpUrl", rtmpUrl)
                    intent.putExtra("extra_video_id", videoId)
                    intent.putExtra("extra_stream_id", streamId)
                    intent.putExtra("accessToken", activity.accessToken)
                    intent.putExtra("matchId", matchId)
                    intent.putExtra("udid", activity.udid)
                    intent.putExtra("extra_stream_name", streamName)
                    intent.putExtra("extra_enable_video_analyst", 0)
                    intent.putExtra("extra_transaction_id", activity.transactionId)
                    intent.putExtra("extra_streaming_purchased_plan_inning", activity.purchasedPlanInning)
                    intent.putExtra("current_inning", activity.currentInning)
                    intent.putExtra("extra_is_official", activity.isOfficial)
                    intent.putExtra("extra_stream_resolution", resolution)
                    if (activity.mobileStreamTheme != null) intent.putExtra("extra_mobile_stream_theme", activity.mobileStreamTheme)
                    // The result comes back in onActivityResult, which reloads the list only on
                    // RESULT_OK.
                    activity.startActivityForResult(intent, activity.liveStreamRequestCode)
                    // Cleared after launching, so a later create or permission result does not
                    // reuse this row.
                    activity.liveStream = null
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    //delete live stream
    private class DeleteLiveStreamCallback(private val dialog: Dialog?, private val activity: CreateStreamCHChannelActivity, private val position: Int) :
        ApiResponseCallback() {

        /**
         * The row is removed only when status equals deleted, ignoring case, and an adapter
         * exists; any other answer leaves the list unchanged.
         */
        override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
            AppUtils.dismissDialogSafely(dialog)
            if (err != null) {
                AppLogger.log("delete_match_live_streams err $err")
                AppUtils.showToast(err.message, activity)

            } else {
                AppLogger.log("delete_match_live_streams response $response")
                try {
                    val jsonResponse = response?.jsonObject
                    val adapter: YoutubeStreamAdapter? = activity.adapter

                    if (jsonResponse != null && jsonResponse.optString("status").equals(
                            "deleted",
                            true
                        ) && adapter != null
                    ) {
                        adapter.removeStreamAt(position)
                        // Removing the last row switches to the empty view.
                        if (adapter.data.size == 0) activity.setLoading(true, "")
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * True shows the empty view and hides the list and the create button; false does the reverse.
     * The help block is shown only when both help URLs are non-empty; otherwise its visibility is
     * left as it was.
     */
    private fun setLoading(showEmptyView: Boolean, message: String) {
        if (showEmptyView) {
            binding.layEmptyView.root.visibility = View.VISIBLE
            binding.rvLiveStreams.visibility = View.GONE
            binding.btnCreateStream.visibility = View.GONE
            if (pdfUrl.isNotEmpty() && videoUrl.isNotEmpty()) binding.layEmptyView.layHelp.visibility = View.VISIBLE
        } else {
            binding.rvLiveStreams.visibility = View.VISIBLE
            binding.btnCreateStream.visibility = View.VISIBLE
            binding.layEmptyView.root.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding the menu on each resume recounts local ball videos, so the sync item reflects
        // what was recorded while away.
        invalidateOptionsMenu()
    }

    /**
     * The logout item is always hidden and the local-video item always shown; sync appears only
     * when the database holds ball videos for this match.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.create_event_main, menu)
        val item = menu.findItem(R.id.menu_logout)
        menu.findItem(R.id.menu_change_channel)
        val menuSync = menu.findItem(R.id.menu_sync)
        val menuVideo = menu.findItem(R.id.menu_local_video)
        item.isVisible = false
        menuVideo.isVisible = true
        val localVideos = BallStatisticsDbHelper(this@CreateStreamCHChannelActivity).getBallVideos(matchId)
        menuSync.isVisible = localVideos.size > 0
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * After handling the item, the superclass result is still returned; home finishes this
     * activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_change_channel -> {
                showChangeChannelDialog()
            }
            R.id.menu_local_video -> {
                val videoIntent = Intent(this@CreateStreamCHChannelActivity, LocalVideoActivity::class.java)
                videoIntent.putExtra("matchId", matchId)
                videoIntent.putExtra("title", matchName)
                videoIntent.putExtra("accessToken", accessToken)
                startActivity(videoIntent)
            }
            R.id.menu_sync -> {
                val videoIntent = Intent(this@CreateStreamCHChannelActivity, VideoListActivity::class.java)
                videoIntent.putExtra("matchId", matchId)
                videoIntent.putExtra("title", matchName)
                videoIntent.putExtra("accessToken", accessToken)
                startActivity(videoIntent)
            }
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    //handle permission result
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Grants are checked again through hasPermissions instead of reading grantResults, so a
        // partial grant does nothing. A denial leaves liveStream set.
        if (requestCode == permissionRequestCode) {
            AppLogger.log("grand permissions " + grantResults.size)
            if (AppUtils.hasPermissions(this, *this.permissions)) {
                // A stream picked for resume goes on as it does when the permissions are held.
                if (isOfficial == 0 && liveStream == null) {
                    // With no row picked, an unofficial match gets the plan check with eventType
                    // 2, matching the create button.
                    checkTimeOut(null, 2)
                } else {
                    if (liveStream != null) {
                        checkStreamRequirements(liveStream!!.resolution)
                    } else {
                        showStartStreamDialog(2)
                    }
                }
            }
        } else {
            // Other request codes go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the streaming activity reloads the list; any other result leaves the
        // screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == liveStreamRequestCode) {
                loadLiveStreams()
                // The end dialog needs the extra to be present and true; a missing extra reads as
                // false.
                if (data != null && data.hasExtra("extra_is_match_end") && data.getBooleanExtra("extra_is_match_end", false)) {
                    //show end match dialog
                    showEndMatchDialog()
                }
            }
        }
    }

    /**
     * Most speed-test callbacks only log; none of them starts or changes a stream, except the
     * upload result below.
     */
    override fun onPingFinished(ping: Int, jitter: Int) {
        AppLogger.log("onPingFinished $ping and " + jitter)
    }

    override fun onPingStarted() {
        AppLogger.log("onPingStarted")
    }

    override fun onDownloadTestFinished(speedMbps: Double) {
        AppLogger.log("onDownloadTestFinished $speedMbps")
    }

    override fun onDownloadTestProgress(percent: Int, speedMbps: Double, transferredMb: Double) {
        AppLogger.log("onDownloadTestProgress $percent And $speedMbps And $transferredMb")
    }

    override fun onDownloadTestStarted() {
        AppLogger.log("onDownloadTestStarted ")
    }

    override fun onFetchServerFailed() {
        AppLogger.log("onFetchServerFailed")
    }

    override fun onFindingBestServerStarted() {
        AppLogger.log("onFindingBestServerStarted")
    }

    /**
     * Dismissing does nothing when no progress dialog is held; the SDK's message is then shown as
     * a toast.
     */
    override fun onTestFatalError(message: String?) {
        AppLogger.log("onTestFatalError $message")
        progressDialog?.dismiss()
        AppUtils.showToast(message, this)
    }

    override fun onTestFinished(result: SpeedTestResult?) {
        AppLogger.log("onTestFinished $result")
    }

    /**
     * Handled like a fatal error: dismiss, then toast the message.
     */
    override fun onTestInterrupted(message: String?) {
        AppLogger.log("onTestInterrupted $message")
        progressDialog?.dismiss()
        AppUtils.showToast(message, this)
    }

    override fun onTestStarted() {
        AppLogger.log("onTestStarted")
    }

    /**
     * A warning is only shown; unlike a fatal error, it leaves the progress dialog open.
     */
    override fun onTestWarning(message: String?) {
        AppLogger.log("onTestWarning $message")
        AppUtils.showToast(message, this)
    }

    /**
     * Needed upload speed in Mbps: 1.1 for 480, 2.0 for 720, 4.5 for 1080, and 1.1 otherwise. At
     * 720 with 1.8 Mbps, 1.8 < 2.0, so a warning appears and the user may still continue. A blank
     * resolutionFormat skips the whole check.
     */
    override fun onUploadTestFinished(speedMbps: Double) {
        AppLogger.log("onUploadTestFinished $speedMbps")
        progressDialog?.dismiss()
        if (!AppUtils.isBlank(resolutionFormat)) {
            val requiredSpeed: Double = if (resolutionFormat.contains("480")) {
                1.1
            } else when {
                resolutionFormat.contains("720") -> {
                    2.0
                }
                resolutionFormat.contains("1080") -> {
                    4.5
                }
                else -> {
                    1.1
                }
            }

            AppLogger.log("requiredSpeed $requiredSpeed currentSpeed $speedMbps")
            // A slow connection warns but allows going on; otherwise the stream starts at once,
            // with the same choice between resuming and creating.
            if (speedMbps < requiredSpeed) {
                AppUtils.showCustomAlertDialog(
                    this@CreateStreamCHChannelActivity,
                    getString(R.string.streaming_requirement),
                    getString(R.string.error_msg_for_upload_speed),
                    getString(R.string.ok_sure),
                    getString(R.string.cancel),
                    { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                dialog.dismiss()
                                if (liveStream != null) {
                                    goLiveStream(
                                        liveStream!!.matchId!!,
                                        liveStream!!.videoId,
                                        liveStream!!.streamId,
                                        liveStream!!.rtmpUrl,
                                        liveStream!!.streamName,
                                        liveStream!!.isAnyOtherStreamLive,
                                        liveStream!!.resolution
                                    )
                                } else {
                                    createLiveStream(resolutionFormat, "")
                                }
                            }
                            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                        }
                    },
                    true
                )
            } else {
                if (liveStream != null) {
                    goLiveStream(
                        liveStream!!.matchId!!,
                        liveStream!!.videoId,
                        liveStream!!.streamId,
                        liveStream!!.rtmpUrl,
                        liveStream!!.streamName,
                        liveStream!!.isAnyOtherStreamLive,
                        liveStream!!.resolution
                    )
                } else {
                    createLiveStream(resolutionFormat, "")
                }
            }
        }
    }

    override fun onUploadTestProgress(percent: Int, speedMbps: Double, transferredMb: Double) {
        AppLogger.log("onUploadTestProgress $percent And $speedMbps And $transferredMb")
    }

    override fun onUploadTestStarted() {
        AppLogger.log("onUploadTestStarted")
    }

    /**
     * The dialog listener's parameter shadows v. It requests permissions only for the dialog's
     * btnAction; the second button has empty text and does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnAction, R.id.btnCreateStream -> {
                // A new stream: a row picked for resume earlier and not gone live is let go.
                liveStream = null
                //check permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Runtime permissions exist only from API 23, so older devices skip this
                    // check.
                    if (!AppUtils.hasPermissions(this@CreateStreamCHChannelActivity, *permissions)) {
                        AppUtils.showNewAlertDialog(this@CreateStreamCHChannelActivity,
                            R.drawable.microphone_camera_files,
                            getString(R.string.permission_title),
                            getString(R.string.stream_permission_msg, userName),
                            getString(R.string.ok_allow),
                            "",
                            View.OnClickListener { v ->
                                if (v.id == R.id.btnAction) requestPermissions(permissions, permissionRequestCode)
                            }, false)
                        // Returning here means the flow continues in onRequestPermissionsResult if
                        // the user grants.
                        return
                    }
                }
                // Unofficial matches pass the plan check before the format dialog; official ones
                // open it directly.
                if (isOfficial == 0) {
                    checkTimeOut(null, 2)
                } else {
                    showStartStreamDialog(2)
                }
            }
            R.id.btnDownloadPdf -> {
                // Empty links make these help buttons do nothing.
                if (pdfUrl.isNotEmpty()) AppUtils.openUrl(this, pdfUrl)
            }
            R.id.btnHelpVideo -> {
                if (videoUrl.isNotEmpty()) AppUtils.openYoutubeVideo(this, videoUrl)
            }
        }
    }

    // the comment dialog's comment is the feedback
    fun onCommentEntered(comment: String) {
        // The typed comment goes through the same submission as an empty one, so the activity
        // finishes after the server answers.
        submitFeedback(comment)
    }

    //submit feedback when the match has ended
    private fun submitFeedback(feedback: String) {
        // Only the match id and comment are sent; FeedbackCallback decides what happens next.
        val dialog = AppUtils.showCustomProgressDialog(this, true)
        val request = JsonObject()
        request.addProperty("match_id", matchId)
        request.addProperty("comment", feedback)
        ApiClient.request(
            "submit_feedback",
            NorviRexStreaming.component.submitStreamingFeedback(udid, accessToken, request),
            FeedbackCallback(dialog, this)
        )
    }

    /**
     * Both outcomes finish the activity. An error finishes silently; success first shows the
     * server's message as a toast.
     */
    private class FeedbackCallback(private val dialog: Dialog?, private val activity: CreateStreamCHChannelActivity) :
        ApiResponseCallback() {

        override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
            AppUtils.dismissDialogSafely(dialog)
            if (err != null) {
                AppLogger.log("submit_feedback err $err")
                activity.finish()
            } else {
                AppLogger.log("submit_feedback response $response")
                val jsonResponse = response?.jsonObject
                val msg = jsonResponse!!.optString("message")
                AppUtils.showToast(msg, activity)
                activity.finish()
            }
        }
    }

    /**
     * The result is only logged; the user never learns whether the report was sent.
     */
    private class EmailSendCallback : ApiResponseCallback() {

        override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
            if (err != null) {
                AppLogger.log("email_send err $err")
            } else {
                AppLogger.log("email_send response $response")
            }
        }
    }

    /**
     * Takes the summary of the current inning, searching team A's innings first and then team B's,
     * and stops at the first match. For example, with currentInning 2, team A holding only inning
     * 1 and team B holding inning 2, B's summary is used. Without matchDetail or a matching
     * inning, score and overs are sent as empty strings.
     */
    private fun sendEmail(event: String) {
        AppLogger.log("Match Id  $matchId")
        var matchInnings: Summary? = null
        if (matchDetail != null) {
            for (i in 0 until matchDetail!!.teamAScore.innings.size) {
                if (matchDetail!!.currentInning == matchDetail!!.teamAScore.innings[i].inning) {
                    matchInnings = matchDetail!!.teamAScore.innings[i].summary
                    break
                }
            }
            if (matchInnings == null) {
                for (i in 0 until matchDetail!!.teamBScore.innings.size) {
                    if (matchDetail!!.currentInning == matchDetail!!.teamBScore.innings[i].inning) {
                        matchInnings = matchDetail!!.teamBScore.innings[i].summary
                        break
                    }
                }
            }
        }
        val request = JsonObject()
        request.addProperty("match_id", matchId)
        request.addProperty("event", event)
        request.addProperty("connection_type", AppUtils.getNetworkType(this))
        // The resolution set by the last goLiveStream or create callback; it is empty before any
        // stream.
        request.addProperty("resolution", resolution)
        request.addProperty("score", matchInnings?.score ?: "")
        request.addProperty("overs", matchInnings?.over ?: "")
        AppLogger.log("send email request $request")
        ApiClient.request(
            "email_send",
            NorviRexStreaming.component.sendReportInMail(udid, accessToken, request),
            EmailSendCallback()
        )
    }

    /**
     * Ids 2 and 1 save the choice as the channel number, open the Facebook or own-channel screen
     * with all of this intent's extras, and finish this screen. -1 opens the learn-more page. Any
     * other id, or null, does nothing.
     */
    override fun onFilterSelected(id: Int?, parameter: String?) {
        AppLogger.log("id $id")
        if (id != null) {
            when (id) {
                2 -> {
                    PrefsManager.open(this@CreateStreamCHChannelActivity, AppConstants.PREFS_NAME).putInt("pref_key_channel_number", id)
                    val liveStreamIntent = Intent(this, CreateStreamWithFBActivity::class.java)
                    // Forwards the same extras onCreate required, so the next screen gets the same
                    // match and auth data.
                    val extra = intent.extras!!
                    liveStreamIntent.putExtras(extra)
                    startActivity(liveStreamIntent)
                    finish()

                }
                1 -> {
                    PrefsManager.open(this@CreateStreamCHChannelActivity, AppConstants.PREFS_NAME).putInt("pref_key_channel_number", id)
                    val liveStreamIntent = Intent(this, CreateStreamOwnChannelActivity::class.java)
                    val extra = intent.extras!!
                    liveStreamIntent.putExtras(extra)
                    startActivity(liveStreamIntent)
                    finish()
                }
                -1 -> {
                    //learn more action
                    AppUtils.openUrl(this, getString(R.string.learn_more_youtube_chennal))
                }
            }
        }
    }

    /**
     * The result is only logged; the ticker's state is not reflected on this screen.
     */
    private class WebTickerCallback : ApiResponseCallback() {

        override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
            if (err != null) {
                AppLogger.log("enable web ticker err $err")
            } else {
                AppLogger.log("enable web ticker response $response")
            }
        }
    }

    /**
     * Sent once per onCreate with only the match id; its result is only logged.
     */
    private fun enableWebTicker() {
        AppLogger.log("Match Id  $matchId")
        val request = JsonObject()
        request.addProperty("match_id", matchId)
        AppLogger.log("web ticker enable request $request")
        ApiClient.request(
            "email_send",
            NorviRexStreaming.component.enableMatchTickerYoutubeOwnChannel(udid, accessToken, request),
            WebTickerCallback()
        )
    }

    /**
     * Fills the empty view's title, description and both help buttons. It shows the help block now
     * only if the empty view is already visible; otherwise setLoading shows it later, when both
     * URLs are non-empty.
     */
    private fun loadHelpSection() {
        ApiClient.request(
            "get_help_section_detail",
            NorviRexStreaming.component.getLiveStreamingHelpDetails(udid, accessToken),
            object : ApiResponseCallback() {
                override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
                    if (err != null) {
                        AppLogger.log("get_help_section_detail err $err")
                    } else {
                        AppLogger.log("get_help_section_detail response $response")
                        try {
                            val jsonObject = response?.jsonObject
                            if (jsonObject != null) {
                                binding.layEmptyView.tvTitle.text = jsonObject.optString("main_title")
                                binding.layEmptyView.tvDescription.text = jsonObject.optString("description")
                                // optJSONObject returns null when the key is missing; that
                                // button's text and URL then stay empty.
                                binding.layEmptyView.btnDownloadPdf.text = jsonObject.optJSONObject("download_pdf")?.optString("button_text")
                                // The elvis operator turns a missing object into an empty URL;
                                // onClick then ignores taps on that button.
                                val pdfUrlApi = jsonObject.optJSONObject("download_pdf")?.optString("media") ?: ""
                                setPdfUrl(pdfUrlApi)
                                binding.layEmptyView.btnHelpVideo.text = jsonObject.optJSONObject("watch_video")?.optString("button_text")
                                val videoUrlApi = jsonObject.optJSONObject("watch_video")?.optString("media") ?: ""
                                setVideoUrl(videoUrlApi)
                                if (binding.layEmptyView.root.visibility == View.VISIBLE) binding.layEmptyView.layHelp.visibility = View.VISIBLE
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        )
    }

    private fun setPdfUrl(url: String) {
        pdfUrl = url
    }

    private fun setVideoUrl(url: String) {
        videoUrl = url
    }

    /**
     * The entries are always built in this order: the app channel (selected flag true), the user's
     * channel, then the Facebook profile. The last is added only when its preference is on, and it
     * defaults to on.
     */
    private fun populateFilterList() {
        if (filterList == null) filterList = ArrayList<FilterModel>()
        if (filterList != null) {
            filterList!!.clear()
            filterList!!.add(FilterModel(getString(R.string.norvirex_channel), true))
            filterList!!.add(FilterModel(getString(R.string.your_channel), false))

            //check if fb preference on or off
            val preferencesManager = PrefsManager.open(this@CreateStreamCHChannelActivity, AppConstants.PREFS_NAME)
            val enableFBStreaming = preferencesManager.getBoolean("key_enable_facebook_streaming", true)
            if (enableFBStreaming) filterList!!.add(FilterModel(getString(R.string.your_facebook_profile), false))

        }
    }

    /**
     * Loads the scorecard, stores it in matchDetail, then calls sendEmail with the event. An error
     * still sends the email, using whatever matchDetail held before, possibly null. The events
     * sent are START_STREAMING, RESUME_STREAMING and NEW_STREAMING_STARTED.
     */
    private fun loadMatchScore(event: String) {
        ApiClient.request(
            "get_match_score_detail",
            NorviRexStreaming.component.getUpcomingScorecard(udid, accessToken, matchId.toString()),
            object : ApiResponseCallback() {
                override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
                    if (err != null) {
                        AppLogger.log("get_match_score_detail err $err")
                        sendEmail(event)
                    } else {
                        val jsonObject = response!!.data as JsonObject
                        AppLogger.log("get_match_score_detail jsonObject $jsonObject")
                        try {
                            // The Gson object is turned into text, checked through org.json, then
                            // mapped by Gson. A JSONException skips sendEmail for this event.
                            val jsonResponse = JSONObject(jsonObject.toString())
                            val gson = Gson()
                            matchDetail = gson.fromJson(jsonResponse.toString(), UpcomingMatchDetail::class.java)
                            sendEmail(event)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        )
    }

    /**
     * Applies the font span to every title while an action bar exists; before that the plain
     * superclass title is set.
     */
    override fun setTitle(title: CharSequence) {
        if (supportActionBar != null) {
            val s = SpannableString(title)
            s.setSpan(TypefaceSpan(getString(R.string.font_roboto_slab_regular)), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            supportActionBar!!.title = s
            AppUtils.styleActionBarTitle(s.toString(), supportActionBar, this)
        } else {
            super.setTitle(title)
        }
    }

    /**
     * Sends AppUtils.getAndroidId instead of the udid extra. An overs value of -1 becomes 20 for
     * match types that AppUtils.isTheHundred accepts, and 99 for any other. Any other value is
     * used as given: for example, "50" gives 50f, and at 480 the storage estimate becomes 50 * 100
     * / 1024 ≈ 4.88 GB.
     */
    private fun loadUpcomingMatchInfo() {
        ApiClient.request(
            "getUpcomingMatchInfo",
            NorviRexStreaming.component.getUpcomingScorecardInfo(AppUtils.getAndroidId(this), accessToken, matchId),
            object : ApiResponseCallback() {
                override fun onResult(err: ErrorResponse?, response: BaseResponse?) {
                    if (err != null) {
                        AppLogger.log("err $err")
                    } else {
                        try {
                            val jsonObject = response!!.jsonObject
                            if (jsonObject != null) {
                                AppLogger.log("getUpcomingMatchInfo" + jsonObject)
                                val matchType = jsonObject.optString("match_type")
                                val oversTemp = if (jsonObject.optString("overs").equals("-1", true)) {
                                    if (AppUtils.isTheHundred(matchType)) {
                                        "20"
                                    } else {
                                        "99"
                                    }

                                } else {
                                    jsonObject.optString("overs")
                                }
                                // A blank overs value keeps the previous figure, 20 by default.
                                if (!AppUtils.isBlank(oversTemp)) overs = oversTemp.toFloat()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        )
    }
}
