/*
 * Presents three streaming destinations plus a help section fetched from the server. Picking a
 * card writes a channel number under "pref_key_channel_number", forwards all of this activity's
 * intent extras to the matching creation screen, starts it and finishes itself, so back navigation
 * from that screen skips this one. At creation the binding is inflated before listeners are set,
 * and accessToken and udid are read from the extras before loadHelpSection sends them with the
 * request. The response fills the help texts and stores the PDF and video media values that the
 * two help buttons open.
 */
package com.norvirex.streaming

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.attrs.AppConstants
import app.logging.AppLogger
import app.network.api.ApiClient
import app.network.api.ApiResponseCallback
import app.setup.AppSetup
import app.ui.AppUtils
import app.ui.PrefsManager
import com.norvirex.streaming.api.response.BaseResponse
import com.norvirex.streaming.api.response.ErrorResponse
import com.norvirex.streaming.databinding.StreamingLandingBinding
import org.json.JSONException

class StreamingLandingActivity: AppCompatActivity() {
    lateinit var binding: StreamingLandingBinding
    private var accessToken:String? = null
    private var udid:String? = null
    private var watchVideoMedia:String = ""
    private var pdfMedia:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = StreamingLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppSetup.initialize(applicationContext)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.elevation = 0.0f
        title = getString(R.string.title_live_streams)
        // The launching intent must carry extras or this throws, and any key read here that is
        // absent gives null.
        accessToken = intent.extras!!.getString("accessToken")
        udid = intent.extras!!.getString("udid")
        setupClickListeners()
        loadHelpSection()
    }

    private fun launchCHChannelActivity(view: View?) {
        // Channel numbers written by the three launchers: 0 for the NorviRex channel, 1 for own
        // channel, 2 for Facebook.
        PrefsManager.open(this, AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 0)
        val intent = Intent(this, CreateStreamCHChannelActivity::class.java)
        // Extras are copied as a whole, so accessToken, udid and anything else passed in reach the
        // next screen unchanged.
        val bundle = getIntent().extras
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
        finish()
    }
    private fun launchFacebookActivity(view: View?) {
        PrefsManager.open(this, AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 2)
        val intent = Intent(this, CreateStreamWithFBActivity::class.java)
        val bundle = getIntent().extras
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
        finish()
    }
    private fun launchOwnChannelActivity(view: View?) {
        PrefsManager.open(this, AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 1)
        val intent = Intent(this, CreateStreamOwnChannelActivity::class.java)
        val bundle = getIntent().extras
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
        finish()
    }

    fun loadHelpSection() {
        val callback: ApiResponseCallback = object : ApiResponseCallback() {
            override fun onResult(error: ErrorResponse?, response: BaseResponse?) {
                if (error != null) {
                    AppLogger.log("get_help_section_detail err $error")
                    // On error the help block is hidden, while a success with no JSON object
                    // leaves its visibility as it was.
                    binding.layoutHelp.visibility = View.GONE
                    return
                }
                AppLogger.log("get_help_section_detail response $response")
                try {
                    val data = response?.jsonObject
                    if(data != null) {
                        // optString yields an empty string for a missing key. A missing
                        // "download_pdf" or "watch_video" object gives null button text and,
                        // through the elvis fallback, an empty media value.
                        binding.tvHelpTitle.text = data.optString("main_title")
                        binding.tvHelpDescription.text = data.optString("description")
                        binding.btnDownloadPdf.text = data.optJSONObject("download_pdf")?.optString("button_text")
                        pdfMedia = data.optJSONObject("download_pdf")?.optString("media") ?: ""

                        binding.btnWatchVideo.text = data.optJSONObject("watch_video")?.optString("button_text")
                        watchVideoMedia = data.optJSONObject("watch_video")?.optString("media") ?: ""
                        binding.layoutHelp.visibility = View.VISIBLE
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        ApiClient.request("get_help_section_detail", NorviRexStreaming.component.getLiveStreamingHelpDetails(udid, accessToken), callback)
    }

    fun setupClickListeners() {
        binding.cardNorviRexChannel.setOnClickListener { launchCHChannelActivity(it) }
        binding.cardFacebook.setOnClickListener { launchFacebookActivity(it) }
        binding.cardOwnChannel.setOnClickListener { launchOwnChannelActivity(it) }
        // Until the help response arrives both media values are empty strings, and the handlers
        // read them at click time, so a click after loading uses the fetched values.
        binding.btnDownloadPdf.setOnClickListener { AppUtils.openUrl(this, pdfMedia) }
        binding.btnWatchVideo.setOnClickListener { AppUtils.openYoutubeVideo(this, watchVideoMedia) }
    }
}
