/*
 * Drives HorrorLightActivity through lamp taps, a launch with stored settings, notification taps
 * and a pause and resume, checking the camera, the foreground notification and the views after
 * each step. A tap only queues an intent, so deliverStartedService must run before any camera or
 * service state is checked. The notification's content intent is fed straight into the service.
 * The controller's pause and resume check that the bind to a running horror light is dropped and
 * made again.
 */
package net.calmenex.horrorflashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.hardware.Camera;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.calmenex.horrorflashlight.logic.HorrorLightThread;
import net.calmenex.horrorflashlight.logic.SoundUtils;
import net.calmenex.horrorflashlight.view.LightService;
import net.calmenex.horrorflashlight.view.listeners.CursedLampOnClickListener;

public class HorrorLightActivityTest extends AppTest {

    /**
     * Prefix shared by the actions the lamps send and the notification carries; each test appends
     * the action's name.
     */
    private static final String ACTION = "net.calmenex.horrorlight.service.";

    /**
     * The first half checks the default launch from AppTest; the second builds a fresh activity
     * with a stored setting and the permission taken away.
     */
    @Test
    public void launchShowsLampsAndNamesAsStored() {
        assertEquals(R.drawable.button_normal_off, drawableOf(((ImageView) activity.findViewById(R.id.buttonLampNormal)).getDrawable()));
        assertEquals(R.drawable.button_cursed_off, drawableOf(((ImageView) activity.findViewById(R.id.buttonLampCursed)).getDrawable()));
        assertEquals(VISIBLE, visibility(R.id.imageViewSettings));
        assertEquals(VISIBLE, visibility(R.id.textViewNormal));
        assertEquals(VISIBLE, visibility(R.id.textViewHorror));
        // No request is made because AppTest's launch granted CAMERA before building the activity.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Names hidden by the stored setting; the permission not granted yet is asked for.
        app.getSharedPreferences("settingsPref", 0).edit().putBoolean("displayLampNames", false).commit();
        // Denied before the second build, so onCreate's permission check fails and it asks for
        // CAMERA, while the stored false hides both names.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(HorrorLightActivity.class).setup().get();
        assertEquals(INVISIBLE, visibility(R.id.textViewNormal));
        assertEquals(INVISIBLE, visibility(R.id.textViewHorror));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * One tap plays the click sound and queues startNormalLight. Once that is delivered, the
     * camera is in torch mode and the notification's intent is stopDestroyNormalLight.
     */
    @Test
    public void normalLampHoldsTorchUntilSecondTap() {
        tap(R.id.buttonLampNormal);
        // SoundUtils' SoundPool is read by reflection to see that the click sound was played.
        SoundPool soundPool = ReflectionHelpers.getField(SoundUtils.getInstance(), "soundPool");
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.click));
        assertEquals(ACTION + "startNormalLight", deliverStartedService());
        // Kept before the second tap releases it, so isReleased can be checked on this same object
        // later.
        Camera camera = camera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.stop_normal_light), shadowOf(notification).getContentText());
        assertEquals(ACTION + "stopDestroyNormalLight", shadowOf(notification.contentIntent).getSavedIntent().getAction());
        // While the normal light is on, the other lamp, the settings button and the name are
        // hidden, and the lamp and background show their lit drawables.
        assertEquals(INVISIBLE, visibility(R.id.buttonLampCursed));
        assertEquals(INVISIBLE, visibility(R.id.imageViewSettings));
        assertEquals(INVISIBLE, visibility(R.id.textViewNormal));
        assertEquals(R.drawable.button_normal_on, drawableOf(((ImageView) activity.findViewById(R.id.buttonLampNormal)).getDrawable()));
        assertEquals(R.drawable.background_normal_on, drawableOf(activity.findViewById(R.id.relativeLayoutParent).getBackground()));

        // A tap inside the 200 ms debounce changes nothing.
        activity.findViewById(R.id.buttonLampNormal).performClick();
        // performClick here skips tap's 210 ms sleep, so it lands inside the debounce and queues
        // no intent.
        assertNull(shadowOf(app).peekNextStartedService());

        // A tap after the debounce queues stopNormalLight, which must release the camera, clear
        // FlashlightManager's field and stop the service.
        tap(R.id.buttonLampNormal);
        assertEquals(ACTION + "stopNormalLight", deliverStartedService());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(VISIBLE, visibility(R.id.buttonLampCursed));
        assertEquals(VISIBLE, visibility(R.id.textViewNormal));
        assertEquals(R.drawable.background, drawableOf(activity.findViewById(R.id.relativeLayoutParent).getBackground()));
    }

    /**
     * The service keeps the thread in currentLightThread. Its prohibit listener must be the very
     * listener set on the cursed lamp, so lock events reach the screen.
     */
    @Test
    public void cursedLampRunsHorrorThreadUntilSecondTap() {
        tap(R.id.buttonLampCursed);
        assertEquals(ACTION + "startHorrorLight", deliverStartedService());
        HorrorLightThread thread = ReflectionHelpers.getField(service.get(), "currentLightThread");
        assertTrue(thread.isAlive());
        assertSame(cursedListener(), ReflectionHelpers.getField(thread, "prohibitListener"));
        Camera camera = camera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.stop_horror_light), shadowOf(notification).getContentText());
        assertEquals(R.drawable.button_cursed_on, drawableOf(((ImageView) activity.findViewById(R.id.buttonLampCursed)).getDrawable()));
        assertEquals(INVISIBLE, visibility(R.id.buttonLampNormal));

        tap(R.id.buttonLampCursed);
        // The second tap unbinds the activity's one connection before the stop intent is even
        // delivered.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(ACTION + "stopHorrorLight", deliverStartedService());
        // Checked with no join of its own, so by the time delivery returns the stop has already
        // ended the thread.
        assertFalse(thread.isAlive());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(R.drawable.button_cursed_off, drawableOf(((ImageView) activity.findViewById(R.id.buttonLampCursed)).getDrawable()));
        assertEquals(VISIBLE, visibility(R.id.buttonLampNormal));
        assertEquals(VISIBLE, visibility(R.id.textViewHorror));
    }

    /**
     * Both lamps share the notification path in stopFromNotification.
     */
    @Test
    public void notificationStopsNormalLightAndFinishes() {
        stopFromNotification(R.id.buttonLampNormal);
    }

    @Test
    public void notificationStopsHorrorLightAndFinishes() {
        stopFromNotification(R.id.buttonLampCursed);
    }

    /**
     * A service restarted by the system gets a null intent. It must still return START_STICKY and
     * open no camera.
     */
    @Test
    public void serviceRecreatedBySystemWithoutIntentLightsNothing() {
        // Built apart from AppTest's service, so it starts with no light of its own.
        LightService recreated = Robolectric.buildService(LightService.class).create().get();
        assertEquals(Service.START_STICKY, recreated.onStartCommand(null, 0, 1));
        assertNull(camera());
    }

    /**
     * Lights a lamp, then feeds the notification's saved intent into the service, as tapping the
     * notification would. The stop must release the camera, stop the service and finish the
     * activity.
     */
    private void stopFromNotification(int lamp) {
        tap(lamp);
        deliverStartedService();
        // The last assertion lets this field be null, as for the normal lamp.
        HorrorLightThread thread = ReflectionHelpers.getField(service.get(), "currentLightThread");
        Camera camera = camera();
        // Start id 2 follows the id 1 used by deliverStartedService.
        service.withIntent(shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        assertTrue(thread == null || !thread.isAlive());
    }

    /**
     * With the camera busy but the permission denied, no toast is shown; once the permission is
     * granted, the same busy camera is reported as in use.
     */
    @Test
    public void busyCameraIsToldOnlyWithPermission() {
        AppTest.TestCamera.busy = true;
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        tap(R.id.buttonLampNormal);
        deliverStartedService();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Each tap is delivered before the next, since deliverStartedService hands over only the
        // last queued intent and drops any earlier ones.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.buttonLampNormal);
        deliverStartedService();
        tap(R.id.buttonLampNormal);
        deliverStartedService();
        assertEquals(activity.getString(R.string.camera_in_use), ShadowToast.getTextOfLatestToast());
        assertNull(camera());
    }

    /**
     * onPause unbinds and onResume binds again while the horror light runs. idle(0) lets the
     * connection callback run on the main looper before the listener is asked whether the light is
     * on.
     */
    @Test
    public void leavingUnbindsAndComingBackRebinds() {
        tap(R.id.buttonLampCursed);
        deliverStartedService();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        controller.pause();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        controller.resume();
        idle(0);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(cursedListener().isHorrorLightOn());

        // Stops the light so its thread does not outlive the test, since the @After hook only
        // releases the camera.
        tap(R.id.buttonLampCursed);
        deliverStartedService();
    }

    /**
     * Read back off the view, so assertions compare against the very instance onCreate installed.
     */
    private CursedLampOnClickListener cursedListener() {
        return (CursedLampOnClickListener) shadowOf(activity.<View>findViewById(R.id.buttonLampCursed)).getOnClickListener();
    }
}
