/*
 * Callback fired when playback of a sound has stopped.
 */
package net.calmenex.horrorflashlight.logic.interfaces;

public interface OnPlaybackStoppedListener  {

	public void onPlaybackStopped();
}
