/*
 * Checks SplashActivity's start flow against the list file named by DISTIData.fileName. After the
 * splash timer, a non-cancelable disclaimer dialog appears when the file is missing or empty.
 * Accepting writes the accepted answer and starts HomeActivity, while declining shows a toast and
 * the dialog again. A file already holding the accepted answer skips the dialog.
 */
package valdazo.com.neutrinoauroraplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SplashActivityTest extends AppTestBase {

    private static SplashActivity splashTimedOut() throws InterruptedException {
        // The in-memory list is set to null before start, so each test's outcome is tied to the
        // list file it prepares.
        DISTIData.nbbArray = null;
        SplashActivity splash = start(SplashActivity.class, null);
        // the splash runs on a real 4-second timer
        for (int i = 0; i < 100 && !splash.isFinishing()
                && splash.getSupportFragmentManager().findFragmentByTag("Alert Dialog Fragment") == null; i++) {
            // Polls every 100 ms, up to 100 times (about 10 s), until the splash finishes or shows
            // its dialog; the real sleep lets the timer run.
            Thread.sleep(100);
            idle();
        }
        return splash;
    }

    private static AlertDialog disclaimer(SplashActivity splash) {
        DialogFragment fragment = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("Alert Dialog Fragment");
        assertTrue(fragment.getDialog().isShowing());
        assertTrue("back does not dismiss it", !fragment.isCancelable());
        return (AlertDialog) fragment.getDialog();
    }

    private static String listFile() throws Exception {
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(DISTIData.fileName);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void firstStartShowsDisclaimerAndAcceptGoesHome() throws Exception {
        SplashActivity splash = splashTimedOut();
        // The first start has already written the declined answer to the file before any button is
        // pressed.
        assertTrue(listFile().contains(string(R.string.disclaimerNO)));
        disclaimer(splash).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        next(splash, HomeActivity.class);
        assertTrue(listFile().contains(string(R.string.disclaimerYES)));
    }

    @Test
    public void declineWarnsAndAsksAgain() throws Exception {
        SplashActivity splash = splashTimedOut();
        disclaimer(splash).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(string(R.string.mustAccept), ShadowToast.getTextOfLatestToast());
        disclaimer(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(listFile().contains(string(R.string.disclaimerNO)));
    }

    @Test
    public void emptyListFileAsksAndAcceptGoesHome() throws Exception {
        // Mode 0 is MODE_PRIVATE. Closing at once leaves a zero-byte file, which is expected to be
        // handled like a first start.
        RuntimeEnvironment.getApplication().openFileOutput(DISTIData.fileName, 0).close();
        SplashActivity splash = splashTimedOut();
        disclaimer(splash).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        next(splash, HomeActivity.class);
        assertTrue(listFile().contains(string(R.string.disclaimerYES)));
    }

    @Test
    public void laterStartGoesHomeWithoutDisclaimer() throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(DISTIData.fileName, 0)) {
            // A JSON array holding only the accepted answer, the form Gson writes for a one-entry
            // list.
            out.write(("[\"" + string(R.string.disclaimerYES) + "\"]").getBytes(StandardCharsets.US_ASCII));
        }
        SplashActivity splash = splashTimedOut();
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("Alert Dialog Fragment"));
        next(splash, HomeActivity.class);
    }
}
