/*
 * Lets the user pick a breaker amperage for the circuit chosen earlier, and stores it only while
 * the total across all six circuits stays within the limit. onResume copies the six stored BCD
 * limits into a static local array, loads the spinner labels, shows the circuit name and current
 * value, then selects the stored entry. Each spinner selection writes the local copy, recomputes
 * the total and pushes the new limit to DISTIData when it is not over current. The static helpers
 * convert between BCD amperage codes, their table index and a display string.
 */
package valdazo.com.neutrinoauroraplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * Contains information for setting the circuit breaker values.
 *
 */

public class CircuitBreakerSetActivity extends Activity {

    /**
     * Breaker amperage values in BCD, highest first (e.g. 0x2450 is 24.50 A).
     * The last entry (0) means the breaker is off.
     */
    public static final short[] currentValuesBCD = {0x2500, 0x2450, 0x2400, 0x2350, 0x2300, 0x2250,
                                    0x2200, 0x2150, 0x2100, 0x2050, 0x2000, 0x1950,
                                    0x1900, 0x1850, 0x1800, 0x1750, 0x1700, 0x1650,
                                    0x1600, 0x1550, 0x1500, 0x1450, 0x1400, 0x1350,
                                    0x1300, 0x1250, 0x1200, 0x1150, 0x1100, 0x1050,
                                    0x1000, 0x950, 0x900, 0x850, 0x800, 0x750,
                                    0x700, 0x650, 0x600, 0x550, 0x500, 0x450,
                                    0x400, 0x350, 0x300, 0x250, 0x200, 0};

    /**
     * Linear search for the table index of a BCD code; any code not in the table maps to the last
     * index, the off entry. For example 0x2450 returns 1, and 0 returns 47.
     */
    public static int getBreakerValBCDindex(short bcdval) {
        for (int ii = 0; ii < currentValuesBCD.length; ii++) {
            if (bcdval == currentValuesBCD[ii]) {
                return ii;
            }

        }
        return currentValuesBCD.length - 1;
    }

    /**
     * Each BCD nibble is OR-ed into an ASCII '0' byte to build "dd.dd A"; for example 0x2450 gives
     * "24.50 A" and 0x950 gives "09.50 A", while 0 returns "OFF" instead.
     */
    public static String breakerBCD2String(short bcdval) {
        byte[] bcds = {0x30, 0x30, 0x2e, 0x30, 0x30, 0x20, 0x41};
        if (bcdval != 0) {
            bcds[0] |= ((bcdval >> 12) & 0xf);
            bcds[1] |= ((bcdval >> 8) & 0xf);
            bcds[3] |= ((bcdval >> 4) & 0xf);
            bcds[4] |= (bcdval & 0xf);
        } else {
            return "OFF";
        }


        return new String(bcds, StandardCharsets.US_ASCII);
    }

    private Spinner circuitBreakerSpinner;
    private TextView circuitNameTextView;
    private TextView circuitAmperageTextView;
    private TextView overCurrentTV;
    private String[] amperageArray;
    private ArrayAdapter<CharSequence> spinnerArrayAdapter;
    private int ckt;

    private static final String TAG = "Neutrino Circuit Breaker Set";
    /**
     * Static, so it is shared by every instance; one entry per circuit, indexed by circuit number
     * minus one.
     */
    private static final short[] localBreakerBCD = new short[6];
    private short offset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_breaker_set);

        circuitBreakerSpinner = (Spinner) findViewById(R.id.amperageSpinner);
        circuitNameTextView = (TextView) findViewById(R.id.circuitNameTextView);
        circuitAmperageTextView = (TextView) findViewById(R.id.circuitAmperageTextView);
        overCurrentTV = (TextView) findViewById(R.id.OverCurrentWarningTV);

        circuitBreakerSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateLabels(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void populateSpinner() {
        ckt = DISTIData.getSwitchState();
        amperageArray = getResources().getStringArray(R.array.amperage_array25);

        spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.amperage_array25, R.layout.spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        circuitBreakerSpinner.setAdapter(spinnerArrayAdapter);
    }

    private void setName() {
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        circuitAmperageTextView.setText(breakerBCD2String(getLocalBreakerBCD(ckt - 1)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: setName reads the local copy filled here and the ckt set in
        // populateSpinner, and setSpinner needs the adapter already attached.
        grabBreakerSetting();
        populateSpinner();
        setName();
        setSpinner();
    }

    /**
     * The selection is first written to the local copy. Only when it differs from the stored limit
     * is the total checked: under the limit the new value is stored, and the save flag is raised
     * only if the BLE ready flag is set; over the limit the flag is cleared and the stored value
     * stays as it was.
     */
    private void updateLabels(int position) {

        circuitAmperageTextView.setText(amperageArray[position]); // sets the amperage text display on the circuits screen
        setLocalBreakerBCD(ckt - 1, currentValuesBCD[position + offset]);
        if (getLocalBreakerBCD(ckt-1) != DISTIData.getCurrentLimitBCD(ckt - 1)){
            calcCurrentTotal();
            if (!overCurrent) {
                DISTIData.setCurrentLimitBCD((ckt - 1), getLocalBreakerBCD(ckt - 1));
                if(DISTIData.isBleReadyFlag()) {
                    DISTIData.setCurrentLimitFlag(true);
                }
            }
            else {
                DISTIData.setCurrentLimitFlag(false);
            }

        }

        // Runs on every selection, including unchanged ones, so the colour and warning always
        // match the displayed value.
        calcCurrentTotal();
    }

     /**
      * Set by calcCurrentTotal and read by updateLabels right after that call.
      */
     boolean overCurrent = false;

    /**
     * Sums the amperage of all six local settings, each mapped through its table index to
     * DISTIData.getBreakerVal. A pending choice therefore counts before it is stored. A total
     * above 60.0 turns the amperage text red and shows the warning; otherwise the text is gold and
     * the warning is hidden.
     */
    private void calcCurrentTotal() {

        double current = 0.0;
        current += DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(0)));
        current += DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(1)));
        current += DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(2)));
        current += DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(3)));
        current += DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(4)));
        current += DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(5)));

        if ((current > 60.0)) {
            circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Red));
            overCurrentTV.setVisibility(View.VISIBLE);
            overCurrent = true;

        }
        else{
            circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Gold));
            overCurrentTV.setVisibility(View.INVISIBLE);
            overCurrent = false;
        }

    }


    private void setSpinner() {

        // Spinner position is the table index minus offset, the reverse of updateLabels; a stored
        // code missing from the table lands on the off entry.
        circuitBreakerSpinner.setSelection(getBreakerValBCDindex(DISTIData.getCurrentLimitBCD((ckt - 1))) - offset);
    }


    /**
     * Reloaded on each resume so the total reflects the current stored limits of the other
     * circuits.
     */
    private static void grabBreakerSetting() {
        for (int ii = 0; ii < 6; ii++) {
            localBreakerBCD[ii] = DISTIData.getCurrentLimitBCD(ii);
        }
    }

    private static short getLocalBreakerBCD(int circuitNum) {
        return localBreakerBCD[circuitNum];
    }

    private static void setLocalBreakerBCD(int circuitNum, short breakerSetting) {
        localBreakerBCD[circuitNum] = breakerSetting;
    }
}
