/*
 * Foreground service that turns the camera flashlight on and off in response to intent actions. A
 * start action lights the torch through FlashlightManager and shows a notification whose tap sends
 * the matching stop-and-finish action back here; horror mode also starts a HorrorLightThread. A
 * bound client gets LocalBinder to attach a LightProhibiter to that thread, and unbinding detaches
 * it. Stopping horror mode signals the thread, waits for it to end, then drops foreground state
 * and frees the camera.
 */
package net.calmenex.horrorflashlight.view;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import net.calmenex.horrorflashlight.HorrorLightActivity;
import net.calmenex.horrorflashlight.R;
import net.calmenex.horrorflashlight.logic.FlashlightManager;
import net.calmenex.horrorflashlight.logic.HorrorLightThread;
import net.calmenex.horrorflashlight.logic.interfaces.LightProhibiter;

public class LightService extends Service {

    public static final String CHANNEL_ID = "LIGHT_SERVICE";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Horror mode worker, set only by a horror start and cleared after it has been joined.
     */
    private HorrorLightThread currentLightThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start action names the stop action attached to its notification. The stopDestroy
        // variants also finish the activity. A service recreated by the system gets no intent,
        // and then does nothing.
        if (intent == null) {
            return START_STICKY;
        }
        if (intent.getAction().equals("net.calmenex.horrorlight.service.startNormalLight")) {
            startLight(getString(R.string.stop_normal_light), "net.calmenex.horrorlight.service.stopDestroyNormalLight");
        } else if (intent.getAction().equals("net.calmenex.horrorlight.service.stopNormalLight")) {
            stopLight();
        } else if (intent.getAction().equals("net.calmenex.horrorlight.service.stopDestroyNormalLight")) {
            stopLightAndFinishActivity();
        } else if (intent.getAction().equals("net.calmenex.horrorlight.service.startHorrorLight")) {
            startLight(getString(R.string.stop_horror_light), "net.calmenex.horrorlight.service.stopDestroyHorrorLight");
        } else if (intent.getAction().equals("net.calmenex.horrorlight.service.stopHorrorLight")) {
            stopHorrorLight();
        } else if (intent.getAction().equals("net.calmenex.horrorlight.service.stopDestroyHorrorLight")) {
            stopHorrorLightAndFinishActivity();
        }
        return START_STICKY;
    }


    /**
     * The camera-in-use message appears only when opening fails and the camera permission is not
     * denied; below Android 6 the permission is not checked, so any failed open shows it.
     */
    private void startLight(String msg, String stopAction) {
        FlashlightManager flashlightManager = FlashlightManager.getInstance();
        boolean couldOpenCamera = flashlightManager.openAndInitCamera();
        if (couldOpenCamera || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)) {
            // don't display message (camera opened or missing permission)
        } else {
            HorrorLightActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((HorrorLightActivity) HorrorLightActivity.getActivity()).displayCameraInUse();
                }
            });
        }
        flashlightManager.flashlightOn();

        Intent notificationIntent = new Intent(this, LightService.class);
        notificationIntent.setAction(stopAction);
        // The request code is the stop action's hash, so the normal and horror stop actions get
        // separate pending intents.
        PendingIntent pendingIntent =
                PendingIntent.getService(this, stopAction.hashCode(),
                        notificationIntent, 0);

        createNotificationChannel();

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(getString(R.string.horror_flashlight_notification_title)).setContentText(msg).setSmallIcon(R.drawable.ic_flare_white_24dp).setContentIntent(pendingIntent).build();

        startForeground(msg.hashCode(), notification);

        // Only a horror start passes this stop action, so only horror mode gets a thread.
        if (stopAction.equals("net.calmenex.horrorlight.service.stopDestroyHorrorLight")) {
            currentLightThread = new HorrorLightThread();
            currentLightThread.start();
        }
    }

    /**
     * Channels exist only from Android 8; creating one with an id that is already registered does
     * not add a second, so this can run on every start.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * Attaches only to a thread that is already running; a listener registered before a horror
         * start is not kept.
         */
        public void registerLightProhibiterListener(LightProhibiter listener) {
            if (currentLightThread != null) {
                currentLightThread.setProhibitListener(listener);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean superVal = super.onUnbind(intent);
        if (currentLightThread != null) {
            currentLightThread.setProhibitListener(null);
        }
        return superVal;
    }

    private void stopLight() {
        // Foreground state and the notification go first, then the camera is stopped before it is
        // released.
        stopForeground(true);
        stopSelf();
        FlashlightManager.getInstance().stopCamera();
        FlashlightManager.getInstance().releaseCamera();
    }

    private void stopHorrorLight() {
        // With no live horror thread nothing happens here, not even releasing the camera.
        if (currentLightThread != null && currentLightThread.isAlive()) {
            safelyStop();
        }
    }

    private void safelyStop() {
        if (currentLightThread != null) {
            // Clearing the alive flag, then notifying under the thread's own monitor, wakes it if
            // it is waiting on itself; notify throws unless that monitor is held.
            currentLightThread.setAlive(false);
            synchronized (currentLightThread) {
                currentLightThread.notify();
            }
        }
        waitForStop();
        stopLight();
    }

    private void waitForStop() {
        if (currentLightThread != null) {
            try {
                // join blocks the caller, here the service's main thread, until the worker ends;
                // on an exception the reference is kept.
                currentLightThread.join();
                currentLightThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopLightAndFinishActivity() {
        stopLight();
        HorrorLightActivity.getActivity().finish();
    }

    private void stopHorrorLightAndFinishActivity() {
        safelyStop();
        HorrorLightActivity.getActivity().finish();
    }
}
