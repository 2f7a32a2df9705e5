package net.calmenex.horrorflashlight.logic;

import android.content.Context;
import android.content.SharedPreferences;

import net.calmenex.horrorflashlight.logic.interfaces.OnLoadSoundListener;

/**
 * Loads every sound together with its stored favourite tick from the "settingsPref" preferences.
 */
public class SettingsLoaderImpl {

	private final Context context;
	private OnLoadSoundListener onLoadSoundListener;

	public SettingsLoaderImpl(Context context) {
		this.context = context;
	}

	public void setOnLoadSoundListener(OnLoadSoundListener onLoadSoundListener) {
		this.onLoadSoundListener = onLoadSoundListener;
	}

	/**
	 * Calls the listener once per sound. A sound is a favourite until it is unticked and saved,
	 * under its name, by the settings dialog.
	 */
	public void loadSounds() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("settingsPref", Context.MODE_PRIVATE);
		for (String sound : SoundUtils.getInstance().getAllSounds().keySet()) {
			onLoadSoundListener.onLoadSound(sound, sharedPreferences.getBoolean(sound, true));
		}
	}
}
