package valdazo.com.neutrinoauroraplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity class that programs DISTI automatic circuit activation.
 */
public class AutoSetActivity extends Activity {
    private Spinner autoControlSpinner; //Reference to TEMP select spinner
    private Spinner pwmSetSpinner; //Reference to PWM select spinner
    private Spinner momentarySpinner; //Reference to Momentary mode select spinner
    private Spinner modeSetSpinner; //Reference to Mode select spinner
    private TextView circuitNameTextView; //Current circuit number display reference
    private TextView circuitPWM; //Reference to current PWM setting display
    private TextView autoValueTextView; //Reference to current auto control setting display
    private Switch circuitPolarity; //Reference to polarity toggle switch

    private String[] altArray; // Auto control spinner labels
    private String[] pwmArray; // PWM spinner labels
    /**
     * Set true before programmatic spinner selections. The next PWM or mode callback only clears
     * it and does nothing else, so restoring stored values is not taken as a user edit. A mode
     * callback that selects the current mode is never taken as one, whichever callback came first.
     */
    private boolean blockUpdate; //Semaphore that blocks onItemSelected interrupts
    private byte autoMode = 0; //Currently selected mode reference for the current circuit
    private int temp_ptr; //Spinner index value
    private int pwm_ptr; //Spinner index value
    private int temp_length; //Spinner adapter size
    private int mode_length; //Spinner adapter size
    private int pwm_length; //Spinner adapter size
    private int mom_length; //Spinner adapter size
    private boolean relayEnabled; //Flag that signals whether a Programmable Relay Module is connected and up to date
    private boolean momentary; //Run-time flag which signals the circuit is in momentary mode
    private boolean switched; //Circuit PWM flag from DISTI data
    private boolean saveFlag; //Run-time flag which signals data that needs to be saved
    /**
     * Bit layout: 12-15 mode, 7-11 PWM index, 6 polarity (1 = off), 0-5 control index. For example
     * 0x1285 is mode 1, PWM index 5, polarity on, control index 5.
     */
    private short setPoint; //Current circuit auto set point array
    /**
     * Low nibble 2 marks a momentary circuit. Bits 8-11 hold the momentary spinner index, and bits
     * 12-15 are set by updateMOM for switched circuits.
     */
    private short cktMode; //current circuit MOM set point array
    /**
     * Bits 0-1 hold the relay control level and bits 2-6 the PWM index, used in mode 7; e.g. 0x15
     * is level 1, PWM index 5.
     */
    private byte progRelay; //Set point for Programmable Relay control
    private int ckt; //Circuit number

    private static final String TAG = "Auto Circuit";

    /**
     * Initializes the Activity and sets up the Activity GUI components.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_set);

        autoControlSpinner = (Spinner) findViewById(R.id.autoSpinner);
        pwmSetSpinner = (Spinner) findViewById(R.id.pwmSpinner);
        momentarySpinner = (Spinner) findViewById(R.id.momSpinner);
        modeSetSpinner = (Spinner) findViewById(R.id.modeSpinner);
        circuitNameTextView = (TextView) findViewById(R.id.circuitNameTextView);
        autoValueTextView = (TextView) findViewById(R.id.autoSelectionTextView);
        circuitPWM = (TextView) findViewById(R.id.PWMsettingTextView);
        circuitPolarity = (Switch) findViewById(R.id.circuitActivityPolarity);

        autoControlSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTEMP(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pwmSetSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Swallows one callback after setSpinner or updateMOM moved the spinner, so a
                // restored index skips updatePWM's adjustments and does not set saveFlag.
                if (blockUpdate) {
                    blockUpdate = false;
                } else {
                    updatePWM(position);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        modeSetSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateMODE(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        momentarySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateMOM(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        circuitPolarity.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked means on, stored as bit 6 cleared. The setChecked calls in
                // setPolarityOn/Off also reach here whenever they change the state.
                if (circuitPolarity.isChecked()) {
                    setPoint = ((short) (setPoint & 0xFFBF));     // clears bit 6 of setPoint
                } else {
                    setPoint = ((short) (setPoint | 0x0040));     // sets bit 6 of setPoint
                }

                // In relay mode a polarity change on its own does not mark the circuit for saving.
                if (autoMode != 7) {
                    saveFlag = true;
                }
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();

        // A set point with no control, PWM or polarity bits and no relay value is stored as plain
        // 0, dropping the mode too; e.g. 0x2000 becomes 0. Polarity is inside the low 12 bits, so
        // an off polarity keeps the mode.
        if (((setPoint & 0x0FFF) == 0) && (progRelay == 0)) {              // if the TEMP index is zero then there is no TEMP setting, so defaults to fully OFF, like all other controls
            setPoint = 0;
            saveFlag = true;
        }

        // Set point and relay value are always written together, and only when saveFlag was raised
        // since the last resume.
        if (saveFlag) {
            DISTIData.setTemperatureIndexSetPoint(ckt - 1, setPoint);
            DISTIData.setTemperatureSetPointFlag(true);

            DISTIData.setProgRelay(ckt - 1, progRelay);
            DISTIData.setProgRelaySaveFlag(true);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so only edits made after this resume, or a range reset in setSpinner, get
        // saved on pause. setSpinner must follow populateSpinners because its range checks use the
        // adapter sizes found there.
        saveFlag = false;
        setView();
        populateSpinners();
        setSpinner();


    }

    /**
     * Gets the circuit number (DISTI channel number that was selected by the user on the
     * previous screen) and sets the corresponding set point and circuit number text View
     */
    private void setView() {
        // ckt is 1-based; every per-circuit DISTIData access uses ckt - 1.
        ckt = DISTIData.getSwitchState();                    // gets ckt channel number

        switched = DISTIData.isCircuitPWMFlag((ckt - 1));
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        setPoint = DISTIData.getTemperatureIndexSetPoint(ckt - 1);    // gets TEMPindex setting from DISTI data

        // Mode is the top nibble; e.g. 0x3045 gives mode 3.
        autoMode = ((byte) ((setPoint & ~0x0FFF) >> 12)); //Sets autoMode from the currently selected circuit set point.
        cktMode = DISTIData.generalStore1[ckt - 1];

        momentary = ((cktMode & 0x000f) == CircuitControlActivity.Momentary);

        // Without relay data the relay value counts as 0 and the mode list without the relay entry
        // is used.
        if (DISTIData.isProgRelayReceivedFlag()) {
            relayEnabled = true;
            progRelay = DISTIData.getProgRelay(ckt - 1);
        } else {
            relayEnabled = false;
            progRelay = 0;
        }

        updateCircuitPolarity();
    }

    /**
     * Populates the Spinners. Arrays are converted to CharSequences in resources file, strings.xml.
     */
    private void populateSpinners() {

        ArrayAdapter<CharSequence> mode_adapter;            // set up spinner for mode settings

        if (relayEnabled) {
            mode_adapter = ArrayAdapter.createFromResource(this, R.array.autoModeArray, R.layout.spinner_item); //Populate with parameters that DO include the Programmable Relay Device mode.
        } else {
            mode_adapter = ArrayAdapter.createFromResource(this, R.array.autoModeArray2, R.layout.spinner_item); //Populate with parameters that do NOT include the Programmable Relay Device mode.
        }
        modeSetSpinner.setAdapter(mode_adapter);

        mode_length = mode_adapter.getCount();

        updateAutoControlSpinner();

        if (momentary) {
            momentarySpinner.setVisibility(View.VISIBLE);
        } else {
            momentarySpinner.setVisibility(View.GONE);
        }
        pwmArray = getResources().getStringArray(R.array.pwm_set_array);
        pwm_length = pwmArray.length;

        ArrayAdapter<CharSequence> pwmAdapter; // take the pwm percentages that are connected to the pwm selection spinner PWM Value Setting:
        pwmAdapter = ArrayAdapter.createFromResource(this, R.array.pwm_set_array, R.layout.spinner_item);       // create an adapter to describe how the items are displayed, adapters are used in several places in android, put into respective spinner
        pwmAdapter.setDropDownViewResource(R.layout.spinner_item);                    // this is the easy layout you have to use
        pwmSetSpinner.setAdapter(pwmAdapter);                                          // Set the adapter to the spinner to make the drop down select thingy  

        ArrayAdapter<CharSequence> momAdapter; // take the momentary parameters that connect to the momentary selection spinner
        momAdapter = ArrayAdapter.createFromResource(this, R.array.momArray, R.layout.spinner_item);       // create an adapter to describe how the items are displayed, adapters are used in several places in android, put into respective spinner
        mom_length = momAdapter.getCount();
        momAdapter.setDropDownViewResource(R.layout.spinner_item);                    // this is the easy layout you have to use
        momentarySpinner.setAdapter(momAdapter);                                          // Set the adapter to the spinner to make the drop down select thingy 
    }


    /**
     * Picks the value list for the current mode. A spinner position indexes altArray, so for modes
     * 3 and 7, where the label array differs from the spinner array, both resources must have
     * equal length. temp_length comes from altArray and bounds the restored index in setSpinner.
     */
    private void updateAutoControlSpinner() {
        ArrayAdapter<CharSequence> autoControlSpinnerAdapter;

        switch (autoMode) {
            case 0:
            case 1:
                //Temperature modes
                if (DISTIData.istempFahrenheit()) {
                    altArray = getResources().getStringArray(R.array.temp_long_array_f); // take the parameters that are connected to the spinner button
                    autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.temp_long_array_f, R.layout.spinner_item);
                } else {
                    altArray = getResources().getStringArray(R.array.temp_long_array_c); // take the parameters that are connected to the spinner button
                    autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.temp_long_array_c, R.layout.spinner_item);
                }
                break;
            case 2:
                if (DISTIData.istempFahrenheit()) {
                    altArray = getResources().getStringArray(R.array.temperature_array_f); // take the parameters that are connected to the spinner button
                    autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_f, R.layout.spinner_item);
                } else {
                    altArray = getResources().getStringArray(R.array.temperature_array_c); // take the parameters that are connected to the spinner button
                    autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_c, R.layout.spinner_item);
                }
                break;
            case 3: //Sun time
                altArray = getResources().getStringArray(R.array.sunTimeArrayL); // take the parameters that are connected to the spinner button
                autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.sunTimeArray, R.layout.spinner_item);
                break;
            case 4:
            case 5: //Speed
                if (DISTIData.isMilesPerHour()) {
                    altArray = getResources().getStringArray(R.array.speedArrayMPH);
                    autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.speedArrayMPH, R.layout.spinner_item);
                } else {
                    altArray = getResources().getStringArray(R.array.speedArrayKPH);
                    autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.speedArrayKPH, R.layout.spinner_item);
                }
                break;
            case 6:
                altArray = getResources().getStringArray(R.array.brakeSenseArray);
                autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.brakeSenseArray, R.layout.spinner_item);
                break;
            case 7: //Programmable Relay Control
                altArray = getResources().getStringArray(R.array.relayArrayL);
                autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.relayArray, R.layout.spinner_item);
                break;
            default:
                //Presume Temperature mode.
                if (DISTIData.istempFahrenheit()) {
                    altArray = getResources().getStringArray(R.array.temperature_array_f); // take the parameters that are connected to the spinner button
                    autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_f, R.layout.spinner_item);
                } else {
                    altArray = getResources().getStringArray(R.array.temperature_array_c); // take the parameters that are connected to the spinner button
                    autoControlSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_c, R.layout.spinner_item);
                }
        }
        temp_length = altArray.length;
        autoControlSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);                    // this is the easy layout you have to use
        autoControlSpinner.setAdapter(autoControlSpinnerAdapter);
    }

    /**
     * Update the Spinner display choice based on temp, pwm, and on/off settings per circuit from DISTI data.
     **/
    private void setSpinner() {


        if (((setPoint & 0x0040) >> 6) == 1) {       //checks TEMP setting bit to see if it is on or off
            setPolarityOff();     // if off, switch is set to off
        } else {
            setPolarityOn();
        }

        if (autoMode == 7) {
            // e.g. progRelay 0x15 gives level 1 and PWM index 5.
            temp_ptr = (progRelay & 0x03); //Get control level from progRelay set point.
            pwm_ptr = ((progRelay & 0x7c) >> 2); //Get PWM level from progRelay set point.
        } else {
            // The byte cast keeps the low 8 bits, then the mask keeps the 6-bit control index.
            temp_ptr = ((byte) setPoint) & 0x003f; //Get control level from the 6 lsb's of the selected set point byte
            pwm_ptr = ((byte) ((setPoint & 0x0F80) >> 7)); //Set spinner index from the PWM level necessary to achieve the control level selected.
        }
        // The selections below must not be handled as user input by the PWM or mode listener.
        blockUpdate = true;
        boolean errorFlag = false;

        // Any out-of-range mode, control or PWM index falls through to the reset at the end rather
        // than selecting a nonexistent entry.
        if (autoMode <= mode_length - 1) {
            modeSetSpinner.setSelection(autoMode, true);
        } else {
            Toast.makeText(AutoSetActivity.this, "Mode selection range error.", Toast.LENGTH_LONG).show();
            errorFlag = true;
        }

        if (temp_ptr <= temp_length - 1) {
            autoControlSpinner.setSelection(temp_ptr, true);
        } else {
            Toast.makeText(AutoSetActivity.this, "Temperature selection range error.", Toast.LENGTH_LONG).show();
            errorFlag = true;
        }

        if (pwm_ptr <= pwm_length - 1) {
            pwmSetSpinner.setSelection(pwm_ptr, true);
        } else {
            Toast.makeText(AutoSetActivity.this, "PWM selection range error.", Toast.LENGTH_LONG).show();
            errorFlag = true;
        }

        // A bad momentary index is reset on its own and written to DISTIData at once, without
        // saveFlag.
        if (((cktMode & 0x0f00) >> 8) <= mom_length - 1) {
            momentarySpinner.setSelection(((cktMode & 0x0f00) >> 8));       // sets the index of the spinner to be equivalent to the array in the settings file
        } else {
            cktMode = 0x00;
            DISTIData.generalStore1[ckt - 1] = cktMode;
            DISTIData.setGeneralStore1Flag(true);

            Toast.makeText(AutoSetActivity.this, "Momentary selection range error.", Toast.LENGTH_LONG).show();
        }

        // Clears the whole set point, mode included, and forces a save so the stored out-of-range
        // value is replaced.
        if (errorFlag) {
            temp_ptr = 0;
            pwm_ptr = 0;
            setPoint = 0;
            progRelay = 0;
            saveFlag = true;
        }

    }

    private void setPolarityOn() {
        setPoint = ((short) (setPoint & 0xFFBF));     // sets bit 6 of setting to 0 if toggle is on
        circuitPolarity.setChecked(true);
    }

    private void setPolarityOff() {
        setPoint = ((short) (setPoint | 0x0040));     // sets bit 6 of setting to 1 if toggle is off
        circuitPolarity.setChecked(false);
    }


    /**
     * on item selected listener for the auto control spinner
     * gets the index of the selected spinner item, which is then set as the control setpoint
     */
    private void updateTEMP(int pos) {

        int pwmIndex = 0;

        if (autoMode == 0) { //Handles a no selection condition.

            autoControlSpinner.setSelection(0, true);
            pwmSetSpinner.setSelection(0, true);
            setPolarityOn();

        } else {
            if (autoMode == 7) {
                if (relayEnabled) {
                    // Keeps the PWM bits and replaces the two level bits.
                    progRelay &= 0xFC;
                    progRelay |= ((byte) (pos & 0x03));
                } else {
                    // Without a relay the relay value and the spinner fall back to off.
                    progRelay = 0;
                    autoControlSpinner.setSelection(0, true);
                }

            } else {
                setPoint &= (0xFFC0);
                setPoint |= ((short) (pos & 0x003f));
            }

            if (pos == 0) {    // position 0 is "off"
                if (autoMode != 7) {
                    setPolarityOn();
                }
            } else {
                // Switched circuits run only at the last PWM entry. Others reuse the PWM index
                // loaded at resume or kept by updateMOM, moved from 0 to 1 so a circuit turned on
                // does not start at zero.
                if (!switched) {
                    if (pwm_ptr == 0) {
                        pwmIndex = 1;    // if previous setting was off(0), don't start at 0
                    } else {
                        pwmIndex = pwm_ptr;
                    }
                } else {
                    pwmIndex = DISTIData.pwmValuesArray.length - 1;
                }
            }

            // This selection reaches updatePWM, which applies the PWM rules and sets saveFlag,
            // unless blockUpdate swallows it.
            pwmSetSpinner.setSelection(pwmIndex, true);

        }
        // pos must lie within the label array chosen by updateAutoControlSpinner.
        autoValueTextView.setText(altArray[pos]);
    }

    /**
     * on item selected listener for the auto pwm spinner
     * gets the index of the selected spinner item, which is then set as the pwm setpoint
     */
    private void updatePWM(int pos) { // sets pwm setpoint to the index of the spinner

        if (autoMode == 0) { //Handle a no selection condition. pwm = 0.

            pwmSetSpinner.setSelection(0, true); //Reset the spinner to the first entry.

        } else {

            if (autoMode == 7) {
                // With a relay level set, switched circuits are pinned to the last entry and
                // others cannot sit at 0. With level 0 or no relay the PWM is 0.
                if (((progRelay & 0x3) >= 1) && relayEnabled) {
                    if (switched && (pos != (DISTIData.pwmValuesArray.length - 1))) {
                        pos = DISTIData.pwmValuesArray.length - 1;
                    } else if (!switched && pos == 0) {
                        pos = 1;
                    }
                } else {
                    pos = 0; //If "off" was previously selected
                }
                progRelay &= 0x03;
                progRelay |= ((byte) ((pos & 0x3f) << 2));
                // In relay mode only the mode nibble of setPoint is kept.
                setPoint &= 0xF000;


            } else {
                // Same rules, checked against the 6-bit control index. An off control index always
                // forces PWM 0, overriding the move to 1.
                if (switched && ((setPoint & 0x003F) >= 1) && (pos != (DISTIData.pwmValuesArray.length - 1))) {
                    pos = DISTIData.pwmValuesArray.length - 1;
                } else if (pos == 0) {
                    pos = 1;
                }

                if ((setPoint & 0x003F) == 0) {
                    pos = 0; //If "off" was previously selected
                }
                setPoint &= 0xF07F; //Clear the PWM bits (0x0F80)
                // e.g. pos 3 stores 0x0180.
                setPoint |= ((short) ((pos << 7) & 0x0F80));
                // A non-relay mode always clears the relay value.
                progRelay = 0;
            }

            DISTIData.setTemperaturePwmSetPoint(ckt - 1, DISTIData.pwmValuesArray[pos]);
            pwmSetSpinner.setSelection(pos, true);

            saveFlag = true;
        }

        circuitPWM.setText(pwmArray[pos]);

    }

    /**
     * on item selected listener for the mode spinner
     * resets the set point and stores the selected mode in its upper nibble
     */
    private void updateMODE(int pos) {
        // When blocked, or when it selects the current mode, this is setSpinner restoring the
        // stored mode, which must not wipe the set point.
        if (!blockUpdate && pos != autoMode) {
            progRelay = 0;
            setPoint = 0;
            temp_ptr = 0;
            pwm_ptr = 0;

            autoMode = (byte) (pos & 0xF);
            // e.g. pos 3 gives setPoint 0x3000.
            setPoint |= autoMode << 12; //Move the mode select bits into their position in the set point bit field.

            updateAutoControlSpinner();//Apply the selected display choice.
            updateCircuitPolarity();

            autoControlSpinner.setSelection(0, true); //Automatically force the TEMP setpoint spinner to OFF as well.
            pwmSetSpinner.setSelection(0, true);
            // Called directly so the off state is applied here, not only through the spinner
            // callbacks.
            updateTEMP(0);
            updatePWM(0);

        } else {
            blockUpdate = false;
        }
    }

    /**
     * on item selected listener for momentary mode spinner
     * gets the index of selected spinner item, which is then set as the momentary setpoint
     * variable generalStore1.
     **/
    private void updateMOM(int pos) {
        // Keeps the low byte, including the momentary type nibble, and clears bits 8-15.
        cktMode &= (short) 0x00ff;

        // Switched circuits get the last momentary index in bits 12-15 and the last PWM entry.
        if (switched) {
            cktMode |= (getResources().getStringArray(R.array.momArray).length - 1) << 12; //Set MOM Temp control to last index, no momentary mode is available.
            pwm_ptr = DISTIData.pwmValuesArray.length - 1; //Make sure the power select spinner is locked at the last entry.
        } else {
            pwm_ptr = pwmSetSpinner.getSelectedItemPosition(); // Keeps the PWM the user chose since the resume.
        }
        cktMode |= (short) ((pos & 0xf) << 8);                // sets bits 8-11 of setting, which are MOM bits

        circuitPWM.setText(pwmArray[pwm_ptr]);
        // Keeps updatePWM from acting on this programmatic selection. An unchanged selection fires
        // no callback, so the flag is raised only when the spinner moves.
        if (pwmSetSpinner.getSelectedItemPosition() != pwm_ptr) blockUpdate = true;
        pwmSetSpinner.setSelection(pwm_ptr, true);

        // Written straight to DISTIData, not through saveFlag.
        DISTIData.generalStore1[ckt - 1] = cktMode;
        DISTIData.setGeneralStore1Flag(true);
    }

    private void updateCircuitPolarity() {
        // Modes 2, 5 and 7 hide the polarity switch but keep its layout space. Every other value,
        // unknown ones included, shows it.
        switch (autoMode) {
            case 0: //No selection.
            case 1: //Temperature Settings
            case 3: //Sun Time
            case 4: //Vehicle Speed.
            case 6: //Brake Action
                circuitPolarity.setEnabled(true);
                circuitPolarity.setVisibility(View.VISIBLE);
                break;

            case 2: //Temperature Action.
            case 5: //Max Speed
            case 7: //Connected Device
                circuitPolarity.setEnabled(false);
                circuitPolarity.setVisibility(View.INVISIBLE);
                break;

            default: //Also No Selection.
                circuitPolarity.setEnabled(true);
                circuitPolarity.setVisibility(View.VISIBLE);
        }

        // Brings the switch in line with bit 6 of the current set point.
        if (((setPoint & 0x0040) >> 6) == 1) {       //checks TEMP setting bit to see if it is on or off
            setPolarityOff();     // if off, switch is set to off
        } else {
            setPolarityOn();
        }
    }
}
