/*
 * Drives NbbListActivity over DISTIData.nbbArray, a flat list whose entry 0 holds the disclaimer
 * answer and whose later entries come in threes: name, ID and connectable text. One test pages,
 * renames, toggles and deletes entries, checks that each change lands in the list at once, and
 * checks that the list reaches the saved file on leaving. The other opens the activity with no
 * entries.
 */
package valdazo.com.neutrinoauroraplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.google.gson.Gson;

public class NbbListActivityTest extends AppTestBase {

    @Test
    public void pagesRenamesTogglesDeletesAndSavesOnLeaving() throws Exception {
        // Two entries follow the one already at index 0, so the first name sits at index 1 and the
        // second entry's connectable text at 1 + 3 + 2 = 6.
        DISTIData.nbbArray.addAll(Arrays.asList("Truck", "AA:BB", string(R.string.connYES), "Trailer", "CC:DD", string(R.string.connNO)));
        NbbListActivity list = start(NbbListActivity.class, null);
        assertEquals("1 of 2", text(list, R.id.ListCount));
        assertEquals("Truck", text(list, R.id.NBB_Name));
        assertEquals("AA:BB", text(list, R.id.ID_String));
        assertTrue(((Switch) list.findViewById(R.id.ConnectableSW)).isChecked());

        EditText name = list.findViewById(R.id.NBB_Name);
        // This 22-character name is expected to turn the field red and stay out of the list, while
        // the shorter Pickup is stored at once.
        name.setText("Twenty-two characters!");
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.Red), name.getCurrentTextColor());
        assertEquals("Truck", DISTIData.nbbArray.get(1));
        name.setText("Pickup");
        assertEquals("Pickup", DISTIData.nbbArray.get(1));

        click(list, R.id.NextButton);
        assertEquals("2 of 2", text(list, R.id.ListCount));
        assertEquals("Trailer", text(list, R.id.NBB_Name));
        Switch connectable = list.findViewById(R.id.ConnectableSW);
        assertFalse(connectable.isChecked());
        connectable.setChecked(true);
        assertEquals(string(R.string.connYES), DISTIData.nbbArray.get(6));

        click(list, R.id.DeleteButton);
        // Deleting the shown second entry removes its three items, leaving index 0 and the renamed
        // first entry.
        assertEquals(Arrays.asList(string(R.string.disclaimerYES), "Pickup", "AA:BB", string(R.string.connYES)), DISTIData.nbbArray);
        assertEquals("1 of 1", text(list, R.id.ListCount));
        assertEquals("Pickup", text(list, R.id.NBB_Name));

        reopen(list);
        byte[] saved = Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(DISTIData.fileName).toPath());
        // The file holds the Gson JSON of the whole list, read back as ASCII.
        assertEquals(new Gson().toJson(DISTIData.nbbArray), new String(saved, StandardCharsets.US_ASCII));
    }

    @Test
    public void emptyListSaysSo() {
        NbbListActivity list = start(NbbListActivity.class, null);
        assertEquals(string(R.string.emptyList), text(list, R.id.ListCount));
        assertEquals(string(R.string.emptyList), text(list, R.id.ID_String));
        assertFalse(list.findViewById(R.id.DeleteButton).isClickable());
        assertEquals(1, DISTIData.nbbArray.size());
    }
}
