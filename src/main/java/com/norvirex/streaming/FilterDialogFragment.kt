/*
 * Shows a single-choice filter list in a transparent dialog and reports the chosen index to a host
 * implementing InsightsFilter. onCreate resolves that host, and onViewCreated reads the title,
 * list, filter type and preselected index from the arguments and builds the adapter. Each row tap,
 * and each initially checked row, drives updateViewState, which swaps which action buttons are
 * visible. Clear reports -1, Apply reports the adapter's selected index, and both the Google and
 * Facebook buttons route through Apply's click handler. The binding lives only between
 * onCreateView and onDestroyView.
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
import app.attrs.FilterAdapter
import app.network.api.ApiClient
import com.norvirex.streaming.model.FilterModel
import com.facebook.AccessToken
import listeners.InsightsFilter
import com.norvirex.streaming.databinding.FilterDialogBinding
import app.adapter.BaseListAdapter
import app.listener.RecyclerItemClickListener

class FilterDialogFragment : DialogFragment() {
    private var filterList: ArrayList<FilterModel>? = ArrayList()
    private var adapter: FilterAdapter? = null
    private var dialogTitle = ""
    private var filterType: String? = ""
    private var selectedFilter = 0
    private var filterCallback: InsightsFilter? = null
    private var binding: FilterDialogBinding? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle)

        // The callback is taken from the target fragment first, then the parent fragment, then the
        // activity. A host of the wrong type turns into a ClassCastException with a clearer
        // message, which fails creation.
        try {
            filterCallback = if (targetFragment != null) {
                targetFragment as InsightsFilter
            } else if (parentFragment != null) {
                parentFragment as InsightsFilter
            } else {
                activity as InsightsFilter
            }
        } catch (e: ClassCastException) {
            throw ClassCastException("Calling Fragment must implement InsightsFilter")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // dialog!! assumes the fragment is shown as a dialog, whose dialog already exists by the
        // time onCreateView runs.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding = FilterDialogBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStop() {
        // Cancels the requests tagged with these two names through ApiClient whenever the dialog
        // stops.
        ApiClient.cancelRequest("getUserPaymentDetails")
        ApiClient.cancelRequest("removeRegisteredDevice")

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.initiallyHiddenView!!.visibility = View.GONE

        // Both the title and the list must be present. Otherwise the list is never populated,
        // adapter stays null, and Apply only dismisses.
        if (arguments != null && requireArguments().containsKey(
                "dialog_title"
            ) && requireArguments().containsKey("filter_data")
        ) {
            dialogTitle = requireArguments().getString("dialog_title", "")
            filterList = requireArguments().getParcelableArrayList("filter_data")
            filterType = requireArguments().getString("filterType")
            selectedFilter = requireArguments().getInt("selectedFilter")
            binding?.tvTitle?.text = dialogTitle
            populateFilters()
        }


        binding?.recyclerFilter!!.addOnItemTouchListener(object : RecyclerItemClickListener() {
            override fun onItemChildClick(
                adapter: BaseListAdapter<*, *>?,
                view: View?,
                position: Int
            ) {
                super.onItemChildClick(adapter, view, position)
            }

            override fun onItemClick(
                adapter: BaseListAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // The view state follows the tapped position whatever toggleSelection did to it.
                this@FilterDialogFragment.adapter!!.toggleSelection(position)
                updateViewState(position)
            }
        })

        binding?.btnClear?.setOnClickListener { view -> onClearClick(view) }
        binding?.btnApply?.setOnClickListener { view -> onApplyClick(view) }
        binding?.btnGoogleSignIn?.setOnClickListener { view -> onSignInClick(view) }
        binding?.btnFacebookLogin?.setOnClickListener { view -> onFilterTypeClick(view) }
        binding?.btnCancel?.setOnClickListener { view -> onCancelClick(view) }
    }

    private fun populateFilters() {
        val act = activity
        if (act != null && filterList != null) {
            binding?.recyclerFilter!!.layoutManager = LinearLayoutManager(
                act,
                LinearLayoutManager.VERTICAL,
                false
            )
            adapter = FilterAdapter(
                act,
                R.layout.raw_filter_radio,
                filterList!!,
                false
            )
            // Seeds the adapter with the preselected index before it is attached.
            adapter!!.selectedIndex = selectedFilter
            binding?.recyclerFilter!!.adapter = adapter

            // Every checked row replays updateViewState in order, so the last checked one sets the
            // final buttons; with rows 0 and 2 checked, row 2's rules win.
            for (i in 0 until filterList!!.size) {
                if (filterList!![i].isCheck()) {
                    updateViewState(i)
                }
            }
        }
    }

    private fun updateViewState(position: Int) {
        // Positions are list indexes. Position 1 shows the Google sign-in controls and hides
        // Apply. Position 2 hides Clear and shows Apply or the Facebook button depending on the
        // access token. Every other position shows Clear and Apply.
        when (position) {
            1 -> {
                binding?.layoutGoogleSignIn?.visibility = View.VISIBLE
                binding?.btnGoogleSignIn?.visibility = View.VISIBLE
                binding?.btnFacebookLogin?.visibility = View.GONE
                binding?.btnClear?.visibility = View.VISIBLE
                binding?.layoutApply?.visibility = View.GONE
            }

            2 -> {
                binding?.btnClear?.visibility = View.GONE
                // Facebook login is only offered while there is no active access token
                if (AccessToken.isCurrentAccessTokenActive()) {
                    binding?.btnFacebookLogin?.visibility = View.GONE
                    binding?.layoutApply?.visibility = View.VISIBLE
                } else {
                    binding?.btnFacebookLogin?.visibility = View.VISIBLE
                    binding?.layoutApply?.visibility = View.GONE
                }

                binding?.btnGoogleSignIn?.visibility = View.GONE
                binding?.layoutGoogleSignIn?.visibility = View.GONE
            }

            else -> {
                binding?.btnClear?.visibility = View.VISIBLE
                binding?.layoutGoogleSignIn?.visibility = View.GONE
                binding?.btnGoogleSignIn?.visibility = View.GONE
                binding?.btnFacebookLogin?.visibility = View.GONE
                binding?.layoutApply?.visibility = View.VISIBLE
            }
        }
    }

    private fun onCancelClick(view: View) {
        dialog!!.dismiss()
    }

    private fun onFilterTypeClick(view: View) {
        // Delegates to Apply's listener, so the Facebook button reports the same selected index as
        // Apply.
        binding?.btnApply?.callOnClick()
    }

    private fun onSignInClick(view: View) {
        // Same route as the Facebook button: the Google button ends in onApplyClick.
        binding?.btnApply?.callOnClick()
    }

    private fun onClearClick(view: View) {
        // Reports -1 instead of any row index, whatever the adapter holds, and resets the stored
        // selection to 0.
        selectedFilter = 0
        if (filterCallback != null) {
            filterCallback!!.onFilterSelected(-1, filterType)
        }
        dialog!!.dismiss()
    }

    private fun onApplyClick(view: View) {
        if (filterCallback != null && adapter != null) {
            // Without a callback or adapter, nothing is reported, but the dialog still closes.
            filterCallback!!.onFilterSelected(adapter!!.selectedIndex, filterType)
        }
        dialog!!.dismiss()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Adds the fragment with a plain commit. Any exception, such as committing after state is
        // saved, is printed and swallowed, leaving the dialog unshown.
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        fun newInstance(): FilterDialogFragment {
            return FilterDialogFragment()
        }
    }
}
