/*
 * Plays the splash animation, and after a four-second timer loads the saved NBB list from
 * DISTIData.fileName to decide whether the disclaimer has been accepted. The timer runs on a
 * background thread and posts to timeHandler, so checkTimeout, fileCheck and the dialog run on the
 * main thread. If the loaded list shows acceptance, the app moves to HomeActivity. Otherwise, or
 * when the file is missing or unreadable, DisclaimerDialogFragment is shown, and its positive and
 * negative callbacks record the answer in slot 0 and save the list.
 */
package valdazo.com.neutrinoauroraplus;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends FragmentActivity implements DisclaimerDialogFragment.NoticeDialogListener{

    // tag
    private static final String TAG = "Neutrino Splash";

    // variables
    private AnimationDrawable neutrinoAnimation;
    private static Handler timeHandler;
    private Timer updateTimer;
    private static String arrayString;
    final private FragmentManager fragMan = getSupportFragmentManager();
    private boolean disclaimerAcceptance;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final ImageView neutrinoSplash = (ImageView) findViewById(R.id.imageViewSplash);
        neutrinoSplash.setBackgroundResource(R.drawable.splash);



        // initialize array
        if (DISTIData.nbbArray == null) {
            // Slot 0 holds the disclaimer answer; NbbListActivity stores its entries from index 1.
            DISTIData.nbbArray = new ArrayList<String>();
            DISTIData.nbbArray.add(0,getResources().getString(R.string.disclaimerNO));
        }

        neutrinoAnimation = (AnimationDrawable) neutrinoSplash.getBackground();
        neutrinoAnimation.start();

        // Created on the main thread, so messages sent from the Timer thread are handled there.
        // timeHandler is static and is replaced by each new instance.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkTimeout();
            }
        };

    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop timer
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A disclaimer still showing from before is not asked again on top of itself.
        if (fragMan.findFragmentByTag("Alert Dialog Fragment") == null) startTimer();   // restart splash timer
        // Cleared on each resume; fileCheck or the positive dialog button sets it again.
        disclaimerAcceptance = false;   // do not advance to next window
    }


    private void startTimer() {

        // start timer
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {

                timeHandler.sendEmptyMessage(0);
            }
        };

        // schedule splash timeout
        updateTimer = new Timer();
        updateTimer.schedule(updateTask, 4000);         //4 seconds for splash screen

    }



    private void checkTimeout() {

        neutrinoAnimation.stop();

        // disable timer
        if (updateTimer != null) {
            // The one-shot task has already run; cancelling releases the Timer's thread.
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }

        fileCheck();

        if (disclaimerAcceptance) {
            goHome();
        }

    }

    private void showAlert() {
        DisclaimerDialogFragment newFragment = new DisclaimerDialogFragment();
        newFragment.show(fragMan, "Alert Dialog Fragment");

    }


    private void fileCheck() {
        boolean fileEmptyFlag = true;

        try {
            FileInputStream fis = openFileInput(DISTIData.fileName);
            if (fis!=null) {

                // available() is used as the file size, and a single read fills the buffer.
                byte[] data = new byte[fis.available()];
                fis.read(data);
                fis.close();
                arrayString = new String(data, StandardCharsets.UTF_8);
                DISTIData.nbbArray = null;
                // Parsed as a raw ArrayList; the file holds the JSON array of strings written by
                // fileWrite.
                DISTIData.nbbArray = new Gson().fromJson(arrayString, ArrayList.class);
                // Acceptance counts if the YES string appears anywhere in the list, not only in
                // slot 0.
                if (DISTIData.nbbArray.contains(getResources().getString(R.string.disclaimerYES))) {
                    disclaimerAcceptance = true;
                } else {
                    disclaimerAcceptance = false;
                    showAlert();
                }

            }
            else {
                Log.i(TAG, "File Empty");
            }
            // Reached only when reading and parsing did not throw. A missing file makes
            // openFileInput throw, which leaves fileEmptyFlag true.
            fileEmptyFlag = false;

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // file missing or unreadable: write defaults and ask for the disclaimer
        if (fileEmptyFlag) {
            if (DISTIData.nbbArray == null) { // an empty or unparsable file left no list
                DISTIData.nbbArray = new ArrayList<String>();
                DISTIData.nbbArray.add(0, getResources().getString(R.string.disclaimerNO));
            }
            fileWrite();
            showAlert();
        }

    }

    private void fileWrite(){
        if (DISTIData.nbbArray != null) {
            try {
                //String to file
                arrayString = new Gson().toJson(DISTIData.nbbArray);

                FileOutputStream fOut = openFileOutput(DISTIData.fileName,MODE_PRIVATE); // private access
                // Same JSON and UTF-8 format that NbbListActivity writes to the same file.
                fOut.write(arrayString.getBytes(Charset.forName("UTF-8")));
                fOut.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void goHome() {
        Intent boot = new Intent(this, HomeActivity.class);
        startActivity(boot);
        // finish removes the splash from the back stack, so Back from HomeActivity does not return
        // here.
        finish();
    }


    // <editor-fold defaultstate="collapsed" desc="Dialog Fragment">
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        DISTIData.nbbArray.set(0,getResources().getString(R.string.disclaimerYES));
        disclaimerAcceptance = true;
        fileWrite();
        goHome();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Declining stores NO, saves it and shows the dialog again, so the user cannot proceed
        // without accepting.
        DISTIData.nbbArray.set(0,getResources().getString(R.string.disclaimerNO));
        disclaimerAcceptance = false;
        fileWrite();
        Toast.makeText(this, getResources().getString(R.string.mustAccept), Toast.LENGTH_LONG).show();
        showAlert();

    }
// </editor-fold>

}
