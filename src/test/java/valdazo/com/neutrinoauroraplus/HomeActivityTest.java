/*
 * Checks how the home screen links to a controller in range, and that it skips one whose saved
 * entry marks it not connectable. DISTIData.nbbArray holds the disclaimer entry followed by a
 * name, address and connection-state triple per known controller, and home() grants permissions as
 * a user would.
 */
package valdazo.com.neutrinoauroraplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import disti.DistiStandIn;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void linksToNewControllerShowsItsNamesAndOpensCircuit() {
        DistiStandIn disti = controllerInRange();
        HomeActivity home = home();

        assertTrue(DISTIData.isPermissionFlag());
        assertTrue(disti.isLinked());
        assertEquals("DISTI", ((TextView) home.findViewById(R.id.linkStatusTextView)).getText().toString());
        assertEquals("Fog lights", ((Button) home.findViewById(R.id.circuit2Button)).getText().toString());
        // Linking appends the controller's triple after the disclaimer entry and writes the list
        // to the app's file.
        assertEquals(Arrays.asList(string(R.string.disclaimerYES), "DISTI", ADDRESS, string(R.string.connYES)), DISTIData.nbbArray);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(DISTIData.fileName).exists());

        home.findViewById(R.id.circuit2Button).performClick();
        CircuitControlActivity control = next(home, CircuitControlActivity.class);
        // The second circuit button sets the switch state to 2 and the control screen shows that
        // circuit's name.
        assertEquals(2, DISTIData.getSwitchState());
        assertEquals("Fog lights", ((TextView) control.findViewById(R.id.circuitLabelTextView)).getText().toString().trim());
    }

    @Test
    public void controllerMarkedNotConnectableIsNotLinked() {
        // A saved entry for the same address, under another name, is marked connNO.
        DISTIData.nbbArray.addAll(Arrays.asList("Trailer", ADDRESS, string(R.string.connNO)));
        DistiStandIn disti = controllerInRange();
        HomeActivity home = home();

        assertFalse(disti.isLinked());
        assertEquals(string(R.string.searching), ((TextView) home.findViewById(R.id.linkStatusTextView)).getText().toString());
        // The list stays at the disclaimer plus that one triple, so no entry is added for the
        // controller in range.
        assertEquals(4, DISTIData.nbbArray.size());
    }
}
