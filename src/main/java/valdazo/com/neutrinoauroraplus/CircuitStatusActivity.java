package valdazo.com.neutrinoauroraplus;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

/**
 * Composite view: the six circuits together, each with its name, level and current as DISTIData
 * holds them when the screen opens.
 */
public class CircuitStatusActivity extends Activity {

    private static final int[] statusViews = {R.id.circuit1Status, R.id.circuit2Status, R.id.circuit3Status,
            R.id.circuit4Status, R.id.circuit5Status, R.id.circuit6Status};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < 6; i++) {
            ((TextView) findViewById(statusViews[i])).setText(String.format(Locale.US, "%s   %d%%   %s",
                    DISTIData.getCircuitNameSettingString(i).trim(), DISTIData.getSliderValue(i),
                    DISTIData.getCircuitCurrentValuesString(i)));
        }
    }
}
