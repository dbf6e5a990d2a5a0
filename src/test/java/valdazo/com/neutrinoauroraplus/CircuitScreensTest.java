/*
 * Covers the screens opened from the circuit control screen, each reached with next() so that the
 * intent the previous screen fired is the one started. Tests set values in the controller or pick
 * spinner entries, then check the screen text and, after ticks of the control screen, what reached
 * the controller. Leaving a screen is done with reopen(), which pauses and resumes it; the auto
 * screen saves its choice on that pause.
 */
package valdazo.com.neutrinoauroraplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import disti.DistiStandIn;

/** The screens reached from the circuit screen: composite view, edit, breaker, off-timer, auto set. */
public class CircuitScreensTest extends AppTestBase {

    /**
     * Fires the control screen's settings action and returns the edit screen it started.
     */
    private static CircuitEditActivity edit(CircuitControlActivity control) {
        control.goToSettings(null);
        return next(control, CircuitEditActivity.class);
    }

    /**
     * Idles the main looper after the selection so the listener's work has settled before any
     * assertion.
     */
    private static void select(android.app.Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        idle();
    }

    @Test
    public void compositeViewShowsAllSixCircuits() {
        DistiStandIn disti = controllerInRange();
        // Circuit 2 at 50% must show "50%" with a zero-padded current of "02.50 A"; untouched
        // circuits show "0%" and "00.00 A".
        disti.levels[1] = 50;
        CircuitControlActivity c1 = circuit(1);
        tick(8);
        c1.goToCompositeView(null);
        CircuitStatusActivity status = next(c1, CircuitStatusActivity.class);
        assertEquals("Headlights   0%   00.00 A", trimmed(status, R.id.circuit1Status));
        assertEquals("Fog lights   50%   02.50 A", trimmed(status, R.id.circuit2Status));
        assertEquals("Radio   0%   00.00 A", trimmed(status, R.id.circuit6Status));
    }

    @Test
    public void editShowsSummariesAndRenamesTheCircuit() {
        DistiStandIn disti = controllerInRange();
        disti.delays[0] = 3;
        disti.setPoints[0] = 0x1085; // temperature, control index 5
        CircuitControlActivity c1 = circuit(1);
        tick(8);
        CircuitEditActivity edit = edit(c1);
        EditText name = edit.findViewById(R.id.circuitNameEditText);
        // The current name appears as the field's hint, not its text, and the breaker button shows
        // circuit 1's 10.00 A limit.
        assertEquals("Headlights", name.getHint().toString().trim());
        assertEquals("10.00 A", trimmed(edit, R.id.circuitBreakerSettingButton));
        assertEquals("3 min", trimmed(edit, R.id.OffTimerSettingButton));
        // Control index 5 in the set point selects entry 5 of the Fahrenheit temperature list.
        assertEquals(DISTIData.tempArrayF[5], trimmed(edit, R.id.autoCircuitButton));

        // "Seventeen chars!!" is 17 characters: the field turns red and the stored name stays
        // Headlights, so 17 is over the limit.
        name.setText("Seventeen chars!!");
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.Red), name.getCurrentTextColor());
        assertEquals("Headlights", DISTIData.getCircuitNameSettingString(0).trim());
        name.setText("Spot lights");
        recreate(edit); // a rotation restores the typed name before onResume
        assertEquals("Spot lights", DISTIData.getCircuitNameSettingString(0).trim());
        // Two ticks send the name in a 0xB0 frame whose third byte is 0x16, and the controller's
        // name bytes then read back as the new name.
        tick(2);
        byte[] frame = sent(disti, 0xB0);
        assertEquals(0x16, frame[2]);
        assertEquals("Spot lights", new String(disti.names[0], StandardCharsets.US_ASCII).trim());
    }

    @Test
    public void editDimsTimerAndAutoWhileTheBreakerIsOff() {
        DistiStandIn disti = controllerInRange();
        disti.limits[0] = 0;
        CircuitEditActivity edit = edit(circuit(1));
        // With the breaker off the button reads OFF, the timer and auto rows are dimmed, and the
        // timer button stops taking clicks.
        assertEquals("OFF", trimmed(edit, R.id.circuitBreakerSettingButton));
        assertEquals(0.5f, edit.findViewById(R.id.offTimer).getAlpha(), 0);
        assertEquals(0.5f, edit.findViewById(R.id.autoCircuit).getAlpha(), 0);
        assertFalse(edit.findViewById(R.id.OffTimerSettingButton).isClickable());
    }

    @Test
    public void breakerRefusesMoreThan60AmpsInAllAndSendsTheLimit() {
        DistiStandIn disti = controllerInRange();
        CircuitControlActivity c1 = circuit(1);
        CircuitEditActivity edit = edit(c1);
        edit.goToCircuitBreakerSettingView(null);
        CircuitBreakerSetActivity breaker = next(edit, CircuitBreakerSetActivity.class);
        // Limits are BCD: 0x1000 shows as 10.00 A and 0x0500 as 05.00 A, so 0x1050 below is 10.50
        // A.
        assertEquals("10.00 A", trimmed(breaker, R.id.circuitAmperageTextView));

        select(breaker, R.id.amperageSpinner, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x1050));
        // 10.50 A shows the over-current warning and the stored limit stays 0x1000.
        assertEquals(View.VISIBLE, breaker.findViewById(R.id.OverCurrentWarningTV).getVisibility());
        assertEquals(0x1000, DISTIData.getCurrentLimitBCD(0));

        select(breaker, R.id.amperageSpinner, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x0500));
        assertEquals(View.INVISIBLE, breaker.findViewById(R.id.OverCurrentWarningTV).getVisibility());
        // 5.00 A is accepted; two ticks later limits[0] holds 0x0500 and a 0xC8 frame with 7 in
        // its third byte has gone out.
        assertEquals("05.00 A", trimmed(breaker, R.id.circuitAmperageTextView));
        tick(2);
        assertEquals(0x0500, disti.limits[0]);
        assertEquals(7, sent(disti, 0xC8)[2]);
    }

    @Test
    public void offTimerChoiceReachesTheControllerAndLastShowsShutdownVoltage() {
        DistiStandIn disti = controllerInRange();
        CircuitControlActivity c1 = circuit(1);
        CircuitEditActivity edit = edit(c1);
        edit.goToCircuitTimerSettingView(null);
        CircuitTimerDelaySetActivity timer = next(edit, CircuitTimerDelaySetActivity.class);
        // Position 5 is 5 minutes, and it is in delays[0] after eight ticks.
        select(timer, R.id.delaySpinner, 5);
        assertEquals("5 min", trimmed(timer, R.id.circuitDelayTextView));
        tick(8);
        assertEquals(5, disti.delays[0]);

        // Position 26 shows the shutdown voltage picked by the controller's alarm word instead of
        // a time.
        select(timer, R.id.delaySpinner, 26);
        assertEquals(DISTIData.shutDownVoltString[DISTIData.getAlarmValBCDindex(disti.alarmWord)], trimmed(timer, R.id.circuitDelayTextView));
    }

    @Test
    public void autoSetSavesSetPointAndRelayOnLeaving() {
        DistiStandIn disti = controllerInRange();
        CircuitControlActivity c1 = circuit(1);
        tick(8);
        CircuitEditActivity edit = edit(c1);
        edit.goToAutoSettingView(null);
        AutoSetActivity auto = next(edit, AutoSetActivity.class);
        // Mode 1 with control index 5 gives set point 0x1085, the same value the edit test uses
        // for temperature index 5, and the PWM text reads 5%.
        select(auto, R.id.modeSpinner, 1);
        select(auto, R.id.autoSpinner, 5);
        assertEquals(DISTIData.tempArrayF[5], trimmed(auto, R.id.autoSelectionTextView));
        assertEquals("5%", trimmed(auto, R.id.PWMsettingTextView));
        // Pausing saves the choice to DISTIData; three ticks then send it to the controller, with
        // 11 in the third byte of the last 0xB6 frame.
        reopen(auto);
        assertEquals(0x1085, DISTIData.getTemperatureIndexSetPoint(0));
        tick(3);
        assertEquals(0x1085, disti.setPoints[0]);
        assertEquals(11, sent(disti, 0xB6)[2]);
    }

    @Test
    public void autoSetOnAMomentaryCircuitTakesTheModeChosenAfterAMomentaryEntry() {
        controllerInRange();
        CircuitControlActivity c1 = circuit(1);
        tick(8);
        ((Spinner) c1.findViewById(R.id.cktModeSpinner)).setSelection(CircuitControlActivity.Momentary);
        idle();
        tick(4);
        CircuitEditActivity edit = edit(c1);
        edit.goToAutoSettingView(null);
        AutoSetActivity auto = next(edit, AutoSetActivity.class);
        // one callback each, as a user's choice gives
        for (int[] choice : new int[][]{{R.id.momSpinner, 1}, {R.id.modeSpinner, 1}, {R.id.autoSpinner, 5}}) {
            ((Spinner) auto.findViewById(choice[0])).setSelection(choice[1], true);
            idle();
        }
        reopen(auto);
        // After the momentary choice the set point is 0x1985 rather than 0x1085, and circuit 1's
        // low twelve general-store bits are 0x0102.
        assertEquals(0x1985, DISTIData.getTemperatureIndexSetPoint(0));
        assertEquals(0x0102, DISTIData.generalStore1[0] & 0x0FFF);
    }

    @Test
    public void autoSetResetsAnOutOfRangeSetPoint() {
        DistiStandIn disti = controllerInRange();
        disti.setPoints[0] = 0x2000 | 30; // temperature action: control index past its list
        CircuitControlActivity c1 = circuit(1);
        tick(8);
        CircuitEditActivity edit = edit(c1);
        edit.goToAutoSettingView(null);
        AutoSetActivity auto = next(edit, AutoSetActivity.class);
        // Opening the auto screen with that set point shows the range-error toast.
        assertEquals("Temperature selection range error.", ShadowToast.getTextOfLatestToast());
        reopen(auto);
        tick(3);
        // After leaving and three ticks the controller's set point is 0, and at least one 0xA8
        // frame has gone out.
        assertEquals(0, disti.setPoints[0]);
        assertTrue(disti.frames(0xA8).size() >= 1);
    }
}
