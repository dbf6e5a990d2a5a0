/*
 * Drives the circuit control screen against a DistiStandIn controller and checks both what the
 * screen shows and what reaches the controller. Each test sets controller fields first, opens a
 * circuit with circuit(), then advances the screen's stopped timer with tick(), so any assertion
 * on controller fields comes after enough ticks for the queue to send. Controller arrays are
 * zero-based: circuit n is index n - 1, and the flag words give circuit index i bit i.
 */
package valdazo.com.neutrinoauroraplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import disti.DistiStandIn;

public class CircuitControlActivityTest extends AppTestBase {

    /**
     * Reads a TextView's current text colour so it can be compared with a resource colour resolved
     * by res().
     */
    private static int color(CircuitControlActivity c, int id) {
        return ((TextView) c.findViewById(id)).getCurrentTextColor();
    }

    private static int res(int colour) {
        return RuntimeEnvironment.getApplication().getColor(colour);
    }

    /**
     * Sends one touch event at the origin; a down with no matching up leaves the button held.
     */
    private static void touch(View button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void levelStepsOnVariableAndSnapsOnSwitchedCircuits() {
        DistiStandIn disti = controllerInRange();
        // Circuit 2 is made Switched in the controller before any screen opens, so it loads that
        // way while circuit 1 stays variable.
        disti.generalStore1[1] = CircuitControlActivity.Switched;
        CircuitControlActivity c1 = circuit(1);
        SeekBar bar = c1.findViewById(R.id.circuitSeekBar);
        // Each increment on a variable circuit moves the level by 10: two steps from 0 give 20,
        // and one tick carries that value to the controller.
        c1.incrementSlider(null);
        c1.incrementSlider(null);
        tick(1);
        assertEquals(20, bar.getProgress());
        assertEquals(20, disti.levels[0]);
        // From 95 one more step is clamped at 100 rather than reaching 105.
        bar.setProgress(95);
        c1.incrementSlider(null);
        tick(1);
        assertEquals(100, disti.levels[0]);

        CircuitControlActivity c2 = circuit(2);
        SeekBar bar2 = c2.findViewById(R.id.circuitSeekBar);
        // On a switched circuit one increment jumps straight to 100, and a decrement from 60 drops
        // to 0 instead of stepping down by 10.
        c2.incrementSlider(null);
        tick(1);
        assertEquals(100, disti.levels[1]);
        bar2.setProgress(60);
        c2.decrementSlider(null);
        tick(1);
        assertEquals(0, bar2.getProgress());
        assertEquals(0, disti.levels[1]);
        // The third byte of the last 0xC1 frame must be 6.
        assertEquals(6, sent(disti, 0xC1)[2]);
    }

    @Test
    public void servoModeOnCircuit3PairsCircuit4AndSendsModeFrames() {
        DistiStandIn disti = controllerInRange();
        CircuitControlActivity c3 = circuit(3);
        ((Spinner) c3.findViewById(R.id.cktModeSpinner)).setSelection(CircuitControlActivity.Servo);
        idle();
        // Four ticks give the queue room to send the mode frames for both circuits.
        tick(4);
        assertEquals(View.VISIBLE, c3.findViewById(R.id.servoView).getVisibility());
        assertEquals(View.GONE, c3.findViewById(R.id.sliderView).getVisibility());
        // Indices 2 and 3 are circuits 3 and 4: both low nibbles become 6, so circuit 4 follows
        // circuit 3 into the same mode.
        assertEquals(6, disti.generalStore1[2] & 0xF);
        assertEquals(6, disti.generalStore1[3] & 0xF);
        // The 0x0C mask covers bits 2 and 3, one per circuit of the pair.
        assertEquals(0x0C, disti.pwmFlags & 0x0C);
    }

    @Test
    public void linkModeOnCircuit5PairsCircuit6AndLeavingRestoresIt() {
        DistiStandIn disti = controllerInRange();
        disti.generalStore1[5] = 0x0020; // circuit 6's bits above the mode
        CircuitControlActivity c5 = circuit(5);
        Spinner mode = c5.findViewById(R.id.cktModeSpinner);
        // Spinner position 6 must leave the Link value in the low nibble of both circuit 5 and
        // circuit 6.
        mode.setSelection(6);
        idle();
        tick(4);
        assertEquals(CircuitControlActivity.Link, disti.generalStore1[4] & 0xF);
        assertEquals(CircuitControlActivity.Link, disti.generalStore1[5] & 0xF);
        // Bits 4 and 5 (0x30) follow the same bit-per-index pattern as the servo pair's 0x0C.
        assertEquals(0x30, disti.pwmFlags & 0x30);

        reopen(c5); // loads with circuit 6 already in Link
        // Position 0 takes circuit 5 out of Link, which must release circuit 6 as well.
        mode.setSelection(0);
        idle();
        tick(4);
        assertEquals(0, disti.generalStore1[4] & 0xF);
        // Circuit 6 returns to exactly 0x0020: its low nibble is cleared and the bits above the
        // mode are kept.
        assertEquals(0x0020, disti.generalStore1[5]);
        assertEquals(0, disti.pwmFlags & 0x30);
    }

    @Test
    public void memorySwitchSendsMemoryFlags() {
        DistiStandIn disti = controllerInRange();
        disti.memoryFlags = 0x80; // Celsius
        CircuitControlActivity c2 = circuit(2);
        ((Switch) c2.findViewById(R.id.circuitMemorySwitch)).setChecked(true);
        tick(4);
        // Circuit 2 is index 1, so its memory bit is 0x02; the preset 0x80 bit survives, giving
        // 0x82.
        assertTrue(DISTIData.isCircuitMemoryFlag(1));
        assertEquals(0x82, disti.memoryFlags);
    }

    @Test
    public void forwardAndReverseDriveCircuits4And3WhilePressed() {
        DistiStandIn disti = controllerInRange();
        // With circuit 3 already Servo in the controller, the screen opens on the servo view with
        // no mode change.
        disti.generalStore1[2] = CircuitControlActivity.Servo;
        CircuitControlActivity c3 = circuit(3);
        View forward = c3.findViewById(R.id.forwardButton);
        assertEquals(View.VISIBLE, c3.findViewById(R.id.servoView).getVisibility());
        // The forward button carries circuit 4's name, the fourth name given to controllerInRange.
        assertEquals("Winch out", trimmed(c3, R.id.forwardButton));

        touch(forward, MotionEvent.ACTION_DOWN);
        tick(1);
        // While forward is held circuit 4 (index 3) runs at 100, and releasing it drops it to 0 on
        // the next tick.
        assertEquals(100, disti.levels[3]);
        touch(forward, MotionEvent.ACTION_UP);
        tick(1);
        assertEquals(0, disti.levels[3]);
        ((Switch) c3.findViewById(R.id.circuitMemorySwitch)).setChecked(true); // the displayed circuit's
        tick(4);
        // Within the pair's 0x0C mask only 0x04, circuit 3's bit, is set; circuit 4's 0x08 stays
        // clear.
        assertEquals(0x04, disti.memoryFlags & 0x0C);
        touch(c3.findViewById(R.id.reverseButton), MotionEvent.ACTION_DOWN);
        tick(1);
        // Reverse drives circuit 3 (index 2) and leaves circuit 4 off.
        assertEquals(100, disti.levels[2]);
        assertEquals(0, disti.levels[3]);
    }

    @Test
    public void statusBarShowsControllerReadingsAndFaults() {
        DistiStandIn disti = controllerInRange();
        disti.levels[0] = 100;
        disti.loads[0] = 12.5; // over its 10 A breaker
        disti.voltage = 11.8;  // under the 12.00 V alarm
        CircuitControlActivity c1 = circuit(1);
        // Eight ticks let the queue read voltage, temperature and loads before the status bar is
        // checked.
        tick(8);
        assertEquals("11.80V", trimmed(c1, R.id.voltageTextView));
        assertEquals("72.5F", trimmed(c1, R.id.temperatureTextView));
        assertEquals("12.50 A", trimmed(c1, R.id.currentText));
        assertEquals("0.0 KPH", trimmed(c1, R.id.onScreenSpeedView));
        // The clock shows a 12-hour time with seconds and an AM or PM suffix.
        assertTrue(trimmed(c1, R.id.onScreenClockView).matches("\\d{1,2}:\\d\\d:\\d\\d [AP]M"));
        assertEquals(DISTIData.getElevationString(), trimmed(c1, R.id.altitudeTextView));
        // The label turns red for the over-breaker load and the voltage turns red for the low
        // reading.
        assertEquals(res(R.color.Red), color(c1, R.id.circuitLabelTextView));
        assertEquals(res(R.color.Red), color(c1, R.id.voltageTextView));
        // The voltage text blinks: one more tick flips its visibility, while the circuit label
        // stays visible throughout.
        int blink = c1.findViewById(R.id.voltageTextView).getVisibility();
        tick(1);
        assertNotEquals(blink, c1.findViewById(R.id.voltageTextView).getVisibility());
        assertEquals(View.VISIBLE, c1.findViewById(R.id.circuitLabelTextView).getVisibility());
    }

    @Test
    public void breakerOffWarnsAndIgnoresLevelButtons() {
        DistiStandIn disti = controllerInRange();
        disti.limits[0] = 0;
        CircuitControlActivity c1 = circuit(1);
        assertEquals(string(R.string.breaker_off_warning), trimmed(c1, R.id.onScreenCiruitDisabed));
        assertEquals(res(R.color.Red), color(c1, R.id.onScreenCiruitDisabed));
        // With the breaker off the slider area is dimmed to half alpha.
        assertEquals(0.5f, c1.findViewById(R.id.sliderView).getAlpha(), 0);
        c1.incrementSlider(null);
        // The increment is refused at once, so no tick is needed before reading the progress.
        assertEquals(0, ((SeekBar) c1.findViewById(R.id.circuitSeekBar)).getProgress());
    }

    @Test
    public void tappingTheNameTogglesAutoControl() {
        DistiStandIn disti = controllerInRange();
        disti.setPoints[0] = 0x3000; // sun time
        CircuitControlActivity c1 = circuit(1);
        // Six ticks fetch the set point, and reopening reloads the screen so the auto-control text
        // reflects it.
        tick(6);
        reopen(c1);
        assertEquals(string(R.string.autoDisabled), trimmed(c1, R.id.onScreenCiruitDisabed));
        assertEquals(res(R.color.Green), color(c1, R.id.onScreenCiruitDisabed));
        // The first tap sets bit 0 of autoFlags, circuit 1's bit, and shows sun-controlled; a
        // second tap brings back the disabled text.
        click(c1, R.id.circuitLabelTextView);
        assertEquals(string(R.string.sunControlled), trimmed(c1, R.id.onScreenCiruitDisabed));
        assertEquals(1, DISTIData.autoFlags & 1);
        click(c1, R.id.circuitLabelTextView);
        assertEquals(string(R.string.autoDisabled), trimmed(c1, R.id.onScreenCiruitDisabed));
    }

    @Test
    public void headingFollowsTheCompass() throws Exception {
        // Both sensors are added and the display rotated before the screen starts.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnet);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90); // the screen's landscape
        controllerInRange();
        CircuitControlActivity c1 = circuit(1);
        // Gravity straight along the z axis lays the phone flat, so the magnetic vector alone sets
        // the heading.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[]{0, 20, -40}).build());
        // The screen is declared sensor landscape, matching the rotated display set above.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                c1.getPackageManager().getActivityInfo(c1.getComponentName(), 0).screenOrientation);
        tick(1); // the phone's top edge north: the screen's top faces east
        assertEquals(string(R.string.East), trimmed(c1, R.id.headingTextView));
        // Moving the field onto the negative x axis turns the phone a quarter turn, and the shown
        // heading turns from East to South with it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[]{-20, 0, -40}).build());
        tick(1); // top edge east
        assertEquals(string(R.string.South), trimmed(c1, R.id.headingTextView));
    }

    @Test
    public void queueSendsNothingUntilTheControllerIsAurora() {
        DistiStandIn old = controllerInRange();
        old.version = "2.05";
        circuit(1);
        // The count is taken after opening, so only frames sent during the ticks could change it.
        int frames = old.frames.size();
        tick(5);
        assertEquals("nothing sent to a controller that is not Aurora", frames, old.frames.size());
        assertFalse(DISTIData.isVersionAuroraFlag());
    }

    @Test
    public void queueRequestsTemperatureAndRelayAfterNamesAndRechecksAfterTenMinutes() {
        DistiStandIn disti = controllerInRange();
        circuit(1);
        tick(8);
        // sent() returns the last frame object of a command and indexOf matches byte arrays by
        // identity, so this is that frame's position; the last 0xA9 and 0xB7 frames must both come
        // after the last 0xA2 frame.
        int names = disti.frames.indexOf(sent(disti, 0xA2));
        assertTrue(disti.frames.indexOf(sent(disti, 0xA9)) > names);
        assertTrue(disti.frames.indexOf(sent(disti, 0xB7)) > names);
        // By now 0xA1 has gone out at least twice.
        assertTrue(disti.frames(0xA1).size() >= 2);

        int temperatureRequests = disti.frames(0xA9).size();
        // Starting the counter at 1799 puts the recheck within the next four ticks; 1800 ticks of
        // the 333 ms timer come to about ten minutes.
        DISTIData.dbCheckLoop = 1799;
        tick(4);
        assertEquals(temperatureRequests + 1, disti.frames(0xA9).size());
        // The recheck adds exactly one 0xA9 and brings 0xB7 to two, so neither is sent again on
        // every tick.
        assertEquals(2, disti.frames(0xB7).size());
    }
}
