/*
 * Lets the user pick the off-timer delay for the circuit currently selected in DISTIData. Each
 * resume re-reads the circuit number and its stored delay index, refills the spinner from the
 * delay_array resource and selects that index. Choosing an item writes the position back as the
 * circuit's delay index, raises the delay-time flag and refreshes the label.
 */
package valdazo.com.neutrinoauroraplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class CircuitTimerDelaySetActivity extends Activity {

    private Spinner circuitTimerSpinner;
    private TextView circuitNameTextView;
    private TextView circuitDelayTextView;
    private int index;
    private int ckt;
    private String[] delayArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_timer_delay_set);

        // assign views
        circuitTimerSpinner = (Spinner) findViewById(R.id.delaySpinner);
        circuitNameTextView = (TextView) findViewById(R.id.circuitNameTextView);
        circuitDelayTextView = (TextView) findViewById(R.id.circuitDelayTextView);

        // Loads ckt and delayArray before the listener is attached, because updateLabels indexes
        // delayArray and saveSelection uses ckt.
        getIndex();

    // spinner listener
        circuitTimerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            saveSelection(i);
            updateLabels(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume because the selected circuit may have changed while this
        // screen was in the background.
        getIndex();
        setName();
        populateSpinner();
        circuitTimerSpinner.setSelection(index);
    }

    private void setName() {
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));
        updateLabels(index);
    }

    // read current circuit, delay index and delay array from resources
    private void getIndex() {
        ckt = DISTIData.getSwitchState();
        // DISTIData's per-circuit values are indexed by ckt - 1; for example, circuit 3 reads slot
        // 2.
        index = DISTIData.getDelayValueIndex(ckt - 1);
        delayArray = getResources().getStringArray(R.array.delay_array);
    }

    // populate spinner
    private void populateSpinner() {
        // Create an ArrayAdapter using the string array and the spinner item layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.delay_array, R.layout.spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_item);

        // Apply the adapter to the spinner
        circuitTimerSpinner.setAdapter(adapter);
    }

    //  set selected index
    private void saveSelection(int selected) {
        // The spinner position is stored directly as the delay index, narrowed to a byte, and the
        // flag is raised alongside it.
        DISTIData.setDelayValueIndex(ckt - 1,(byte)selected);
        DISTIData.setDelayTimeFlag(true);
    }

    private void updateLabels(int delay) {
        // Position 26 shows the shutdown voltage string instead of the delay_array entry at that
        // position.
        if (delay == 26) {
            circuitDelayTextView.setText(DISTIData.getShutdownVoltageString());
        } else {
            circuitDelayTextView.setText(delayArray[delay]);
        }

    }
}
