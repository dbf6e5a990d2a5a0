package valdazo.com.neutrinoauroraplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import disti.DistiStandIn;

/** Starts screens the way the app joins them, with the DISTI stand-in as the controller. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String ADDRESS = "00:11:22:33:44:55";
    private static final Map<Field, Object> initial = new LinkedHashMap<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Robolectric keeps app statics between tests: each test starts from the values of the first. */
    @Before
    public void restoreStatics() throws Exception {
        boolean first = initial.isEmpty();
        for (Class<?> c : new Class<?>[]{DISTIData.class, HomeActivity.class, SessionController.class, CircuitControlActivity.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.getType() == Handler.class) continue;
                f.setAccessible(true);
                Object value = f.get(null);
                boolean array = value != null && value.getClass().isArray();
                if (Modifier.isFinal(f.getModifiers()) && !array) continue;
                if (first) {
                    initial.put(f, array ? copy(value) : value);
                } else if (array && Modifier.isFinal(f.getModifiers())) {
                    Object saved = initial.get(f);
                    System.arraycopy(saved, 0, value, 0, Array.getLength(saved));
                } else {
                    f.set(null, array ? copy(initial.get(f)) : initial.get(f));
                }
            }
        }
        DISTIData.nbbArray = new ArrayList<>(Arrays.asList(string(R.string.disclaimerYES)));
    }

    /**
     * Leaving every screen stops its timers, and the application's GPS retry timer is stopped too,
     * so none ticks into the next test.
     */
    @After
    public void leaveScreens() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        screens.clear();
        java.util.Timer gpsRetry = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "initTimer");
        if (gpsRetry != null) gpsRetry.cancel();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    private static Object copy(Object array) {
        int n = Array.getLength(array);
        Object c = Array.newInstance(array.getClass().getComponentType(), n);
        System.arraycopy(array, 0, c, 0, n);
        return c;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static DistiStandIn controllerInRange() {
        return new DistiStandIn("DISTI", ADDRESS, "Headlights", "Fog lights", "Light bar", "Winch out", "Compressor", "Radio");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home, with the permissions granted as a user grants them. */
    static HomeActivity home() {
        HomeActivity home = start(HomeActivity.class, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();
        return home;
    }

    /** The activity that the given one started, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(type.getName() + " started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return start(type, intent);
    }

    /** Home linked to the stand-in, then circuit ckt's button. */
    static CircuitControlActivity circuit(int ckt) {
        HomeActivity home = home();
        int[] buttons = {R.id.circuit1Button, R.id.circuit2Button, R.id.circuit3Button, R.id.circuit4Button,
                R.id.circuit5Button, R.id.circuit6Button};
        home.findViewById(buttons[ckt - 1]).performClick();
        CircuitControlActivity control = next(home, CircuitControlActivity.class);
        stopTimer(control);
        idle();
        return control;
    }

    /** The screen's own 333 ms timer is stopped: tick() gives its ticks one at a time. */
    private static void stopTimer(CircuitControlActivity control) {
        ((java.util.Timer) ReflectionHelpers.getField(control, "updateTimer")).cancel();
    }

    /** Leaves the screen and comes back to it, as after another screen. */
    static void reopen(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) screen.pause().resume();
        }
        if (activity instanceof CircuitControlActivity) stopTimer((CircuitControlActivity) activity);
        idle();
    }

    /** The screen made again from its saved state, as after a rotation. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) return (T) screen.recreate().get();
        }
        throw new AssertionError("not started: " + activity);
    }

    /** The last frame of this command that reached the controller. */
    static byte[] sent(DistiStandIn disti, int command) {
        java.util.List<byte[]> frames = disti.frames(command);
        assertTrue(String.format("a frame %02X reached the controller", command), !frames.isEmpty());
        return frames.get(frames.size() - 1);
    }

    /** Timer ticks of the control screen, each followed by the controller's answers. */
    static void tick(int n) {
        Handler handler = ReflectionHelpers.getStaticField(CircuitControlActivity.class, "timeHandler");
        for (int i = 0; i < n; i++) {
            handler.sendEmptyMessage(0);
            idle();
        }
    }

    /** The text that a view shows, as it stands and with padding trimmed. */
    static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    static String trimmed(Activity screen, int id) {
        return text(screen, id).trim();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }
}
