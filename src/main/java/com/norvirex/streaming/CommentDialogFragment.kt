/*
 * Collects a required comment in a custom alert dialog and hands the text to the host activity.
 * onCreateDialog inflates the layout and wires both buttons to onClick. OK validates the field,
 * passes the text to whichever of the two stream-creation activities hosts it, and dismisses;
 * Cancel dismisses and finishes the host. The layout fields are set in onCreateDialog, so onClick
 * and isCommentValid rely on it having run first.
 */
package com.norvirex.streaming

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.norvirex.streaming.android.view.Button
import com.norvirex.streaming.android.view.EditText
import app.ui.AppUtils

class CommentDialogFragment : DialogFragment(), View.OnClickListener {
    lateinit var btnOk: Button
    lateinit var btnCancel: Button
    lateinit var edtReviewMessage: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle)
    }

    /**
     * Returns false and shows a toast when AppUtils.isBlank reports the entered text blank, so OK
     * leaves the dialog open for another try.
     */
    private fun isCommentValid(): Boolean {
        if (AppUtils.isBlank(edtReviewMessage.text.toString())) {
            AppUtils.showToast("Please write comment", activity)
            return false
        }
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onClick(v: View) {
        val activity = activity
        if (activity != null) {
            when (v.id) {
                // If any other activity hosts the dialog, a valid comment is neither delivered nor
                // dismissed, and the dialog simply stays up.
                R.id.btnOk -> if (isCommentValid()) {
                    if (activity is CreateStreamCHChannelActivity) {
                        activity.onCommentEntered(edtReviewMessage.text.toString())
                        dialog!!.dismiss()
                    } else if (activity is CreateStreamOwnChannelActivity) {
                        activity.onCommentEntered(edtReviewMessage.text.toString())
                        dialog!!.dismiss()
                    }
                }

                R.id.btnCancel -> {
                    dialog!!.dismiss()
                    // Cancelling closes the host screen as well as the dialog.
                    requireActivity().finish()
                }

                else -> {}
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().getLayoutInflater()

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val view = inflater.inflate(R.layout.raw_rate_review, null)
        btnOk = view.findViewById<View?>(R.id.btnOk) as Button
        btnCancel = view.findViewById<View?>(R.id.btnCancel) as Button
        edtReviewMessage = view.findViewById<View?>(R.id.edtReviewMessage) as EditText
        btnOk.setOnClickListener(this)
        btnCancel.setOnClickListener(this)

        builder.setView(view)
        return builder.create()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
    }

    companion object {
        private var pendingMessage: String? = null

        /**
         * The message goes into a companion field shared by every instance rather than into the
         * fragment's arguments, so the new fragment itself carries no state.
         */
        fun newInstance(message: String?): CommentDialogFragment {
            val f = CommentDialogFragment()
            setPendingMessage(message)
            return f
        }

        fun setPendingMessage(pendingMessage: String?) {
            Companion.pendingMessage = pendingMessage
        }
    }
}
