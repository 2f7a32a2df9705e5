/*
 * Callback receiving each loaded sound name and whether it is a favorite.
 */
package net.calmenex.horrorflashlight.logic.interfaces;

public interface OnLoadSoundListener {
	public void onLoadSound(String sound, boolean isFavourite);
}
