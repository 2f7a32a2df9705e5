package net.calmenex.horrorflashlight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import net.calmenex.horrorflashlight.logic.FlashlightManager;
import net.calmenex.horrorflashlight.view.LightService;

/**
 * Launches HorrorLightActivity with the camera permission granted, and hands the intents it
 * sends to one LightService, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.TestCamera.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    /** Every sound that a media player was created for. */
    protected final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
    protected ActivityController<HorrorLightActivity> controller;
    protected HorrorLightActivity activity;
    protected ServiceController<LightService> service;

    @Before
    public void launch() {
        TestCamera.busy = false;
        TestCamera.flashModes.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        service = Robolectric.buildService(LightService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LightService.class), service.get().onBind(null));
        controller = Robolectric.buildActivity(HorrorLightActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void releaseCamera() {
        FlashlightManager.getInstance().releaseCamera();
    }

    /** Taps a view, later than the lamps' 200 ms debounce, which counts real time. */
    protected void tap(int id) {
        try {
            Thread.sleep(210);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        activity.findViewById(id).performClick();
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits up to 5 s for work on other threads, running what they post to the main looper. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(0);
        }
    }

    /**
     * Hands the last intent started at LightService to it, and returns its action. The shadow
     * also records the intents that bind it, which Android does not start.
     */
    protected String deliverStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (shadowOf(app).peekNextStartedService() != null) {
            intent = shadowOf(app).getNextStartedService();
        }
        service.withIntent(intent).startCommand(0, 1);
        idle(0);
        return intent.getAction();
    }

    /** The camera FlashlightManager holds open, or null. */
    protected static Camera camera() {
        return ReflectionHelpers.getField(FlashlightManager.getInstance(), "camera");
    }

    protected static DataSource sound(int rawId) {
        return DataSource.toDataSource("android.resource://net.calmenex.horrorflashlight/" + rawId);
    }

    protected int drawableOf(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    protected int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    protected static final int VISIBLE = View.VISIBLE;
    protected static final int INVISIBLE = View.INVISIBLE;

    /**
     * The camera, which can be held by another app (busy), and which records each flash mode set.
     */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        public static volatile boolean busy;
        public static final List<String> flashModes = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static Camera open() {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(0);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            flashModes.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }
    }
}
