package net.calmenex.horrorflashlight.logic;

import android.hardware.Camera;

import net.calmenex.horrorflashlight.logic.interfaces.CameraFlashlight;

/**
 * Singleton that switches the camera's flash through android.hardware.Camera. With no camera
 * open, the switching methods do nothing.
 */
public class FlashlightManager implements CameraFlashlight {

    private static final int FLICKER_TIMES = 5;
    /**
     * Pause in ms between two switches at speed 0; speed s divides it by s + 1.
     */
    private static final int SLOWEST_FLICKER_PAUSE = 250;

    private static FlashlightManager instance;

    private Camera camera;
    private Camera.Parameters parameters;

    private FlashlightManager() {
    }

    public static synchronized FlashlightManager getInstance() {
        if (instance == null) {
            instance = new FlashlightManager();
        }
        return instance;
    }

    /**
     * @return false where the camera cannot be opened, as when another app holds it.
     */
    @Override
    public synchronized boolean openAndInitCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                parameters = camera.getParameters();
            } catch (RuntimeException e) {
                camera = null;
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public synchronized void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public synchronized void flashlightOn() {
        if (camera != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    @Override
    public synchronized void flashlightOff() {
        if (camera != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * Switches the flash off and on FLICKER_TIMES times, faster for a higher speed, and leaves it
     * on.
     *
     * @param speed The settings bar's progress, from 0 up.
     */
    public void flicker(int speed) {
        int pause = SLOWEST_FLICKER_PAUSE / (speed + 1);
        try {
            for (int i = 0; i < FLICKER_TIMES; i++) {
                flashlightOff();
                Thread.sleep(pause);
                flashlightOn();
                Thread.sleep(pause);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        flashlightOn();
    }
}
