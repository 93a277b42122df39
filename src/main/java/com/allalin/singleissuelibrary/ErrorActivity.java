/*
 * Shows an error message passed in through an Intent extra, with a top bar coloured from the plist
 * settings and a button that emails a support report. Callers use start(), which logs the message,
 * launches this activity and finishes a calling landing or reader activity. reportAProblem builds
 * a send intent addressed to the support address, attaches the log file and offers an email
 * chooser.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.io.File;

public class ErrorActivity extends Activity {

    private static final String EXTRA_MESSAGE = "extraErrorMessage";

    /**
     * The error screen starts a task of its own in place of the caller's, so Back does not return
     * to the screen that failed.
     */
    public static void start(Activity activity, String message) {
        TMLog.ed(ErrorActivity.class, "start");
        TMLog.e(ErrorActivity.class, message);

        Intent intent = new Intent(activity, ErrorActivity.class);
        intent.putExtra(ErrorActivity.EXTRA_MESSAGE, message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Only these two caller types are finished here; any other calling activity is not.
        if (activity instanceof LandingActivity || activity instanceof TwixlReaderAndroidActivity) {
            activity.finish();
        }
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        TMLog.ed(getClass(), "onCreate");
        setContentView(R.layout.error_layout);
        TextView errorMessage = findViewById(R.id.errorLayoutMessage);
        // Reads the message under the same extra key that start() writes.
        errorMessage.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        Button reportAProblemButton = findViewById(R.id.buttonReport);
        reportAProblemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reportAProblem();
            }
        });
        initTopbar();
    }

    private void initTopbar() {
        TMLog.ed(getClass(), "initTopbar");
        String barColor = PlistProperties.getNavigationBarBackgroundColor();
        String foregroundColor = PlistProperties.getNavigationBarForegroundColor();
        // Both colours are converted with opacity 1.
        int backgroundColorInt = Util.getColorFromStringWithOpacity(barColor, 1);
        int foregroundColorInt = Util.getColorFromStringWithOpacity(foregroundColor, 1);
        findViewById(R.id.errorTopbar).setBackgroundColor(backgroundColorInt);
        ((TextView) findViewById(R.id.errorTopbarAppName)).setTextColor(foregroundColorInt);
    }


    private void reportAProblem() {
        TMLog.flush();

        TMLog.i(getClass(), "Sending support email: " + ReaderApplication.supportEmail);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ReaderApplication.supportEmail});

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report a problem: " + this.getResources().getString(R.string.app_name) + " " + PlistProperties.getAppVersion());
        Uri logFile = Uri.parse("file://" + new File(ReaderApplication.getAppContext().getExternalFilesDir(null), TMLog.LOG_FILE));

        emailIntent.putExtra(Intent.EXTRA_STREAM, logFile);

        try {
            // If startActivity throws ActivityNotFoundException, the error is logged and a short
            // toast is shown instead.
            startActivity(Intent.createChooser(emailIntent, this.getResources().getString(R.string.debug_report_a_problem)));
        } catch (ActivityNotFoundException ex) {
            TMLog.e(getClass(), "There are no email clients installed.", ex);
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
