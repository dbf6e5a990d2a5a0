/*
 * Decodes framed messages from a connected controller into the shared static state of DISTIData,
 * turns that state plus GPS readings into automatic on/off requests for six circuits, and computes
 * sunrise and sunset times for the current position. As the Application object, onCreate stores
 * the instance for context(), marks sunset for recalculation and starts a one-second timer whose
 * handler calls setupGPS until location updates are registered. MyLocationListener then writes
 * speed, elevation, position and sun times into DISTIData, which checkAutoCircuit reads together
 * with the temperature and set points stored by processInputData. These methods share state
 * through DISTIData and a few fields of this class, so the order in which frames, location fixes
 * and checkAutoCircuit calls arrive decides what each one sees.
 */
package valdazo.com.neutrinoauroraplus;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SessionController extends Application {

    /**
     * Brake-mode classifications written into DISTIData.brakeFlags by checkAutoCircuit; stopped is
     * declared further down with value 0.
     */
    public static final byte accelerating = 1;
    public static final byte braking = 3;
    public static final byte cruising = 2;
    /**
     * Every inbound frame must start with these two bytes at indexes 0 and 1, or processInputData
     * ignores it.
     */
    public static final byte SYNC_BYTE_1 = (byte) 0xBD;
    public static final byte SYNC_BYTE_2 = (byte) 0xDB;
    public static final byte EOM = (byte) 0xFE;
    /**
     * Scratch buffer for four ASCII digits of an HHmm time, overwritten by both checkAutoCircuit
     * and sunSet2String before each use.
     */
    private static byte[] asciiTime = {0,0,0,0};
    /**
     * State of the triangle wave produced by fakeSpeedTest: the simulated speed and whether it is
     * currently falling.
     */
    private static float dummySpeed = 0;
    private static boolean countDown = false;
    private static final String TAG = "Neutrino Session";
    /**
     * Set in onCreate; context() dereferences it, so calling context() before onCreate throws
     * NullPointerException.
     */
    private static SessionController sessionController;
    /**
     * Formats the current wall-clock time as four digits so checkAutoCircuit can pack it into BCD
     * and compare it with the stored sunrise and sunset values.
     */
    private static final SimpleDateFormat sdfBCD = new SimpleDateFormat("HHmm", Locale.US);
    /**
     * Keeps firing setupGPS every second until setupGPS cancels it and sets it to null.
     */
    private Timer initTimer;
    /**
     * Counts location fixes so the sun times are recomputed every 2501 fixes: the post-increment
     * compares the old value, so the reset happens on the fix that sees 2500.
     */
    private int locationCount = 0;
    public static final byte stopped = 0;

    /**
     * A no-argument Handler binds to the looper of the constructing thread, the main thread for an
     * Application, so setupGPS runs there and not on the Timer's own thread.
     */
    Handler timeHandler = new  Handler() { @Override public void handleMessage(Message msg) { setupGPS(); }};

    /**
     * Command codes carried at index 3 of each frame; the values run from 0xA0 to 0xCD with gaps
     * at 0xBE, 0xBF, 0xC6 and 0xC7.
     */
    public enum CommandState {

        CIRCUITVSTATCMD((byte) 0xA0),
        STATUSREQCMD((byte) 0xA1),
        CKTNAMESREQCMD((byte) 0xA2),
        CKTMEMFLAGSCMD((byte) 0xA3),
        TEMPCFLAGCMD((byte) 0xA4),
        CKTPWMFLAGSCMD((byte) 0xA5),
        ALARMUPDATECMD((byte) 0xA6),
        VERSIONREQCMD((byte) 0xA7),
        TEMPCTLSAVEREQCMD((byte) 0xA8),
        TEMPCTLSENDREQCMD((byte) 0xA9),
        GENSAVEREQCMD1( (byte) 0xAA),
        GENSENDREQCMD1((byte) 0xAB),
        GENSAVEREQCMD2( (byte) 0xAC),
        GENSENDREQCMD2((byte) 0xAD),
        GENSAVEREQCMD3( (byte) 0xAE),
        GENSENDREQCMD3((byte) 0xAF),
        CKT1NAMEUPDATECMD((byte) 0xB0),
        CKT2NAMEUPDATECMD((byte) 0xB1),
        CKT3NAMEUPDATECMD((byte) 0xB2),
        CKT4NAMEUPDATECMD((byte) 0xB3),
        CKT5NAMEUPDATECMD((byte) 0xB4),
        CKT6NAMEUPDATECMD((byte) 0xB5),
        PROGRELAYSAVECMD((byte) 0xB6),
        PROGRELAYSENDCMD((byte) 0xB7),
        P1TSETCMD((byte) 0xB8),
        P2TSETCMD((byte) 0xB9),
        P3TSETCMD((byte) 0xBA),
        P4TSETCMD((byte) 0xBB),
        P5TSETCMD((byte) 0xBC),
        P6TSETCMD((byte) 0xBD),
        P1VSETCMD((byte) 0xC0),
        P2VSETCMD((byte) 0xC1),
        P3VSETCMD((byte) 0xC2),
        P4VSETCMD((byte) 0xC3),
        P5VSETCMD((byte) 0xC4),
        P6VSETCMD((byte) 0xC5),
        P1CSETCMD((byte) 0xC8),
        P2CSETCMD((byte) 0xC9),
        P3CSETCMD((byte) 0xCA),
        P4CSETCMD((byte) 0xCB),
        P5CSETCMD((byte) 0xCC),
        P6CSETCMD((byte) 0xCD);

        private final byte value;

        CommandState(byte b) {
            this.value = b;
        }

        /**
         * Returns the wire byte for building outbound frames.
         */
        public byte getVal(){
            return value;
        }

        /**
         * Maps only the nine codes the controller sends back; any other byte, including an
         * outbound-only code such as 0xA3, throws a RuntimeException that processInputData does
         * not catch, so that frame updates no flags.
         */
        public static CommandState getCommandState(byte val) {
            switch (val) {
                case (byte) 0xA0: return CIRCUITVSTATCMD; // inbound
                case (byte) 0xA1: return STATUSREQCMD; // inbound
                case (byte) 0xA2: return CKTNAMESREQCMD; // inbound
                case (byte) 0xA7: return VERSIONREQCMD; // inbound
                case (byte) 0xA9: return TEMPCTLSENDREQCMD; // inbound
                case (byte) 0xAB: return GENSENDREQCMD1; // inbound
                case (byte) 0xAD: return GENSENDREQCMD2; // inbound
                case (byte) 0xAF: return GENSENDREQCMD3; // inbound
                case (byte) 0xB7: return PROGRELAYSENDCMD; // inbound

                default:
                    throw new RuntimeException("Unknown value:" + val);
            }
        }
    }

    @Override
	public void onCreate(){
		super.onCreate();
        sessionController = this;
        DISTIData.setCalculateSunSet(true);
        startTimer();
	}
	
	public static Context context(){
		return sessionController.getApplicationContext();
	}

    /**
     * Decodes every byte of the buffer, so a 16-byte name field yields a 16-character string
     * including any padding bytes the controller sent.
     */
    public static void grabCircuitName(byte[] nameBuffer, int circuit) {
        DISTIData.setCircuitNameSettingString(circuit,(new String(nameBuffer, StandardCharsets.US_ASCII)));
    }

    /**
     * Inverse of grabCircuitName; the byte count equals the stored string's length, and a
     * character outside ASCII becomes the charset's replacement byte.
     */
    public static byte[] circuitNameToByteArray(int circuit) {
       return DISTIData.getCircuitNameSettingString(circuit).getBytes(Charset.forName("US-ASCII"));
    }

    /**
     * Frame layout: bytes 0 and 1 are the sync pair, byte 3 the command and the payload starts at
     * byte 4; byte 2 is not read. A buffer shorter than two bytes, or shorter than the payload a
     * command expects, throws ArrayIndexOutOfBoundsException. Frames without the sync pair are
     * dropped without resetting the timeout count.
     */
    public static void processInputData(byte[] receiveBuffer) {

        CommandState commandState;
        int o;
        int indexS;
        short x;

        if ((receiveBuffer[0] == SYNC_BYTE_1) && (receiveBuffer[1] == SYNC_BYTE_2)) {
            commandState = CommandState.getCommandState(receiveBuffer[3]);

            switch (commandState) {
                case CIRCUITVSTATCMD:
                    // Six slider bytes at indexes 4 to 9, one per circuit.
                    for (int i = 0; i < 6; i++) {
                        DISTIData.setSliderValue(i, receiveBuffer[i + 4]);
                    }
                    break;
                // Status payload: a six-byte voltage string at 4 to 9, a ten-byte temperature
                // string at 11 to 20, six current strings from 21 and a 16-bit status word after
                // them.
                case STATUSREQCMD:
                    byte[] voltageBuffer = new byte[6];
                    o = 4;
                    // Get Voltage String
                    for (int i = 0; i < 6; i++)
                        voltageBuffer[i] = receiveBuffer[o++];
                    DISTIData.setVoltageValueString(new String(voltageBuffer, StandardCharsets.US_ASCII));
                    byte[] temperatureBuffer = new byte[10];
                    // Index 10 is skipped between the voltage and temperature fields.
                    o = 11;
                    // Get Temperature String
                    indexS = 0;
                    // Packs each decimal digit of the temperature text into one nibble and ignores
                    // every other character, so "72.5F" gives 0x725 with the fractional digit
                    // kept; a minus sign zeroes t and blocks later digits, so any negative reading
                    // leaves 0, and more than four digits shift the oldest out of the short.
                    short t = 0;
                    boolean isneg = false;
                    for (int i = 0; i < 10; i++) {
                        if (receiveBuffer[o] == '-') {
                            isneg = true;
                            t = 0;
                        } else {
                            if ((receiveBuffer[o] >= '0') && (receiveBuffer[o] <= '9') && (!isneg)) {
                                t <<= 4;
                                t |= (receiveBuffer[o] - '0');
                            }
                        }
                        temperatureBuffer[indexS++] = receiveBuffer[o++];
                    }
                    DISTIData.temperatureBCD = t;
                    DISTIData.setTemperatureValueString(new String(temperatureBuffer));

                    // Each channel copies bytes until seven buffer slots are filled; when the byte
                    // after the one just copied is 'A', a space is inserted first, so that channel
                    // consumes one byte fewer. For channel text 1.25A the reads are 1, ., 2, 5, A
                    // and one more byte, giving "1.25 A" plus that byte, then the trailing skip
                    // passes the seventh; six such channels span indexes 21 to 62 and the status
                    // word is read at 63 and 64.
                    byte[] currentBuffer = new byte[7];
                    o = 21;
                    // system current string
                    for (int ii = 0; ii < 6; ii++) {
                        // get individual channel current strings, inserting a space before the unit 'A'
                        indexS = 0;
                        while (indexS < 7) {
                            currentBuffer[indexS] = receiveBuffer[o++];
                            if (receiveBuffer[o] == 'A') {
                                indexS++;
                                currentBuffer[indexS] = 0x20;
                            }
                            indexS++;
                        }
                        o++; // Skip the trailing byte of each channel
                        DISTIData.setCircuitCurrentValuesString(ii, new String(currentBuffer, StandardCharsets.US_ASCII));
                    }
                    // The status word is big-endian; masking each byte with 0xFF keeps a negative
                    // low byte from sign-extending over the high byte.
                    x = (short) (((receiveBuffer[o]&0xFF) << 8) | (receiveBuffer[o + 1]&0xFF));

                    // Check for under-voltage low battery flag.
                    if ((x &0x2000) == 0x2000) {
                        DISTIData.setBatteryFaultFlag(true);
	                }
					else if ((x &0x3000) == 0) {
                        // Reached only when bit 0x2000 is clear; if bit 0x1000 is set the battery
                        // fault flag keeps its previous value.
                        DISTIData.setBatteryFaultFlag(false);
					}
					// Clear the top status bit unless the VSTAT flag is set.
                    if (((short) (x & 0x8000) == (short) 0x8000) && (!DISTIData.isVstatFlag())){
						x &= 0x7FFF;
	                }
					// StatusReceivedFlag also unlocks checkAutoCircuit, which does nothing until
					// the first status frame arrives.
					DISTIData.setFaultStatus(x);
                    DISTIData.setStatusReceivedFlag(true);
                    break;
                case VERSIONREQCMD:
                    // The placeholder digits at 6 to 9 are always overwritten by the four version
                    // bytes at 4 to 7, so the stored text is "DISTI " followed by those bytes.
                    byte[] versionString = new byte[10];
                    // Padded with the unchanging descriptor
                    versionString[0] = 0x44; // 'D'
                    versionString[1] = 0x49; // 'I'
                    versionString[2] = 0x53; // 'S'
                    versionString[3] = 0x54; // 'T'
                    versionString[4] = 0x49; // 'I'
                    versionString[5] = 0x20; // ' '
                    versionString[6] = 0x30; // '0'
                    versionString[7] = 0x2E; // '.'
                    versionString[8] = 0x30; // '0'
                    versionString[9] = 0x30; // '0'
                    for (int i = 0; i < 4; i++) {
                        versionString[i + 6] = receiveBuffer[i + 4]; // inserts the device version string at the end
                    }
                    DISTIData.setDISTIVersion(new String(versionString, StandardCharsets.US_ASCII));
                    DISTIData.setVersionReceivedFlag(true);
                    // The Aurora flag is true only when the first version byte equals 0x33, and it
                    // is rewritten on every version frame.
                    if (receiveBuffer[4] != 0x33){
                        DISTIData.setVersionAuroraFlag(false);
                    }
                    else {
                        DISTIData.setVersionAuroraFlag(true);
                    }
                    break;
                case TEMPCTLSENDREQCMD:
                    // Six big-endian set points at 4 to 15. Each packs a mode in bits 12 to 15, a
                    // PWM table index in bits 7 to 11, a relay-sense bit 6 and a threshold index
                    // in bits 0 to 5; 0x1143 is mode 1, PWM index 2, bit 6 set and index 3.
                    o = 4;
                    int pwmIndex;
                    for (int ii = 0; ii < 6; ii++) {
                        x = (short) (((receiveBuffer[o]&0xFF) << 8) | (receiveBuffer[o + 1]&0xFF));
                        DISTIData.setTemperatureIndexSetPoint(ii,x);
                        // The PWM index ranges from 0 to 31, and the matching pwmValuesArray entry
                        // becomes the circuit's PWM set point.
                        pwmIndex = (DISTIData.getTemperatureIndexSetPoint(ii) & 0x0F80) >> 7;
                        DISTIData.setTemperaturePwmSetPoint(ii, DISTIData.pwmValuesArray[pwmIndex]);
                        o += 2;
                    }
                    DISTIData.setTemperatureReceivedFlag(true);
                    break;
                case PROGRELAYSENDCMD:
                    // error is cleared after each circuit's repair so a fault on one circuit does
                    // not zero the next.
                    boolean error = false;
                    // Six relay bytes at 4 to 9.
                    for (int i = 0; i < 6; i++)
                        DISTIData.setProgRelay(i,receiveBuffer[i + 4]);
                    DISTIData.setProgRelayReceivedFlag(true);
                    // The cross-check runs once per raising of DbCheckFlag and only after
                    // temperature set points exist, since it compares both tables.
                    if (DISTIData.isTemperatureReceivedFlag() && DISTIData.isDbCheckFlag()) { // Only if temperature control data has been received
                        DISTIData.setDbCheckFlag(false);
                        // check to ensure the databases match.
                        for (int ii = 0; ii < 6; ii++) {
                            byte mode = (byte) ((DISTIData.getTemperatureIndexSetPoint(ii)& 0xF000) >> 12);
                            byte relay = DISTIData.getProgRelay(ii);
                            // Mode 7 needs nonzero low two bits in the relay byte and a PWM index
                            // in bits 2 to 6 within the table; every other mode needs a zero relay
                            // byte. Relay 0x09 has mode bits 1 and index 2, which passes when the
                            // table has at least three entries.
                            if (mode == 0x07) {
                                // If mode 7 (PWM) check the relay mode bits and the PWM table index.
                                if (((byte) (relay & 0x03) == 0) || ((byte) ((relay & 0x7C) >> 2) > DISTIData.pwmValuesArray.length-1))
                                    error = true;
                            } else if (DISTIData.getProgRelay(ii) != 0) {
                                // If not 7 (something is in byte 2 and shouldn't be) raise error flag
                                error = true;
                            }
                            // If the error flag is set, reset the temperature set point and relay and flag both to be saved
                            if (error) {
                                // Zeroing both entries and raising both save flags marks the two
                                // tables as needing a save for this circuit.
                                DISTIData.setTemperatureIndexSetPoint(ii, (short) 0);
                                DISTIData.setTemperatureSetPointFlag(true);
                                DISTIData.setProgRelay(ii, (byte) 0);
                                DISTIData.setProgRelaySaveFlag(true);
                                error = false;
                                Log.i(TAG, "Relay Database Error: Circuit " + (ii + 1));
                            }
                        }
                    }
                    break;
                case GENSENDREQCMD1:
                    o = 4;
                    for (int ii = 0; ii < 6; ii++) {
                        // The high byte is not masked here, but its sign extension lands above bit
                        // 15 and the short cast drops it: bytes 0xFF and 0x10 give 0xFFFFFF10 and
                        // then 0xFF10.
                        DISTIData.generalStore1[ii] = (short) ((receiveBuffer[o] << 8) | (receiveBuffer[o + 1] & 0xFF));
                        o += 2;
                    }
                    break;
                case GENSENDREQCMD2:
                    o = 4;
                    for (int ii = 0; ii < 6; ii++) {
                        DISTIData.generalStore2[ii] = (short) ((receiveBuffer[o] << 8) | (receiveBuffer[o + 1] & 0xFF));
                        o += 2;
                    }
                    break;
                case GENSENDREQCMD3:
                    o = 4;
                    for (int ii = 0; ii < 6; ii++) {
                        DISTIData.generalStore3[ii] = (short) ((receiveBuffer[o] << 8) | (receiveBuffer[o + 1] & 0xFF));
                        o += 2;
                    }
                    break;
                case CKTNAMESREQCMD:
                    // Six 20-byte circuit records fill indexes 4 to 123, followed by the
                    // memory-flag byte at 124, the PWM-flag byte at 125 and the alarm value at 126
                    // and 127.
                    byte[] tempCircuitNameString = new byte[16]; // 16 bytes for the circuit name
                    byte[] tempCircuitSettings = new byte[4]; // slider, current limit high/low, delay index
                    byte temp1, temp2;
                    int tempAlarmActual;
                    o = 4;
                    for (int ii = 0; ii < 6; ii++) {
                        for (int i = 0; i < 16; i++) tempCircuitNameString[i] = receiveBuffer[o++];
                        for (int i = 0; i < 4; i++) tempCircuitSettings[i] = receiveBuffer[o++];
                        grabCircuitName(tempCircuitNameString, ii);
                        DISTIData.setSliderValue(ii,tempCircuitSettings[0]);
                        // Masking a byte with 0xFF leaves it unchanged; the short cast after the
                        // shift is what discards the sign extension, as in the general store
                        // cases.
                        temp1 = tempCircuitSettings[1]; // Get 16 bit current limit value.
                        temp1 &= 0xFF;
                        x = (short) (temp1 << 8);
                        temp2 = tempCircuitSettings[2]; // Get 16 bit current limit value.
                        temp2 &= 0xFF;
                        x |= (short) (temp2 & 0xFF);
                        DISTIData.setCurrentLimitBCD(ii,x);
                        DISTIData.setDelayValueIndex(ii, tempCircuitSettings[3]);
                    }
                    temp1 = receiveBuffer[o++]; // Get 8 bit circuit memory flag value.
                    temp2 = receiveBuffer[o++]; // Get 8 bit circuit PWM flag value.
                    // z walks bits 0x01 to 0x20, so bit n of each flag byte belongs to circuit n.
                    byte z = 0x01;
                    for (int i = 0; i < 6; i++) {
                        if ((temp1 & z) == z) DISTIData.setCircuitMemoryFlag(i, true); else DISTIData.setCircuitMemoryFlag(i, false);
                        if ((temp2 & z) == z) DISTIData.setCircuitPWMFlag(i, true); else DISTIData.setCircuitPWMFlag(i, false);
                        z <<= 1;
                    }
                    // The two high bits of each flag byte hold global settings: a set bit 7 in the
                    // memory byte clears the Fahrenheit setting, and a set bit 6 in the PWM byte
                    // makes onLocationChanged show elevation in metres.
                    if ((temp1 & 0x40) == 0x40) DISTIData.setClock24mode(true); else DISTIData.setClock24mode(false);
                    if ((temp1 & 0x80) == 0x80) DISTIData.settempFahrenheit(false); else DISTIData.settempFahrenheit(true);
                    if ((temp2 & 0x40) == 0x40) DISTIData.setElevationMode(true); else DISTIData.setElevationMode(false);
                    if ((temp2 & 0x80) == 0x80) DISTIData.setMilesPerHour(true); else DISTIData.setMilesPerHour(false);
                    temp1 = receiveBuffer[o++]; // Get high byte of the alarm value
                    temp2 = receiveBuffer[o++]; // Get low byte of the alarm value
                    x = (short) (temp1 << 8);
                    x |= (short) (temp2 & 0xFF);
                    // The raw 16-bit alarm value is converted to a table index, and setAlarm loads
                    // the matching voltage strings and value from that index.
                    tempAlarmActual = DISTIData.getAlarmValBCDindex(x);
                    setAlarm(tempAlarmActual);
                    DISTIData.setSendNameReceivedFlag(true);
                    break;
                default:
                    Log.i(TAG, "Command not recognized");
                    break;
            }
            // reset the time out count
            DISTIData.allReadySentCnt = 0;
            // Reached for every frame with the sync pair and a recognised command, whatever its
            // payload.
            DISTIData.setUpdateReceivedFlag(true);
        }
    }

    /**
     * The first run comes one second after onCreate and then every second; the task only posts a
     * message, so GPS setup happens on the handler's thread.
     */
    private void startTimer() {

        TimerTask initTimerTask = new TimerTask() {
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };

        initTimer = new Timer();
        initTimer.schedule(initTimerTask, 1000L, 1000L);
    }

    /**
     * The same index selects entries in the alarm and shutdown string tables and in
     * getAlarmValBCD; an index outside any of them throws.
     */
    public static void setAlarm(int voltIndex){
        DISTIData.setAlarmVoltageString(DISTIData.alarmVoltString[voltIndex]);
        DISTIData.setShutdownVoltageString(DISTIData.shutDownVoltString[voltIndex]);
        DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(voltIndex));
        DISTIData.setalarmVoltageIndex(voltIndex);
    }

    public void setupGPS(){
    // Until the permission flag is set the method does nothing and the timer keeps calling it each
    // second.
    if (DISTIData.isPermissionFlag()){

        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        LocationListener locationListener = new MyLocationListener();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setAltitudeRequired(true);
        // Passing true limits the choice to providers that are currently enabled.
        String provider = locationManager.getBestProvider(criteria, true);

        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        // Updates come at most every 1000 ms and only after at least 3 m of movement; with no
        // Looper argument they are delivered on this thread's looper.
        locationManager.requestLocationUpdates(provider, 1000, 3, locationListener);
        }

        // The timer is cancelled once the permission flag is set, whether or not the fine-location
        // check passed, so later timer ticks do not retry the registration.
        if (initTimer != null) {
            initTimer.cancel();
            initTimer.purge();
            initTimer = null;
        }
        Log.i(TAG, "GPS Setup");
    }
    }

    /**
     * Receives fixes on the main looper and writes elevation, speed and position into DISTIData,
     * recomputing sun times when the sunset flag is set.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            // Altitude is rounded to a whole number but printed through Double.toString, so 100.4
            // m gives "100.0 M", and in feet 100 m gives "328.0 FT".
            if (DISTIData.isElevationMode()) {
                DISTIData.setElevationString(Double.toString(Math.round(location.getAltitude())) + " M");
            }
            else {
                DISTIData.setElevationString(Double.toString(Math.round(location.getAltitude() * 3.28084d)) + " FT");
            }
            // While the speed test is active these fields come from fakeSpeedTest instead, so live
            // speed is not written.
            if (!DISTIData.isSpeedTest()) {
                if (DISTIData.isMilesPerHour()) {
                    // Speed arrives in metres per second; 2.236936 converts it to miles per hour
                    // and 3.6 to kilometres per hour. speedHex keeps the low eight bits of the
                    // rounded value, so 20 m/s gives 44.7 mph, rounded to 45 and stored as 0x2D,
                    // and values above 255 wrap.
                    DISTIData.SpeedString = (DISTIData.speedFormat.format(location.getSpeed() * 2.236936));
                    DISTIData.speedHex = (short) (Math.round(location.getSpeed() * 2.236936) & 0xFF);
                }
                else {
                    DISTIData.SpeedString = (DISTIData.speedFormat.format(location.getSpeed() * 3.6));
                    DISTIData.speedHex = (short) (Math.round(location.getSpeed() * 3.6) & 0xFF);
                }
                // newSpeed and oldSpeed stay in metres per second, and brake mode compares these
                // two consecutive values.
                DISTIData.oldSpeed = DISTIData.newSpeed;
                DISTIData.newSpeed = location.getSpeed();
                DISTIData.SpeedCounter = 0;
            }
            DISTIData.Latitude = location.getLatitude();
            DISTIData.Longitude = location.getLongitude();
            // Periodically recalculate sunset while location updates keep arriving.
            if ((locationCount++) >= 2500){
                locationCount = 0;
                DISTIData.setCalculateSunSet(true);
            }
            if (DISTIData.isCalculateSunSet()){
                Calendar cal = Calendar.getInstance();
                DISTIData.setCalculateSunSet(false);
                int toyear = cal.get(Calendar.YEAR);
                int tomonth = cal.get(Calendar.MONTH) + 1;
                int today = cal.get(Calendar.DAY_OF_MONTH);
                // Integer division truncates, so a zone offset of five and a half hours becomes 5.
                int timezoneOffset = cal.get(Calendar.ZONE_OFFSET)/(60*60*1000); // convert the offset into hours
                int dstOffset  = cal.get(Calendar.DST_OFFSET)/(60*60*1000);

                // calculateSunrise can return values below 0 or above 24 after the zone shift;
                // adding 24 before fmod maps anything from -24 up to 48 into 0 to 24. For 18.75
                // the hour is 18, the minute 45 and the packed value 0x122D.
                double sunTimeHours = fmod(calculateSunrise(toyear, tomonth, today, DISTIData.Latitude, DISTIData.Longitude, timezoneOffset, dstOffset,false)+24,24);
                // If the sun never reaches the horizon angle, calculateSunrise yields NaN and both
                // int casts give 0, so the stored time is 00:00.
                int hour = (int) sunTimeHours;
                int minute = (int) ((sunTimeHours - hour)*60);
                // pack hours into the upper byte and minutes into the lower byte
                DISTIData.setSunTime(0, (short) ((hour << 8 & 0xFF00) | minute & 0x00FF));
                sunTimeHours = fmod(calculateSunrise(toyear, tomonth, today, DISTIData.Latitude, DISTIData.Longitude, timezoneOffset, dstOffset, true)+24,24);
                hour = (int) sunTimeHours;
                minute = (int) ((sunTimeHours - hour)*60);
                // pack hours into the upper byte and minutes into the lower byte
                DISTIData.setSunTime(1, (short) ((hour << 8 & 0xFF00) | minute & 0x00FF));
                // populate the three values for day month and year
                DISTIData.setSunDate(0,today);
                DISTIData.setSunDate(1,tomonth);
                DISTIData.setSunDate(2,toyear);
                // set the sunset flag to allow sending
                DISTIData.setSunSetFlag(true);
                // reset the tick count for sunset
                DISTIData.tickCount = 0;
                // sunSet2String also rebuilds SunRiseBCD and SunSetBCD, which sunset mode in
                // checkAutoCircuit compares against.
                sunSet2String();
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "GPS Disabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "GPS Enabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
       }
    }

    /**
     * Turns each enabled circuit's set point into requests by setting its bit in DISTIData.autoON
     * or autoOFF; this method only sets bits and never clears them. Nothing runs while the battery
     * fault flag is set or before the first status frame. Each ON request is raised only for a
     * circuit whose slider is 0 and each OFF only for one whose slider is nonzero, and neither
     * while the same request bit is already set.
     */
    public static void checkAutoCircuit(){
        int circuitBit = 1;
        short tsp;
        byte tempMode, pwmIndex;
        boolean relayState;
        short temp;
        byte y;
        float brakeValue;
        short lowTemp;
        if (!DISTIData.isBatteryFaultFlag()) {
            if (DISTIData.isStatusReceivedFlag()) {
                for (int circuitIndex = 0; circuitIndex < 6; circuitIndex++) {
                    // Bit n of autoFlags enables automatic control of circuit n.
                    if ((DISTIData.autoFlags & circuitBit) == circuitBit) {
                        tsp = DISTIData.getTemperatureIndexSetPoint(circuitIndex);
                        tempMode = (byte) ((tsp & 0xF000) >> 12);
                        // Bit 6 reverses the sense of each mode: clear gives the direction
                        // described for each case, set swaps ON and OFF.
                        relayState = ((tsp & 0x0040) == 0x0040);
                        pwmIndex = (byte) ((tsp & 0x0F80) >> 7);
                        int tempIndex = tsp & 0x003F;
                        switch (tempMode) { // Temperture and Temp timer mode(s)
                            case 1:
                            case 2:
                                // Both thresholds are compared directly with temperatureBCD from
                                // the status frame, and between the low and high entries nothing
                                // changes. With bit 6 clear the circuit turns on at or below the
                                // low value and off at or above the high value; with it set the
                                // directions swap.
                                if (DISTIData.istempFahrenheit()) {
                                    lowTemp = DISTIData.tempArrayBCDf[tempIndex];
                                } else {
                                    lowTemp = DISTIData.tempArrayBCDc[tempIndex];
                                }
                                if (DISTIData.istempFahrenheit()) {
                                    temp = DISTIData.tempArrayBCDof[tempIndex];
                                } else {
                                    temp = DISTIData.tempArrayBCDoc[tempIndex];
                                }
                                if (!relayState) {
                                    if ((DISTIData.temperatureBCD <= lowTemp) && ((DISTIData.autoON & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)==0) {
                                        DISTIData.autoON |= circuitBit;
                                    } else if (DISTIData.temperatureBCD >= temp && ((DISTIData.autoOFF & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                        DISTIData.autoOFF |= circuitBit;
                                    }
                                } else {
                                    if ((DISTIData.temperatureBCD <= lowTemp) && ((DISTIData.autoOFF & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                        DISTIData.autoOFF |= circuitBit;
                                    } else if (DISTIData.temperatureBCD >= temp && ((DISTIData.autoON & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)==0) {
                                        DISTIData.autoON |= circuitBit;
                                    }

                                }
                                if (tempMode == 2) { // If we are timed temperature mode
                                    // While a circuit is on with no pending request, each table
                                    // step the reading sits below the low entry adds 2 to the PWM
                                    // index. With PWM index 4 and the reading below the entries at
                                    // tempIndex and tempIndex - 1 but not tempIndex - 2, y becomes
                                    // 4 and the new index 8; the loop also stops at index 0 or at
                                    // an entry of 0.
                                    y = 0;
                                    if (((DISTIData.autoON & circuitBit) == 0) && ((DISTIData.autoOFF & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                        while ((DISTIData.temperatureBCD < lowTemp) && (lowTemp != 0)) {
                                            if (tempIndex > 0) {
                                                y = (byte) (y + 2);
                                                tempIndex--;
                                                if (DISTIData.istempFahrenheit()) {
                                                    lowTemp = DISTIData.tempArrayBCDf[tempIndex];
                                                } else {
                                                    lowTemp = DISTIData.tempArrayBCDc[tempIndex];
                                                }
                                            } else {
                                                lowTemp = 0;
                                            }
                                        }
                                        y += pwmIndex;
                                        // Only a changed index that maps to a different table
                                        // value is applied, by raising autoON; results of 20 or
                                        // more clamp to index 19.
                                        if (y != pwmIndex) { // We have a change
                                            if (y >= 20)
                                                y = 19; // Oh limit of our table.
                                            if (DISTIData.getTemperaturePwmSetPoint(circuitIndex) != DISTIData.pwmValuesArray[y]) {
                                                DISTIData.setTemperaturePwmSetPoint(circuitIndex, DISTIData.pwmValuesArray[y]);
                                                DISTIData.autoON |= circuitBit;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 3: // Sunset
                                if (DISTIData.isSunSetFlag()) {
                                    // The current time is packed the same way as the stored sun
                                    // times, so 19:05 becomes 0x1905 and plain numeric comparison
                                    // orders times within a day.
                                    asciiTime = sdfBCD.format(System.currentTimeMillis()).getBytes(Charset.forName("US-ASCII"));
                                    short buffTime = (short) ((asciiTime[0] - '0') << 12 | (asciiTime[1] - '0') << 8 | (asciiTime[2] - '0') << 4 | (asciiTime[3] - '0'));
                                    // The low four bits of the threshold index pick a sunset
                                    // offset in adjTime. With bit 6 clear the circuit is on from
                                    // the adjusted sunset until sunrise, a window that wraps past
                                    // midnight, and off in between; with it set the directions
                                    // swap. Nothing happens until sun times have been computed.
                                    temp = adjTime(DISTIData.SunSetBCD, (short) (tempIndex));
                                    if (!relayState) {
                                        if ((buffTime >= temp) || (buffTime < DISTIData.SunRiseBCD)) {
                                            if ((DISTIData.autoON & circuitBit) == 0   && DISTIData.getSliderValue(circuitIndex)==0) {
                                                DISTIData.autoON |= circuitBit;
                                            }
                                        } else if ((buffTime < temp) && (buffTime >= DISTIData.SunRiseBCD)) {
                                            if ((buffTime >= DISTIData.SunRiseBCD) && ((DISTIData.autoOFF & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                                DISTIData.autoOFF |= circuitBit;
                                            }
                                        }
                                    } else {
                                        if ((buffTime >= temp) || (buffTime < DISTIData.SunRiseBCD)) {
                                            if ((DISTIData.autoOFF & circuitBit) == 0  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                                DISTIData.autoOFF |= circuitBit;
                                            }
                                        } else if ((buffTime < temp) && (buffTime >= DISTIData.SunRiseBCD)) {
                                            if ((buffTime >= DISTIData.SunRiseBCD) && ((DISTIData.autoON & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)==0) {
                                                DISTIData.autoON |= circuitBit;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4: // Speed
                            case 5: // Speed PWM
                                // The threshold comes from getSpeedHex and is compared with
                                // speedHex, the low byte of the rounded displayed speed; with bit
                                // 6 clear the circuit turns on at or above it and off below it.
                                temp = DISTIData.getSpeedHex((short) tempIndex);

                                if (!relayState) {
                                    if ((DISTIData.speedHex >= temp) && ((DISTIData.autoON & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)==0) {
                                        DISTIData.autoON |= circuitBit;
                                    } else if ((DISTIData.speedHex < temp) && ((DISTIData.autoOFF & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                        DISTIData.autoOFF |= circuitBit;
                                    }
                                } else {
                                    if ((DISTIData.speedHex >= temp) && ((DISTIData.autoOFF & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                        DISTIData.autoOFF |= circuitBit;
                                    } else if ((DISTIData.speedHex < temp) && ((DISTIData.autoON & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)==0) {
                                        DISTIData.autoON |= circuitBit;
                                    }
                                }
                                if (tempMode == 5) { // If we are speed PWM mode
                                    // Speed PWM steps the threshold index up while speed stays
                                    // above the threshold, adding 2 to the PWM index per step; the
                                    // loop stops once the index passes 28, so it can end at 29.
                                    // The result is applied as in timed temperature mode.
                                    y = 0;
                                    if (((DISTIData.autoON & circuitBit) == 0) && ((DISTIData.autoOFF & circuitBit) == 0) && DISTIData.getSliderValue(circuitIndex)!=0) {
                                        while ((DISTIData.speedHex > temp) && ((tempIndex <= 28))) {
                                            if ((tempIndex <= 28)) {
                                                y = (byte) (y + 2);
                                                tempIndex++;
                                                temp = DISTIData.getSpeedHex((short) tempIndex);
                                            } else {
                                                temp = 0;
                                            }
                                        }
                                        y += pwmIndex;// add in the adjustment our current setting
                                        if (y != pwmIndex) { // We have a change
                                            if (y >= 20)
                                                y = 19; // Oh limit of our table.
                                            if (DISTIData.getTemperaturePwmSetPoint(circuitIndex) != DISTIData.pwmValuesArray[y]) {
                                                DISTIData.setTemperaturePwmSetPoint(circuitIndex, DISTIData.pwmValuesArray[y]);
                                                DISTIData.autoON |= circuitBit;
                                            }
                                        }
                                    }
                                }
                                break;

                            case 6: // Brake mode
                                // Speeds here are raw metres per second from the last two speed
                                // updates, and brakeValue is the allowed change between them. With
                                // brakeValue 1.0 and an old speed of 10, a new speed of 11.5 is
                                // accelerating, 9.5 cruising and 8.5 braking; any new speed at or
                                // below 0 is stopped.
                                brakeValue = DISTIData.brakeArray[tempIndex];
                                if (DISTIData.newSpeed <= 0) {
                                    DISTIData.brakeFlags[circuitIndex] = stopped; // Stopped
                                } else if ((DISTIData.newSpeed - brakeValue) > DISTIData.oldSpeed) {
                                    DISTIData.brakeFlags[circuitIndex] = accelerating; // Accelerating
                                } else if ((DISTIData.oldSpeed - DISTIData.newSpeed) <= brakeValue) {
                                    DISTIData.brakeFlags[circuitIndex] = cruising; // Cruising
                                } else {
                                    DISTIData.brakeFlags[circuitIndex] = braking; // Braking
                                }
                                // With bit 6 clear, braking turns the circuit on and accelerating
                                // turns it off; cruising and stopped leave it as it is.
                                if (!relayState) {
                                    if ((DISTIData.brakeFlags[circuitIndex] == braking) && ((DISTIData.autoON & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)==0) {
                                        DISTIData.autoON |= circuitBit;
                                    } else if ((DISTIData.brakeFlags[circuitIndex] == accelerating) && ((DISTIData.autoOFF & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                        DISTIData.autoOFF |= circuitBit;
                                    }
                                } else {
                                    if ((DISTIData.brakeFlags[circuitIndex] == braking) && ((DISTIData.autoOFF & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)!=0) {
                                        DISTIData.autoOFF |= circuitBit;
                                    } else if ((DISTIData.brakeFlags[circuitIndex] == accelerating) && ((DISTIData.autoON & circuitBit) == 0)  && DISTIData.getSliderValue(circuitIndex)==0) {
                                        DISTIData.autoON |= circuitBit;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Advances even for circuits that are not enabled, so bit n always matches
                    // circuit n.
                    circuitBit <<= 1; // Check next bit for enabling timers
                }
            }
        }
    }

    /**
     * Shifts a packed BCD HHMM time by the entry at sunTimesBcdArray[k & 0x0F]; a set top bit in
     * the entry means subtract its lower fifteen bits, otherwise add them, and each digit pair is
     * corrected afterwards. Adding 0x0030 to 0x1850 gives 0x1880, which the minute correction
     * turns into 0x1920; 0x2350 plus 0x0030 ends at 0x2420 and wraps to 0x0020.
     */
    public static short adjTime(short j, short k) { // A special routine for sunrise / sunset adjustment

        short tt;

        k &= 0x00F; // Only the first 4 bits
        tt = DISTIData.sunTimesBcdArray[k]; // get the offset
        if (tt == 0)
            return j; // If there is no offset. Go back with what you came with.
        if ((tt & 0x8000) == 0x8000) { // Subtractive
            // Subtracting through midnight relies on the short wrapping: 0x0010 minus 0x0030 gives
            // 0xFFE0, which the three corrections turn into 0xFF40, 0xF940 and finally 0x2340;
            // 0x1010 minus 0x0030 gives 0x0FE0 and then 0x0940.
            k = (short) (j - (tt & (short) 0x7FFF)); // Subtract the offset
            if ((k & 0x00F0) >= 0x0060) {
                k -= 0x00A0; // Manage bcd back down
            }
            if ((k & 0x0F00) >= 0x0A00) {
                k -= 0x0600; // Manage bcd back down
            }
            if ((k & 0xFF00) >= 0xF900) {
                k -= 0xD600; // Manage bcd back down
            }
        } else { // Additive
            k = (short) (j + tt); // Add up the offset and original time
            if ((k & 0x00F0) >= 0x0060) {
                k += 0x00A0; // Manage bcd up
            }
            if ((k & 0x0F00) >= 0x0A00) {
                k += 0x0600; // Manage bcd up
            }
            if ((k & 0xFF00) >= 0x2400) {
                k -= 0x2400; // Manage bcd down
            }
        }
        return k;
    }


    /**
     * Public entry that rebuilds the display strings and the BCD sun times from the stored sun
     * times.
     */
    public static void setSunString(){
        sunSet2String();
    }

    private static void sunSet2String() {

        // Unpacks the hour and minute bytes and repacks them as BCD through two-digit text, so 6 h
        // 5 min becomes "0605" and then 0x0605 in SunRiseBCD.
        int hours = (DISTIData.getSunTime(0) >> 8) & 0xFF; // get upper 8 bits
        int minutes = DISTIData.getSunTime(0) & 0x00FF; // get lower 8 bits
        asciiTime = String.format(Locale.US, "%02d%02d", hours, minutes).getBytes(Charset.forName("US-ASCII"));
        DISTIData.SunRiseBCD = (short) ((asciiTime[0] - '0') << 12 | (asciiTime[1] - '0') << 8 | (asciiTime[2] - '0') << 4 | (asciiTime[3] - '0'));
        // construct ASCII time and date strings according to clock mode 24/12 and what format the date takes
        String sunTime;
        int pmFlag = 0;
        if (DISTIData.isClock24mode()) {
            sunTime = String.format(Locale.US, "Sunrise %02d:%02d", hours, minutes);
        } else {
            // Twelve-hour display: 12 stays 12 PM, 13 to 23 become 1 to 11 PM, and 0 is shown as 0
            // AM.
            if (hours >= 12) {
                pmFlag = 1;
                if (hours >= 13) {
                    hours -= 12;
                }
            }
            sunTime = String.format(Locale.US, "Sunrise %d:%02d %s", hours, minutes, pmFlag == 0 ? "AM" : "PM");
        }
        DISTIData.setSunRiseStrings(0, sunTime);

        hours = (DISTIData.getSunTime(1) >> 8) & 0xFF; // get upper 8 bits
        minutes = DISTIData.getSunTime(1) & 0x00FF; // get lower 8 bits
        asciiTime = String.format(Locale.US, "%02d%02d", hours, minutes).getBytes(Charset.forName("US-ASCII"));
        DISTIData.SunSetBCD = (short) ((asciiTime[0] - '0') << 12 | (asciiTime[1] - '0') << 8 | (asciiTime[2] - '0') << 4 | (asciiTime[3] - '0'));
        pmFlag = 0;
        if (DISTIData.isClock24mode()) {
            sunTime = String.format(Locale.US, "Sunset %02d:%02d", hours, minutes);
        } else {
            if (hours >= 12) {
                pmFlag = 1;
                if (hours >= 13) {
                    hours -= 12;
                }
            }
            sunTime = String.format(Locale.US, "Sunset %d:%02d %s", hours, minutes, pmFlag == 0 ? "AM" : "PM");
        }
        // String slots are 0 for sunrise, 1 for the date and 2 for sunset.
        DISTIData.setSunRiseStrings(2, sunTime);
        // The clock mode also picks the date order: day/month/year in 24-hour mode, month/day/year
        // otherwise.
        if (DISTIData.isClock24mode()) {
            sunTime = String.format("%s/%s/%s", Integer.toString(DISTIData.getSunDate(0)), Integer.toString(DISTIData.getSunDate(1)), Integer.toString(DISTIData.getSunDate(2)));
        } else {
            sunTime = String.format("%s/%s/%s", Integer.toString(DISTIData.getSunDate(1)), Integer.toString(DISTIData.getSunDate(0)), Integer.toString(DISTIData.getSunDate(2)));
        }
        DISTIData.setSunRiseStrings(1, sunTime);
    }

    // Returns the local sunset time in hours when sunset is true, otherwise the sunrise time
    double calculateSunrise(int year, int month, int day, double latitude, double longitude, int timezoneOffset, int dstOffset, boolean sunset){

        // t starts as the day of the year: the year term is 1 when the year is divisible by 4 and
        // 2 otherwise, so March 1 of a non-leap year gives 91 - 2 + 1 - 30 = 60. It then gains the
        // approximate event time as a fraction of a day, 6 h for sunrise or 18 h for sunset,
        // shifted by longitude at 15 degrees per hour. Angles are in degrees; 0.0174532925
        // converts degrees to radians and 57.29577951 converts back.
        double t;
        //yday
        t = Math.floor((month*275)/9)-Math.floor((month+9)/12)*(Math.floor(((year-(4 * Math.floor(year / 4.0)) + 2) / 3.0)) +1) + day - 30;

        //longitude to hour
        t += (sunset ? 18.0D - (longitude / 15.0D) : 6.0D - (longitude / 15.0D)) / 24.0D;

        //N
        double n = 0.9856D * t - 3.289D;

        //L -- result converted to 0 to 360
        double l = fmod(n + 1.916D * Math.sin(n * 0.017453292519943295D) + 0.020D * Math.sin(2 * 0.017453292519943295D * n) + 282.634D, 360.0D);
        //RA
        double ra = fmod(57.29577951308232D * Math.atan(0.91764D * Math.tan(0.017453292519943295D * l)), 360.0D);

        // RA in hours
        double lQuadrant = Math.floor(l / 90.0D) * 90.0D;
        // Moves the right ascension into the same 90-degree quadrant as l before converting
        // degrees to hours at 15 degrees per hour.
        double raQuadrant = Math.floor(ra / 90.0D) * 90.0D;
        ra += (lQuadrant - raQuadrant);
        ra /= 15.0D;

        //sin(dec)
        double dec = 0.39782D * Math.sin(l * 0.017453292519943295D);
        //cos(dec)
        double cosDec = Math.cos(Math.asin(dec));

        // The event is taken as the sun's centre at 0.83 degrees below the horizon.
        double altitude_sun = -0.83D;

        // When the magnitude of cosh exceeds 1 the sun never reaches that altitude on this day, so
        // Math.acos returns NaN and so does the result.
        double cosh = (Math.sin(altitude_sun * 0.017453292519943295D) - (dec * Math.sin(latitude * 0.017453292519943295D))) / (cosDec * Math.cos(latitude * 0.017453292519943295D));
        // H is below
        double h = sunset ? 57.29577951308232D * Math.acos(cosh) : (360 - 57.29577951308232D * Math.acos(cosh));
        // Hours, still from midnight
        h /= 15.0D;
        // Local mean time minus longitude in hours gives UTC; this fmod keeps the sign of its
        // argument, so the result can be negative, which is why the caller adds 24 before reducing
        // again.
        t = fmod(h + ra -(0.06571D * t) - 6.622D - (longitude/15d), 24);

        // Shift from UTC to local time
        return t + timezoneOffset + dstOffset;
    }

    /**
     * Remainder with the sign of x, using truncation toward zero: fmod(27, 24) is 3 and fmod(-3,
     * 24) stays -3.
     */
    private static double fmod(double x, double y){
        return x-(int)(x/y)*y;
    }

    /**
     * Simulates speed in metres per second as a triangle wave, stepping 0.5 per call from 0 up to
     * 35 and back, and writes the same DISTIData speed fields as onLocationChanged, which
     * checkAutoCircuit then reads as if they came from a fix. Going up, the call that reaches 35
     * sets countDown, and going down, the call that reaches 0 clears it.
     */
    public static void fakeSpeedTest(){
        if (countDown){
            dummySpeed -= 0.5f;
        }
        else {
            dummySpeed += 0.5f;
        }
        if (dummySpeed >= 35) {
            countDown = true;
        } else if (dummySpeed <= 0) {
            countDown = false;
        }
        if (DISTIData.isMilesPerHour()) {
            DISTIData.SpeedString = (DISTIData.speedFormat.format(dummySpeed*2.236936));
            DISTIData.speedHex = (short) (Math.round(dummySpeed*2.236936)&0xFF);
        }
        else {
            DISTIData.SpeedString = (DISTIData.speedFormat.format(dummySpeed*3.6));
            DISTIData.speedHex = (short) (Math.round(dummySpeed*3.6)&0xFF);
        }
        // Consecutive calls differ by 0.5, so with a brake value of 0.5 or more brake mode sees
        // only cruising, and stopped at 0.
        DISTIData.oldSpeed = DISTIData.newSpeed;
        DISTIData.newSpeed = dummySpeed;
        DISTIData.SpeedCounter = 0;
    }
}
