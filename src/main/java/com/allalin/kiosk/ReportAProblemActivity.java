/*
 * Shows a form where the user enters a reply email address and a problem description, then posts
 * both, along with the app's log file and device details, to a report endpoint. onCreate builds
 * the whole view tree in code and prefills the email from default shared preferences. The send
 * action in the menu routes through onOptionsItemSelected to sendProblemReport. That method checks
 * the input and connectivity on the UI thread, then reads the file and makes the blocking HTTP
 * call on a new thread, posting every dialog back through runOnUiThread. On tablets,
 * onAttachedToWindow resizes the window to a centered box.
 */
package com.allalin.kiosk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.TWXMap;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ReportAProblemActivity extends AppCompatActivity {

    /**
     * Item id of the send action; onOptionsItemSelected compares against it, so both places must
     * use this same value.
     */
    private static final int MENU_SEND = 5;
    /**
     * Default endpoint, used only when the plist has no reportAProblemUrl value.
     */
    private static final String REPORT_A_PROBLEM_URL = "https://platform.kiosk.example/api/1/report-a-problem";
    /**
     * Fallback recipient read from the launching intent; used only when
     * ReaderApplication.supportEmail is empty, and null if the extra was not supplied.
     */
    private String invSupportEmail;
    private EditText emailAddressView;
    private EditText problemDescriptionView;
    /**
     * Holds the activity itself so the worker thread's runnables can build dialogs against it.
     */
    private Context context;
    /**
     * Preference key shared by the prefill in onCreate and the save in the worker thread.
     */
    private static final String LAST_EMAIL_PREFERENCE = "last_visited_email";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0, order 1; the icon and the always-show flag put the send action directly on the
        // action bar rather than in the overflow menu.
        MenuItem menuItem = menu.add(0, MENU_SEND, 1, getString(R.string.report_a_problem_report_button_title)).setIcon(R.drawable.ic_send);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // Read once here; the worker thread later reads the field, not the intent.
        this.invSupportEmail = getIntent().getStringExtra("invSupportEmail");

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Density converts the dp sizes below to pixels, e.g. 15dp at density 2.0 gives 30 pixels.
        float scale = displayMetrics.density;

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(Color.parseColor("#ECECEC"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The linear layout is the ScrollView's only child, so the whole form scrolls when the
        // keyboard or a small screen leaves too little room.
        scrollView.addView(layout);
        setContentView(scrollView);

        if (getSupportActionBar() != null) {
            String title = getResources().getString(R.string.report_a_problem_title);
            getSupportActionBar().setTitle(R.string.report_a_problem_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Both colors come from the plist as strings and are converted at full opacity.
            int navBackColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0);
            int navForeColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);
            Drawable arrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            // SRC_ATOP tints the back arrow's opaque pixels with the foreground color, so it
            // matches the title.
            arrow.setColorFilter(navForeColor, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(arrow);
            // The plain title set above is replaced here, when non-empty, by a span colored with
            // the navigation foreground color.
            Spannable text = new SpannableString(title);
            if (!TextUtils.isEmpty(text)) {
                text.setSpan(new ForegroundColorSpan(navForeColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                getSupportActionBar().setTitle(text);
            }
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(navBackColor));
        }

        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws system bar backgrounds and is
        // not translucent, so both flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        TextView emailTitleTextView = new TextView(this);
        emailTitleTextView.setText(R.string.report_a_problem_your_email);
        emailTitleTextView.setTextColor(Color.GRAY);
        emailTitleTextView.setGravity(Gravity.LEFT);
        emailTitleTextView.setTypeface(null, Typeface.BOLD);
        // 15dp and 30dp in pixels; the titles get the larger top padding to separate each field
        // group, e.g. 30 and 60 pixels at density 2.0.
        int minPadding = (int) (15.0f * scale);
        ViewGroup.LayoutParams titleLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailTitleTextView.setLayoutParams(titleLayoutParams);
        int maxPadding = (int) (30.0f * scale);
        emailTitleTextView.setPadding(minPadding, maxPadding, minPadding, minPadding);
        layout.addView(emailTitleTextView);
        emailAddressView = new EditText(this);
        // Autofill hints exist only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailAddressView.setAutofillHints("emailAddress");
        }
        emailAddressView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailAddressView.setBackgroundColor(Color.WHITE);
        emailAddressView.setTextColor(Color.BLACK);
        emailAddressView.setGravity(Gravity.LEFT);
        emailAddressView.setPadding(minPadding, minPadding, minPadding, minPadding);
        emailAddressView.setBackgroundColor(Color.WHITE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Prefills the last address that passed validation and was sent; empty on first use.
        String lastVisitedEmail = preferences.getString(LAST_EMAIL_PREFERENCE, "");
        emailAddressView.setText(lastVisitedEmail);

        layout.addView(emailAddressView);
        TextView problemTitleTextView = new TextView(this);
        problemTitleTextView.setText(R.string.report_a_problem_enter_problem_description);
        problemTitleTextView.setTextColor(Color.GRAY);
        problemTitleTextView.setGravity(Gravity.LEFT);
        problemTitleTextView.setTypeface(null, Typeface.BOLD);
        // Reuses the email title's params object; both titles are full width and wrap their
        // height.
        problemTitleTextView.setLayoutParams(titleLayoutParams);
        problemTitleTextView.setPadding(minPadding, maxPadding, minPadding, minPadding);
        layout.addView(problemTitleTextView);
        problemDescriptionView = new EditText(this);
        problemDescriptionView.setBackgroundColor(Color.WHITE);
        problemDescriptionView.setTextColor(Color.BLACK);
        problemDescriptionView.setGravity(Gravity.LEFT);
        problemDescriptionView.setPadding(minPadding, minPadding, minPadding, minPadding);
        problemDescriptionView.setBackgroundColor(Color.WHITE);
        problemDescriptionView.setSingleLine(false);
        // Five visible lines; the multi-line flag lets Enter insert newlines instead of ending
        // input.
        problemDescriptionView.setLines(5);
        problemDescriptionView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        layout.addView(problemDescriptionView);
        // Two blank views, each 100dp wide and 15dp tall, add space below the description field.
        RelativeLayout.LayoutParams lineLayout = new RelativeLayout.LayoutParams((int) (displayMetrics.density * 100.0f), minPadding);
        View line = new View(this);
        line.setLayoutParams(lineLayout);
        layout.addView(line);
        View line2 = new View(this);
        line2.setLayoutParams(lineLayout);
        layout.addView(line2);
    }

    /**
     * Runs on the UI thread from the send action. The checks run in order: trimmed email
     * non-empty, trimmed email matches the platform email pattern, description non-empty; the
     * first that fails shows its alert and returns. A description of only spaces passes because it
     * is not trimmed. After that, a connected Wi-Fi or mobile network is required before the
     * progress dialog is shown and a worker thread sends the report.
     */
    private void sendProblemReport(String emailAddress, String problemDescription) {
        ProgressDialog progressDialog;
        if (TextUtils.isEmpty(emailAddress.trim())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_email_address_empty);
            builder.create().show();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress.trim()).matches()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_email_address_invalid);
            builder.create().show();
            return;
        } else if (TextUtils.isEmpty(problemDescription)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_description_empty);
            builder.create().show();
            return;
        } else {
            // Built before the connectivity check but shown only after it passes, so a missing
            // network leaves no spinner on screen. It cannot be cancelled, so the user waits until
            // the worker thread dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.report_a_problem_sending_report));
            progressDialog.setCancelable(false);
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            boolean wifiConnected = false;
            boolean mobileConnected = false;
            // Any connected network whose type name is WIFI or MOBILE, compared
            // case-insensitively, counts; other types do not. An empty array leaves both flags
            // false and ends in the no-network alert.
            for (NetworkInfo info : networkInfo) {
                if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                    wifiConnected = true;
                }
                if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                    mobileConnected = true;
                }
            }
            if (!wifiConnected && !mobileConnected) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.error_no_network_connection).create();
                alertDialog.show();
                return;
            }
            progressDialog.show();
            //OK, send the report
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The application-wide address wins; the intent extra is used only when
                        // that one is null or empty.
                        String supportEmail = ReaderApplication.supportEmail;
                        if (TextUtils.isEmpty(supportEmail))
                            supportEmail = invSupportEmail;

                        String subject = "Report a problem: " + getResources().getString(R.string.app_name) + " " + PlistProperties.getAppVersion();

                        // The whole log file under the app's external files directory is read into
                        // memory and sent as one parameter. If the file is missing or unreadable,
                        // the exception jumps to the catch block and the generic failure message
                        // is shown.
                        String logpath = ReaderApplication.getAppContext().getExternalFilesDir(null) + File.separator + "twixl-publisher.log";
                        BufferedReader reader = new BufferedReader(new FileReader(logpath));
                        String line;
                        StringBuffer logBuffer = new StringBuffer();
                        while ((line = reader.readLine()) != null) {
                            logBuffer.append(line);
                            logBuffer.append("\n");
                        }
                        reader.close();


                        Map<String, String> params = new HashMap<>();
                        params.put("support_email", supportEmail);
                        params.put("email", emailAddress.trim());

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // Saved untrimmed, before the request is made, so the address is prefilled
                        // next time even if sending fails.
                        preferences.edit().putString(LAST_EMAIL_PREFERENCE, emailAddress).apply();

                        params.put("report_text", problemDescription);
                        params.put("log", logBuffer.toString());
                        params.put("subject", subject);

                        // Device and build details identify the install; values that are not
                        // strings are converted by string concatenation.
                        params.put("uuid", DeviceUtil.getUUID(context));
                        params.put("type", DeviceUtil.getDeviceType());
                        params.put("device_model", DeviceUtil.getDeviceModel());
                        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
                        params.put("name", Build.MANUFACTURER + " " + Build.MODEL);
                        params.put("app_version", PlistProperties.getAppVersion());
                        params.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
                        params.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
                        params.put("install_date", "" + KioskUtil.getInstallDate(context));
                        params.put("screen_width", "" + ReaderApplication.getScreenWidth());
                        params.put("screen_height", "" + ReaderApplication.getScreenHeight());


                        // Logs the target address together with all parameters, including the log
                        // text, encoded as a query string.
                        TMLog.i(getClass(), PlistProperties.getString("reportAProblemUrl", REPORT_A_PROBLEM_URL) + " " + TWXMap.encodeAsQueryString(params));

                        // A configured reportAProblemUrl overrides the default; execute blocks
                        // this worker thread until the response arrives.
                        final Response response = new OkHttpClient().newCall(KioskUtil.postRequest(PlistProperties.getString("reportAProblemUrl", REPORT_A_PROBLEM_URL), params)).execute();
                        progressDialog.dismiss();
                        // The body is parsed as JSON whatever the status, so a body that is not
                        // JSON throws and ends in the generic failure dialog.
                        JSONObject json = new JSONObject(response.body().string());
                        String error;
                        // There are four outcomes. A 2xx response with an error key shows that
                        // message, and one without it shows the thanks dialog. Any other status
                        // shows its error key if present, else the HTTP reason phrase.
                        if (response.isSuccessful()) {
                            if (json.has("error")) {
                                error = json.getString("error");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage(error);
                                        builder.create().show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setTitle(R.string.report_a_problem_thanks);
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }

                                        });
                                        AlertDialog dialog = builder.create();
                                        // finish runs on OK and also on any other dismissal, such
                                        // as back or an outside tap, so the activity always closes
                                        // after a successful report.
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface d) {
                                                finish();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                            }
                        } else {
                            if (json.has("error")) {
                                error = json.getString("error");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage(error);
                                        builder.create().show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage(response.message());
                                        builder.create().show();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in reading, sending or parsing lands here, so the spinner is
                        // removed on that path too.
                        progressDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("Failed to report a problem");
                                builder.create().show();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts like the back button; the send item passes the current text of both
        // fields to sendProblemReport.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == MENU_SEND) {
            sendProblemReport(emailAddressView.getText().toString(), problemDescriptionView.getText().toString());
        }
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The window becomes a centered floating box only when the isTablet resource is true.
        if (getResources().getBoolean(R.bool.isTablet)) {
            View root = this.getWindow().getDecorView();
            WindowManager.LayoutParams attrs = (WindowManager.LayoutParams) root.getLayoutParams();
            attrs.gravity = Gravity.CENTER;

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // Height is 95% of the width in pixels when KioskUtil.isPortrait() is true, otherwise
            // 95% of the height; width is then 0.905 of that height. For example, 1200 by 1920
            // pixels in portrait gives height 1140 and width 1031.
            if (KioskUtil.isPortrait()) {
                attrs.height = (int) (metrics.widthPixels * 0.95);
            } else {
                attrs.height = (int) (metrics.heightPixels * 0.95);

            }
            attrs.width = (int) (attrs.height * 0.905);
            // The decor view's params must be passed back through the window manager for the new
            // size and gravity to apply.
            getWindowManager().updateViewLayout(root, attrs);
        }
    }


}
