/*
 * THE START, not a test: runs the app in Robolectric (the Android host here) from its manifest's
 * launcher activity, with the DISTI stand-in in range and location permission granted as a user
 * grants it; lets the splash time pass, accepts the disclaimer and prints what the home screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package disti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        new DistiStandIn("DISTI", "00:11:22:33:44:55", "Headlights", "Fog lights", "Light bar", "Winch out",
                "Compressor", "Radio");
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        Thread.sleep(4500); // the splash time, kept by a real timer
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment disclaimer = (DialogFragment) ((FragmentActivity) splash).getSupportFragmentManager()
                .findFragmentByTag("Alert Dialog Fragment");
        ((AlertDialog) disclaimer.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(application).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder("Home: ");
        screen.append(((TextView) home.findViewById(valdazo.com.neutrinoauroraplus.R.id.linkStatusTextView)).getText());
        int[] buttons = {valdazo.com.neutrinoauroraplus.R.id.circuit1Button, valdazo.com.neutrinoauroraplus.R.id.circuit2Button,
                valdazo.com.neutrinoauroraplus.R.id.circuit3Button, valdazo.com.neutrinoauroraplus.R.id.circuit4Button,
                valdazo.com.neutrinoauroraplus.R.id.circuit5Button, valdazo.com.neutrinoauroraplus.R.id.circuit6Button};
        for (int id : buttons) screen.append(" | ").append(((Button) home.findViewById(id)).getText());
        System.out.println(screen);
    }
}
