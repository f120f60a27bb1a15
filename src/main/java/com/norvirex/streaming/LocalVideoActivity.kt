/*
 * Lists the recorded videos for one match and lets the user delete a clip or pass it to a sharing
 * helper. onCreate reads the match id from the intent and sets up the list and its click handling.
 * loadVideos then scans the recordings folder and gives the matching paths to a new adapter. The
 * click handlers index videoPaths with the adapter position, so the list and the adapter must stay
 * in step.
 */
package com.norvirex.streaming

import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import media.LocalVideoAdapter
import app.ui.AppUtils
import androidx.appcompat.app.AppCompatActivity
import com.norvirex.streaming.databinding.LocalVideoBinding
import app.logging.AppLogger
import app.adapter.BaseListAdapter
import app.listener.RecyclerItemClickListener
import java.io.File

class LocalVideoActivity : AppCompatActivity() {
    private lateinit var binding: LocalVideoBinding
    private var adapter: LocalVideoAdapter? = null
    /**
     * loadVideos clears and refills this same list rather than replacing it, and the click
     * handlers read paths from it by position.
     */
    private var videoPaths = ArrayList<String>()
    /**
     * Stays 0 when the intent has no matchId extra, and then only names ending in M_ID-0 are
     * listed.
     */
    private var matchId = 0
    private var title: String? = null
    private var accessToken: String? = null
    private var videoDir: File? = null

    companion object {
        const val PERMISSION_REQUEST_CODE = 6
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LocalVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        matchId = intent.getIntExtra("matchId", 0)
        // The !! means the activity must be started with extras, and without any it throws here.
        title = intent.extras!!.getString("title")
        accessToken = intent.extras!!.getString("accessToken")
        setTitle(getString(R.string.local_video_title))

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setupList()
        loadVideos()
    }

    /**
     * Rebuilds the list from disk on each call: once from onCreate and again after a permission
     * result.
     */
    private fun loadVideos() {

        // Videos are looked up under NorviRexVideo inside the app-specific Pictures directory,
        // where the stream screen records them.
        videoDir = File(
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                .toString() + File.separator + "NorviRexVideo" + File.separator
        )
        // listFiles returns null when the folder is missing or cannot be listed, and the check
        // below then leaves the list empty.
        val files = videoDir!!.listFiles()
        videoPaths.clear()
        if (videoDir!!.canRead() && files != null) {
            AppLogger.log("Files Size: " + files.size)
            for (file in files) {
                // Recorded names end in -M_ID-<matchId>.mp4, so matchId 12 does not pick 120 or 312.
                if (file.nameWithoutExtension.endsWith("M_ID-" + matchId)) {
                    videoPaths.add(file.absolutePath)
                }
                AppLogger.log("FILE NAME " + file.name)
            }
            AppLogger.log("videoList " + videoPaths.size)
        }
        // This runs even when nothing matched, so each call replaces the earlier adapter, with an
        // empty list if needed.
        binding.recyclerView.visibility = View.VISIBLE
        adapter = LocalVideoAdapter(this, videoPaths)
        binding.recyclerView.adapter = adapter
    }

    private fun setupList() {
        val linearLayoutManager = LinearLayoutManager(this)
        // reverseLayout places later entries of videoPaths above earlier ones, and click positions
        // stay indices into videoPaths.
        linearLayoutManager.reverseLayout = true
        linearLayoutManager.stackFromEnd = true
        binding.recyclerView.setLayoutManager(linearLayoutManager)
        // The handler tells the row's delete and share buttons apart by view id, and other child
        // views do nothing.
        binding.recyclerView.addOnItemTouchListener(object : RecyclerItemClickListener() {
            override fun onItemChildClick(
                baseAdapter: BaseListAdapter<*, *>?,
                v: View?,
                position: Int
            ) {
                super.onItemChildClick(baseAdapter, v, position)
                if (v != null && v.id == R.id.btnDelete) {
                    // The file is touched only after the user confirms with the positive button,
                    // and the negative button just closes the dialog.
                    val clickListener =
                        DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    dialog.dismiss()
                                    // position is the one captured at click time. The file is
                                    // deleted before its path leaves videoPaths, the adapter's list.
                                    val videoFile = File(videoPaths.get(position))
                                    videoFile.delete()
                                    adapter?.removeItem(position)
                                }
                                DialogInterface.BUTTON_NEGATIVE -> {
                                    dialog.dismiss()
                                }
                            }
                        }
                    AppUtils.showCustomAlertDialog(
                        this@LocalVideoActivity,
                        getString(R.string.delete_video),
                        getString(R.string.are_you_sure_delete_video_local),
                        getString(R.string.yes),
                        getString(R.string.no),
                        clickListener,
                        true
                    )
                } else if (v != null && v.getId() == R.id.btnShare) {
                    // Here both buttons act: positive passes the clip's path to the YouTube helper
                    // and negative to the Facebook helper. Any other button code shares nothing.
                    val clickListener =
                        DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    dialog.dismiss()
                                    AppUtils.shareVideoToYoutube(
                                        this@LocalVideoActivity,
                                        videoPaths[position]
                                    )
                                }
                                DialogInterface.BUTTON_NEGATIVE -> {
                                    dialog.dismiss()
                                    AppUtils.shareVideoToFacebook(
                                        this@LocalVideoActivity,
                                        videoPaths[position]
                                    )
                                }
                            }
                        }
                    AppUtils.showCustomAlertDialog(
                        this@LocalVideoActivity,
                        getString(R.string.upload_video),
                        getString(R.string.upload_video_msg),
                        (getString(R.string.youtube)),
                        (getString(R.string.facebook)),
                        clickListener,
                        true
                    )
                }
            }

            // Long presses on a row do nothing.
            override fun onItemLongClick(
                baseAdapter: BaseListAdapter<*, *>?,
                v: View?,
                position: Int
            ) {
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onCreate closes this screen, and every item still goes on to
            // the default handling.
            android.R.id.home -> finish()

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result for request code 6 triggers a reload, whether or not grantResults shows the
        // permission as granted.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            AppLogger.log("grand permissions " + grantResults.size)
            loadVideos()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
