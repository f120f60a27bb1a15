package app.attrs;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvirex.streaming.CreateStreamCHChannelActivity;
import com.norvirex.streaming.CreateStreamOwnChannelActivity;
import com.norvirex.streaming.CreateStreamWithFBActivity;
import com.norvirex.streaming.R;
import com.norvirex.streaming.android.view.Button;
import com.norvirex.streaming.android.view.CheckBox;
import com.norvirex.streaming.android.view.RadioButton;
import com.norvirex.streaming.android.view.TextView;

import app.ui.AnalyticsTracker;
import app.ui.AppUtils;
import app.ui.PrefsManager;

/**
 * Picks a stream resolution and a keep-local-copy flag, then passes them to whichever of three
 * streaming activities hosts the dialog.
 */
public class FormatSelectionDialog extends DialogFragment {
    public int eventType;
    public RadioGroup radioGroup;
    public RadioButton radio480;
    public RadioButton radio720;
    public RadioButton radio1080;
    public RadioButton radioAuto;
    public Button btnPositive;
    public Button btnNegative;
    public LinearLayout laySaveInLocal;
    public CheckBox cbSaveLocal;
    public TextView tvFreeSpace;
    public int matchId;

    public FormatSelectionDialog() {

    }

    /**
     * No arguments are set here, so eventType and matchId stay 0 unless the caller adds them
     * before showing.
     */
    public static FormatSelectionDialog newInstance() {
        return new FormatSelectionDialog();
    }

    public void onNegativeClick(View view) {
        getDialog().dismiss();
    }

    /**
     * Auto maps to "variable". With no button checked, an error toast is shown and the dialog
     * stays open.
     */
    public void submitFormat() {
        String selectedFormat = null;

        if (radioGroup.getCheckedRadioButtonId() == R.id.radio480) {
            selectedFormat = "480p";
        }
        else if (radioGroup.getCheckedRadioButtonId() == R.id.radio720) {
            selectedFormat = "720p";
        }
        else if (radioGroup.getCheckedRadioButtonId() == R.id.radio1080) {
            selectedFormat = "1080p";
        }
        else if (radioGroup.getCheckedRadioButtonId() == R.id.radioAuto) {
            selectedFormat = "variable";
        }
        if (selectedFormat == null) {
            AppUtils.showToast(getString(R.string.error_select_format), getActivity());
        }
        else {
            getDialog().dismiss();
            // The flag is stored per match, e.g. "pref_key_save_in_local-42" for match 42, or a
            // key ending in "-0" when no match id was given.
            PrefsManager.open(getActivity(), AppConstants.PREFS_NAME).putBoolean("pref_key_save_in_local-" + matchId, cbSaveLocal.isChecked());
            // Only CreateStreamOwnChannelActivity receives eventType. Any other host gets the
            // saved flag but no format.
            if (getActivity() != null && getActivity() instanceof CreateStreamOwnChannelActivity) {
                ((CreateStreamOwnChannelActivity) getActivity()).startStreaming(selectedFormat, eventType);
            }
            else if (getActivity() != null && getActivity() instanceof CreateStreamCHChannelActivity) {
                ((CreateStreamCHChannelActivity) getActivity()).checkStreamRequirements(selectedFormat);
            }
            else if (getActivity() != null && getActivity() instanceof CreateStreamWithFBActivity) {
                ((CreateStreamWithFBActivity) getActivity()).startStreamWithFormat(selectedFormat);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the layout draw its own background instead of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.raw_dialog_format_selection, container);

        // Without arguments, eventType and matchId stay 0.
        if (getArguments() != null) {
            eventType = getArguments().getInt("eventType");
            matchId = getArguments().getInt("match_id");
        }
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        radio480 = (RadioButton) view.findViewById(R.id.radio480);
        radio720 = (RadioButton) view.findViewById(R.id.radio720);
        radio1080 = (RadioButton) view.findViewById(R.id.radio1080);
        radioAuto = (RadioButton) view.findViewById(R.id.radioAuto);
        btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnNegative = (Button) view.findViewById(R.id.btnNegative);
        laySaveInLocal = (LinearLayout) view.findViewById(R.id.laySaveInLocal);
        cbSaveLocal = (CheckBox) view.findViewById(R.id.cbSaveLocal);
        tvFreeSpace = (TextView) view.findViewById(R.id.tvFreeSpace);

        // Only eventType 1 gets the schedule label; every other value, 0 included, gets
        // btn_continue.
        if (eventType == 1) {
            btnPositive.setText(getString(R.string.schedule));
        }
        else {
            btnPositive.setText(getString(R.string.btn_continue));
        }
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFormat();
            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeClick(v);
            }
        });

        // Unchecking local saving asks for confirmation; cancelling re-checks the box.
        cbSaveLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();
                                    // Confirming submits straight away without the positive
                                    // button; if no resolution is checked, the error toast shows
                                    // instead.
                                    submitFormat();
                                    try {
                                        // Analytics failures are only printed; the submit above
                                        // has already run.
                                        AnalyticsTracker.getInstance(getActivity()).logEvent("UNCHECK_LOCAL_STORAGE", "MATCH_ID", String.valueOf(matchId));
                                    }
                                    catch (Exception x) {
                                        x.printStackTrace();
                                    }

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    // Re-checking causes no new prompt, because the listener acts
                                    // only on unchecking.
                                    cbSaveLocal.setChecked(true);
                                    break;
                            }
                        }
                    };

                    AppUtils.showCustomAlertDialog(getActivity(),
                            getString(R.string.streaming_warning),
                            getString(R.string.warning_local_storage_not_allow),
                            getString(R.string.ok_sure),
                            getString(R.string.cancel),
                            dialogClickListener,
                            true);
                }
            }
        });
        // This runs after the listener is attached, so a change here from checked to unchecked
        // goes through the confirmation prompt.
        cbSaveLocal.setChecked(false);
        laySaveInLocal.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


}
