/*
 * Exercises SessionController against DistiStandIn and against DISTIData directly. Frames from the
 * controller are either fed straight to processInputData or reached through tick() calls, and the
 * decoded values are read back from DISTIData. Automatic circuit control is run one decision at a
 * time through checkAutoCircuit. Location tests grant permission, call setupGPS, then push fixes
 * through Robolectric's LocationManager shadow. DISTIData is static and shared, so tests that ask
 * for an auto decision first set the flags it depends on by hand.
 */
package valdazo.com.neutrinoauroraplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import disti.DistiStandIn;

/** Inbound frames, automatic control, location and the rules they rest on. */
public class SessionControllerTest extends AppTestBase {

    /** The stand-in's answer to a request with no payload. */
    private static byte[] answer(DistiStandIn disti, int command) {
        // The length byte 5 equals the whole frame's length, as DistiStandIn.receive requires, so
        // the request is accepted and logged in its frames list. Read codes such as 0xA1 (status),
        // 0xA9 (set points) and 0xB7 (relays) get an answer frame, while write codes give null.
        return disti.receive(new byte[]{(byte) 0xBD, (byte) 0xDB, 5, (byte) command, (byte) 0xFE});
    }

    /**
     * Longitude is fixed; only latitude, altitude, speed in m/s and time vary between calls.
     */
    private static void gpsFix(double latitude, double altitude, float speed, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(-0.13);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation passes the fix to the listeners registered with this LocationManager,
        // here the ones set up through setupGPS.
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    private static void gpsAfterPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both the platform grant and DISTIData's own permission flag are in place before setupGPS
        // is called.
        DISTIData.setPermissionFlag(true);
        ((SessionController) RuntimeEnvironment.getApplication()).setupGPS();
    }

    @Test
    public void inboundFramesFillTheModelAndTheRelayCheckResetsAMismatch() {
        DistiStandIn disti = controllerInRange();
        disti.generalStore1[4] = 0x0102;
        disti.setPoints[0] = 0x7000;
        disti.relays[0] = 0x05;
        disti.relays[1] = 0x05; // a relay value for a circuit not in relay mode
        disti.alarmWord = 0x1160;
        circuit(1);
        // After eight ticks the model is expected to hold these values. Circuit 1's set point
        // 0x7000 is relay mode, so its relay value 5 is kept, while circuit 2's value is cleared
        // in the model.
        tick(8);
        assertEquals(0x0102, DISTIData.generalStore1[4]);
        assertEquals(0x7000, DISTIData.getTemperatureIndexSetPoint(0));
        assertEquals(0x05, DISTIData.getProgRelay(0));
        assertEquals(0, DISTIData.getProgRelay(1));
        // The shutdown-voltage text is expected to follow the alarm word 0x1160 set above, as
        // entry 3 of shutDownVoltString.
        assertEquals(DISTIData.shutDownVoltString[3], DISTIData.getShutdownVoltageString());
        assertEquals("DISTI 3.10", DISTIData.getDISTIVersion());
        // Three more ticks bring a relay frame (0xB6) back to the controller, whose receive copies
        // all six relay bytes. Circuit 2's value is reset there too, while circuit 1's stays 5.
        tick(3);
        assertEquals(0, disti.relays[1]);
        assertEquals(0x05, disti.relays[0]);

        disti.levels[2] = 40;
        // With the VSTAT flag set, a level changed on the controller side is expected to reach the
        // slider value on the next tick.
        DISTIData.setVstatFlag(true);
        tick(1);
        assertEquals(40, DISTIData.getSliderValue(2));
    }

    @Test
    public void statusWordAndTemperatureRules() {
        DistiStandIn disti = controllerInRange();
        disti.voltage = 11.0; // under the alarm: blinking battery fault 0x2000
        SessionController.processInputData(answer(disti, 0xA1));
        assertTrue(DISTIData.isBatteryFaultFlag());
        // 22.5 C goes out as 72.5 F because memory flag bit 7 is clear, and the model keeps it as
        // BCD 0x0725.
        assertEquals(0x0725, DISTIData.temperatureBCD);

        // Byte 63 is the high byte of the status word: 4 header bytes, then 59 ASCII characters (7
        // for voltage, 10 for temperature, 7 for each of six currents).
        byte[] status = answer(disti, 0xA1);
        status[63] = 0x10; // steady battery warning alone keeps the fault
        SessionController.processInputData(status);
        assertTrue(DISTIData.isBatteryFaultFlag());
        disti.voltage = 12.8;
        // Bit 7 of the memory flags switches the reported temperature to Celsius.
        disti.memoryFlags = 0x80;
        disti.temperatureC = -5;
        status = answer(disti, 0xA1);
        status[63] = (byte) 0x80; // the top bit is kept only while the VSTAT flag is set
        SessionController.processInputData(status);
        assertFalse(DISTIData.isBatteryFaultFlag());
        assertEquals(0, DISTIData.getFaultStatus());
        // A below-zero reading leaves temperatureBCD at 0 while the text keeps the sign.
        assertEquals(0, DISTIData.temperatureBCD);
        assertEquals("-5.0C", DISTIData.getTemperatureValueString().trim());

        // The counter is given a known non-zero value so the test can show the rejected frame
        // leaves it unchanged.
        DISTIData.allReadySentCnt = 10;
        try {
            // 0xA3 is a code the app writes to set memory flags (DistiStandIn stores it in
            // memoryFlags), so as an inbound frame it is expected to throw.
            SessionController.processInputData(new byte[]{(byte) 0xBD, (byte) 0xDB, 6, (byte) 0xA3, 0, (byte) 0xFE});
            fail("an outbound-only code is not decoded");
        } catch (RuntimeException expected) {
            assertEquals(10, DISTIData.allReadySentCnt);
        }
    }

    @Test
    public void relayCrossCheckRulesPerCircuitAndOncePerRaise() {
        DistiStandIn disti = controllerInRange();
        disti.setPoints[0] = 0x7000; // relay mode, relay level 0: error
        disti.setPoints[1] = 0x7000; // relay mode, PWM index 21 past the table: error
        // Bits 0-1 of a relay byte hold the relay level and the bits above hold the PWM index, so
        // (21 << 2) | 1 is 85.
        disti.relays[1] = (byte) ((21 << 2) | 1);
        disti.setPoints[2] = 0x7000; // relay mode, level 1, PWM index 5: kept
        disti.relays[2] = (5 << 2) | 1;
        disti.setPoints[3] = 0x1085; // temperature mode with a relay value: error
        disti.relays[3] = 2;
        disti.setPoints[4] = 0x1085; // temperature mode, no relay value: kept
        // After both frames, circuits 1, 2 and 4 have their set point zeroed and circuit 4 its
        // relay value too. Circuit 6 was 0 already.
        SessionController.processInputData(answer(disti, 0xA9));
        SessionController.processInputData(answer(disti, 0xB7));
        short[] expected = {0, 0, 0x7000, 0, 0x1085, 0};
        for (int i = 0; i < 6; i++) assertEquals("circuit " + (i + 1), expected[i], DISTIData.getTemperatureIndexSetPoint(i));
        assertEquals((5 << 2) | 1, DISTIData.getProgRelay(2));
        assertEquals(0, DISTIData.getProgRelay(3));
        // After a correction, both the relay and the set-point save flags are expected to be
        // raised.
        assertTrue(DISTIData.isProgRelaySaveFlag() && DISTIData.isTemperatureSetPointFlag());

        SessionController.processInputData(answer(disti, 0xB7)); // no new check until the flag is raised again
        assertEquals(2, DISTIData.getProgRelay(3));
    }

    @Test
    public void autoTemperatureSwitchesTheCircuitThroughTheQueue() {
        DistiStandIn disti = controllerInRange();
        disti.setPoints[0] = 0x1000 | (5 << 7) | 20; // on at 70 F or below, off from 72 F, at 25 %
        // 15 C is 59 F, under the 70 F on point. The later 30 C is 86 F, past the 72 F off point.
        disti.temperatureC = 15;
        CircuitControlActivity c1 = circuit(1);
        tick(8);
        click(c1, R.id.circuitLabelTextView);
        // Three ticks let the app's level frame reach the controller, where a 0xC0 frame stores
        // its byte in levels[0].
        tick(3);
        assertEquals(25, disti.levels[0]);
        disti.temperatureC = 30;
        tick(3);
        assertEquals(0, disti.levels[0]);
    }

    /**
     * Clears autoON and autoOFF before checkAutoCircuit, so afterwards they show only this one
     * decision for circuit 1 (index 0).
     */
    private static void auto(int setPoint, int slider) {
        DISTIData.setTemperatureIndexSetPoint(0, (short) setPoint);
        DISTIData.setSliderValue(0, (byte) slider);
        DISTIData.autoON = 0;
        DISTIData.autoOFF = 0;
        SessionController.checkAutoCircuit();
    }

    @Test
    public void temperatureModesReverseWithPolarityAndStepThePwm() {
        // checkAutoCircuit is called directly here, so the status-received and auto flags are set
        // by hand.
        DISTIData.setStatusReceivedFlag(true);
        DISTIData.autoFlags = 1;
        // 0x0800 reads as 80.0 F, in the same BCD form as 0x0725 above.
        DISTIData.temperatureBCD = 0x0800;
        auto(0x1000 | 0x40 | 20, 0); // reversed: on from the off threshold up
        assertEquals(1, DISTIData.autoON);
        // 0x0650 is 65.0 F.
        DISTIData.temperatureBCD = 0x0650;
        auto(0x2000 | (3 << 7) | 20, 50); // three table steps under the threshold add 6 to the PWM index
        assertEquals(DISTIData.pwmValuesArray[9], DISTIData.getTemperaturePwmSetPoint(0));
        assertEquals(1, DISTIData.autoON);
        // These are the same low bits as the 70 F set point, and at 65.0 F that set point would
        // ask for on. autoON is expected to stay 0 because the battery fault flag is raised.
        DISTIData.setBatteryFaultFlag(true);
        auto(0x1000 | 20, 0);
        assertEquals(0, DISTIData.autoON);
    }

    @Test
    public void sunTimeSpeedAndBrakeModes() {
        DISTIData.setStatusReceivedFlag(true);
        DISTIData.autoFlags = 1;
        DISTIData.setSunSetFlag(true);
        DISTIData.SunSetBCD = 0;
        DISTIData.SunRiseBCD = 0;
        auto(0x3000 | 7, 0); // after sunset
        assertEquals(1, DISTIData.autoON);
        // 0x2400 puts sunset at the end of the day in BCD hours and minutes, so any time of day
        // comes before it.
        DISTIData.SunSetBCD = 0x2400;
        auto(0x3000 | 7, 50); // between sunrise and a sunset not yet come
        assertEquals(1, DISTIData.autoOFF);

        // speedHex 40 is over the 32 km/h threshold of low bits 4, so the circuit turns on.
        DISTIData.speedHex = 40;
        auto(0x4000 | 4, 0); // 32 km/h
        assertEquals(1, DISTIData.autoON);
        DISTIData.speedHex = 60;
        auto(0x5000 | (2 << 7) | 4, 50); // four table steps over it add 8 to the PWM index
        assertEquals(DISTIData.pwmValuesArray[10], DISTIData.getTemperaturePwmSetPoint(0));

        // Speeds here are in m/s. 20 to 17 is a drop of 3, over the 1.5 threshold. 20 to 25 is a
        // rise, which is expected to switch the circuit off.
        DISTIData.oldSpeed = 20;
        DISTIData.newSpeed = 17;
        auto(0x6000 | 3, 0); // a drop of 3 m/s against 1.5
        assertEquals(SessionController.braking, DISTIData.brakeFlags[0]);
        assertEquals(1, DISTIData.autoON);
        DISTIData.newSpeed = 25;
        auto(0x6000 | 3, 100);
        assertEquals(SessionController.accelerating, DISTIData.brakeFlags[0]);
        assertEquals(1, DISTIData.autoOFF);
    }

    @Test
    public void locationGivesSpeedElevationAndSunTimesInTheChosenUnits() {
        gpsAfterPermission();
        long now = System.currentTimeMillis();
        // 20 m/s shows as 72.0 km/h and 100 m as 328.0 FT in the default units. The sunrise and
        // sunset strings are filled from the same fix.
        gpsFix(51.5, 100, 20, now);
        assertEquals("72.0", DISTIData.SpeedString);
        assertEquals(72, DISTIData.speedHex);
        assertEquals("328.0 FT", DISTIData.getElevationString());
        assertTrue(DISTIData.isSunSetFlag());
        assertTrue(DISTIData.getSunRiseStrings(0).startsWith("Sunrise "));
        assertTrue(DISTIData.getSunRiseStrings(2).startsWith("Sunset "));

        // With miles per hour and metres chosen, 72 km/h shows as 44.7 and is stored rounded as 45
        // in speedHex. newSpeed keeps the raw 20 m/s.
        DISTIData.setMilesPerHour(true);
        DISTIData.setElevationMode(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the 1 s update interval
        gpsFix(51.51, 100, 20, now + 2000);
        assertEquals("44.7", DISTIData.SpeedString);
        assertEquals(45, DISTIData.speedHex);
        assertEquals("100.0 M", DISTIData.getElevationString());
        assertEquals(20f, DISTIData.newSpeed, 0);
    }

    @Test
    public void speedTestSwitchRampsTheSpeedEachTickAndGpsSpeedIsIgnored() {
        DistiStandIn disti = controllerInRange();
        disti.setPoints[0] = 0x4000 | (5 << 7) | 1; // vehicle speed: on from 8 km/h, at 25 %
        CircuitControlActivity c1 = circuit(1);
        tick(8);
        click(c1, R.id.circuitLabelTextView);
        // The speed test switch is turned on in the settings screen, then circuit 1's screen is
        // reopened.
        c1.goToAppPreferences(null);
        EnvironmentalSettingsActivity settings = next(c1, EnvironmentalSettingsActivity.class);
        Switch speedTest = settings.findViewById(R.id.speedTestSwitch);
        speedTest.setChecked(true);
        reopen(c1);
        // Each tick adds 1.8 km/h while the switch is on. At 3.6 km/h the circuit is still off,
        // under its 8 km/h on point.
        tick(1);
        assertEquals("1.8 KPH", trimmed(c1, R.id.onScreenSpeedView));
        tick(1);
        assertEquals("3.6 KPH", trimmed(c1, R.id.onScreenSpeedView));
        assertEquals(0, disti.levels[0]);
        gpsAfterPermission();
        // A 20 m/s GPS fix leaves SpeedString at 3.6 while the test switch is on.
        gpsFix(51.5, 100, 20, System.currentTimeMillis());
        assertEquals("3.6", DISTIData.SpeedString);
        tick(4); // 9 km/h passes the threshold, then the auto-on frame
        assertEquals(25, disti.levels[0]);

        // With the switch off, the next fix after the 1 s interval sets the speed from GPS again:
        // 20 m/s is 72.0 km/h.
        speedTest.setChecked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        gpsFix(51.51, 100, 20, System.currentTimeMillis() + 2000);
        assertEquals("72.0", DISTIData.SpeedString);
    }

    @Test
    public void adjTimeAddsAndSubtractsBcdOffsetsAcrossHoursAndMidnight() {
        // Times are BCD hours and minutes with carry and wrap. 23:50 plus 0:20 wraps to 00:10,
        // 20:30 plus 0:40 carries to 21:10, and 00:10 minus 0:20 wraps back to 23:50.
        assertEquals(0x2010, SessionController.adjTime((short) 0x2010, (short) 7)); // no offset
        assertEquals(0x0010, SessionController.adjTime((short) 0x2350, (short) 9)); // +0:20
        assertEquals(0x2110, SessionController.adjTime((short) 0x2030, (short) 10)); // +0:40
        assertEquals(0x1930, SessionController.adjTime((short) 0x2010, (short) 4)); // -0:40
        assertEquals(0x2350, SessionController.adjTime((short) 0x0010, (short) 5)); // -0:20
        assertEquals(0x1910, SessionController.adjTime((short) 0x2040, (short) (0x10 | 2))); // -1:30, high bits ignored
    }

    @Test
    public void sunriseAndSunsetForLondonAtMidsummer() {
        SessionController session = (SessionController) RuntimeEnvironment.getApplication();
        // The last argument picks sunset. Its result goes through (x + 24) % 24 so that a value
        // outside 0 to 24 hours still compares as a clock time. The tolerance of 0.05 h is 3
        // minutes.
        double sunrise = session.calculateSunrise(2026, 6, 21, 51.5074, -0.1278, 0, 1, false);
        double sunset = (session.calculateSunrise(2026, 6, 21, 51.5074, -0.1278, 0, 1, true) + 24) % 24;
        assertEquals(4 + 43 / 60.0, sunrise, 0.05);
        assertEquals(21 + 21 / 60.0, sunset, 0.05);
    }

    @Test
    public void breakerValuesReadAsText() {
        // BCD current limits print as two digits, a point, two digits and A, keeping a leading
        // zero, and 0 prints as OFF.
        assertEquals("12.50 A", CircuitBreakerSetActivity.breakerBCD2String((short) 0x1250));
        assertEquals("09.50 A", CircuitBreakerSetActivity.breakerBCD2String((short) 0x0950));
        assertEquals("OFF", CircuitBreakerSetActivity.breakerBCD2String((short) 0));
        assertEquals(47, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x1234));
        assertEquals(24.5, DISTIData.getBreakerVal(1), 0);
    }
}
