/*
 * Callback told whether the light is to be prohibited or allowed again.
 */
package net.calmenex.horrorflashlight.logic.interfaces;

public interface LightProhibiter { 
	public void prohibitLight(boolean prohibit);
}
