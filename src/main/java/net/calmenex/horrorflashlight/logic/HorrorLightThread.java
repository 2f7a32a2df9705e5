package net.calmenex.horrorflashlight.logic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

import net.calmenex.horrorflashlight.HorrorLightActivity;
import net.calmenex.horrorflashlight.logic.interfaces.LightProhibiter;

/**
 * The cursed lamp's effects: until stopped, waits a random pause, then plays a sound, flickers
 * the flash or locks the light for a while. Every pause is a timed wait on this thread's own
 * monitor, so setAlive(false) followed by notify() ends it at once.
 */
public class HorrorLightThread extends Thread {

	private static final int MIN_PAUSE = 1000;
	private static final int PAUSE_RANGE = 4000;
	/**
	 * The max of seekBarFlicker in dialog_settings.
	 */
	private static final int MAX_FLICKER_SPEED = 10;

	private volatile boolean alive = true;
	private volatile LightProhibiter prohibitListener;
	Random rand = new Random();

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	/**
	 * @param prohibitListener Told when the light is locked and unlocked; null for none.
	 */
	public void setProhibitListener(LightProhibiter prohibitListener) {
		this.prohibitListener = prohibitListener;
	}

	@Override
	public void run() {
		SharedPreferences sharedPreferences = HorrorLightActivity.getActivity().getSharedPreferences("settingsPref", Context.MODE_PRIVATE);
		boolean randomOn = sharedPreferences.getBoolean("randomOn", true);
		boolean flickerOn = sharedPreferences.getBoolean("flickerOn", false);
		int flickerSpeed = sharedPreferences.getInt("flickerSpeed", 0);
		SoundUtils soundUtils = SoundUtils.getInstance();
		FlashlightManager flashlightManager = FlashlightManager.getInstance();
		soundUtils.prepareSoundList();

		while (pause()) {
			switch (rand.nextInt(3)) {
				case 0:
					soundUtils.playRandomSound(false);
					break;
				case 1:
					// Random mode takes over the flicker settings.
					if (randomOn) {
						flashlightManager.flicker(rand.nextInt(MAX_FLICKER_SPEED + 1));
					} else if (flickerOn) {
						flashlightManager.flicker(flickerSpeed);
					}
					break;
				default:
					flashlightManager.flashlightOff();
					prohibitLight(true);
					soundUtils.playRandomSound(true);
					pause();
					flashlightManager.flashlightOn();
					prohibitLight(false);
			}
		}
		soundUtils.reset();
	}

	/**
	 * Waits a random pause of a few seconds, unless stopped.
	 *
	 * @return Whether the thread is still alive.
	 */
	private synchronized boolean pause() {
		if (alive) {
			try {
				wait(MIN_PAUSE + rand.nextInt(PAUSE_RANGE));
			} catch (InterruptedException e) {
				alive = false;
			}
		}
		return alive;
	}

	private void prohibitLight(boolean prohibit) {
		LightProhibiter listener = prohibitListener;
		if (listener != null) {
			listener.prohibitLight(prohibit);
		}
	}
}
