/*
 * Shows a debug dialog in which the device name can be edited, then saves the name and starts a
 * device registration. show inflates the layout, fills in the app and framework version line and
 * the stored name, and sets this object as the register button's listener. onClick first validates
 * and saves the name, and only then runs RegisterDeviceTask and closes the dialog. show must run
 * before any click, because it sets the EditText that the save step reads.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.util.DeviceUtil;

public class DebugDialog implements View.OnClickListener {
    private KioskActivity kioskActivity;
    private EditText etDeviceName;
    /**
     * Set by show; onClick dismisses it once registration has started.
     */
    private AlertDialog alert;


    public DebugDialog(KioskActivity activity) {
        this.kioskActivity = activity;
    }

    public void show() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(kioskActivity);
        LayoutInflater layoutInflater = LayoutInflater.from(kioskActivity);
        View promptsView = layoutInflater.inflate(R.layout.debug_layout, null);
        alertBuilder.setView(promptsView);

        TextView tvAppName = promptsView.findViewById(R.id.tvDebugAppName);
        tvAppName.setText(kioskActivity.getResources().getString(R.string.app_name) + " (framework " + PlistProperties.getTwixlPublisherVersion() + " build " + PlistProperties.getTwixlPublisherBuild() + ")");

        etDeviceName = promptsView.findViewById(R.id.etDeviceName);

        // Prefilled with the stored name, so submitting it unchanged keeps that name.
        String name = KioskUtil.getDeviceName(kioskActivity);
        etDeviceName.setText(name);

        Button bRegisterDevice = promptsView.findViewById(R.id.bRegisterDevice);
        bRegisterDevice.setOnClickListener(this);

        alert = alertBuilder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // If the name is rejected, the dialog stays open and no registration is started.
        if (id == R.id.bRegisterDevice) {
            if (saveDeviceName()) {
                // Registration receives the stored push token, the device UUID and the install
                // date, read at the moment of the click.
                RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(PlistProperties.getPushToken(), DeviceUtil.getUUID(kioskActivity), KioskUtil.getInstallDate(kioskActivity), kioskActivity, true);
                registerDeviceTask.execute();

                if (alert != null) {
                    alert.dismiss();
                }
            }
        }
    }

    private boolean saveDeviceName() {
        boolean success = true;

        String name = etDeviceName.getText().toString();

        // The length is counted as typed, e.g. "ab" shows the error toast and returns false, while
        // "abc" is stored and returns true.
        if (name.length() < 3) {
            success = false;
            Toast.makeText(kioskActivity, R.string.devicenameerror, Toast.LENGTH_SHORT).show();
        } else {
            KioskUtil.setDeviceName(kioskActivity, name);
        }

        return success;
    }
}
