/*
 * Holds in static fields the state that the app's screens share. Fixed lookup tables map spinner
 * and slider indices to the values the controller uses: levels, BCD temperature thresholds, speed
 * thresholds, sunset offsets and alarm voltages. Mutable per-circuit arrays and link, unit and
 * request flags sit behind plain getters and setters. Per-circuit accessors take a 0-based index,
 * while the selected circuit in switchState is 1-based. HomeActivity reads and writes the request
 * flags across a link's start-up: it sends one request, waits for the controller's answer, then
 * checks the flags again to choose the next request.
 */
package valdazo.com.neutrinoauroraplus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's shared data model: the controller's state as the frames report it, the user's settings
 * and the flags that queue frames for CircuitControlActivity.checkConnection. Everything is static.
 * Per-circuit arrays hold six entries, indexed ckt - 1. The tables agree entry for entry with the
 * string arrays of the same meaning in res/values/arrays.xml.
 */
public class DISTIData {

    /** Device list file: JSON array of entry 0 (disclaimer marker) and three entries per device. */
    public static final String fileName = "nbb_list.json";
    /**
     * Unset here and must be loaded before any scan result arrives, because
     * HomeActivity.controllerFound reads it with no null check. It scans entries in triples from
     * index 1: name at i, address at i + 1, connectable text at i + 2. New devices are appended in
     * that same order.
     */
    public static ArrayList<String> nbbArray;

    /** One decimal for speeds. */
    public static final DecimalFormat speedFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

    /** Level percentages, 0 (off) up to 100; pwm_set_array labels the same entries. */
    public static final byte[] pwmValuesArray = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45,
            50, 55, 60, 65, 70, 75, 80, 85, 90, 100};

    /**
     * Temperatures in BCD of tenths ("72.5" is 0x0725), indexed by the 6-bit control index, 0 meaning
     * off: the on thresholds (c, f) and the off thresholds (oc, of). tempArrayC/F label the same
     * indices, and temp_long_array_c/f and temperature_array_c/f list them for the spinners.
     */
    public static final short[] tempArrayBCDc = {0, 0x0010, 0x0020, 0x0030, 0x0040, 0x0050, 0x0060, 0x0070, 0x0080, 0x0090,
            0x0100, 0x0110, 0x0120, 0x0130, 0x0140, 0x0150, 0x0160, 0x0170, 0x0180, 0x0190,
            0x0200, 0x0210, 0x0220, 0x0230, 0x0240, 0x0250, 0x0260, 0x0270, 0x0280, 0x0290,
            0x0300, 0x0310, 0x0320, 0x0330, 0x0340, 0x0350, 0x0360, 0x0370, 0x0380, 0x0390,
            0x0400, 0x0410, 0x0420, 0x0430, 0x0440, 0x0450, 0x0460, 0x0470, 0x0480, 0x0490,
            0x0500, 0x0510, 0x0520, 0x0530, 0x0540, 0x0550, 0x0560, 0x0570, 0x0580, 0x0590,
            0x0600, 0x0610, 0x0620, 0x0630};
    /**
     * Entry i equals tempArrayBCDc[i + 1], so each off threshold sits one degree above its on
     * threshold. For example, index 1 turns on at 0x0010 (1.0) and off at 0x0020 (2.0). The last
     * entry, 0x0640, extends one step past the on table.
     */
    public static final short[] tempArrayBCDoc = {0, 0x0020, 0x0030, 0x0040, 0x0050, 0x0060, 0x0070, 0x0080, 0x0090, 0x0100,
            0x0110, 0x0120, 0x0130, 0x0140, 0x0150, 0x0160, 0x0170, 0x0180, 0x0190, 0x0200,
            0x0210, 0x0220, 0x0230, 0x0240, 0x0250, 0x0260, 0x0270, 0x0280, 0x0290, 0x0300,
            0x0310, 0x0320, 0x0330, 0x0340, 0x0350, 0x0360, 0x0370, 0x0380, 0x0390, 0x0400,
            0x0410, 0x0420, 0x0430, 0x0440, 0x0450, 0x0460, 0x0470, 0x0480, 0x0490, 0x0500,
            0x0510, 0x0520, 0x0530, 0x0540, 0x0550, 0x0560, 0x0570, 0x0580, 0x0590, 0x0600,
            0x0610, 0x0620, 0x0630, 0x0640};
    /**
     * Two-degree steps from 0x0320 (32.0) at index 1 up to 0x1560 (156.0) at index 63, matching
     * tempArrayF entry for entry.
     */
    public static final short[] tempArrayBCDf = {0, 0x0320, 0x0340, 0x0360, 0x0380, 0x0400, 0x0420, 0x0440, 0x0460, 0x0480,
            0x0500, 0x0520, 0x0540, 0x0560, 0x0580, 0x0600, 0x0620, 0x0640, 0x0660, 0x0680,
            0x0700, 0x0720, 0x0740, 0x0760, 0x0780, 0x0800, 0x0820, 0x0840, 0x0860, 0x0880,
            0x0900, 0x0920, 0x0940, 0x0960, 0x0980, 0x1000, 0x1020, 0x1040, 0x1060, 0x1080,
            0x1100, 0x1120, 0x1140, 0x1160, 0x1180, 0x1200, 0x1220, 0x1240, 0x1260, 0x1280,
            0x1300, 0x1320, 0x1340, 0x1360, 0x1380, 0x1400, 0x1420, 0x1440, 0x1460, 0x1480,
            0x1500, 0x1520, 0x1540, 0x1560};
    /**
     * Entry i equals tempArrayBCDf[i + 1], so the off point is two degrees above the on point. For
     * example, index 1 turns on at 32.0 and off at 34.0.
     */
    public static final short[] tempArrayBCDof = {0, 0x0340, 0x0360, 0x0380, 0x0400, 0x0420, 0x0440, 0x0460, 0x0480, 0x0500,
            0x0520, 0x0540, 0x0560, 0x0580, 0x0600, 0x0620, 0x0640, 0x0660, 0x0680, 0x0700,
            0x0720, 0x0740, 0x0760, 0x0780, 0x0800, 0x0820, 0x0840, 0x0860, 0x0880, 0x0900,
            0x0920, 0x0940, 0x0960, 0x0980, 0x1000, 0x1020, 0x1040, 0x1060, 0x1080, 0x1100,
            0x1120, 0x1140, 0x1160, 0x1180, 0x1200, 0x1220, 0x1240, 0x1260, 0x1280, 0x1300,
            0x1320, 0x1340, 0x1360, 0x1380, 0x1400, 0x1420, 0x1440, 0x1460, 0x1480, 0x1500,
            0x1520, 0x1540, 0x1560, 0x1580};
    /**
     * Labels show whole degrees only. Index 0 reads "OFF" and pairs with BCD 0 in both tables, so
     * all these arrays must keep the same length of 64.
     */
    public static final String[] tempArrayC = {"OFF", "1°C", "2°C", "3°C", "4°C", "5°C", "6°C", "7°C", "8°C", "9°C",
            "10°C", "11°C", "12°C", "13°C", "14°C", "15°C", "16°C", "17°C", "18°C", "19°C",
            "20°C", "21°C", "22°C", "23°C", "24°C", "25°C", "26°C", "27°C", "28°C", "29°C",
            "30°C", "31°C", "32°C", "33°C", "34°C", "35°C", "36°C", "37°C", "38°C", "39°C",
            "40°C", "41°C", "42°C", "43°C", "44°C", "45°C", "46°C", "47°C", "48°C", "49°C",
            "50°C", "51°C", "52°C", "53°C", "54°C", "55°C", "56°C", "57°C", "58°C", "59°C",
            "60°C", "61°C", "62°C", "63°C"};
    /**
     * Same indexing as tempArrayC, with entry i reading the whole-degree value of
     * tempArrayBCDf[i].
     */
    public static final String[] tempArrayF = {"OFF", "32°F", "34°F", "36°F", "38°F", "40°F", "42°F", "44°F", "46°F", "48°F",
            "50°F", "52°F", "54°F", "56°F", "58°F", "60°F", "62°F", "64°F", "66°F", "68°F",
            "70°F", "72°F", "74°F", "76°F", "78°F", "80°F", "82°F", "84°F", "86°F", "88°F",
            "90°F", "92°F", "94°F", "96°F", "98°F", "100°F", "102°F", "104°F", "106°F", "108°F",
            "110°F", "112°F", "114°F", "116°F", "118°F", "120°F", "122°F", "124°F", "126°F", "128°F",
            "130°F", "132°F", "134°F", "136°F", "138°F", "140°F", "142°F", "144°F", "146°F", "148°F",
            "150°F", "152°F", "154°F", "156°F"};

    /** Speed thresholds in whole mph and km/h; speedArrayMPH and speedArrayKPH label them. */
    private static final short[] speedArrayMPH = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45,
            50, 55, 60, 65, 70, 75, 80, 85, 90, 95,
            100, 105, 110, 115, 120, 125, 130, 135, 140, 145};
    /**
     * Entry i is 8 × i, alongside 5 × i mph in the table above, so index 3 is 15 mph or 24 km/h.
     * Both tables have 30 entries and getSpeedHex indexes them with the same index, so they must
     * stay the same length.
     */
    private static final short[] speedArrayKPH = {0, 8, 16, 24, 32, 40, 48, 56, 64, 72,
            80, 88, 96, 104, 112, 120, 128, 136, 144, 152,
            160, 168, 176, 184, 192, 200, 208, 216, 224, 232};

    /** Drops in speed, in m/s between two fixes, one per brakeSenseArray entry. */
    public static final float[] brakeArray = {0.0f, 0.5f, 1.0f, 1.5f, 2.0f, 3.0f};

    /**
     * HHMM offsets from sunset in BCD, bit 15 meaning subtract; sunTimeArray and sunTimeArrayL label
     * them. adjTime corrects only the minute-tens and hour digits, so every offset is whole tens of
     * minutes.
     */
    public static final short[] sunTimesBcdArray = {0x0000, (short) 0x8200, (short) 0x8130, (short) 0x8100, (short) 0x8040, (short) 0x8020,
            (short) 0x8010, 0x0000, 0x0010, 0x0020, 0x0040, 0x0100,
            0x0130, 0x0200, 0x0300, 0x0400};

    /** Low-voltage alarm values in BCD of hundredths (0x1200 is 12.00 V), with their texts. */
    private static final short[] alarmValBCD = {0x1100, 0x1120, 0x1140, 0x1160, 0x1180, 0x1200, 0x1220, 0x1240};
    /**
     * Entry i is the text of alarmValBCD[i], in 0.20 V steps from 11.00 V to 12.40 V.
     */
    public static final String[] alarmVoltString = {"11.00 V", "11.20 V", "11.40 V", "11.60 V", "11.80 V", "12.00 V", "12.20 V", "12.40 V"};
    /**
     * Each text here is 0.50 V below the alarm text at the same index, for example 11.00 V with
     * 10.50 V at index 0. Both arrays hold eight entries.
     */
    public static final String[] shutDownVoltString = {"Off at 10.50 V", "Off at 10.70 V", "Off at 10.90 V", "Off at 11.10 V",
            "Off at 11.30 V", "Off at 11.50 V", "Off at 11.70 V", "Off at 11.90 V"};

    // circuits
    private static final String[] circuitNameSettingString = {"Circuit 1", "Circuit 2", "Circuit 3", "Circuit 4", "Circuit 5", "Circuit 6"};
    /**
     * Text shown for each circuit's current until setCircuitCurrentValuesString replaces it.
     * CircuitStatusActivity prints it unchanged.
     */
    private static final String[] circuitCurrentValuesString = {"0.00 A", "0.00 A", "0.00 A", "0.00 A", "0.00 A", "0.00 A"};
    /**
     * Level percent per circuit, starting at 0. CircuitStatusActivity prints it with %d, so a byte
     * above 127 would appear as a negative number.
     */
    private static final byte[] sliderValue = new byte[6];
    private static final short[] currentLimitBCD = new short[6];
    private static final byte[] delayValueIndex = new byte[6];
    private static final boolean[] circuitMemoryFlag = new boolean[6];
    private static final boolean[] circuitPWMFlag = new boolean[6];
    private static final short[] temperatureIndexSetPoint = new short[6];
    private static final byte[] temperaturePwmSetPoint = new byte[6];
    private static final byte[] progRelay = new byte[6];
    /**
     * The three general-store arrays are public with no accessors, so callers write entries
     * directly by 0-based circuit index.
     */
    public static final short[] generalStore1 = new short[6];
    public static final short[] generalStore2 = new short[6];
    public static final short[] generalStore3 = new short[6];
    public static final byte[] brakeFlags = new byte[6];
    /**
     * Selected circuit as 1 to 6, not a 0-based index. HomeActivity stores i + 1 when a circuit
     * button is pressed, and it starts at circuit 1.
     */
    private static int switchState = 1;

    // status and environment
    private static String voltageValueString = "--.--V";
    /**
     * The dash texts are placeholders that show until the first status data replaces them.
     */
    private static String temperatureValueString = "--.-";
    private static String elevationString = "--- FT";
    private static String headingString = "--";
    private static String DISTIVersion = "";
    /**
     * The alarm text, the shutdown text, the BCD value and the index all start at table entry 0 so
     * they agree. Each has its own setter, and none of the setters updates the others, so a caller
     * changing the alarm must set all four together.
     */
    private static String alarmVoltageString = alarmVoltString[0];
    private static String shutdownVoltageString = shutDownVoltString[0];
    private static short alarmValueBCD = alarmValBCD[0];
    private static int alarmVoltageIndex = 0;
    private static short faultStatus = 0;
    public static short temperatureBCD = 0;
    public static String SpeedString = "0.0";
    public static short speedHex = 0;
    /**
     * The speed fields are public and plain, with no accessors. Any class may change them, and
     * nothing here keeps SpeedString and speedHex in step.
     */
    public static int SpeedCounter = 0;
    public static float oldSpeed = 0;
    public static float newSpeed = 0;
    public static double Latitude = 0;
    public static double Longitude = 0;
    public static short SunRiseBCD = 0;
    public static short SunSetBCD = 0;
    /**
     * Two entries and three entries. getSunTime and getSunDate accept indices 0–1 and 0–2, and any
     * other index throws.
     */
    private static final short[] sunTime = new short[2];
    private static final int[] sunDate = new int[3];
    /**
     * Three strings starting empty, set and read by index 0–2.
     */
    private static final String[] sunRiseStrings = {"", "", ""};
    public static int tickCount = 0;

    // automatic control: bit n is circuit n + 1
    public static byte autoFlags = 0;
    /**
     * autoON, autoOFF and autoMask use the same bit layout as autoFlags. autoMask starts at 0x01,
     * which is bit 0 and so circuit 1.
     */
    public static byte autoON = 0;
    public static byte autoOFF = 0;
    public static byte autoMask = 0x01;

    // send queue
    public static int allReadySentCnt = 0;
    public static int dbCheckLoop = 0;

    /**
     * These flags all start false, as Java defaults a boolean field.
     */
    private static boolean bleReadyFlag, permissionFlag, speedTest;
    private static boolean versionReqSentFlag, sendVersionReqFlag, versionReceivedFlag, versionAuroraFlag;
    private static boolean sendNameFlag, sendNameReceivedFlag, updateReceivedFlag, statusReceivedFlag;
    private static boolean sendTemperatureReqFlag, temperatureSetPointSentFlag, temperatureReceivedFlag, temperatureSetPointFlag;
    private static boolean sendprogRelayReqFlag, progRelaySentFlag, progRelayReceivedFlag, progRelaySaveFlag;
    /**
     * Starts raised, unlike the other flags, so the first check runs without anyone setting it.
     */
    private static boolean dbCheckFlag = true;
    private static boolean voltageValueUpdateFlag, generalStore1Flag, vstatFlag, currentLimitFlag, circuitNameFlag;
    private static boolean cktMemoryUpdateFlag, cktPWMUpdateFlag, delayTimeFlag, batteryFaultFlag;
    private static boolean calculateSunSet, sunSetFlag;
    // units: a names frame with clear flag bits means Fahrenheit, 12-hour clock, feet and km/h
    private static boolean tempFahrenheit = true, clock24mode, elevationMode, milesPerHour;

    /** The app's own versionName, from its manifest. */
    public static String getAPPVersion() {
        // Any failure, including a missing package entry, yields an empty string rather than an
        // exception.
        try {
            return SessionController.context().getPackageManager()
                    .getPackageInfo(SessionController.context().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Empty until setDISTIVersion stores the controller's version text.
     */
    public static String getDISTIVersion() { return DISTIVersion; }
    public static void setDISTIVersion(String version) { DISTIVersion = version; }

    /** Amps of CircuitBreakerSetActivity.currentValuesBCD[index], read from its BCD digits. */
    public static double getBreakerVal(int index) {
        // The index must be valid for CircuitBreakerSetActivity.currentValuesBCD, which lives
        // outside this class.
        short bcd = CircuitBreakerSetActivity.currentValuesBCD[index];
        // Each nibble is masked after the shift because shifting a short with its top bit set
        // sign-extends. The four nibbles weigh 10, 1, 0.1 and 0.01. Example: 0x1250 gives 1 × 10 +
        // 2 + 5 / 10.0 + 0 / 100.0 = 12.5. A nibble above 9 is weighed as is.
        return ((bcd >> 12) & 0xF) * 10 + ((bcd >> 8) & 0xF) + ((bcd >> 4) & 0xF) / 10.0 + (bcd & 0xF) / 100.0;
    }

    /**
     * index must be 0–29. milesPerHour picks the table, so the result is a whole threshold in the
     * user's unit, not a BCD value.
     */
    public static short getSpeedHex(short index) {
        return milesPerHour ? speedArrayMPH[index] : speedArrayKPH[index];
    }

    /**
     * index must be 0–7, the table's range.
     */
    public static short getAlarmValBCD(int index) { return alarmValBCD[index]; }

    /** Index of an alarm value in the table; a value not in it maps to entry 0. */
    public static int getAlarmValBCDindex(short bcd) {
        // Linear search for an exact match. For example, 0x1200 returns 5.
        for (int i = 0; i < alarmValBCD.length; i++) {
            if (alarmValBCD[i] == bcd) return i;
        }
        // A value not in the table, such as 0x1210, gives 0, the same result as an exact 0x1100. A
        // caller cannot tell a miss from entry 0.
        return 0;
    }

    public static void setAlarmVoltageString(String s) { alarmVoltageString = s; }
    public static String getShutdownVoltageString() { return shutdownVoltageString; }
    public static void setShutdownVoltageString(String s) { shutdownVoltageString = s; }
    public static void setAlarmValueBCD(short bcd) { alarmValueBCD = bcd; }
    public static void setalarmVoltageIndex(int index) { alarmVoltageIndex = index; }

    // per circuit
    public static String getCircuitNameSettingString(int i) { return circuitNameSettingString[i]; }
    /**
     * Stored exactly as given. Both screens that display names trim them first, so padded names
     * are kept padded here.
     */
    public static void setCircuitNameSettingString(int i, String s) { circuitNameSettingString[i] = s; }
    public static String getCircuitCurrentValuesString(int i) { return circuitCurrentValuesString[i]; }
    public static void setCircuitCurrentValuesString(int i, String s) { circuitCurrentValuesString[i] = s; }
    /**
     * Index 0–5 for every per-circuit accessor from here on. Anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte getSliderValue(int i) { return sliderValue[i]; }
    public static void setSliderValue(int i, byte v) { sliderValue[i] = v; }
    public static short getCurrentLimitBCD(int i) { return currentLimitBCD[i]; }
    public static void setCurrentLimitBCD(int i, short v) { currentLimitBCD[i] = v; }
    public static byte getDelayValueIndex(int i) { return delayValueIndex[i]; }
    public static void setDelayValueIndex(int i, byte v) { delayValueIndex[i] = v; }
    public static boolean isCircuitMemoryFlag(int i) { return circuitMemoryFlag[i]; }
    public static void setCircuitMemoryFlag(int i, boolean b) { circuitMemoryFlag[i] = b; }
    public static boolean isCircuitPWMFlag(int i) { return circuitPWMFlag[i]; }
    public static void setCircuitPWMFlag(int i, boolean b) { circuitPWMFlag[i] = b; }
    public static short getTemperatureIndexSetPoint(int i) { return temperatureIndexSetPoint[i]; }
    public static void setTemperatureIndexSetPoint(int i, short v) { temperatureIndexSetPoint[i] = v; }
    public static byte getTemperaturePwmSetPoint(int i) { return temperaturePwmSetPoint[i]; }
    public static void setTemperaturePwmSetPoint(int i, byte v) { temperaturePwmSetPoint[i] = v; }
    public static byte getProgRelay(int i) { return progRelay[i]; }
    public static void setProgRelay(int i, byte v) { progRelay[i] = v; }
    public static int getSwitchState() { return switchState; }
    /**
     * Expects the circuit number 1–6, unlike the 0-based per-circuit accessors above.
     */
    public static void setSwitchState(int ckt) { switchState = ckt; }

    // status and environment
    public static String getVoltageValueString() { return voltageValueString; }
    public static void setVoltageValueString(String s) { voltageValueString = s; }
    public static String getTemperatureValueString() { return temperatureValueString; }
    public static void setTemperatureValueString(String s) { temperatureValueString = s; }
    public static String getElevationString() { return elevationString; }
    public static void setElevationString(String s) { elevationString = s; }
    public static String getHeadingString() { return headingString; }
    public static short getFaultStatus() { return faultStatus; }
    public static void setFaultStatus(short s) { faultStatus = s; }
    public static short getSunTime(int i) { return sunTime[i]; }
    public static void setSunTime(int i, short t) { sunTime[i] = t; }
    public static int getSunDate(int i) { return sunDate[i]; }
    public static void setSunDate(int i, int d) { sunDate[i] = d; }
    public static String getSunRiseStrings(int i) { return sunRiseStrings[i]; }
    public static void setSunRiseStrings(int i, String s) { sunRiseStrings[i] = s; }

    // units
    public static boolean istempFahrenheit() { return tempFahrenheit; }
    public static void settempFahrenheit(boolean b) { tempFahrenheit = b; }
    public static boolean isClock24mode() { return clock24mode; }
    public static void setClock24mode(boolean b) { clock24mode = b; }
    public static boolean isElevationMode() { return elevationMode; }
    public static void setElevationMode(boolean b) { elevationMode = b; }
    /**
     * Switches the table that getSpeedHex reads, so the same index yields a different threshold
     * after a unit change.
     */
    public static boolean isMilesPerHour() { return milesPerHour; }
    public static void setMilesPerHour(boolean b) { milesPerHour = b; }

    // link and start-up
    public static boolean isBleReadyFlag() { return bleReadyFlag; }
    /**
     * HomeActivity sets it true only once the notification descriptor write completes. It clears
     * it when the link drops or the activity is destroyed, and its status label reads it.
     */
    public static void setBleReadyFlag(boolean b) { bleReadyFlag = b; }
    public static boolean isPermissionFlag() { return permissionFlag; }
    /**
     * HomeActivity sets it true once fine location is granted, even if other permissions are
     * refused. The shown code never clears it.
     */
    public static void setPermissionFlag(boolean b) { permissionFlag = b; }
    public static boolean isSpeedTest() { return speedTest; }
    public static void setSpeedTest(boolean b) { speedTest = b; }
    /**
     * Set when HomeActivity sends the version request and cleared on link loss, so each new link
     * starts by asking for the version again.
     */
    public static boolean isVersionReqSentFlag() { return versionReqSentFlag; }
    public static void setVersionReqSentFlag(boolean b) { versionReqSentFlag = b; }
    /**
     * Raising this makes HomeActivity's next start-up pass send the version request again, and
     * that pass lowers the flag.
     */
    public static boolean isSendVersionReqFlag() { return sendVersionReqFlag; }
    public static void setSendVersionReqFlag(boolean b) { sendVersionReqFlag = b; }
    /**
     * HomeActivity waits for this flag before it sends the general store request.
     */
    public static boolean isVersionReceivedFlag() { return versionReceivedFlag; }
    public static void setVersionReceivedFlag(boolean b) { versionReceivedFlag = b; }
    public static boolean isVersionAuroraFlag() { return versionAuroraFlag; }
    public static void setVersionAuroraFlag(boolean b) { versionAuroraFlag = b; }

    // inbound data
    public static boolean isSendNameFlag() { return sendNameFlag; }
    /**
     * HomeActivity raises this with the general store request. It lowers the flag when it sends
     * the names request while its screen is resumed.
     */
    public static void setSendNameFlag(boolean b) { sendNameFlag = b; }
    public static boolean isSendNameReceivedFlag() { return sendNameReceivedFlag; }
    public static void setSendNameReceivedFlag(boolean b) { sendNameReceivedFlag = b; }
    public static boolean isUpdateReceivedFlag() { return updateReceivedFlag; }
    public static void setUpdateReceivedFlag(boolean b) { updateReceivedFlag = b; }
    public static boolean isStatusReceivedFlag() { return statusReceivedFlag; }
    public static void setStatusReceivedFlag(boolean b) { statusReceivedFlag = b; }
    public static boolean isBatteryFaultFlag() { return batteryFaultFlag; }
    public static void setBatteryFaultFlag(boolean b) { batteryFaultFlag = b; }
    /**
     * Raised by HomeActivity together with sendNameFlag when it sends the general store request.
     */
    public static boolean isSendTemperatureReqFlag() { return sendTemperatureReqFlag; }
    public static void setSendTemperatureReqFlag(boolean b) { sendTemperatureReqFlag = b; }
    public static void setTemperatureSetPointSentFlag(boolean b) { temperatureSetPointSentFlag = b; }
    public static boolean isTemperatureReceivedFlag() { return temperatureReceivedFlag; }
    public static void setTemperatureReceivedFlag(boolean b) { temperatureReceivedFlag = b; }
    public static boolean isSendprogRelayReqFlag() { return sendprogRelayReqFlag; }
    public static void setSendprogRelayReqFlag(boolean b) { sendprogRelayReqFlag = b; }
    public static void setProgRelaySentFlag(boolean b) { progRelaySentFlag = b; }
    public static boolean isProgRelayReceivedFlag() { return progRelayReceivedFlag; }
    public static void setProgRelayReceivedFlag(boolean b) { progRelayReceivedFlag = b; }
    public static boolean isDbCheckFlag() { return dbCheckFlag; }
    public static void setDbCheckFlag(boolean b) { dbCheckFlag = b; }

    // outbound queue
    public static boolean isVoltageValueUpdateFlag() { return voltageValueUpdateFlag; }
    public static void setVoltageValueUpdateFlag(boolean b) { voltageValueUpdateFlag = b; }
    public static boolean isGeneralStore1Flag() { return generalStore1Flag; }
    public static void setGeneralStore1Flag(boolean b) { generalStore1Flag = b; }
    public static boolean isVstatFlag() { return vstatFlag; }
    public static void setVstatFlag(boolean b) { vstatFlag = b; }
    public static boolean isCurrentLimitFlag() { return currentLimitFlag; }
    public static void setCurrentLimitFlag(boolean b) { currentLimitFlag = b; }
    public static boolean isCircuitNameFlag() { return circuitNameFlag; }
    public static void setCircuitNameFlag(boolean b) { circuitNameFlag = b; }
    public static boolean isCktMemoryUpdateFlag() { return cktMemoryUpdateFlag; }
    public static void setCktMemoryUpdateFlag(boolean b) { cktMemoryUpdateFlag = b; }
    public static boolean isCktPWMUpdateFlag() { return cktPWMUpdateFlag; }
    public static void setCktPWMUpdateFlag(boolean b) { cktPWMUpdateFlag = b; }
    public static boolean isTemperatureSetPointFlag() { return temperatureSetPointFlag; }
    public static void setTemperatureSetPointFlag(boolean b) { temperatureSetPointFlag = b; }
    public static boolean isProgRelaySaveFlag() { return progRelaySaveFlag; }
    public static void setProgRelaySaveFlag(boolean b) { progRelaySaveFlag = b; }
    public static boolean isDelayTimeFlag() { return delayTimeFlag; }
    public static void setDelayTimeFlag(boolean b) { delayTimeFlag = b; }

    // sun
    public static boolean isCalculateSunSet() { return calculateSunSet; }
    public static void setCalculateSunSet(boolean b) { calculateSunSet = b; }
    public static boolean isSunSetFlag() { return sunSetFlag; }
    public static void setSunSetFlag(boolean b) { sunSetFlag = b; }
}
