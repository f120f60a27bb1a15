/*
 * Shows a dialog listing Facebook pages passed in through fragment arguments and reports the
 * confirmed choice to the hosting activity. The view binding lives only between onCreateView and
 * onDestroyView. In between, onViewCreated reads the "dialog_title" and "filter_data" arguments,
 * builds the list through setupPageList and wires the buttons. Row taps go to the adapter's
 * toggleSelection, and confirm passes the adapter's selectedIndex and selectedPage to
 * CreateStreamWithFBActivity before dismissing. The sign-in and login buttons forward to confirm,
 * while cancel and close only dismiss.
 */
package com.norvirex.streaming

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BaseListAdapter
import app.attrs.FacebookPageAdapter
import app.listener.RecyclerItemClickListener
import com.norvirex.streaming.databinding.FilterDialogBinding
import com.norvirex.streaming.model.FacebookPage

class FacebookPageFilterDialog : DialogFragment() {
    companion object {
        fun newInstance(): FacebookPageFilterDialog {
            return FacebookPageFilterDialog()
        }
    }

    private var binding: FilterDialogBinding? = null
    private var filterAdapter: FacebookPageAdapter? = null
    /**
     * Stays an empty list unless both argument keys are present, and becomes null if "filter_data"
     * holds no parcelable list, in which case setupPageList builds nothing.
     */
    private var facebookPages:ArrayList<FacebookPage>? = ArrayList()
    var dialogTitle:String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // DialogFragment has already created the dialog before onCreateView, so the window exists
        // here, and the transparent background lets the inflated layout draw its own edges.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding = FilterDialogBinding.inflate(inflater,container,false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding destroyed views, and later
        // binding?. calls then do nothing.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.layoutOptions.visibility = View.GONE
        if (arguments != null) {
            // Both keys are required, and with either one missing the title and list stay
            // untouched while the listeners below are still attached.
            if(arguments!!.containsKey("dialog_title") && arguments!!.containsKey("filter_data")) {
                dialogTitle = requireArguments().getString("dialog_title", "")
                @Suppress("DEPRECATION")
                facebookPages = requireArguments().getParcelableArrayList("filter_data")

                binding?.tvTitle?.text = dialogTitle
                setupPageList()
            }
        }
        updateViewState(0)
        binding?.rvPages!!.addOnItemTouchListener(object : RecyclerItemClickListener() {
            override fun onItemLongClick(
                adapter: BaseListAdapter<*, *>?,
                view: View?,
                position: Int
            ) {
                super.onItemLongClick(adapter, view, position)
            }

            override fun onItemClick(adapter: BaseListAdapter<*, *>, view: View, position: Int) {
                filterAdapter!!.toggleSelection(position)
            }
        })
        binding?.btnCancel?.setOnClickListener { v: View -> onCancelClick(v) }
        binding?.btnConfirm?.setOnClickListener { v: View -> onConfirmClick(v) }
        binding?.btnSignIn?.setOnClickListener { v: View -> onFacebookSignInClick(v) }
        binding?.btnFacebookLogin?.setOnClickListener { v: View -> onFacebookLoginClick(v) }
        binding?.btnClose?.setOnClickListener { v: View -> onCloseClick(v) }
    }
    private fun onCancelClick(view: View) {
        dialog!!.dismiss()
    }

    private fun onConfirmClick(view: View) {
        val activity = activity
        // Only a CreateStreamWithFBActivity host receives the choice, and with any other host, or
        // none, the dialog still dismisses without reporting.
        if (activity != null && activity is CreateStreamWithFBActivity) {
            activity.onFacebookPageSelected(filterAdapter!!.selectedIndex, filterAdapter!!.selectedPage)
        }
        dialog!!.dismiss()
    }

    private fun onFacebookSignInClick(view: View) {
        // Forwards the click to the confirm button
        binding?.btnConfirm?.callOnClick()
    }

    private fun onFacebookLoginClick(view: View) {
        // Forwards the click to the confirm button
        binding?.btnConfirm?.callOnClick()
    }

    private fun onCloseClick(view: View) {
        dialog!!.dismiss()
    }

    /**
     * Adds the fragment with a plain commit, and any exception from building or committing the
     * transaction is printed and not rethrown, so callers see no failure.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every call leaves the same state, with the cancel, sign-in and login buttons and the login
     * layout hidden and the content layout shown.
     */
    private fun updateViewState(id: Int) {
        if (binding != null) {
            binding!!.btnCancel.visibility = View.GONE
            binding!!.btnSignIn.visibility = View.GONE
            binding!!.btnFacebookLogin.visibility = View.GONE
            binding!!.layoutLogin.visibility = View.GONE
            binding!!.layoutContent.visibility = View.VISIBLE

        }
    }
    private fun setupPageList() {
        val context = activity
        if (context != null) {
            facebookPages?.let {
                binding!!.rvPages.layoutManager = LinearLayoutManager(
                    context, RecyclerView.VERTICAL, false
                )
                filterAdapter =
                    FacebookPageAdapter(context, R.layout.raw_filter_radio, it)
                // Index 0 is passed to toggleSelection before the adapter is attached to the list.
                filterAdapter!!.toggleSelection(0)
                binding?.rvPages!!.adapter = filterAdapter
                // updateViewState runs once for each page whose isCheck flag is set, with that
                // page's index, on top of the call made from onViewCreated.
                for (i in it.indices) {
                    val item:FacebookPage = it.get(i)
                    if (item.isCheck) {
                        updateViewState(i)
                    }
                }
            }
        }
    }
}
