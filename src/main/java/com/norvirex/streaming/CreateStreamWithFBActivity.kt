/*
 * Lets a user sign in to Facebook, create a live video on their own profile or on one of their
 * pages through the Graph API, and then launch the streaming screen with that video's secure RTMP
 * URL. Control runs from the continue and start buttons to fetchFacebookAccounts, then either to
 * the pages dialog and onFacebookPageSelected or straight to createLiveVideo, then to
 * createPageLiveVideo or createLiveVideo, then requestStreamPermissions, the format dialog, and
 * finally startStreamWithFormat and launchStreamingActivity. Each step stores its result in fields
 * such as streamUrl, videoId, selectedFacebookPage and resolution, and later steps read them. An
 * AccessTokenTracker closes the screen whenever the token is cleared or expires. The channel
 * dialog can hand the same intent extras to one of the other stream screens instead.
 */
package com.norvirex.streaming

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvirex.norvirex.model.MobileStreamTheme
import com.norvirex.streaming.api.response.BaseResponse
import com.norvirex.streaming.api.response.ErrorResponse
import com.norvirex.streaming.model.FacebookPage
import com.norvirex.streaming.model.FilterModel
import com.norvirex.streaming.model.Summary
import com.norvirex.streaming.model.UpcomingMatchDetail
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.LoginStatusCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import app.attrs.AppConstants
import app.attrs.FormatSelectionDialog
import app.database.BallStatisticsDbHelper
import com.norvirex.streaming.databinding.ActivityCreateStreamWithFbBinding
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import listeners.InsightsFilter
import app.logging.AppLogger
import app.network.api.ApiClient
import app.network.api.ApiResponseCallback
import org.json.JSONException
import org.json.JSONObject
import app.ui.AppUtils
import app.ui.PrefsManager

/**
 * Implements InsightsFilter so the channel dialog's choice comes back through onFilterSelected.
 * The suppression covers deprecated calls used here, such as startActivityForResult and the
 * one-argument getParcelableExtra.
 */
@Suppress("DEPRECATION")
class CreateStreamWithFBActivity : AppCompatActivity(), InsightsFilter {
    /**
     * Both live-video creators store their new dialog here, and their Graph callbacks dismiss
     * whichever dialog was stored last.
     */
    private var progressDialog: Dialog? = null
    /**
     * Created in onCreate before the login button registers its callback. onActivityResult
     * forwards every result to it, so it must exist before any result can arrive.
     */
    private lateinit var callbackManager: CallbackManager
    private var loginManager: LoginManager? = null

    /**
     * Values from matchId down to purchasedPlanInning are read from the launching intent's extras
     * in onCreate. Most of them are passed on to the streaming screen.
     */
    private var matchId = 0

    private var userId = 0
    private var userName: String? = null
    private var accessToken: String? = null
    private var udid: String? = null
    private var matchName: String? = null
    private var matchDesc: String? = null
    private var transactionId = 0
    private var currentInning = 0
    private var purchasedPlanInning = 0
    /**
     * Created on first use and rebuilt on every call to populateChannelFilters, so each dialog
     * shows the current preference.
     */
    private var channelFilters: ArrayList<FilterModel>? = null

    /**
     * Passed to startActivityForResult when the streaming screen starts. In onActivityResult, the
     * parameter of the same name hides this field.
     */
    private val requestCode = 4
    /**
     * Holds the id of the live video that the Graph API returned. It is sent on as extra_video_id.
     */
    private var videoId = ""

    /**
     * These five permission names are given to the login button in onCreate.
     */
    private val emailPermission = "email"
    private val publishVideoPermission = "publish_video"
    private val managePagesPermission = "manage_pages"
    private val pagesReadEngagementPermission = "pages_read_engagement"
    private val pagesManagePostsPermission = "pages_manage_posts"
    /**
     * Stays 1 when the intent has no extra_is_official.
     */
    private var isOfficial = 1
    /**
     * Rebuilt only when the accounts response lists at least one page. Entry 0 is then the user's
     * own profile and the pages follow, and onFacebookPageSelected relies on that order.
     */
    private var facebookPages = ArrayList<FacebookPage>()

    /**
     * Set by startStreamWithFormat. It is read both by the streaming intent and by the email
     * report.
     */
    private var resolution = ""
    /**
     * The runtime check asks about all three permissions together, and the format dialog opens
     * only once all of them are held.
     */
    private val permissions = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA,
        Manifest.permission.INTERNET
    )
    /**
     * Holds the page that the live video was created on, or null for a profile video. It is
     * forwarded as extra_facebook_page.
     */
    private var selectedFacebookPage: FacebookPage? = null
    /**
     * Optional; it is forwarded only when the intent carried one.
     */
    private var mobileStreamTheme: MobileStreamTheme? = null
    /**
     * Filled by fetchMatchScoreDetail and read by sendEmailRequest to find the current innings
     * score.
     */
    private var matchDetail: UpcomingMatchDetail? = null
    /**
     * Stopped in onDestroy so it no longer reacts after the screen is gone.
     */
    private var accessTokenTracker: AccessTokenTracker? = null
    private lateinit var binding: ActivityCreateStreamWithFbBinding

    /**
     * Issues a GET to /{userId}/accounts with the current token; the argument supplies only the
     * user id. With two pages, the list becomes the profile plus two pages, three entries in all,
     * and the picker dialog opens. With no pages on a first call the list stays empty, so the
     * profile video is created directly.
     */
    private fun fetchFacebookAccounts(accessToken: AccessToken?) {
        val request = GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/${accessToken?.userId}/accounts",
            null,
            HttpMethod.GET,
            { response ->
                AppLogger.log("Response Account Detail erro${response.error}")
                // A missing raw body counts as a failed login. Clearing the token lets the tracker
                // set up in onCreate log out and close the screen.
                if(response.rawResponse != null) {
                    val accountsArray = JSONObject(response.rawResponse).optJSONArray("data")
                    if (accountsArray != null && accountsArray.length() > 0) {
                        val gson = Gson()
                        facebookPages.clear()
                        // The profile entry is built from the user id, so it can be told apart
                        // from pages by its position alone.
                        facebookPages.add(FacebookPage("My FB Profile", accessToken?.userId))
                        for (i in 0 until accountsArray.length()) {
                            val page = gson.fromJson(
                                accountsArray.getJSONObject(i).toString(),
                                FacebookPage::class.java
                            )
                            facebookPages.add(page)
                        }
                    }
                    // More than one entry means at least one page exists, so the user has a real
                    // choice.
                    if (facebookPages.size > 1) {
                        showFacebookPagesDialog()
                    } else {
                        createLiveVideo(AccessToken.getCurrentAccessToken())
                    }
                } else {
                    AppUtils.showToast(getString(R.string.error_fb_login_errror),this)
                    AccessToken.setCurrentAccessToken(null)
                }
            }
        )
        request.executeAsync()
    }

    /**
     * Below Marshmallow, or when every permission is already held, the flow skips straight to the
     * format dialog with eventType 2. Otherwise an explanation dialog is shown, and only its
     * action button triggers the system request.
     */
    private fun requestStreamPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.hasPermissions(
                this,
                *permissions
            )
        ) {
            val permissionClickListener = View.OnClickListener {
                if (it.id == R.id.btnAction) {
                    requestPermissions(permissions, permissionRequestCode)
                }
            }
            AppUtils.showNewAlertDialog(this, R.drawable.microphone_camera_files, getString(R.string.permission_title), getString(R.string.stream_permission_msg, userName), getString(R.string.ok_allow), "", permissionClickListener, false)
        } else {
            showEventTypeDialog(2)
        }
    }

    /**
     * Posts to /{userId}/live_videos with status LIVE_NOW and the privacy object
     * {"value":"EVERYONE"} placed in the query string. The title and description come from the
     * intent extras.
     */
    private fun createLiveVideo(accessToken: AccessToken?) {
        progressDialog = AppUtils.showCustomProgressDialog(this, true)

        val jsonObject = JSONObject()
        jsonObject.put("value", "EVERYONE")

        val request = GraphRequest.newPostRequest(
            accessToken,
            "/${accessToken?.userId}/live_videos?status=LIVE_NOW&privacy=$jsonObject",
            JSONObject().put("title", "$matchName").put("description", "$matchDesc"),
            { response ->

                AppLogger.log("Response ${response.error}")

                // Dismissed before the branch so the spinner closes on both success and error.
                AppUtils.dismissDialogSafely(progressDialog)

                if (response.error == null) {
                    response.getJSONObject()?.run {
                        // The START_STREAMING email is sent once the score lookup finishes, and
                        // also when the lookup fails. At this point resolution still holds
                        // whatever startStreamWithFormat last stored, so it is empty for the first
                        // stream on this screen.
                        fetchMatchScoreDetail("START_STREAMING")
                        // Written to the companion field, and launchStreamingActivity reads it
                        // from there later.
                        streamUrl = optString("secure_stream_url")
                        videoId = optString("id")
                        // Null marks this as a profile stream, so the streaming screen gets no
                        // page.
                        selectedFacebookPage = null
                        requestStreamPermissions()
                    }
                }else{
                    // Keeps the error's text from the errorMessage: label onward and then removes
                    // the label. For example, "...errorMessage: Invalid token}" becomes " Invalid
                    // token}".
                    val errorMessage = response.error.toString()
                    val actualErrorMessage = errorMessage.substring(errorMessage.indexOf("errorMessage:"))
                    AppUtils.showToast(actualErrorMessage.replace("errorMessage:",""),this)
                }
            }
        )
        request.executeAsync()
    }

    /**
     * Builds a token that pairs the page's own access token with the app id, user id and
     * permission sets of the user's token, then posts to /{pageId}/live_videos. Unlike
     * createLiveVideo, it sends no START_STREAMING email.
     */
    private fun createPageLiveVideo(accessToken: AccessToken?, facebookPage: FacebookPage?) {
        val pageAccessToken = AccessToken(
            facebookPage?.accessToken!!,
            accessToken?.applicationId!!,
            accessToken?.userId!!,
            accessToken?.permissions,
            accessToken?.declinedPermissions,
            null,
            null,
            null,
            null,
            null
        )

        progressDialog = AppUtils.showCustomProgressDialog(this, true)

        val jsonObject = JSONObject()
        jsonObject.put("value", "EVERYONE")

        val request = GraphRequest.newPostRequest(
            pageAccessToken,
            "/${facebookPage?.id}/live_videos?status=LIVE_NOW&privacy=$jsonObject",
            JSONObject().put("title", "$matchName").put("description", "$matchDesc"),
            { response ->

                AppLogger.log("Response ${response.error}")

                AppUtils.dismissDialogSafely(progressDialog)

                if (response.error == null) {
                    val liveVideo = response.getJSONObject()
                    // Set before the body is read, so the page is remembered even if the body is
                    // null.
                    selectedFacebookPage = facebookPage
                    liveVideo?.run {
                        streamUrl = optString("secure_stream_url")
                        videoId = optString("id")
                        requestStreamPermissions()
                    }
                }else{
                    val errorMessage = response.error.toString()
                    val actualErrorMessage = errorMessage.substring(errorMessage.indexOf("errorMessage:"))
                    AppUtils.showToast(actualErrorMessage.replace("errorMessage:",""),this)
                }
            }
        )
        request.executeAsync()
    }

    /**
     * Forwarding here is what lets the login button's registered callback see the Facebook login
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    // The answer to requestStreamPermissions: once every permission is granted, the flow goes on
    // to the format dialog, as it does when they were already held.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Starts the format dialog only when this request code matches and every permission is now
        // held. If any permission is denied, nothing happens.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode && AppUtils.hasPermissions(this, *this.permissions)) {
            showEventTypeDialog(2)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FacebookSdk.sdkInitialize(applicationContext)
        binding = ActivityCreateStreamWithFbBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setElevation(0.0f)
        setTitle(getString(R.string.title_live_streams))

        val extras = intent.extras!!
        matchId = extras.getInt("matchId")
        isOfficial = extras.getInt("extra_is_official",1)
        userId = extras.getInt("userId")
        userName = extras.getString("userName")
        accessToken = extras.getString("accessToken")
        udid = extras.getString("udid")
        matchName = extras.getString("matchName")

        AppLogger.log("matchName $matchName")
        matchDesc = extras.getString("matchDesc")
        transactionId = extras.getInt("extra_transaction_id")
        currentInning = extras.getInt("current_inning")

        purchasedPlanInning = extras.getInt("extra_streaming_purchased_plan_inning")
        // The theme is optional and stays null when the extra is absent.
        if (intent.hasExtra("extra_mobile_stream_theme")) {
            mobileStreamTheme =
                intent.getParcelableExtra("extra_mobile_stream_theme")
            AppLogger.log("mobileStreamTheme ${mobileStreamTheme?.name}")

        }
        callbackManager = CallbackManager.Factory.create()

        // The permissions must be set before the user taps the button, because login asks for
        // exactly this set.
        binding!!.loginButton.setPermissions(
            setOf(
                emailPermission,
                managePagesPermission,
                publishVideoPermission,
                pagesReadEngagementPermission,
                pagesManagePostsPermission
            )
        )
        // An active token hides the login button and shows the logged-in panel. The login callback
        // and retrieveLoginStatus below repeat these same three steps.
        if (AccessToken.isCurrentAccessTokenActive()) {
            binding!!.loginButton.setVisibility(View.GONE)
            binding!!.layoutLoggedIn.root.setVisibility(View.VISIBLE)
            binding!!.layoutLoggedIn.tvMessage.setText(getString(R.string.no_stream_msg_fb))

        } else {
            binding!!.loginButton.setVisibility(View.VISIBLE)
            binding!!.layoutLoggedIn.root.setVisibility(View.GONE)
        }
        binding!!.loginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult?> {
            override fun onSuccess(loginResult: LoginResult?) {
                AppLogger.log("loginResult ${loginResult?.accessToken?.userId}")
                AppLogger.log("loginResult granted permissions${loginResult?.recentlyGrantedPermissions}")
                AppLogger.log("loginResult deny permissions${loginResult?.recentlyDeniedPermissions}")

                loginManager = LoginManager.getInstance()

                // Denied permissions are only logged, and the flow goes on whatever was refused.
                if (loginResult?.recentlyDeniedPermissions?.size!! > 0) {
                    AppLogger.log("Again permission")
                }

                if (AccessToken.isCurrentAccessTokenActive()) {

                    binding!!.loginButton.setVisibility(View.GONE)
                    binding!!.layoutLoggedIn.root.setVisibility(View.VISIBLE)
                    binding!!.layoutLoggedIn.tvMessage.setText(getString(R.string.no_stream_msg_fb))
                }
            }

            override fun onCancel() {
                AppLogger.log("onCancel ")
            }

            override fun onError(exception: FacebookException) {
                exception.printStackTrace()
                AppLogger.log("exception ${exception.message}")
            }
        })

        // Both buttons start the same account lookup with whichever token is current at the time
        // of the click.
        binding!!.btnContinue.setOnClickListener {
            fetchFacebookAccounts(AccessToken.getCurrentAccessToken())
        }

        binding!!.layoutLoggedIn.btnStart.setOnClickListener {
            fetchFacebookAccounts(AccessToken.getCurrentAccessToken())
        }

        // Colours the "change" part of the channel text green, which shows the user where to tap.
        val changeChannelText = AppUtils.highlightSubstring(getString(R.string.current_facebook_channel),getString(R.string.change),
            ContextCompat.getColor(this,R.color.green_background_color),1.0f
        )
        binding!!.tvChangeChannel.setText(changeChannelText)

        binding!!.tvChangeChannel.setOnClickListener {
            showChannelDialog()
        }

        // Asks the SDK for an existing login. On success, the same panel swap is made as for a
        // fresh login.
        LoginManager.getInstance().retrieveLoginStatus(this, object :
            LoginStatusCallback {
            override fun onCompleted(accessToken: AccessToken) {
                if (AccessToken.isCurrentAccessTokenActive()) {

                    binding!!.loginButton.setVisibility(View.GONE)
                    binding!!.layoutLoggedIn.root.setVisibility(View.VISIBLE)
                    binding!!.layoutLoggedIn.tvMessage.setText(getString(R.string.no_stream_msg_fb))

                }
            }

            override fun onError(exception: Exception) {
                // No access to current access token
            }

            override fun onFailure() {
            }
        })

        // Logs out and closes the screen once the access token is gone or expired; tracks until
        // onDestroy
        accessTokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(
                oldAccessToken: AccessToken?,
                currentAccessToken: AccessToken?
            ) {
                if (currentAccessToken == null || currentAccessToken.isExpired) {
                    val prefManager = PrefsManager.open(this@CreateStreamWithFBActivity, AppConstants.PREFS_NAME)
                    // The channel choice is reset to 0, so the next channel dialog highlights the
                    // NorviRex channel instead of Facebook.
                    prefManager.putInt("pref_key_channel_number", 0)
                    LoginManager.getInstance().logOut()
                    AccessToken.setCurrentAccessToken(null)
                    finish()
                }
            }

        }

        // The list is laid out vertically and not reversed.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding!!.recyclerView.layoutManager = linearLayoutManager

        // Runs on every creation, which includes recreation after a configuration change.
        enableWebTicker()

    }

    /**
     * Logout shows only while a token is active. Sync shows only when the local database holds
     * ball videos for this match, and onResume forces this check to run again.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.create_event_main, menu)
        val actionLogout = menu.findItem(R.id.menu_logout)
        val menuChangeChannelItem = menu.findItem(R.id.menu_change_channel)
        val menuVideoUploadItem = menu.findItem(R.id.menu_sync)
        val menuVideoListItem = menu.findItem(R.id.menu_local_video)
        actionLogout.isVisible = AccessToken.isCurrentAccessTokenActive()
        menuVideoListItem.isVisible = true
        menuVideoUploadItem.isVisible = BallStatisticsDbHelper(this).getBallVideos(matchId).size>0

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each case starts a screen with the same matchId, title and app token, or opens the channel
     * dialog, or clears the Facebook token.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }

            R.id.menu_local_video -> {
                val intent = Intent(this, LocalVideoActivity::class.java)
                intent.putExtra("matchId", matchId)
                intent.putExtra("title", matchName)
                intent.putExtra("accessToken", accessToken)
                startActivity(intent)
            }

            R.id.menu_sync -> {
                val intent = Intent(this, VideoListActivity::class.java)
                intent.putExtra("matchId", matchId)
                intent.putExtra("title", matchName)
                intent.putExtra("accessToken", accessToken)
                startActivity(intent)

            }

            R.id.menu_change_channel -> {
                showChannelDialog()
            }
            R.id.menu_logout -> {
                // Clearing the token fires the tracker, which logs out, resets the channel
                // preference and finishes the screen.
                AccessToken.setCurrentAccessToken(null)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        accessTokenTracker?.stopTracking()
        super.onDestroy()
    }

    /**
     * Invalidating makes onCreateOptionsMenu run again, so the logout and sync items reflect the
     * state on each return to this screen.
     */
    override fun onResume() {
        super.onResume()
        this.invalidateOptionsMenu()
    }

    /**
     * Opens the format picker with the event type and match id as arguments. It uses the same
     * fragment tag as the other dialogs here.
     */
    private fun showEventTypeDialog(eventType : Int): Unit {
        val alertDialogFragmentStreaming = FormatSelectionDialog.newInstance()
        val bundle = Bundle()
        bundle.putInt("eventType",eventType)
        bundle.putInt("match_id",matchId)
        alertDialogFragmentStreaming.arguments = bundle

        alertDialogFragmentStreaming.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        alertDialogFragmentStreaming.isCancelable = true
        alertDialogFragmentStreaming.show(supportFragmentManager, "fragment_alert")
    }

    override fun onStart() {
        super.onStart()
        val accessToken = AccessToken.getCurrentAccessToken()
        val isLoggedIn = accessToken != null && !accessToken.isExpired
    }
    /**
     * Rebuilds the options first, then marks the stored channel number as selected. That number
     * indexes the list in populateChannelFilters order.
     */
    private fun showChannelDialog() {
        populateChannelFilters()
        val filterDialog =FilterDialogFragment.newInstance()
        filterDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        val bundle = Bundle()
        bundle.putString("dialog_title",  getString(R.string.change_channel))
        bundle.putString("filterType", "")
        bundle.putParcelableArrayList("filter_data",
            channelFilters
        )
        val prefManager = PrefsManager.open(this, AppConstants.PREFS_NAME)
        val channelNumber = prefManager.getInt("pref_key_channel_number")
        bundle.putInt("selectedFilter", channelNumber)
        filterDialog.arguments = bundle
        filterDialog.isCancelable = true
        filterDialog.show(supportFragmentManager, "fragment_alert")
    }

    /**
     * Passes the profile-first list, so the position of the user's pick matches the index in
     * facebookPages.
     */
    private fun showFacebookPagesDialog() {
        val pageDialog =   FacebookPageFilterDialog.newInstance()
        pageDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        val bundle = Bundle()
        bundle.putString("dialog_title",  getString(R.string.where_to_stream))
        bundle.putParcelableArrayList("filter_data",
            facebookPages
        )
        pageDialog.arguments = bundle
        pageDialog.isCancelable = true
        pageDialog.show(supportFragmentManager, "fragment_alert")
    }

    /**
     * Position 0 is the profile entry that fetchFacebookAccounts added first, and any higher
     * position is a page. For example, position 2 posts to the second page, using that page's
     * token.
     */
    fun onFacebookPageSelected(position: Int, facebookPage: FacebookPage?) {
        if (position > 0) {
            createPageLiveVideo(AccessToken.getCurrentAccessToken(), facebookPage)
        } else {
            createLiveVideo(AccessToken.getCurrentAccessToken())
        }
    }

    /**
     * Positions follow the order of populateChannelFilters: 0 is the NorviRex channel and 1 is
     * your own channel. -1 opens the learn-more page. Any other position, such as 2 for the
     * Facebook profile, does nothing because this screen already is that choice.
     */
    override fun onFilterSelected(pos: Int?, channelName: String?) {
        when (pos){
            1 ->{
                val prefManager = PrefsManager.open(this, AppConstants.PREFS_NAME)
                prefManager.putInt("pref_key_channel_number", pos)
                val intent = Intent(this, CreateStreamOwnChannelActivity::class.java)

                // All of the original extras are passed on unchanged, so the next screen gets the
                // same match and user data. This screen then finishes.
                val extras = this.getIntent().getExtras()
                intent.putExtras(extras!!)
                startActivity(intent)
                finish()
            }
            0 ->{
                val prefManager = PrefsManager.open(this, AppConstants.PREFS_NAME)
                prefManager.putInt("pref_key_channel_number", pos)
                val intent = Intent(this, CreateStreamCHChannelActivity::class.java)

                val extras = this.getIntent().getExtras()
                intent.putExtras(extras!!)
                startActivity(intent)
                finish()
            }
            -1 ->{

              AppUtils.openUrl(this,getString(R.string.learn_more_youtube_chennal))
            }

        }

    }

    /**
     * Order matters, because onFilterSelected and the stored channel number use these positions.
     * The Facebook profile entry, position 2, is added only while key_enable_facebook_streaming is
     * true, and that flag defaults to true.
     */
    private fun populateChannelFilters() {
        if (channelFilters == null)
            channelFilters = ArrayList()
        channelFilters?.let { channelFilters ->
            channelFilters.clear()
            channelFilters.add(FilterModel(getString(R.string.norvirex_channel), true))
            channelFilters.add(FilterModel(getString(R.string.your_channel), false))
            val prefManager = PrefsManager.open(this, AppConstants.PREFS_NAME)

            if(prefManager.getBoolean("key_enable_facebook_streaming", true)) {
                channelFilters.add(FilterModel(getString(R.string.your_facebook_profile), false))
            }
        }
    }

    /**
     * Only logs the outcome; a failure is not shown to the user.
     */
    class WebTickerCallback : ApiResponseCallback() {
        override fun onResult(error: ErrorResponse?, response: BaseResponse?) {
            if (error != null) {
                AppLogger.log("enable web ticker err $error")
                return
            }
            AppLogger.log("enable web ticker response $response")
        }
    }

    /**
     * Sends only the match id, with the app's udid and access token.
     */
    private fun enableWebTicker() {
        AppLogger.log("Match Id  $matchId")
        val request = JsonObject()
        request.addProperty("match_id", matchId)
        AppLogger.log("web ticker enable request $request")
        ApiClient.request("email_send", NorviRexStreaming.component.enableMatchTickerYoutubeOwnChannel(udid, accessToken, request), WebTickerCallback())
    }

    /**
     * Logs the email API's outcome and nothing else.
     */
    class EmailSendCallback : ApiResponseCallback() {
        override fun onResult(error: ErrorResponse?, response: BaseResponse?) {
            if (error != null) {
                AppLogger.log("email_send err $error")
                return
            }
            AppLogger.log("email_send response $response")
        }
    }
    //send email api call
    private fun sendEmailRequest(event:String){

        var score:String?
        var over:String?

        AppLogger.log("Match Id  $matchId")
        var summary: Summary? = null
        matchDetail?.let { upcomingMatchDetail ->
            for (i in upcomingMatchDetail.teamAScore.innings.indices) {
                if (upcomingMatchDetail.currentInning == upcomingMatchDetail.teamAScore.innings[i].inning) {
                    summary = upcomingMatchDetail.teamAScore.innings[i].summary
                    break
                }
            }

            if (summary == null) {
                for (i in upcomingMatchDetail.teamBScore.innings.indices) {
                    if (upcomingMatchDetail.currentInning == upcomingMatchDetail.teamBScore.innings[i].inning) {
                        summary = upcomingMatchDetail.teamBScore.innings[i].summary
                        break
                    }
                }
            }
        }
        if (summary != null) {
             score = summary!!.score
             over = summary!!.over
        }else{
             score = ""
             over = ""
        }
        val request = JsonObject()
        request.addProperty("match_id", matchId)
        request.addProperty("event", event)
        // The connection type comes from AppUtils.getNetworkType at the moment of sending.
        request.addProperty("connection_type", AppUtils.getNetworkType(this))
        request.addProperty("resolution", resolution)
        request.addProperty("score", score)
        request.addProperty("overs", over)

        AppLogger.log("send email request $request")
        ApiClient.request("email_send", NorviRexStreaming.component.sendReportInMail(udid, accessToken, request), EmailSendCallback())

    }
    //api match score
    private fun fetchMatchScoreDetail(event: String) {
        // On an API error, the email is still sent using whatever matchDetail was stored before.
        // On success, the detail is parsed and stored before the email is sent. If parsing throws
        // JSONException, no email is sent.
        ApiClient.request("get_match_score_detail", NorviRexStreaming.component.getUpcomingScorecard(udid, accessToken, matchId.toString()), object : ApiResponseCallback() {
            override fun onResult(error: ErrorResponse?, response: BaseResponse?) {
                if (error != null) {
                    AppLogger.log("get_match_score_detail err $error")
                    sendEmailRequest(event)
                    return
                }
                // The Gson tree is turned into a string, round-tripped through org.json, and then
                // parsed by Gson into UpcomingMatchDetail.
                val element = response!!.data as JsonObject
                AppLogger.log("get_match_score_detail jsonObject $element")

                try {
                    val jsonObject = JSONObject(element.toString())
                    val gson = Gson()
                    val matchDetail = gson.fromJson(jsonObject.toString(), UpcomingMatchDetail::class.java)
                    setMatchDetail(matchDetail)
                    //send email
                    sendEmailRequest(event)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }
    private fun setMatchDetail(matchDetail: UpcomingMatchDetail?) {
        this.matchDetail = matchDetail
    }


    /**
     * The public entry point for the chosen video format. Storing the format first means both the
     * streaming intent and any later email carry it.
     */
    fun startStreamWithFormat(videoFormat: String) {
        resolution = videoFormat
        launchStreamingActivity()
    }

    /**
     * Copies the values gathered by the earlier steps into one intent. The stream id and stream
     * name are always sent empty.
     */
    private fun launchStreamingActivity(): Unit {
        // STREAMING_TYPE 2 selects the web ticker streaming screen; any other value uses the plain
        // one.
        val intent = if (AppConstants.STREAMING_TYPE == 2 ){
            Intent(applicationContext, StreamingWebTickerActivity::class.java)
        } else{
            Intent(applicationContext, StreamingActivity::class.java)
        }

        intent.putExtra("rtmpUrl", streamUrl)
        intent.putExtra("extra_video_id", videoId)
        intent.putExtra("extra_stream_id", "")
        intent.putExtra("matchId", matchId)
        intent.putExtra("userId", userId)
        intent.putExtra("userName", userName)
        intent.putExtra("accessToken", accessToken)
        intent.putExtra("matchName", matchName)
        intent.putExtra("matchDesc", matchDesc)
        intent.putExtra("extra_stream_resolution", resolution)
        intent.putExtra("udid", udid)
        intent.putExtra("extra_stream_name", "")
        intent.putExtra("extra_is_official", isOfficial)
        intent.putExtra("extra_transaction_id", transactionId)
        intent.putExtra("extra_facebook_page", selectedFacebookPage)

        mobileStreamTheme?.let {
            intent.putExtra("extra_mobile_stream_theme", it)
        }
        // Started for a result with request code 4. Here, onActivityResult only forwards results
        // to the Facebook callback manager.
        startActivityForResult(intent, requestCode)
    }


    /**
     * streamUrl lives in the companion, so it is one value shared by every instance of this
     * activity. The latest successful create call overwrites it.
     */
    companion object {
        var streamUrl = ""

        /**
         * Matched in onRequestPermissionsResult to recognise the answer to this screen's
         * permission request.
         */
        private const val permissionRequestCode = 6
        const val requestCodeAlt = 9

    }
}
