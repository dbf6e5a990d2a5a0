/*
 * Runs the control screen for one of six circuits: it loads the chosen circuit's slider level,
 * mode word, memory and PWM flags from the shared DISTIData store, lets the user change them, and
 * turns pending changes into BLE frames. User actions only write values into DISTIData and raise
 * update flags; they send nothing directly. A Timer fires every 333 ms and posts to a main-thread
 * Handler. Each tick refreshes the clock, heading, current and speed, then checkConnection takes
 * one pending flag, in a fixed priority order, and writes its frame through HomeActivity. Compass
 * readings come from a SensorEventListener that stores a heading shared with the tick. onResume
 * must load the circuit state before breakerCheck and the timer run, and onPause stops both the
 * sensors and the timer.
 */
package valdazo.com.neutrinoauroraplus;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity shows a circuit over view and controls the related circuit.
 */
public class CircuitControlActivity extends Activity {

    private static final String TAG = "Neutrino Slider";
    /**
     * Latest compass heading in degrees, 0..360, written by sensorEventListener and read by
     * updateHeading on each tick; being static, it is shared by every instance of this activity.
     */
    private static double heading = 0.0;
    /**
     * 1-based circuit number (1..6), so every DISTIData index is ckt - 1; the forward and reverse
     * buttons overwrite it with 4 or 3, and updateMODE restores it from cktSave.
     */
    private int ckt;
    /**
     * The circuit picked at resume; unlike ckt it is never touched by the servo buttons, so the
     * memory switch and updateMODE use it.
     */
    private int cktSave;
    private int progress = 0;
    /**
     * Copy of this circuit's generalStore1 word; its low nibble is the mode index, which is also
     * the spinner position, and updateMODE keeps the upper 12 bits when it changes the mode.
     */
    private short cktMode;
    /**
     * One bit per circuit, 0x01 for circuit 1 up to 0x20 for circuit 6, tested against
     * DISTIData.autoFlags by autoEnable and CheckAutoMode.
     */
    private byte cktMask;
    /**
     * Auto-control source, taken from the top four bits of the circuit's temperature index set
     * point; 0 hides the auto status label and 1..7 pick its text in CheckAutoMode.
     */
    private byte autoMode = 0;
    /**
     * Set by breakerCheck when a needed current limit is zero; while true, the slider buttons do
     * nothing, the touch buttons ignore events and a slider release stores 0.
     */
    private boolean breakerOFF = false;
    /**
     * True for every mode except Variable, Flash and FlashInv; the slider then only holds 0 or
     * 100.
     */
    private boolean switched = false;
    private boolean servo = false;
    /**
     * Set for circuits 5 and 6, whose spinner shows Link at position 6 although the Link mode
     * value is 7.
     */
    private boolean link = false;
    /**
     * True only while onResume loads the screen, so spinner selections made then are not treated
     * as user changes.
     */
    private boolean init = false;
    /**
     * PWM flags of all six circuits as they stood at resume; updateMODE reads them to decide
     * whether a partner circuit's PWM flag is cleared when this circuit leaves Servo or Link.
     */
    private static boolean[] pwmRestore = {false, false, false, false, false, false};
    /**
     * Partner circuits' generalStore1 words captured at resume, with a Servo or Link nibble
     * cleared to Variable; updateMODE writes them back when this circuit leaves Servo or Link.
     */
    private short cm3Restore, cm4Restore, cm5Restore, cm6Restore;
    private TextView statusBarElevationTextView, statusBarHeadingTextView,
            statusBarVoltageTextView, onScreenCktDisabled, statusBarTemperatureTextView,
            onScreenSpeedView, onScreenTimeView, circuitTextView, circuitCurrentTextView;
    private Spinner circuitModeSpinner;
    private Switch circuitMemorySwitch;
    private SeekBar circuitSeekBar;
    private LinearLayout sliderView, servoView;
    private Button forwardButton, reverseButton;
    private SensorManager sensorManager;
    /**
     * Created by startTimer and cancelled and nulled in onPause, so at most one timer drives the
     * ticks.
     */
    private Timer updateTimer;
    /**
     * Static so the TimerTask can reach it; it is created in onCreate and runs handleMessage on
     * the main thread.
     */
    private static Handler timeHandler;

    /**
     * Last accelerometer and magnetometer vectors; each sensor event replaces one of them, and
     * both feed getRotationMatrix.
     */
    private final float[] mGravs = new float[3];
    private final float[] mGeoMags = new float[3];
    /**
     * 16-element arrays, the 4x4 form that SensorManager.getRotationMatrix accepts besides the 3x3
     * one.
     */
    private final float[] mRotationM = new float[16];
    private final float[] mInclinationM = new float[16];
    private final float[] mOrientation = new float[4];

    /**
     * Mode values kept in the low nibble of each generalStore1 word; they equal spinner positions,
     * except that Link is reached through position 6 on the link spinner.
     */
    public static final short Variable = 0x0000;
    public static final short Switched = 0x0001;
    public static final short Momentary = 0x0002;
    public static final short Flash = 0x0003;
    public static final short FlashInv = 0x0004;
    public static final short Brake = 0x0005;
    public static final short Servo = 0x0006;
    public static final short ServoShort = 0x0003;
    public static final short Link = 0x0007;

    /**
     * Binds the views and installs the listeners; circuit data itself is only loaded in onResume,
     * so these listeners rely on state set there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_control);
        circuitTextView = (TextView) findViewById(R.id.circuitLabelTextView);
        circuitSeekBar = (SeekBar) findViewById(R.id.circuitSeekBar);
        circuitModeSpinner = (Spinner) findViewById(R.id.cktModeSpinner);
        circuitMemorySwitch = (Switch) findViewById(R.id.circuitMemorySwitch);
        statusBarVoltageTextView = (TextView) findViewById(R.id.voltageTextView);
        statusBarHeadingTextView = (TextView) findViewById(R.id.headingTextView);
        statusBarElevationTextView = (TextView) findViewById(R.id.altitudeTextView);
        statusBarTemperatureTextView = (TextView) findViewById(R.id.temperatureTextView);
        circuitCurrentTextView = (TextView) findViewById(R.id.currentText);
        onScreenTimeView = (TextView) findViewById(R.id.onScreenClockView);
        onScreenSpeedView = (TextView) findViewById(R.id.onScreenSpeedView);
        onScreenCktDisabled = (TextView) findViewById(R.id.onScreenCiruitDisabed);
        sliderView = (LinearLayout) findViewById(R.id.sliderView);
        servoView = (LinearLayout) findViewById(R.id.servoView);
        forwardButton = (Button) findViewById(R.id.forwardButton);
        reverseButton = (Button) findViewById(R.id.reverseButton);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Only the release matters: dragging changes nothing in DISTIData until the finger lifts,
        // and then checkSwitched snaps the value if needed and stores it.
        circuitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar csb) {
            }

            public void onStopTrackingTouch(SeekBar csb) {
                checkSwitched();
            }
        });

        circuitModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (link) {
                    // On circuits 5 and 6 the link spinner lists Link at position 6, but the Link
                    // mode value is 7; remapping here makes updateMODE store 7, matching the &
                    // 0x000e used when the spinner is loaded.
                    if (position == 6) position = 7;
                }
                // Skips selections made while onResume sets the spinner from stored data, so
                // loading a mode does not write it back and raise send flags.
                if (!init) updateMODE(position);
            }

            public void onNothingSelected(AdapterView<?> mode) {
            }

        });

        circuitMemorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // cktSave, since the forward and reverse buttons overwrite ckt with 4 or 3.
                if (circuitMemorySwitch.isChecked())
                    DISTIData.setCircuitMemoryFlag(cktSave - 1, true);
                else
                    DISTIData.setCircuitMemoryFlag(cktSave - 1, false);
                // Raising this flag makes a later tick send the memory-flags frame, which carries
                // the bits of all six circuits together with the clock and temperature-unit
                // settings.
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });

        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ckt is overwritten even when the breaker is off, so updateCurrent, saveProgress
                // and checkConnection act on circuit 4 until updateMODE restores cktSave.
                ckt = 4;
                if (!breakerOFF) {
                    // Pressing sets circuit 4 to full and releasing sets it to 0; the voltage flag
                    // makes the next eligible tick send a V-set frame for ckt, which is now 4.
                    // Other actions, such as moves, return false and change nothing.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        DISTIData.setSliderValue(ckt - 1, (byte) (100));
                        DISTIData.setVoltageValueUpdateFlag(true);
                        forwardButton.setTextColor(getResources().getColor(R.color.White));

                    } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP)) {
                        DISTIData.setSliderValue(ckt - 1, (byte) (0));
                        DISTIData.setVoltageValueUpdateFlag(true);
                        forwardButton.setTextColor(getResources().getColor(R.color.Gold));

                    } else
                        return false;
                } else
                    return false;

                return true;
            }
        });
        // Mirrors the forward button for circuit 3 (index 2): full while held, 0 on release, gold
        // text restored on release.
        reverseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ckt = 3;
                if (!breakerOFF) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        DISTIData.setSliderValue(ckt - 1, (byte) (100));
                        DISTIData.setVoltageValueUpdateFlag(true);
                        reverseButton.setTextColor(getResources().getColor(R.color.White));

                    } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP)) {
                        DISTIData.setSliderValue(ckt - 1, (byte) (0));
                        DISTIData.setVoltageValueUpdateFlag(true);
                        reverseButton.setTextColor(getResources().getColor(R.color.Gold));

                    } else
                        return false;
                } else
                    return false;

                return true;
            }
        });
//////////////////////TIME HANDLER/////////////////////////////
        // Handler created on the main (UI) thread
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Display refreshes come first; checkConnection runs last because it may send a
                // frame, refresh labels from a stored reply and toggle the fault blink.
                updateClock();
                updateHeading();
                updateCurrent();
                updateTickCount();
                checkConnection();
            }
        };
//////////////////////////////////////////////////////////////////
    }

    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        // A cancelled Timer cannot be scheduled again, so the reference is dropped and onResume
        // builds a new one through startTimer; while paused, this screen sends no frames at all.
        super.onPause();
        sensorManager.unregisterListener(sensorEventListener);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the spinner is loaded and cleared at the end, so the item-selected listener
        // ignores selections made during resume.
        init = true;
        // The screen may sleep again until checkConnection sees a ready link and adds the keep-on
        // flag once more.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run first: breakerCheck, checkFaults and each tick read the ckt, cktMask and
        // autoMode that this call sets.
        setNameAndProgress();
        breakerCheck();
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        startTimer();
        checkFaults();
        init = false;
        // Starting from zero gives upDateLocations seven ticks before it forces the speed text
        // back to 0.0.
        DISTIData.SpeedCounter = 0;
    }

    /**
     * The TimerTask runs on the Timer's own thread, so it only posts an empty message; the views
     * are then updated in handleMessage on the main thread. The first tick comes 333 ms after the
     * call, then one every 333 ms, about three per second.
     */
    void startTimer() {
        // Set Timer to send message every 333ms to Handler on main thread
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };
        updateTimer = new Timer();
        updateTimer.schedule(timerTask, 333, 333);
    }

    /**
     * The sensor event listener that is used to provide updates to the orientation portion of the display.
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor s, int accuracy) {
        }

        // Each event refreshes one of the two vectors and recomputes the heading from the pair;
        // the display is updated later by the tick, not here.
        public void onSensorChanged(SensorEvent event) {

            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, mGravs, 0, 3);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                    break;

                default:
                    // we should not be here.
                    return;
            }
            // getRotationMatrix returns false when the vectors cannot give a matrix, for example
            // near free fall, and the previous heading is then kept.
            if (SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags)) {
                SensorManager.getOrientation(mRotationM, mOrientation);

                // getOrientation gives the azimuth in radians, from -pi to pi, so degrees plus 180
                // falls in 0..360 before rounding; for example, an azimuth of -pi/2 gives -90 +
                // 180 = 90.
                heading = (Math.round(Math.toDegrees(mOrientation[0]) + 180));
            }
        }
    };

    /**
     * Turns the stored heading into one of eight 45-degree compass labels, after adding an offset
     * that depends on the display rotation.
     */
    private void updateHeading() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // A local copy, so a tick with no new sensor reading adds the offset only once.
            double heading = CircuitControlActivity.heading;
            // Worked case: a stored 300 with any rotation other than 270 gives 300 + 270 = 570,
            // minus 360 = 210, which is in (202.5, 247.5] and shows SouthWest. The stored value is
            // at most 360, so one subtraction always brings the sum below 360.
            if (display.getRotation() == Surface.ROTATION_270) {
                heading += 90;
            } else {
                heading += 270;
            }
            if (heading >= 360) {
                heading -= 360;
            }
            // Each boundary belongs to the sector below it: exactly 22.5 shows North and 67.5
            // shows NorthEast, while anything above 337.5 wraps round to North.
            if (heading > 360 - 22.5 || heading >= 0 && heading <= 22.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.North));
            else if (heading > 22.5 && heading <= 67.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.NorthEast));
            else if (heading > 67.5 && heading <= 112.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.East));
            else if (heading > 112.5 && heading <= 157.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.SouthEast));
            else if (heading > 157.5 && heading <= 202.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.South));
            else if (heading > 202.5 && (heading <= 360 - 112.5))
                statusBarHeadingTextView.setText(getResources().getString(R.string.SouthWest));
            else if (heading > 360 - 112.5 && heading <= 360 - 67.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.West));
            else
                statusBarHeadingTextView.setText(getResources().getString(R.string.NorthWest));
        }
    }

    /**
     * The counter lives in DISTIData, so a pause does not reset it; 10800 ticks of 333 ms is about
     * 3600 s, roughly one hour of running ticks between sunset recalculation requests.
     */
    private void updateTickCount() {
        DISTIData.tickCount++;
        if (DISTIData.tickCount >= 10800) {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }

    /**
     * In servo mode circuits 3 and 4 share one control and ckt holds the last button touched. The
     * text shows the other circuit's current while that one's slider is non-zero, and ckt's own
     * otherwise. Example: after forward (ckt 4) with circuit 3 still at 100, index 2 is shown.
     */
    private void updateCurrent() {
        if (servo && ckt == 4 && (DISTIData.getSliderValue(2) != 0)) {
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(2));
        } else if (servo && ckt == 3 && (DISTIData.getSliderValue(3) != 0)) {
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(3));
        } else
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(ckt - 1));
    }

    /**
     * Runs on every tick. It refreshes the speed and elevation, then, if the link is ready, sends
     * one frame chosen by the first pending flag in the if-else chain below (earlier branches
     * win), handles replies and faults, and keeps the screen on. Without a ready link it lets the
     * screen sleep.
     */
    private void checkConnection() {

        upDateLocations();

        if (DISTIData.isBleReadyFlag() && DISTIData.isVersionAuroraFlag()) {

            // Throttle after a request: when a branch sets the count to 10, the next nine ticks
            // send nothing, and on the tenth the count reaches 0 and sending resumes, about 3.3 s
            // at 333 ms per tick.
            if (DISTIData.allReadySentCnt != 0) DISTIData.allReadySentCnt--;

            if (DISTIData.allReadySentCnt == 0) {

                // A pending slider change goes first. It is sent as a 6-byte V-set frame for
                // circuit ckt only; the third byte equals the total frame length, as in every
                // frame here (0x05, 0x06, 0x07, 0x0B, 0x11, 0x16).
                if (DISTIData.isVoltageValueUpdateFlag()) {

                    byte[] frame;

                    switch (ckt) {

                        case 1:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P1VSETCMD.getVal(),
                                    DISTIData.getSliderValue(0),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 2:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P2VSETCMD.getVal(),
                                    DISTIData.getSliderValue(1),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 3:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P3VSETCMD.getVal(),
                                    DISTIData.getSliderValue(2),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 4:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P4VSETCMD.getVal(),
                                    DISTIData.getSliderValue(3),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 5:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P5VSETCMD.getVal(),
                                    DISTIData.getSliderValue(4),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 6:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P6VSETCMD.getVal(),
                                    DISTIData.getSliderValue(5),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;
                    }

                    DISTIData.setVoltageValueUpdateFlag(false);

                } else if (DISTIData.isGeneralStore1Flag()) {

                    // 17-byte frame: six 16-bit mode words, high byte first, fill positions 4..15,
                    // and the end byte sits at 16. Example: a word of 0x0106 is sent as 0x01 then
                    // 0x06.
                    byte[] frame = new byte[17];
                    frame[0] = SessionController.SYNC_BYTE_1; // Header
                    frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
                    frame[2] = (byte) 0x11; // Length
                    frame[16] = SessionController.EOM; // End
                    int cnt = 4;

                    frame[3] = SessionController.CommandState.GENSAVEREQCMD1.getVal();

                    for (int i = 0; i < 6; i++) {

                        frame[cnt] = (byte) ((DISTIData.generalStore1[i] & 0xff00) >> 8);
                        cnt++;
                        frame[cnt] = (byte) ((DISTIData.generalStore1[i]) & 0xff);
                        cnt++;
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.setGeneralStore1Flag(false);

                } else if (DISTIData.isVstatFlag()) {

                    // Status-of-voltage request; after it, the count of 10 holds further sends for
                    // about ten ticks, leaving time for the reply.
                    byte[] frame = new byte[5];
                    frame[0] = SessionController.SYNC_BYTE_1; // Header
                    frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
                    frame[2] = (byte) 0x05; // Length
                    frame[3] = SessionController.CommandState.CIRCUITVSTATCMD.getVal();
                    frame[4] = SessionController.EOM; // End

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.setVstatFlag(false);
                    DISTIData.allReadySentCnt = 10;

                } else if (DISTIData.isCurrentLimitFlag()) {
                    // Two-step case: if the new limit for ckt is zero while its slider is on, this
                    // tick zeroes the slider, seek bar and temperature set point and sends V-set 0
                    // without clearing the flag. On the next eligible tick the slider reads 0, so
                    // the else branch sends the C-set frame with the zero limit and clears the
                    // flag.
                    byte[] frame;
                    switch (ckt) {

                        case 1:
                            if (DISTIData.getCurrentLimitBCD(0) == 0 && (DISTIData.getSliderValue(0) != 0)) {

                                DISTIData.setSliderValue(0, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0);
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x06,
                                        SessionController.CommandState.P1VSETCMD.getVal(),
                                        0,
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            } else {
                                // 7-byte C-set frame carrying the 16-bit limit, high byte first;
                                // the flag is cleared only on this path.
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x07,
                                        SessionController.CommandState.P1CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0xff),
                                        (byte) (DISTIData.getCurrentLimitBCD(0) & 0xff),
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 2:
                            if (DISTIData.getCurrentLimitBCD(1) == 0 && (DISTIData.getSliderValue(1) != 0)) {

                                DISTIData.setSliderValue(1, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0);
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x06,
                                        SessionController.CommandState.P2VSETCMD.getVal(),
                                        0,
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            } else {
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x07,
                                        SessionController.CommandState.P2CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0xff),
                                        (byte) (DISTIData.getCurrentLimitBCD(1) & 0xff),
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 3:
                            if (DISTIData.getCurrentLimitBCD(2) == 0 && (DISTIData.getSliderValue(2) != 0)) {

                                DISTIData.setSliderValue(2, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0);
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x06,
                                        SessionController.CommandState.P3VSETCMD.getVal(),
                                        0,
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            } else {
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x07,
                                        SessionController.CommandState.P3CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0xff),
                                        (byte) (DISTIData.getCurrentLimitBCD(2) & 0xff),
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 4:
                            if (DISTIData.getCurrentLimitBCD(3) == 0 && (DISTIData.getSliderValue(3) != 0)) {

                                DISTIData.setSliderValue(3, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0);
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x06,
                                        SessionController.CommandState.P4VSETCMD.getVal(),
                                        0,
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            } else {
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x07,
                                        SessionController.CommandState.P4CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0xff),
                                        (byte) (DISTIData.getCurrentLimitBCD(3) & 0xff),
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 5:
                            if (DISTIData.getCurrentLimitBCD(4) == 0 && (DISTIData.getSliderValue(4) != 0)) {

                                DISTIData.setSliderValue(4, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0);
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x06,
                                        SessionController.CommandState.P5VSETCMD.getVal(),
                                        0,
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            } else {
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x07,
                                        SessionController.CommandState.P5CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0xff),
                                        (byte) (DISTIData.getCurrentLimitBCD(4) & 0xff),
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 6:
                            if (DISTIData.getCurrentLimitBCD(5) == 0 && (DISTIData.getSliderValue(5) != 0)) {

                                DISTIData.setSliderValue(5, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0);
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x06,
                                        SessionController.CommandState.P6VSETCMD.getVal(),
                                        0,
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            } else {
                                frame = new byte[]{SessionController.SYNC_BYTE_1,
                                        SessionController.SYNC_BYTE_2,
                                        0x07,
                                        SessionController.CommandState.P6CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0xff),
                                        (byte) (DISTIData.getCurrentLimitBCD(5) & 0xff),
                                        SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                    }

                } else if (DISTIData.isCircuitNameFlag()) {

                    // 22-byte name-update frame: header bytes, command at 3, name bytes from 4 and
                    // the end byte at 21.
                    byte[] frame = new byte[22];
                    frame[0] = SessionController.SYNC_BYTE_1; // Header
                    frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
                    frame[2] = (byte) 0x16; // Length
                    frame[21] = SessionController.EOM; // End
                    // Zeroing 4..20 means positions the name does not reach are sent as 0 instead
                    // of stale data.
                    for (int i = 4; i < 21; i++) {
                        frame[i] = 00;
                    }

                    // The switch below replaces this array with the chosen circuit's name bytes;
                    // if ckt matches no case, the 16 zero bytes are copied.
                    byte[] temp = new byte[16];

                    switch (ckt) {

                        case 1:
                            temp = SessionController.circuitNameToByteArray(0);
                            frame[3] = SessionController.CommandState.CKT1NAMEUPDATECMD.getVal();
                            break;
                        case 2:
                            temp = SessionController.circuitNameToByteArray(1);
                            frame[3] = SessionController.CommandState.CKT2NAMEUPDATECMD.getVal();
                            break;
                        case 3:
                            temp = SessionController.circuitNameToByteArray(2);
                            frame[3] = SessionController.CommandState.CKT3NAMEUPDATECMD.getVal();
                            break;
                        case 4:
                            temp = SessionController.circuitNameToByteArray(3);
                            frame[3] = SessionController.CommandState.CKT4NAMEUPDATECMD.getVal();
                            break;
                        case 5:
                            temp = SessionController.circuitNameToByteArray(4);
                            frame[3] = SessionController.CommandState.CKT5NAMEUPDATECMD.getVal();
                            break;
                        case 6:
                            temp = SessionController.circuitNameToByteArray(5);
                            frame[3] = SessionController.CommandState.CKT6NAMEUPDATECMD.getVal();
                            break;

                    }


                    // Copies the name bytes, whatever length circuitNameToByteArray returns,
                    // starting at position 4.
                    for (int i = 0; i < temp.length; i++)
                        frame[i + 4] = temp[i];
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.setCircuitNameFlag(false);

                } else if (DISTIData.isCktMemoryUpdateFlag()) {

                    // Builds one byte in which bit n is circuit n+1's memory flag; shiftMask
                    // doubles each pass, from 0x01 up to 0x20.
                    int flags = 0;
                    byte shiftMask = 0x01;
                    int cnt = 0;

                    do {

                        if (DISTIData.isCircuitMemoryFlag(cnt)) {
                            flags |= shiftMask;
                        }
                        cnt++;
                        shiftMask <<= 1;

                    } while (cnt < 6);

                    // Bit 6 (0x40) marks 24-hour clock and bit 7 (0x80) marks Celsius. Example:
                    // memory on circuits 1 and 3, 24-hour clock, Fahrenheit gives 0x01 | 0x04 |
                    // 0x40 = 0x45.
                    if (DISTIData.isClock24mode()) flags |= 0x40;
                    if (!DISTIData.istempFahrenheit()) flags |= 0x80;

                    byte[] frame = new byte[]{SessionController.SYNC_BYTE_1,
                            SessionController.SYNC_BYTE_2,
                            0x06,
                            SessionController.CommandState.CKTMEMFLAGSCMD.getVal(),
                            (byte) (flags & 0xff),
                            SessionController.EOM};

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.setCktMemoryUpdateFlag(false);

                } else if (DISTIData.isCktPWMUpdateFlag()) {

                    // Same layout as the memory byte, but built from the per-circuit PWM flags
                    // that updateMODE sets for switched, Servo and Link modes.
                    int flags = 0;
                    byte shiftMask = 0x01;
                    int cnt = 0;

                    do {

                        if (DISTIData.isCircuitPWMFlag(cnt)) flags |= shiftMask;
                        cnt++;
                        shiftMask <<= 1;

                    } while (cnt < 6);

                    // Bit 6 carries elevation mode and bit 7 miles per hour, so unit settings
                    // travel with the PWM flags.
                    if (DISTIData.isElevationMode()) flags |= 0x40;
                    if (DISTIData.isMilesPerHour()) flags |= 0x80;

                    byte[] frame = new byte[]{SessionController.SYNC_BYTE_1,
                            SessionController.SYNC_BYTE_2,
                            0x06,
                            SessionController.CommandState.CKTPWMFLAGSCMD.getVal(),
                            (byte) (flags & 0xff),
                            SessionController.EOM};

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.setCktPWMUpdateFlag(false);

                } else if (DISTIData.isTemperatureSetPointFlag()) {

                    // 17-byte frame with six 16-bit temperature index set points, high byte first,
                    // at positions 4..15; the top nibble of each word is the auto source that
                    // setNameAndProgress reads back.
                    byte[] frame = new byte[17];
                    frame[0] = SessionController.SYNC_BYTE_1; // Header
                    frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
                    frame[2] = (byte) 0x11; // Length
                    frame[16] = SessionController.EOM; // End
                    int cnt = 4;

                    frame[3] = SessionController.CommandState.TEMPCTLSAVEREQCMD.getVal();

                    for (int i = 0; i < 6; i++) {
                        frame[cnt] = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) >> 8) & 0xff);
                        cnt++;
                        frame[cnt] = (byte) ((DISTIData.getTemperatureIndexSetPoint(i)) & 0xff);
                        cnt++;
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.setTemperatureSetPointFlag(false);

                } else if (DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag()) {

                    // Asked only once names have been received; the sent flag raised here is
                    // cleared again by the periodic refresh below.
                    byte[] frame = new byte[5];
                    frame[0] = SessionController.SYNC_BYTE_1; // Header
                    frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
                    frame[2] = (byte) 0x05; // Length
                    frame[3] = SessionController.CommandState.TEMPCTLSENDREQCMD.getVal();
                    frame[4] = SessionController.EOM; // End

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.allReadySentCnt = 10;
                    DISTIData.setSendTemperatureReqFlag(false);
                    DISTIData.setTemperatureSetPointSentFlag(true);

                } else if (DISTIData.isProgRelaySaveFlag()) {
                    // 11-byte frame: one programmable relay byte per circuit at positions 4..9,
                    // end byte at 10.
                    byte[] frame = new byte[11];
                    frame[0] = SessionController.SYNC_BYTE_1; // Header
                    frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
                    frame[2] = (byte) 0x0B; // Length
                    frame[3] = SessionController.CommandState.PROGRELAYSAVECMD.getVal();
                    frame[10] = SessionController.EOM; // End

                    for (int i = 0; i < 6; i++) {
                        frame[i + 4] = DISTIData.getProgRelay(i);
                    }
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.setProgRelaySaveFlag(false);
                } else if (DISTIData.isSendprogRelayReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    // Like the temperature request, this waits until names have been received and
                    // then holds further sends for ten ticks.
                    byte[] frame = new byte[5];
                    frame[0] = SessionController.SYNC_BYTE_1; // Header
                    frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
                    frame[2] = (byte) 0x05; // Length
                    frame[3] = SessionController.CommandState.PROGRELAYSENDCMD.getVal();
                    frame[4] = SessionController.EOM; // End

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.allReadySentCnt = 10;
                    DISTIData.setSendprogRelayReqFlag(false);
                    DISTIData.setProgRelaySentFlag(true);

                } else if (DISTIData.isDelayTimeFlag()) {
                    // Sends the delay-time index for circuit ckt only; the flag is cleared after
                    // the switch.
                    byte[] frame;
                    switch (ckt) {

                        case 1:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P1TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(0),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 2:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P2TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(1),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 3:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P3TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(2),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 4:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P4TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(3),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 5:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P5TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(4),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                        case 6:
                            frame = new byte[]{SessionController.SYNC_BYTE_1,
                                    SessionController.SYNC_BYTE_2,
                                    0x06,
                                    SessionController.CommandState.P6TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(5),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                            break;

                    }

                    DISTIData.setDelayTimeFlag(false);

                } else if (DISTIData.isSendNameFlag()) {

                    // Asking for names also arms a version request, unless one has already been
                    // sent or a version has arrived.
                    byte[] frame = new byte[5];
                    frame[0] = SessionController.SYNC_BYTE_1; // Header
                    frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
                    frame[2] = (byte) 0x05; // Length
                    frame[3] = SessionController.CommandState.CKTNAMESREQCMD.getVal();
                    frame[4] = SessionController.EOM; // End

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                    DISTIData.allReadySentCnt = 10;
                    if (!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag())
                        DISTIData.setSendVersionReqFlag(true);
                    DISTIData.setSendNameFlag(false);

                } else if (DISTIData.autoON >= 1 || DISTIData.autoOFF >= 1) {

                    // autoON and autoOFF hold one bit per circuit with a pending automatic change;
                    // autoMask picks the circuit served on this tick, and only one circuit is
                    // served per tick.
                    byte circuitIndex = 0;
                    byte checked = 0;
                    byte command = 0;
                    // Maps the single-bit mask to that circuit's V-set command and 0-based index;
                    // mask 0x08, for example, gives P4VSETCMD and index 3.
                    switch (DISTIData.autoMask) {

                        case 0x01:
                            command = SessionController.CommandState.P1VSETCMD.getVal();
                            circuitIndex = 0;
                            break;
                        case 0x02:
                            command = SessionController.CommandState.P2VSETCMD.getVal();
                            circuitIndex = 1;
                            break;
                        case 0x04:
                            command = SessionController.CommandState.P3VSETCMD.getVal();
                            circuitIndex = 2;
                            break;
                        case 0x08:
                            command = SessionController.CommandState.P4VSETCMD.getVal();
                            circuitIndex = 3;
                            break;
                        case 0x10:
                            command = SessionController.CommandState.P5VSETCMD.getVal();

                            circuitIndex = 4;
                            break;
                        case 0x20:
                            command = SessionController.CommandState.P6VSETCMD.getVal();
                            circuitIndex = 5;
                            break;
                    }

                    // If the masked circuit has nothing pending but others do, a status request
                    // goes out instead, and the loop below moves the mask to a circuit that has a
                    // pending change.
                    if ((DISTIData.autoON & DISTIData.autoMask) != 0 || (DISTIData.autoOFF & DISTIData.autoMask) != 0) {

                        // ON wins over OFF for the same circuit: ON loads the circuit's
                        // temperature PWM set point into its slider and clears only the ON bit, so
                        // a pending OFF is served on a later pass.
                        if ((DISTIData.autoON & DISTIData.autoMask) != 0) {
                            DISTIData.setSliderValue(circuitIndex, DISTIData.getTemperaturePwmSetPoint(circuitIndex));
                            // Clears just this circuit's bit; for example, autoON 0x05 with mask
                            // 0x04 becomes 0x01.
                            DISTIData.autoON = (byte) (DISTIData.autoON & (~(DISTIData.autoMask & 0xff)));
                        } else {
                            DISTIData.setSliderValue(circuitIndex, (byte) (0));
                            DISTIData.autoOFF = (byte) (DISTIData.autoOFF & (~(DISTIData.autoMask & 0xff)));
                        }
                        byte[] frame = new byte[]{SessionController.SYNC_BYTE_1,
                                SessionController.SYNC_BYTE_2,
                                0x06,
                                command,
                                DISTIData.getSliderValue(circuitIndex),
                                SessionController.EOM};
                        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
                        // The seek bar follows only if the serviced circuit is the one on screen.
                        // circuitIndex is 0-based and ckt is 1-based.
                        if ((circuitIndex + 1) == ckt) circuitSeekBar.setProgress(DISTIData.getSliderValue(circuitIndex));
                    } else  requestStatusUpdate();

                    // Advance the mask to the next circuit that still has a pending auto change
                    do {
                        // Steps the mask one circuit at a time until it reaches one with a pending
                        // bit, or until six empty steps. Example: mask 0x02 with only autoON 0x10
                        // goes 0x04, 0x08, then stops at 0x10; with nothing pending, six steps
                        // bring it back to where it started.
                        DISTIData.autoMask = (byte) (DISTIData.autoMask << 1);
                        // After 0x20 the shift gives 0x40, which wraps to 0x01, so only the six
                        // circuit bits are ever used.
                        if (DISTIData.autoMask >= 0x40) DISTIData.autoMask = 0x01;
                        if ((DISTIData.autoON & DISTIData.autoMask) == 0 && (DISTIData.autoOFF & DISTIData.autoMask) == 0)
                            checked++;
                        else checked = 6;
                    } while (checked < 6);

                }  else requestStatusUpdate();

                // Counts only ticks that reached the send chain; after 1800 of them, and once both
                // tables have been received, the flags are reset so the temperature and relay
                // tables are requested again.
                DISTIData.dbCheckLoop++;
                if (DISTIData.dbCheckLoop >= 1800) {

                    DISTIData.dbCheckLoop = 0;

                    if (DISTIData.isProgRelayReceivedFlag() && DISTIData.isTemperatureReceivedFlag()) {
                        DISTIData.setTemperatureSetPointSentFlag(false);
                        DISTIData.setTemperatureReceivedFlag(false);
                        DISTIData.setSendTemperatureReqFlag(true);
                        DISTIData.setProgRelaySentFlag(false);
                        DISTIData.setProgRelayReceivedFlag(false);
                        DISTIData.setSendprogRelayReqFlag(true);
                        DISTIData.setDbCheckFlag(true);
                    }
                }
            }

            // Refreshes the seek bar and status labels from data stored by the last status reply,
            // then drops the flag so it is done once per reply.
            if (DISTIData.isUpdateReceivedFlag()) {
                upDateLabels();
                DISTIData.setUpdateReceivedFlag(false);
            }

            // Called on every connected tick, which is what makes a blinking fault toggle
            // visibility about three times per second.
            checkFaults();

            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            SessionController.checkAutoCircuit();

        } else if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 5-byte status request sent when nothing else is pending; it reloads the count of 10, so with
     * nothing pending a request goes out on every tenth tick.
     */
    private void requestStatusUpdate() {
        byte[] frame = new byte[5];
        frame[0] = SessionController.SYNC_BYTE_1; // Header
        frame[1] = SessionController.SYNC_BYTE_2; // Device Code High byte
        frame[2] = (byte) 0x05; // Length
        frame[3] = SessionController.CommandState.STATUSREQCMD.getVal();
        frame[4] = SessionController.EOM; // End
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, frame);
        DISTIData.allReadySentCnt = 10;
    }

    /**
     * Uses 24-hour or 12-hour with AM/PM as the DISTIData setting says; Locale.US keeps the digits
     * and AM/PM marker the same on every device locale.
     */
    private void updateClock() {

        if (DISTIData.isClock24mode()) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
            onScreenTimeView.setText(df.format(new Date()));
        } else {
            SimpleDateFormat df = new SimpleDateFormat("h:mm:ss a", Locale.US);
            onScreenTimeView.setText(df.format(System.currentTimeMillis()));
        }
    }

    /**
     * Runs only when a reply has arrived; the seek bar shows the stored level of ckt, which may be
     * the button-set 3 or 4 in servo mode.
     */
    private void upDateLabels() {

        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());

    }

    /**
     * Loads everything the screen needs for the chosen circuit; it runs with init set, so spinner
     * selections made here do not reach updateMODE.
     */
    private void setNameAndProgress() {
        ckt = DISTIData.getSwitchState();   //get device id from switch spinner
        cktSave = ckt;
        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1)); //get slider position from database
        switched = DISTIData.isCircuitPWMFlag(ckt - 1);
        circuitMemorySwitch.setChecked(DISTIData.isCircuitMemoryFlag(ckt - 1));
        circuitTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1)); //get correct circuit name from database
        forwardButton.setText(DISTIData.getCircuitNameSettingString(3));
        reverseButton.setText(DISTIData.getCircuitNameSettingString(2));
        // The top four bits of the set point word give autoMode. Example: 0x3005 & ~0x0fff =
        // 0x3000, shifted right by 12 is 3, which CheckAutoMode shows as sun-controlled.
        autoMode = (byte) ((DISTIData.getTemperatureIndexSetPoint(ckt - 1)&~0x0fff)>>12);
        cktMode = (DISTIData.generalStore1[ckt - 1]);
        // Snapshot taken before any mode change here, so updateMODE can restore partner PWM flags
        // as they were at resume.
        for (int i = 0; i < 6; i++) pwmRestore[i] = DISTIData.isCircuitPWMFlag(i);

        // Gives the bit for autoFlags; any value outside 1..6 falls back to circuit 1's bit.
        switch (ckt) {
            case 1:
                cktMask = 0x01;
                break;

            case 2:
                cktMask = 0x02;
                break;

            case 3:
                cktMask = 0x04;
                break;

            case 4:
                cktMask = 0x08;
                break;

            case 5:
                cktMask = 0x10;
                break;

            case 6:
                cktMask = 0x20;
                break;

            default:
                cktMask = 0x01;
        }
        // Circuits 1-2 use the short mode list, 3-4 the list with Servo and 5-6 the list with
        // Link; each paired case first saves the partner's word for updateMODE to restore.
        switch (ckt) {
            case 1:
            case 2:
                ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayShort, R.layout.spinner_item);
                circuitModeSpinner.setAdapter(adapter);
                circuitModeSpinner.setSelection(cktMode & 0x000f, true);
                break;

            case 3:
                /////////////////////////////////
                cm4Restore = DISTIData.generalStore1[3];//servo mode check for circuit 4
                // If circuit 4 is in Servo because circuit 3 set it, the saved copy falls back to
                // Variable, so leaving Servo does not leave circuit 4 in Servo.
                if ((DISTIData.generalStore1[3] & 0x000f) == Servo) cm4Restore &= 0xfff0;
                ////////////////////////////////
                adapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayServo, R.layout.spinner_item);
                circuitModeSpinner.setAdapter(adapter);
                circuitModeSpinner.setSelection(cktMode & 0x000f, true);
                break;

            case 4:
                /////////////////////////////////
                cm3Restore = DISTIData.generalStore1[2];//servo mode check for circuit 3
                if ((DISTIData.generalStore1[2] & 0x000f) == Servo) cm3Restore &= 0xfff0;
                ///////////////////////////////////
                adapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayServo, R.layout.spinner_item);
                circuitModeSpinner.setAdapter(adapter);
                circuitModeSpinner.setSelection(cktMode & 0x000f, true);
                break;

            case 5:
                link = true;
                ///////////// link mode check for circuit 6
                cm6Restore = DISTIData.generalStore1[5];
                if ((DISTIData.generalStore1[5] & 0x000f) == Link) cm6Restore &= 0xfff0;
                ///////////// link mode check end
                adapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayLink, R.layout.spinner_item);
                circuitModeSpinner.setAdapter(adapter);
                // A stored Link (7) is shown at position 6, since 7 & 0x000e = 6; the listener
                // maps 6 back to 7.
                int storedMode = cktMode & 0x000f;
                if (storedMode == Link)
                    circuitModeSpinner.setSelection(cktMode & 0x000e, true);
                else
                    circuitModeSpinner.setSelection(cktMode & 0x000f, true);
                break;

            case 6:
                link = true;
                ///////////// link mode check for circuit 5
                cm5Restore = DISTIData.generalStore1[4];
                if ((DISTIData.generalStore1[4] & 0x000f) == Link) cm5Restore &= 0xfff0;
                ///////////// link mode check end
                adapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayLink, R.layout.spinner_item);
                circuitModeSpinner.setAdapter(adapter);
                storedMode = cktMode & 0x000f;
                if (storedMode == Link)
                    circuitModeSpinner.setSelection(cktMode & 0x000e, true);
                else
                    circuitModeSpinner.setSelection(cktMode & 0x000f, true);
                break;
        }

        // Status bar text starts from stored strings; the tick replaces the heading, elevation and
        // speed shortly after.
        statusBarHeadingTextView.setText(DISTIData.getHeadingString());
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? "0.0 MPH" : "0.0 KPH");

    }

    /**
     * Decides whether the control is usable: in servo mode both circuits 3 and 4 need a non-zero
     * current limit, otherwise only ckt does. It also shows the slider or servo view to match the
     * servo flag.
     */
    private void breakerCheck() {
        breakerOFF = false;
        if (servo) {
            servoDisplay(true);
            if (DISTIData.getCurrentLimitBCD(3) == 0 || (DISTIData.getCurrentLimitBCD(2) == 0))
                breakerOFF = true;
        }
        else {
            servoDisplay(false);
            if (DISTIData.getCurrentLimitBCD(ckt - 1) == 0) breakerOFF = true;
        }

        // A disabled control is dimmed to half opacity but stays visible; the buttons check
        // breakerOFF themselves.
        if (breakerOFF) {
            sliderView.setAlpha(0.5f);
            servoView.setAlpha(0.5f);
        } else {
            sliderView.setAlpha(1.0f);
            servoView.setAlpha(1.0f);
        }

        // The red breaker warning uses the same label as the auto status, so CheckAutoMode runs
        // only when the breaker is on.
        if (breakerOFF) {
            onScreenCktDisabled.setText(getResources().getString(R.string.breaker_off_warning));
            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Red));
            onScreenCktDisabled.setVisibility(View.VISIBLE);
        } else CheckAutoMode();
    }

    /**
     * Applies a mode chosen in the spinner: sets servo and switched, snaps the level, updates the
     * partner circuit for Servo or Link, stores the new low nibble and raises the send flags.
     */
    private void updateMODE(int idx) {

        // Undoes the 3 or 4 that a servo button may have left in ckt, so the new mode lands on the
        // circuit on screen.
        ckt = cktSave;

        if (idx == Servo) {
            servo = true;
            servoDisplay(true);
        } else {
            servo = false;
            servoDisplay(false);
        }

        // Switched, Momentary, Brake, Servo and Link count as switched; only Variable, Flash and
        // FlashInv keep a variable level.
        switched = idx != Variable && idx != Flash && idx != FlashInv;

        if (switched) {
            progress = circuitSeekBar.getProgress();
            // Snaps to an on/off level, with 50 and below counting as off: 50 becomes 0 and 51
            // becomes 100; the snapped value is stored and sent.
            if (progress <= 50) {
                circuitSeekBar.setProgress(0);
            } else {
                circuitSeekBar.setProgress(100);
            }
            saveProgress();
            DISTIData.setCircuitPWMFlag(ckt - 1, true);
        } else DISTIData.setCircuitPWMFlag(ckt - 1, false);


        switch (ckt) {

            // Servo on circuit 3 writes Servo into circuit 4's low nibble and sets its PWM flag,
            // so both halves agree; leaving Servo restores circuit 4's saved word and clears its
            // PWM flag if the restored mode is Variable or it was off at resume.
            case 3:
                if (idx == Servo) {
                    DISTIData.generalStore1[3] &= (~0x000f);
                    DISTIData.generalStore1[3] |= (idx & 0x000f);
                    DISTIData.setCircuitPWMFlag(3, true);
                } else if ((DISTIData.generalStore1[3] & 0x000f) == Servo) {
                    DISTIData.generalStore1[3] = cm4Restore;
                    if ((cm4Restore & 0x000f) == Variable) DISTIData.setCircuitPWMFlag(3, false);
                    else if (!pwmRestore[3]) DISTIData.setCircuitPWMFlag(3,false);
                }
                break;

            // Same pairing as the circuit 3 case, with the roles swapped: circuit 4 drives circuit
            // 3 (index 2).
            case 4:
                if (idx == Servo) {
                    DISTIData.generalStore1[2] &= (~0x000f);
                    DISTIData.generalStore1[2] |= (idx & 0x000f);
                    DISTIData.setCircuitPWMFlag(2, true);
                } else if ((DISTIData.generalStore1[2] & 0x000f) == Servo) {
                    DISTIData.generalStore1[2] = cm3Restore;
                    if ((cm3Restore & 0x000f) == Variable) DISTIData.setCircuitPWMFlag(2, false);
                    else if (!pwmRestore[2]) DISTIData.setCircuitPWMFlag(2,false);
                }
                break;

            // Link pairs circuit 5 with circuit 6 in the same way Servo pairs 3 and 4.
            case 5:
                if (idx == Link) {
                    DISTIData.generalStore1[5] &= (~0x000f);
                    DISTIData.generalStore1[5] |= (idx & 0x000f);
                    DISTIData.setCircuitPWMFlag(5, true);
                } else if ((DISTIData.generalStore1[5] & 0x000f) == Link) {
                    DISTIData.generalStore1[5] = cm6Restore;
                    if ((cm6Restore & 0x000f) == Variable) DISTIData.setCircuitPWMFlag(5, false);
                    else if (!pwmRestore[5]) DISTIData.setCircuitPWMFlag(5,false);
                }
                break;

            case 6:
                if (idx == Link) {
                    DISTIData.generalStore1[4] &= (~0x000f);
                    DISTIData.generalStore1[4] |= (idx & 0x000f);
                    DISTIData.setCircuitPWMFlag(4, true);
                } else if ((DISTIData.generalStore1[4] & 0x000f) == Link) {
                    DISTIData.generalStore1[4] = cm5Restore;
                    if ((cm5Restore & 0x000f) == Variable) DISTIData.setCircuitPWMFlag(4, false);
                    else if (!pwmRestore[4]) DISTIData.setCircuitPWMFlag(4,false);
                }
                break;

        }

        // Keeps the upper 12 bits and replaces the mode nibble; for example, cktMode 0x0103 with
        // idx 6 becomes 0x0106.
        cktMode &= 0xfff0;
        cktMode |= (idx & 0x000f);
        DISTIData.generalStore1[ckt - 1] = (cktMode);
        // Both flags are raised together; in the send chain the generalStore1 frame is earlier, so
        // it goes out one tick before the PWM-flags frame.
        DISTIData.setCktPWMUpdateFlag(true);
        DISTIData.setGeneralStore1Flag(true);
        // Re-checked because a change into or out of Servo changes which current limits matter and
        // which view is shown.
        breakerCheck();
    }

    /**
     * Shows exactly one of the slider and servo views; GONE also removes the hidden one from the
     * layout.
     */
    private void servoDisplay(boolean display) {
        if (display) {
            sliderView.setVisibility(View.GONE);
            servoView.setVisibility(View.VISIBLE);
        } else {
            servoView.setVisibility(View.GONE);
            sliderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the increment button in OnScreenControls is clicked
     *
     * @param view the button clicked
     */
    public void incrementSlider(View view) {
        // Variable modes step up by 10 and cap at 100 (85 becomes 95, then 95 becomes 100);
        // switched modes jump to 100. The result is stored and queued for sending.
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();
            if (switched) {
                circuitSeekBar.setProgress(100);
            } else {
                if (progress < 90)
                    circuitSeekBar.setProgress(progress + 10);
                else
                    circuitSeekBar.setProgress(100);
            }
            saveProgress();
        }
    }

    /**
     * Called when the decrement button in OnScreenControls is clicked
     *
     * @param view the button clicked
     */
    public void decrementSlider(View view) {
        // Steps down by 10 with a floor of 0 (15 becomes 5, then 5 becomes 0); switched modes drop
        // straight to 0.
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();
            if (switched) {
                circuitSeekBar.setProgress(0);
            } else {
                if (progress > 10)
                    circuitSeekBar.setProgress(progress - 10);
                else
                    circuitSeekBar.setProgress(0);
            }
            saveProgress();
        }
    }


    /**
     * Switch view to circuit edit activity.
     *
     * @param view the button clicked
     */
    public void goToSettings(View view) {
        Intent intent = new Intent(this, CircuitEditActivity.class);
        startActivity(intent);
    }

    /**
     * Switch view to application preferences activity.
     *
     * @param view the button clicked
     */
    public void goToAppPreferences(View view) {
        Intent intent = new Intent(this, EnvironmentalSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * On release in a switched mode the level flips, based on where the thumb was let go: 50 or
     * more becomes 0, and below 50 becomes 100. With the breaker off the level is forced to 0, and
     * it is stored in both cases.
     */
    private void checkSwitched() {
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();
            if (switched)
                if (progress >= 50)
                    circuitSeekBar.setProgress(0);
                else
                    circuitSeekBar.setProgress(100);
        } else circuitSeekBar.setProgress(0);

        saveProgress();
    }

    /**
     * Stores the seek bar level for ckt and raises the voltage flag; the next eligible tick sends
     * it, and that flag has the highest priority.
     */
    private void saveProgress() {
        DISTIData.setSliderValue(ckt - 1, (byte) circuitSeekBar.getProgress());
        DISTIData.setVoltageValueUpdateFlag(true);
    }

    /**
     * Runs at the start of every tick, even without a link, keeping the elevation and speed text
     * current.
     */
    private void upDateLocations() {

        statusBarElevationTextView.setText(DISTIData.getElevationString());
        if (DISTIData.isSpeedTest()) SessionController.fakeSpeedTest();
        DISTIData.SpeedCounter++;
        // If nothing resets SpeedCounter within seven ticks (about 2.3 s), the speed is shown as
        // 0.0 and the stored speed value is cleared.
        if (DISTIData.SpeedCounter >= 7) {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
            DISTIData.speedHex = 0;
        }
        onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? DISTIData.SpeedString + " MPH" : DISTIData.SpeedString + " KPH");
    }

    /**
     * Switch view to composite view activity.
     *
     * @param view the button clicked
     */
    public void goToCompositeView(View view) {
        Intent intent = new Intent(this, CircuitStatusActivity.class);
        startActivity(intent);
    }

    /**
     * Toggles this circuit's bit in autoFlags; for example, mask 0x04 with autoFlags 0x05 gives
     * 0x01, and a second press gives 0x05 again.
     */
    public void autoEnable(View view) {
        if ((DISTIData.autoFlags&cktMask) == cktMask) DISTIData.autoFlags &= ~cktMask;
        else DISTIData.autoFlags |= cktMask;
        CheckAutoMode();
    }

    /**
     * Shows in green which auto source controls the circuit, or that auto is disabled, when
     * autoMode is non-zero; with autoMode 0 the label is hidden but keeps its space.
     */
    private void CheckAutoMode() {
        if (autoMode != 0) {

            if ((DISTIData.autoFlags&cktMask) == cktMask)  {
                switch (autoMode) {

                    case 1:
                    case 2:
                        onScreenCktDisabled.setText(getResources().getString(R.string.tempControlled));
                        break;
                    case 3:
                        onScreenCktDisabled.setText(getResources().getString(R.string.sunControlled));
                        break;
                    case 4:
                    case 5:
                        onScreenCktDisabled.setText(getResources().getString(R.string.speedControlled));
                        break;
                    case 6:
                        onScreenCktDisabled.setText(getResources().getString(R.string.brakeControlled));
                        break;
                    case 7:
                        onScreenCktDisabled.setText(getResources().getString(R.string.relayControlled));
                        break;
                }
                }
            else onScreenCktDisabled.setText(getResources().getString(R.string.autoDisabled));

            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Green));
            onScreenCktDisabled.setVisibility(View.VISIBLE);
            // With autoMode 7 the circuit name is made not clickable; any other non-zero mode
            // makes it clickable, and mode 0 makes it not clickable.
            if (autoMode == 7)
                circuitTextView.setClickable(false);
            else circuitTextView.setClickable(true);
        } else  {
            onScreenCktDisabled.setVisibility(View.INVISIBLE);
            circuitTextView.setClickable(false);
        }
    }

    /**
     * Reads two fault bits per circuit from one status word and colours the circuit name; a second
     * bit pair does the same for the voltage label.
     */
    private void checkFaults() {
        short status = DISTIData.getFaultStatus();
        boolean faulted=false;
        boolean blinking=false;
        // Circuit n uses bits 2(n-1) and 2(n-1)+1; either bit marks a fault, and the higher bit
        // also makes it blink. Example for circuit 3: 0x0010 gives steady red, while 0x0020 or
        // 0x0030 gives blinking red.
        switch(ckt) {
            case 1:
                if ((status & 0x0003) != 0) {
                    faulted = true;
                    if ((status & 0x0002) != 0) blinking = true;
                }
                break;
            case 2:
                if ((status & 0x000c) != 0) {
                    faulted = true;
                    if ((status & 0x0008) != 0) blinking = true;
                }
                break;
            case 3:
                if ((status & 0x0030) != 0) {
                    faulted = true;
                    if ((status & 0x0020) != 0) blinking = true;
                }
                break;
            case 4:
                if ((status & 0x00c0) != 0) {
                    faulted = true;
                    if ((status & 0x0080) != 0) blinking = true;
                }
                break;
            case 5:
                if ((status & 0x0300) != 0) {
                    faulted = true;
                    if ((status & 0x0200) != 0) blinking = true;
                }
                break;
            case 6:
                if ((status & 0x0c00) != 0) {
                    faulted = true;
                    if ((status & 0x0800) != 0) blinking = true;
                }
                break;
        }

        if (faulted) {
            circuitTextView.setTextColor(getResources().getColor(R.color.Red));
            // Blinking toggles visibility on each call, so it follows the 333 ms tick; a steady
            // fault makes the name visible again if a blink had left it hidden.
            if (blinking) {
                if (circuitTextView.getVisibility() == View.VISIBLE)
                    circuitTextView.setVisibility(View.INVISIBLE);
                else
                    circuitTextView.setVisibility(View.VISIBLE);
            }
            else {
                if(circuitTextView.getVisibility() == View.INVISIBLE)
                    circuitTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            circuitTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuitTextView.setVisibility(View.VISIBLE);
        }

        // Bits 12-13 (mask 0x3000) cover the voltage label in the same way: either bit turns it
        // red, and 0x2000 makes it blink.
        if ((status & 0x3000) != 0) {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((status & 0x2000)!= 0) {
                if (statusBarVoltageTextView.getVisibility() == View.VISIBLE)
                    statusBarVoltageTextView.setVisibility(View.INVISIBLE);
                else
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
            }
            else {
                if(statusBarVoltageTextView.getVisibility() == View.INVISIBLE)
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
            statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }
    }
}
