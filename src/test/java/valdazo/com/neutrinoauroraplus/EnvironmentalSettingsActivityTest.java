/*
 * Opens the settings screen from circuit 1 and checks its version texts, unit switches, sun panel
 * and device-list link. The switches change DISTIData at once and reach the controller's flag
 * words only after ticks, while sun values written straight into DISTIData appear once the screen
 * is reopened.
 */
package valdazo.com.neutrinoauroraplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import org.junit.Test;

import disti.DistiStandIn;

public class EnvironmentalSettingsActivityTest extends AppTestBase {

    @Test
    public void unitsVersionsSunPanelAndDeviceList() {
        DistiStandIn disti = controllerInRange();
        CircuitControlActivity c1 = circuit(1);
        c1.goToAppPreferences(null);
        EnvironmentalSettingsActivity settings = next(c1, EnvironmentalSettingsActivity.class);
        assertEquals("1.0", text(settings, R.id.Version_APP));
        assertEquals("DISTI 3.10", text(settings, R.id.Version_DISTI));
        // The sun panel stays hidden until the sun-set flag is on.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.sunViewLayout).getVisibility());

        ((Switch) settings.findViewById(R.id.heightUnitSettingSwitch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.speedUnitSettingSwitch)).setChecked(false);
        ((Switch) settings.findViewById(R.id.tempUnitSettingSwitch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.clockTypeSettingSwitch)).setChecked(true);
        // The switches write DISTIData immediately, before any tick.
        assertTrue(DISTIData.isMilesPerHour() && DISTIData.isElevationMode() && DISTIData.isClock24mode());
        tick(3);
        // Three ticks carry the units into the top two bits (0xC0) of both flag words.
        assertEquals(0xC0, disti.pwmFlags & 0xC0);
        assertEquals(0xC0, disti.memoryFlags & 0xC0);

        // Sun times hold the hour in the high byte and the minute in the low: 0x061E is 6 and 30,
        // shown as 06:30, and 0x1405 is 20 and 5, shown as 20:05.
        DISTIData.setSunTime(0, (short) 0x061E);
        DISTIData.setSunTime(1, (short) 0x1405);
        DISTIData.setSunDate(0, 21);
        DISTIData.setSunDate(1, 6);
        DISTIData.setSunDate(2, 2026);
        DISTIData.setSunSetFlag(true);
        reopen(settings);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sunViewLayout).getVisibility());
        assertEquals("Sunrise 06:30", text(settings, R.id.sunriseTV));
        // The date is shown day/month/year.
        assertEquals("21/6/2026", text(settings, R.id.dateTV));
        assertEquals("Sunset 20:05", text(settings, R.id.sunsetTV));

        settings.goToNbbList(null);
        // next() asserts that the device list screen was the one started.
        next(settings, NbbListActivity.class);
    }
}
