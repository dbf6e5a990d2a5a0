/*
 * Shows and edits DISTIData's unit, clock and speed-test settings, and displays the app and DISTI
 * versions plus sunrise, date and sunset when they are available. On resume the switches are set
 * from DISTIData, and each switch listener writes its new state back. All but the speed-test
 * listener also raise an update flag: the height and speed switches raise the circuit PWM flag,
 * and the temperature and clock switches raise the circuit memory flag. A button handler opens the
 * NBB list screen.
 */
package valdazo.com.neutrinoauroraplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class EnvironmentalSettingsActivity extends Activity {

    private Switch heightUnitSettingSwitch;
    private Switch speedUnitSettingSwitch;
    private Switch tempUnitSettingSwitch;
    private Switch clockTypeSettingSwitch;
    private Switch speedTestSwitch;
    private TextView appVersionTextView;
    private TextView distiVersionTextView;
    private TextView sunRiseTextView, sunSetTextView, dateTextView;
    private RelativeLayout sunViewLayout;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environmental_settings);

        // assign feature views
        heightUnitSettingSwitch = (Switch) findViewById(R.id.heightUnitSettingSwitch);
        speedUnitSettingSwitch = (Switch) findViewById(R.id.speedUnitSettingSwitch);
        tempUnitSettingSwitch = (Switch) findViewById(R.id.tempUnitSettingSwitch);
        clockTypeSettingSwitch = (Switch) findViewById(R.id.clockTypeSettingSwitch);
        speedTestSwitch = (Switch) findViewById(R.id.speedTestSwitch);
        appVersionTextView = (TextView) findViewById(R.id.Version_APP);
        distiVersionTextView = (TextView) findViewById(R.id.Version_DISTI);
        sunRiseTextView = (TextView) findViewById(R.id.sunriseTV);
        dateTextView = (TextView) findViewById(R.id.dateTV);
        sunSetTextView = (TextView) findViewById(R.id.sunsetTV);
        sunViewLayout = (RelativeLayout) findViewById(R.id.sunViewLayout);

        //handle option changes
        heightUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked means elevation mode is on; the listener reads the switch itself rather
                // than the b argument, which carries the same state.
                if (heightUnitSettingSwitch.isChecked()) {
                    DISTIData.setElevationMode(true);
                } else {
                    DISTIData.setElevationMode(false);
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        speedUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The mapping is inverted: checked stores miles per hour as false, and switchInit
                // sets checked from !isMilesPerHour to match.
                if (speedUnitSettingSwitch.isChecked()) {
                    DISTIData.setMilesPerHour(false);
                } else {
                    DISTIData.setMilesPerHour(true);
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        tempUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Also inverted: checked stores Fahrenheit as false, matching the
                // !istempFahrenheit in switchInit.
                if (tempUnitSettingSwitch.isChecked()) {
                    DISTIData.settempFahrenheit(false);
                } else {
                    DISTIData.settempFahrenheit(true);
                }
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });

        clockTypeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (clockTypeSettingSwitch.isChecked()) {
                    DISTIData.setClock24mode(true);
                } else {
                    DISTIData.setClock24mode(false);
                }
                DISTIData.setCktMemoryUpdateFlag(true);
                // Re-reads the sun strings after the clock mode is stored, so that when the sunset
                // flag is set the shown times are fetched again under the new setting.
                checkSunset();
            }
        });

        // The speed test stays on the phone, so it raises no update flag. While it is set, each
        // circuit-screen tick calls SessionController.fakeSpeedTest.
        speedTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DISTIData.setSpeedTest(speedTestSwitch.isChecked());
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // setChecked here fires a switch's listener when the stored value differs from the
        // switch's current state, which writes that value back and raises that switch's update
        // flag.
        switchInit();
        setVersions();
        checkSunset();
    }

    private void switchInit () {
        heightUnitSettingSwitch.setChecked(DISTIData.isElevationMode());
        speedUnitSettingSwitch.setChecked(!DISTIData.isMilesPerHour());
        tempUnitSettingSwitch.setChecked(!DISTIData.istempFahrenheit());
        clockTypeSettingSwitch.setChecked(DISTIData.isClock24mode());
        speedTestSwitch.setChecked(DISTIData.isSpeedTest());
    }

    private void setVersions() {
        appVersionTextView.setText(DISTIData.getAPPVersion());
        distiVersionTextView.setText(DISTIData.getDISTIVersion());
    }

    /**
     * Only when DISTIData's sunset flag is set does it call SessionController.setSunString and
     * then read slots 0, 1 and 2 as sunrise, date and sunset. Otherwise the block is hidden with
     * INVISIBLE, which keeps its space in the layout.
     */
    private void checkSunset() {
        if (DISTIData.isSunSetFlag()) {
            SessionController.setSunString();
            sunRiseTextView.setText(DISTIData.getSunRiseStrings(0));
            dateTextView.setText(DISTIData.getSunRiseStrings(1));
            sunSetTextView.setText(DISTIData.getSunRiseStrings(2));
            sunViewLayout.setVisibility(View.VISIBLE);
        } else {
            sunViewLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the NBB list screen; this activity stays on the back stack, so returning to it runs
     * onResume again and re-syncs the switches.
     */
    public void goToNbbList(View view) {
        Intent nbbInt = new Intent(this, NbbListActivity.class);
        startActivity(nbbInt);
    }
}
