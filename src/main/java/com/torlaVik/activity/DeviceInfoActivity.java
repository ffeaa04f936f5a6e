/*
 * Shows device details on one screen: once the layout is set, the text views and back button are
 * bound, then filled with the Android ID, model, OS release, network operator name and SIM serial
 * from the telephony service. Touching the root layout hides the soft keyboard. Tapping back sets
 * a static flag on DashboardActivity and returns to TabHostActivity. A Session registered at
 * creation calls showDialogView, which shows a SIP dialog now or hands it off while the app is in
 * the background.
 */
package com.torlaVik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.torlaVik.R;
import com.torlaVik.Util.Session;
import com.torlaVik.Util.Utility;
import com.torlaVik.interfaces.OnSipDialogShowService;

public class DeviceInfoActivity extends OrbisActivity implements OnSipDialogShowService, View.OnClickListener, View.OnTouchListener{

    TextView deviceIdText,iemiText,serialNoText,carrierText,modelText,versionText;
    ImageView backImage;
    TelephonyManager telephonyManager;
    RelativeLayout deviceInfoLayout;
    private Session mSession;

    /**
     * All lookups share one try block, so an exception from any of them leaves every later view
     * unset while earlier ones keep their text. The exception is only printed, so the screen still
     * opens.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private void deviceID(){
        try{
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceIdText.setText(androidId);
            telephonyManager = (TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.getPhoneType();
            iemiText.setText("");

            modelText.setText(Build.MODEL);

            String operator = telephonyManager.getNetworkOperatorName();
            carrierText.setText(operator);
            String versionReleaseNo = Build.VERSION.RELEASE;
            versionText.setText(versionReleaseNo);

            String serialNo = telephonyManager.getSimSerialNumber();
            serialNoText.setText(serialNo);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Views come from activity_device_info_screen, so this must run after setContentView;
     * otherwise findViewById finds nothing and the listener calls fail.
     */
    private void initializeID(){
        deviceInfoLayout = findViewById(R.id.rl_device_info);
        deviceInfoLayout.setOnTouchListener(this);
        deviceIdText = findViewById(R.id.tv_device_id);
        iemiText = findViewById(R.id.tv_iemi);
        serialNoText = findViewById(R.id.tv_serialno);
        carrierText = findViewById(R.id.tv_carrier);
        modelText = findViewById(R.id.tv_model);
        versionText = findViewById(R.id.tv_version);
        backImage = findViewById(R.id.iv_back);
        backImage.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back image uses this listener, so other ids fall through with no effect.
        if (id == R.id.iv_back) {
            prepareBackNavigation();
            DashboardActivity.onbackPressForFingerPrint=true;
            Intent iDashboardActivity = new Intent(DeviceInfoActivity.this, TabHostActivity.class);
            // If a TabHostActivity is already in the task, the activities above it are closed
            // rather than a new copy being stacked. The finish() below also removes this screen.
            iDashboardActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iDashboardActivity);
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            finish();

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info_screen);
        Utility.status_bar_color_change(DeviceInfoActivity.this);
        this.mSession = new Session(this);
        // Registering this activity lets the Session call showDialogView later.
        mSession.setOnSipDialogShowService(this);
        initializeID();
        // Must follow initializeID, because deviceID writes into the views it binds.
        deviceID();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Returning true consumes the touch, so no other handler on the layout receives it.
        return true;
    }
    @Override
    public void showDialogView() {
        if (isAppIsInBackground(DeviceInfoActivity.this))
            handleSipDialogInBackground("com.orbisalertNew", DeviceInfoActivity.this);
        else
            showDialogForSip(DeviceInfoActivity.this);
    }
}
