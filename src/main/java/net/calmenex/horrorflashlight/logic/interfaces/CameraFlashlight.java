/*
 * Contract for opening, lighting, darkening, stopping and releasing a camera torch; opening
 * reports success as a boolean.
 */
package net.calmenex.horrorflashlight.logic.interfaces;

public interface CameraFlashlight {
    
    public abstract boolean openAndInitCamera();
    
    public abstract void releaseCamera();
    
    public abstract void stopCamera();
    
    public abstract void flashlightOn();
    
    public abstract void flashlightOff();
    
}
