package valdazo.com.neutrinoauroraplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the circuit chosen by DISTIData.getSwitchState(). Circuit numbers start at 1, so every
 * per-circuit DISTIData lookup uses ckt - 1.
 */
public class CircuitEditActivity extends Activity {

    private static final String TAG = "Circuit Edit";

    private Button circuitBreakerButton;
    private Button circuitTimerButton;
    private Button autoCircuitButton;
    private EditText circuitNameEditText;
    private LinearLayout autoCircuit;
    private LinearLayout offTimer;

    private int ckt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_edit);


        // assign feature views
        circuitBreakerButton = (Button) findViewById(R.id.circuitBreakerSettingButton);
        circuitTimerButton = (Button) findViewById(R.id.OffTimerSettingButton);
        autoCircuitButton = (Button) findViewById(R.id.autoCircuitButton);
        circuitNameEditText = (EditText) findViewById(R.id.circuitNameEditText);
        autoCircuit = (LinearLayout) findViewById(R.id.autoCircuit);
        offTimer = (LinearLayout) findViewById(R.id.offTimer);

        // Set before the listener, since a recreated screen restores the typed name before onResume.
        ckt = DISTIData.getSwitchState();
        // edittext listener
        circuitNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // function to handle change
                setCircuitNameOnChange();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return from the setting screens, so the button texts show what was changed
        // there. ckt must be set here before breakerCheck reads it.
        setCircuitNameOnStart();
        breakerCheck();

    }

    private void setCircuitNameOnStart() {
        ckt = DISTIData.getSwitchState();   // current relay page
        short delayIndex = DISTIData.getDelayValueIndex(ckt - 1);    // delay

        String[] delayArray = getResources().getStringArray(R.array.delay_array);   // delay sequence


        // set up
        circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt -1));
        circuitBreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(ckt - 1)));

        // set delay timer button string according to selected delay. if last selection, change button text to shutdown voltage
        if (delayIndex == (delayArray.length-1)) {
            circuitTimerButton.setText(DISTIData.getShutdownVoltageString());
        } else {
            circuitTimerButton.setText(delayArray[delayIndex]);
        }

        short autoIndex = DISTIData.getTemperatureIndexSetPoint(ckt-1);    // auto setpoint from array
        String[] autoString = getResources().getStringArray(R.array.autoModeArray);
        // The top four bits select the mode. Example: 0x2014 gives (0x2000 >> 12) = 2, and then
        // 0x14 & 0x3F = 20 as the temperature table index.
        int modeHeader = (autoIndex & ~0xFFF) >> 12;   // high temp = 1, low temp = 2

        if (modeHeader == 1 || modeHeader == 2) {
            // Only bits 0 to 5 are kept, so the table index is 0 to 63.
            short lowbyte = (short)(autoIndex & 0x003F);
            if (DISTIData.istempFahrenheit()) {
                autoCircuitButton.setText(DISTIData.tempArrayF[lowbyte]);
            } else {
                autoCircuitButton.setText(DISTIData.tempArrayC[lowbyte]);
            }
        } else {
            // Any other header is used directly as an index into autoModeArray, so it must stay
            // below that array's length.
            autoCircuitButton.setText(autoString[modeHeader]);
        }
    }

    /**
     * Names over 16 characters turn red and are not stored, so DISTIData keeps the last accepted
     * name. An empty field has length 0 and is stored. The name flag is raised only when a name is
     * stored.
     */
    private void setCircuitNameOnChange() {
        String name;

        name = circuitNameEditText.getText().toString();
        // if text length greater than 16;
        if(name.length() > 16) {
            circuitNameEditText.setTextColor(getResources().getColor(R.color.Red));
        } else {
            circuitNameEditText.setTextColor(getResources().getColor(R.color.Gold));
            DISTIData.setCircuitNameSettingString(ckt - 1,name);
            circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt -1));
            DISTIData.setCircuitNameFlag(true);
        }

    }



    // grey out buttons if no power. restore if power not 0
    private void breakerCheck() {
        if (DISTIData.getCurrentLimitBCD(ckt - 1) == 0) {
            autoCircuitButton.setClickable(false);
            autoCircuit.setClickable(false);
            autoCircuit.setAlpha(.5f);
            circuitTimerButton.setClickable(false);
            offTimer.setClickable(false);
            offTimer.setAlpha(.5f);
        } else {
            autoCircuitButton.setClickable(true);
            autoCircuit.setClickable(true);
            autoCircuit.setAlpha(1.0f);
            circuitTimerButton.setClickable(true);
            offTimer.setClickable(true);
            offTimer.setAlpha(1.0f);
        }

    }



    // Circuit Menu Buttons

    // settings button
    public void goToAppPreferences(View view) {
        Intent envInt = new Intent(this, EnvironmentalSettingsActivity.class);
        startActivity(envInt);
    }

    // switch to circuit breaker set view (intent) when user touches circuit breaker setting button
    public void goToCircuitBreakerSettingView(View view){
        Intent cbInt = new Intent(this, CircuitBreakerSetActivity.class);
        startActivity(cbInt);
    }

    // switch to circuit timer set view (intent) when user touches circuit timer setting button
    public void goToCircuitTimerSettingView(View view){
        Intent ctInt = new Intent(this, CircuitTimerDelaySetActivity.class);
        startActivity(ctInt);
    }

    // switch to  auto circuit set view (intent)
    public void goToAutoSettingView(View view){
        Intent asInt = new Intent(this, AutoSetActivity.class);
        startActivity(asInt);
    }
}
