/*
 * Static helpers for an Android app's UI layer: building and showing dialogs and toasts, loading
 * images through Glide, styling text with spans, converting dates and units, reading device and
 * network facts, and starting view or share intents. The methods keep no state of their own. The
 * one shared state is the guide-language preference, which toggleAppLanguage writes,
 * getAppLanguage reads and getLocalizedString uses to pick a locale. showNewAlertDialog's language
 * switch works by toggling that preference and then resolving its string ids again. loadImage
 * calls splitImageUrl to rewrite thumbnail URLs and getPlaceholderColorDrawable for placeholders,
 * and most methods print exceptions rather than rethrowing them.
 */
package app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.FileProvider;

import app.attrs.AppConstants;
import app.logging.AppLogger;

import com.norvirex.streaming.NorviRexStreaming;
import com.norvirex.streaming.R;
import com.norvirex.streaming.android.view.Button;
import com.norvirex.streaming.android.view.CircleImageView;
import com.norvirex.streaming.android.view.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

/**
 * All members are static, so callers use them through the class name without an instance.
 */
public class AppUtils {
    /**
     * Single-element array holding an OAuth scope string; the reference is final, but since the
     * array is public its element can still be replaced.
     */
    public static final String[] youtubeScopes = {"https://www.googleapis.com/auth/youtube.force-ssl"};

    /**
     * Builds, shows and returns an alert from raw_alert_dialog_custom. One listener serves both
     * buttons, so it must tell them apart by its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). A null title or null negative-button text throws inside the try, and the
     * method then returns null.
     */
    public static Dialog showCustomAlertDialog(Context context, String title, String message,
                                                String strPositiveBtn, String strNegativeBtn, DialogInterface.OnClickListener clickListener, boolean cancellable) {

        Dialog customDialog = null;
        // The context must be an instance of AppCompatActivity. The cast sits outside the try, so any other
        // type throws ClassCastException to the caller. The method returns null when the activity
        // is finishing or when building the dialog fails.
        if (!((AppCompatActivity) context).isFinishing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle);
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();

                View dialogLayout = inflater.inflate(R.layout.raw_alert_dialog_custom, null);

                builder.setView(dialogLayout);
                builder.setCancelable(cancellable);

                TextView txtTitle = (TextView) dialogLayout.findViewById(R.id.tvTitle);
                TextView txtMessage = (TextView) dialogLayout.findViewById(R.id.tvMsg);

                // An empty title hides the title view instead of leaving a blank line. A title
                // made only of spaces is still shown, because this checks length rather than
                // isBlank.
                if (title.length() == 0) {
                    txtTitle.setVisibility(View.GONE);
                } else {
                    txtTitle.setText(title);
                }

                // The negative button is added only for non-empty text, so passing "" gives a
                // one-button dialog.
                if (strNegativeBtn.length() != 0) {
                    builder.setNegativeButton(strNegativeBtn, clickListener);
                }
                txtMessage.setText(message);
                builder.setPositiveButton(strPositiveBtn, clickListener);
                customDialog = builder.create();
                // show() must come before the button styling that follows, because getButton
                // returns the buttons only once the dialog has been created by showing it.
                customDialog.show();
                ((AlertDialog) customDialog).getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.color.transparent);
                ((AlertDialog) customDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.color.transparent);
            } catch (Exception e) {
                // Any failure while building yields null, so callers must null-check the result
                // before using it.
                e.printStackTrace();
                return null;
            }
        }

        return customDialog;
    }

    /**
     * Shows a non-cancelable alert from raw_dialog_new_alert with an image, an optional title and
     * description, and up to two buttons; it returns nothing, so only its buttons can close it.
     * When isLocalizedText is true, title and description must hold decimal string-resource ids,
     * such as String.valueOf(R.string.x), which are parsed with Integer.parseInt. The isFinishing
     * cast sits outside the try, so a non-Activity context throws ClassCastException to the
     * caller.
     */
    public static void showNewAlertDialog(Context context, int imageRes, String title, String description, String actionBtnTxt, String cancelBtnTxt, View.OnClickListener clickListener, boolean isLocalizedText) {
        if (!((Activity) context).isFinishing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle);
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                View dialogLayout = inflater.inflate(R.layout.raw_dialog_new_alert, null);

                builder.setView(dialogLayout);
                builder.setCancelable(false);

                TextView txtTitle = dialogLayout.findViewById(R.id.tvTitle);
                TextView txtDescription = dialogLayout.findViewById(R.id.tvDescription);
                TextView txtLangSwitch = dialogLayout.findViewById(R.id.tvLangChange);
                ImageView ivCenter = dialogLayout.findViewById(R.id.ivCenter);
                Button btnAction = dialogLayout.findViewById(R.id.btnAction);
                Button btnCancel = dialogLayout.findViewById(R.id.btnCancel);

                // The dialog is created before the listeners below are attached because each
                // listener captures it in order to dismiss it.
                AlertDialog dialog = builder.create();

                // Blank parts are hidden with GONE, and setText still runs on them later while
                // they stay hidden. In localized mode both title and description must be valid
                // ids: a blank value reaching parseInt throws, and the dialog is never shown.
                if (isBlank(title)) {
                    txtTitle.setVisibility(View.GONE);
                }

                if (isBlank(description)) {
                    txtDescription.setVisibility(View.GONE);
                }

                if (isBlank(actionBtnTxt)) {
                    btnAction.setVisibility(View.GONE);
                }

                if (isBlank(cancelBtnTxt)) {
                    btnCancel.setVisibility(View.GONE);
                }

                // Localized mode shows the language switch, whose label is R.string.hindi resolved
                // in the current guide language. Title and description are fetched through
                // getLocalizedString, so they follow the stored preference rather than the device
                // locale.
                if (isLocalizedText) {
                    txtLangSwitch.setVisibility(View.VISIBLE);

                    txtLangSwitch.setText(getLocalizedString(context, R.string.hindi));
                    txtTitle.setText(getLocalizedString(context, Integer.parseInt(title)));
                    txtDescription.setText(getLocalizedString(context, Integer.parseInt(description)));
                } else {
                    txtLangSwitch.setVisibility(View.GONE);

                    txtTitle.setText(title);
                    txtDescription.setText(description);
                }

                ivCenter.setImageResource(imageRes);
                btnAction.setText(actionBtnTxt);
                btnAction.setBackgroundResource(R.drawable.ripple_btn_yellow);
                btnCancel.setText(cancelBtnTxt);

                // Both buttons dismiss the dialog first and then pass the clicked view to the
                // shared listener, which can compare v.getId() with btnAction or btnCancel. With a
                // null listener, a click only closes the dialog.
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        if (clickListener != null) {
                            clickListener.onClick(v);
                        }
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        if (clickListener != null) {
                            clickListener.onClick(v);
                        }
                    }
                });

                // This handler runs outside the try above. It can only be reached in localized
                // mode, where the ids already parsed once, so its parseInt calls repeat with the
                // same values. Toggling writes the preference first, so the getLocalizedString
                // calls after it read the new language.
                txtLangSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleAppLanguage(context);

                        txtTitle.setText(getLocalizedString(context, Integer.parseInt(title)));
                        txtDescription.setText(getLocalizedString(context, Integer.parseInt(description)));
                        txtLangSwitch.setText(getLocalizedString(context, R.string.hindi));
                    }
                });

                dialog.show();

            } catch (Exception e) {
                // Setup failures are printed, no dialog is shown, and the caller gets no signal.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a transparent, untitled dialog from custome_progress_dialog and shows it. With
     * isLoading false the spinner is made INVISIBLE, which keeps its space in the layout. The
     * method returns null only if the Dialog constructor throws; a later failure returns a dialog
     * whose setup stopped at the failing step.
     */
    public static Dialog showCustomProgressDialog(Context context, boolean isLoading) {
        Dialog customProgressDialog = null;
        try {

            customProgressDialog = new Dialog(context, R.style.ProgressAppTheme);
            customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customProgressDialog.setContentView(R.layout.custome_progress_dialog);
            customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ProgressBar progressBar = (ProgressBar) customProgressDialog.findViewById(R.id.dialogProgressBar);

            if (!isLoading)
                progressBar.setVisibility(View.INVISIBLE);
            customProgressDialog.show();
            // setCancelable runs after show() but still takes effect, because the back key checks
            // the flag at the moment it is pressed.
            customProgressDialog.setCancelable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return customProgressDialog;
    }

    /**
     * Show progress dialog
     *
     * @param context
     * @param strMessage
     * @return ProgressDialog
     */
    public static ProgressDialog showProgressDialog(Activity context, String strMessage, boolean cancelable) {
        // A null activity returns null instead of a dialog, so callers must null-check the result.
        if (context == null)
            return null;

        ProgressDialog dialogProgress = new ProgressDialog(context);
        dialogProgress.setMessage(strMessage);
        dialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogProgress.setCancelable(cancelable);
        dialogProgress.show();
        return dialogProgress;
    }

    /**
     * Always uses LENGTH_LONG. The message comes before the context here, the reverse of
     * Toast.makeText. Exceptions, such as one from a call on a thread without a Looper, are
     * printed and swallowed.
     */
    public static void showToast(String msg, Context context) {

        try {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAndroidId(Context context) {
        // Reads Settings.Secure.ANDROID_ID through the content resolver of the object returned by
        // the static getInstance() call.
        return Settings.Secure.getString(
                NorviRexStreaming.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }


    /**
     * Tries the vnd.youtube: scheme first. Only ActivityNotFoundException triggers the web-page
     * fallback, and that fallback is started without a catch, so a device with no handler for
     * either intent throws to the caller.
     */
    public static void openYoutubeVideo(Context context, String id) {
        Intent vdIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            context.startActivity(vdIntent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(webIntent);
        }
    }

    /**
     * Parses the input as UTC with currentDataFormat and formats it in the device's default zone
     * with requiredDateFormat. For example, "10:00" with "HH:mm" on both sides gives "15:30" on a
     * device at UTC+05:30. Blank input, including the text null, returns "". An unparseable string
     * also returns "", because the ParseException is printed and dateString keeps its initial
     * value.
     */
    public static String convertDateFormat(String utcDateString, String currentDataFormat, String requiredDateFormat) {
        if (isBlank(utcDateString))
            return "";

        String dateString = "";
        DateFormat utcformat = new SimpleDateFormat(currentDataFormat);
        utcformat.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateFormat deviceFormat = new SimpleDateFormat(requiredDateFormat);
        deviceFormat.setTimeZone(TimeZone.getDefault());

        try {
            dateString = deviceFormat.format(utcformat.parse(utcDateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * clearApplicationUserData wipes this app's own stored data; the boolean it returns is
     * dropped.
     */
    public static void clearAppData(Context context) {
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
    }

    /**
     * applyDimension multiplies by the display density, and the cast truncates: 15 dp at density
     * 2.625 gives 39.375, returned as 39. A null context returns dp unchanged, as if the density
     * were 1.
     */
    public static int dpToPx(Context context, int dp) {
        if (context == null)
            return dp;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, displayMetrics);

    }

    /**
     * True for null, for "", for text made only of whitespace, and for the four letters null in
     * any letter case, such as "NULL". The "" check is also covered by the trim check, but it
     * short-circuits first.
     */
    public static boolean isBlank(String str) {
        return str == null || str.equals("") || str.equalsIgnoreCase("null") || str.trim().length() <= 0;
    }

    /**
     * Exact match against "The Hundred", ignoring case; surrounding spaces make the result false,
     * and a null argument throws NullPointerException.
     */
    public static boolean isTheHundred(String compType) {
        if (compType.equalsIgnoreCase("The Hundred")) {
            return true;
        }
        return false;
    }

    /**
     * Applies marquee scrolling, white text and the roboto_slab_regular font to a title view found
     * by a text search of the window's decor view. It must run after the title text is present in
     * the view tree; otherwise no view matches and nothing changes.
     */
    public static void styleActionBarTitle(String title, ActionBar actionBar, AppCompatActivity activity) {
        // findViewsWithText matches views whose text contains the title, ignoring case. If several
        // are of type AppCompatTextView, the last one found is styled.
        try {
            View rootView = activity.getWindow().getDecorView();
            ArrayList<View> outViews = new ArrayList<View>();
            rootView.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT);

            AppCompatTextView tv = null;

            for (View v : outViews) {
                AppLogger.logTagged("ACTION BAR", "view " + v.toString());
                if (v instanceof AppCompatTextView)
                    tv = (AppCompatTextView) v;
            }
            // The font is loaded before the null check, so it is fetched even when no view
            // matched.
            Typeface mFont = ResourcesCompat.getFont(activity, R.font.roboto_slab_regular);

            if (tv != null) {
                // A marquee scrolls only when the view is single-line, ellipsized with MARQUEE and
                // selected; all three are set here, and a repeat limit of -1 makes it repeat
                // forever.
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.requestFocus();
                tv.setSingleLine(true);
                tv.setSelected(true);
                tv.setTextColor(ContextCompat.getColor(activity, R.color.white));
                tv.setTypeface(mFont);
                tv.setMarqueeRepeatLimit(-1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colors the text after the last '&' with #41AA85. For "A & B", lastIndexOf gives 2, so the
     * span runs from 3 to 5 and colors " B" including its leading space. Without an '&' the start
     * stays 0 and the whole string is colored. A trailing '&' makes start equal the length, giving
     * a span of zero length.
     */
    public static SpannableString colorizeAfterAmpersand(String team) {
        SpannableString WordToSpan;
        int indexOfAnd = 0;
        if (team.contains("&"))
            indexOfAnd = team.lastIndexOf("&") + 1;
        int endIndex = team.length();

        WordToSpan = new SpannableString(team);
        WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#41AA85")), indexOfAnd, endIndex, 0);

        return WordToSpan;
    }

    /**
     * Builds "android : <release>", then uses reflection to append " : <NAME> : sdk=<n>" for each
     * Build.VERSION_CODES constant whose value equals SDK_INT. This puts the running release's
     * code name next to its number. If several constants share that value, each is appended; if
     * none matches, only the release part is returned.
     */
    public static String getDeviceInfo() {
        StringBuilder strBuilderBuildInfo = new StringBuilder();
        strBuilderBuildInfo.append("android : " + Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The fields are static, so getInt ignores the object passed to it. A failed read
                // leaves -1, which no SDK_INT equals.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                strBuilderBuildInfo.append(" : " + fieldName + " : ");
                strBuilderBuildInfo.append("sdk=" + fieldValue);
            }
        }
        return strBuilderBuildInfo.toString();
    }


    /**
     * Any failure, including no app able to view the URL or a null activity, is printed and
     * ignored, so the caller is never told the page did not open.
     */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the guide-language preference that toggleAppLanguage writes; a null context returns
     * "". getLocalizedString builds its Locale from this value.
     */
    public static String getAppLanguage(Context context) {
        if (context == null)
            return "";

        return PrefsManager.open(context, AppConstants.PREFS_NAME).getString("pref_key_app_guide_language");
    }


    // Switches the guide language between English and Hindi
    public static void toggleAppLanguage(Context context) {
        if (context == null)
            return;

        // Both "" and "en" switch to "hi", and "hi" switches back to "en". Case is ignored, so
        // "EN" also becomes "hi". Any other stored value matches neither branch and is left
        // unchanged. The preference store is reopened for every read and write.
        if (PrefsManager.open(context, AppConstants.PREFS_NAME).getString("pref_key_app_guide_language").equalsIgnoreCase("") || PrefsManager.open(context, AppConstants.PREFS_NAME).getString("pref_key_app_guide_language").equalsIgnoreCase("en")) {
            PrefsManager.open(context, AppConstants.PREFS_NAME).putString("pref_key_app_guide_language", "hi");
        } else if (PrefsManager.open(context, AppConstants.PREFS_NAME).getString("pref_key_app_guide_language").equalsIgnoreCase("hi")) {
            PrefsManager.open(context, AppConstants.PREFS_NAME).putString("pref_key_app_guide_language", "en");
        }
    }

    /**
     * Returns the last dot-separated segment of a fixed string, so "com.example.streaming" gives
     * "streaming". The source is a literal, not the running package name.
     */
    public static String getPackageSuffix() {
        try {
            return "com.example.streaming".split("\\.")["com.example.streaming".split("\\.").length - 1];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns "WIFI" or "Mobile Data" based on the active network's type, and "No Internet" when
     * there is no active network. Any other type, such as ethernet or VPN, falls through to null,
     * so callers must handle a null result.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile Data";
            }
        } else {
            return "No Internet";
        }
        return null;
    }

    /**
     * Multiplies block size by free blocks in long arithmetic and divides by 2^30, truncating. For
     * example, 4096-byte blocks with 1,000,000 free give 4,096,000,000 bytes and a result of 3.
     * Less than 1 GiB free returns 0. The int product 1024*1024*1024 equals 2^30 and fits in an
     * int.
     */
    public static long getAvailableStorageGb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableGb = stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / (1024 * 1024 * 1024);

        AppLogger.log("Available GB : " + availableGb);
        return availableGb;
    }

    /**
     * Divides total memory in bytes by 10^9, a decimal gigabyte, whereas storage above is divided
     * by 2^30; for example, 3,000,000,000 bytes gives 3.0. The division happens in float and is
     * then widened to double, so the result has float precision.
     */
    public static double getTotalRamGb(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long totalRAM = memoryInfo.totalMem;
        AppLogger.log("Ram size " + totalRAM);

        return totalRAM / 1E9f;
    }

    public static String getUtcTimestamp() {
        // The Z pattern writes a numeric offset, and since the zone is UTC that offset is always
        // +0000, as in a value ending T10:00:00+0000. Digits follow the default locale.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Maps "1" through "4" to "1st Inn" through "4th Inn" and raises the two suffix letters,
     * indices 1 to 3, at 80% size; for example, "2" becomes "2nd Inn" with "nd" superscripted. Any
     * other text, including "5" or " 1", comes back as is. The fixed indices are correct only
     * because each mapped input is a single digit.
     */
    public static SpannableString ordinalInnings(String num) {
        String ord = num;
        if (ord.equalsIgnoreCase("1")) {
            ord = ord + "st Inn";
        } else if (ord.equalsIgnoreCase("2")) {
            ord = ord + "nd Inn";
        } else if (ord.equalsIgnoreCase("3")) {
            ord = ord + "rd Inn";
        } else if (ord.equalsIgnoreCase("4")) {
            ord = ord + "th Inn";
        }

        SpannableString spannableString = new SpannableString(ord);
        // The suffix's two letters are styled; a value given back as is has none.
        if (!ord.equals(num)) {
            spannableString.setSpan(new SuperscriptSpan(), 1, 3, 0);
            spannableString.setSpan(new RelativeSizeSpan(0.80f), 1, 3, 0);
        }

        return spannableString;
    }

    /**
     * Resolves a string resource in the stored guide language rather than the device locale. It
     * copies the context's configuration, sets the locale from getAppLanguage and reads from a new
     * configuration context, leaving the caller's context unchanged. formatArgs fill placeholders
     * as in Resources.getString, a null context returns "", and a new context is built on every
     * call.
     */
    public static String getLocalizedString(Context context, int resourceId, Object... formatArgs) {
        if (context == null)
            return "";

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(getAppLanguage(context)));
        return context.createConfigurationContext(configuration).getResources().getString(resourceId, formatArgs);
    }

    /**
     * Picks one source, in this order: a local file when isLocalImage is set, else a drawable
     * resource when resPlaceholderId is positive, else the URL. The first two ignore the animation
     * and shape flags. For a URL, size "s", "m", "l" or "sq" rewrites the path into a 150x150,
     * 300x300, 800x500 or 800x800 folder; any other size leaves it unchanged. A null context, or
     * an AppCompatActivity that is finishing, skips loading.
     */
    public static void loadImage(Context context, String url, ImageView imageView, boolean isWantToAnimate, boolean isCircular, int resPlaceholderId, boolean isLocalImage, File file, String size, String splitString) {

        if (context == null)
            return;

        if (context instanceof AppCompatActivity) {
            if (((AppCompatActivity) context).isFinishing())
                return;
        }

        try {
            if (isLocalImage) {
                Glide.with(context)
                        .load(file)
                        .placeholder(getPlaceholderColorDrawable(context))
                        .into(imageView);
            } else if (resPlaceholderId > 0) {
                Glide.with(context)
                        .load(resPlaceholderId)
                        .placeholder(getPlaceholderColorDrawable(context))
                        .into(imageView);
            } else {
                String imagePath = "";

                // Rewrite the url to the requested thumbnail size
                if (!isBlank(size)) {
                    // splitImageUrl removes its marker, so splitString must put it back. For
                    // example, "base/user_profile/a.png" splits into "base/" and "a.png"; with
                    // splitString "user_profile/" and size "s" the result is
                    // "base/user_profile/150x150/a.png". URLs without either marker get null and
                    // are left as they are.
                    String[] imageUrlPath = splitImageUrl(url);

                    if (imageUrlPath != null && imageUrlPath.length > 1) {
                        if (size.equalsIgnoreCase("s")) {
                            imagePath = imageUrlPath[0] + splitString + "150x150/" + imageUrlPath[1];
                            url = imagePath;
                        } else if (size.equalsIgnoreCase("m")) {
                            imagePath = imageUrlPath[0] + splitString + "300x300/" + imageUrlPath[1];
                            url = imagePath;
                        } else if (size.equalsIgnoreCase("l")) {
                            imagePath = imageUrlPath[0] + splitString + "800x500/" + imageUrlPath[1];
                            url = imagePath;
                        } else if (size.equalsIgnoreCase("sq")) {
                            imagePath = imageUrlPath[0] + splitString + "800x800/" + imageUrlPath[1];
                            url = imagePath;
                        }
                    }
                }

                // This check runs after the rewrite, so a blank URL starts no request and the view
                // keeps whatever it already shows.
                if (isBlank(url))
                    return;

                // CircleImageView targets get no cross-fade and Glide's default disk cache. Other
                // views get a cross-fade and DiskCacheStrategy.ALL, which caches both the source
                // and the transformed image. isCircular adds circleCrop only together with
                // isWantToAnimate, and isWantToAnimate itself selects centerCrop.
                if (imageView instanceof CircleImageView) {
                    if (isWantToAnimate && isCircular) {
                        Glide.with(context)
                                .load(url)
                                .placeholder(getPlaceholderColorDrawable(context))
                                .centerCrop()
                                .circleCrop()
                                .apply(new RequestOptions()
                                        .dontAnimate()
                                        .error(getPlaceholderColorDrawable(context)))
                                .into(imageView);
                    } else if (isWantToAnimate) {
                        Glide.with(context)
                                .load(url)
                                .placeholder(getPlaceholderColorDrawable(context))
                                .centerCrop()
                                .apply(new RequestOptions()
                                        .dontAnimate()
                                        .error(getPlaceholderColorDrawable(context)))
                                .into(imageView);
                    } else {
                        Glide.with(context)
                                .load(url)
                                .placeholder(getPlaceholderColorDrawable(context))
                                .apply(new RequestOptions()
                                        .dontAnimate()
                                        .error(getPlaceholderColorDrawable(context)))
                                .into(imageView);
                    }

                } else {
                    // Enabling cross-fade makes the placeholder fade out while the image fades in,
                    // rather than staying drawn underneath it.
                    final DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder()
                            .setCrossFadeEnabled(true)
                            .build();

                    if (isWantToAnimate && isCircular) {
                        Glide.with(context)
                                .load(url)
                                .placeholder(getPlaceholderColorDrawable(context))
                                .centerCrop()
                                .circleCrop()
                                .transition(DrawableTransitionOptions.with(crossFadeFactory))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .apply(new RequestOptions()
                                        .dontAnimate()
                                        .error(getPlaceholderColorDrawable(context)))
                                .into(imageView);
                    } else if (isWantToAnimate) {
                        Glide.with(context)
                                .load(url)
                                .placeholder(getPlaceholderColorDrawable(context))
                                .centerCrop()
                                .transition(DrawableTransitionOptions.with(crossFadeFactory))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .apply(new RequestOptions()
                                        .dontAnimate()
                                        .error(getPlaceholderColorDrawable(context)))
                                .into(imageView);
                    } else {
                        Glide.with(context)
                                .load(url)
                                .placeholder(getPlaceholderColorDrawable(context))
                                .transition(DrawableTransitionOptions.with(crossFadeFactory))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .apply(new RequestOptions()
                                        .dontAnimate()
                                        .error(getPlaceholderColorDrawable(context)))
                                .into(imageView);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a uniformly random entry from the place_holder_color array; each entry must be a
     * string Color.parseColor accepts, such as "#RRGGBB". An empty array makes nextInt(0) throw.
     * Each call picks again, so in loadImage the placeholder and error colors can differ.
     */
    public static Drawable getPlaceholderColorDrawable(Context context) {
        Random rand = new Random();
        String[] colors = context.getResources().getStringArray(R.array.place_holder_color);

        return new ColorDrawable(Color.parseColor(colors[rand.nextInt(colors.length)]));
    }

    /**
     * Colors and scales only the first case-sensitive match; for data "Score 120/3" and substring
     * "120", the span covers indices 6 to 9. textSize is a multiplier relative to the surrounding
     * text. SPAN_EXCLUSIVE_INCLUSIVE makes text inserted right after the match take the style. A
     * blank or missing substring returns the text unstyled.
     */
    public static SpannableString highlightSubstring(String data, String substring, int color, float textSize) {
        SpannableString spannableString = new SpannableString(data);

        if (!isBlank(substring) && data.contains(substring)) {
            spannableString.setSpan(new ForegroundColorSpan(color), data.indexOf(substring), data.indexOf(substring) + substring.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(textSize), data.indexOf(substring), data.indexOf(substring) + substring.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Splits around "user_profile/", which is checked first, or else around "team_logo/", and
     * returns null when neither occurs. String.split drops trailing empty parts, so a URL ending
     * in the marker gives one element, which loadImage leaves unchanged. A marker appearing twice
     * gives three parts, and loadImage keeps only the first two.
     */
    public static String[] splitImageUrl(String imagePath) {
        String[] imageUrlPath = null;

        if (imagePath.contains("user_profile/")) {
            imageUrlPath = imagePath.split("user_profile/");
        } else if (imagePath.contains("team_logo/")) {
            imageUrlPath = imagePath.split("team_logo/");
        }
        return imageUrlPath;
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * list all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // if any permission is not granted, then return false
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Dismisses only a non-null dialog that is showing, so it accepts the null that the show
     * methods above can return. Exceptions from dismiss are printed and swallowed.
     */
    public static void dismissDialogSafely(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the video through a chooser limited by setPackage to one target package, wrapping the
     * path in a content URI from the FileProvider whose authority is the app's package name plus
     * ".provider". That authority must match the declared provider, and the file must lie inside
     * the provider's configured paths; otherwise getUriForFile throws and the catch prints the
     * error. Before starting, read and write access to the URI is granted to each package that
     * resolves the chooser intent.
     */
    public static void shareVideoToFacebook(Context context, String videoFilePath) {

        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.setPackage("com.facebook.katana");

            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(videoFilePath));

            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(share, "Upload to");

            if (contentUri != null) {
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            context.startActivity(chooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the steps of the method above and differs only in the package passed to setPackage,
     * so a change to one usually belongs in both.
     */
    public static void shareVideoToYoutube(Context context, String videoFilePath) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.setPackage("com.google.android.youtube");

            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(videoFilePath));

            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(share, "Upload to");

            if (contentUri != null) {
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            context.startActivity(chooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The value stored in a ball video row's columns that have none. */
    public static String defaultColumnValue() {
        return "";
    }
}
