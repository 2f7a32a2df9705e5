/*
 * Keeps the app's sound playback in one lazily created shared object: a table from display names
 * to raw effect resources, a SoundPool for the click, one MediaPlayer that plays queued effects
 * back to back, and a preview player. Calls must go getInstance, init, then prepareSoundList
 * before playRandomSound or playMp. playRandomSound picks a selectable effect that was not played
 * recently and hands its resource id to playMp, which queues it. reset clears the selection and
 * the queue.
 */
package net.calmenex.horrorflashlight.logic;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import net.calmenex.horrorflashlight.HorrorLightActivity;
import net.calmenex.horrorflashlight.R;
import net.calmenex.horrorflashlight.logic.interfaces.OnLoadSoundListener;
import net.calmenex.horrorflashlight.logic.interfaces.OnPlaybackStoppedListener;

public class SoundUtils {

	private static SoundUtils instance;
	
	private Activity activity;
	private MediaPlayer longEffectsPlayer;
	private SoundPool soundPool; 
	/**
	 * Raw resource id to SoundPool sound id; init loads only the click into it.
	 */
	private HashMap<Integer,Integer> sounds; 
	private HashMap<String, Integer> allSounds;
	private LinkedList<Integer> effectiveSounds;
	/**
	 * Resource ids waiting to follow the current effect, at most five.
	 */
	private LinkedList<Integer> effectsQueue;
	private MediaPlayer mPreviewPlayer = null;
	private OnPlaybackStoppedListener previousPlaybackListener = null;
	/**
	 * Recent positions into effectiveSounds, -1 meaning empty, written at writePosition.
	 */
	private int[] lastSounds;
	private boolean hasLastSounds;
	private int writePosition = 0;
	Random rand = new Random();

	private SoundUtils(){
		effectsQueue = new LinkedList<Integer>();
	}

	/**
	 * Synchronized so only one instance is built. The name table reads strings through
	 * HorrorLightActivity.getActivity(), which must return an activity on the first call.
	 */
	public synchronized static SoundUtils getInstance(){ 
		if (SoundUtils.instance == null){
			SoundUtils.instance = new SoundUtils();
			SoundUtils.instance.allSounds = new HashMap<>();

			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.cthulu_growl), R.raw.cthulhu_growl);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.horror_kids), R.raw.horror_kids);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.trapped), R.raw.ants_moving2);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.false_alarm), R.raw.false_alarm);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.horror_drone), R.raw.horror_drone);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.ghost_woman), R.raw.horror_woman);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.creepy_tone), R.raw.scary_tone);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.scary_toy), R.raw.creepy_toy);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.horror_whoosh), R.raw.horror_wosh);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.chop), R.raw.chop);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.screech), R.raw.screetch);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.werewolf), R.raw.werewolf);
			SoundUtils.instance.allSounds.put(HorrorLightActivity.getActivity().getString(R.string.breath_of_death), R.raw.breath_of_death);
		}
		return SoundUtils.instance;
	}

	public void init(Activity activity){
    	this.activity = activity;
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    	sounds = new HashMap<>();
    	initSounds(soundPool, sounds);
	}

	public void prepareSoundList(){
		loadEffectiveSounds();
		// ring buffer of recently played positions, used to avoid repeating a sound too soon
		int lastSoundsSize = (int) (effectiveSounds.size() * 0.4);
		if (lastSoundsSize > 0){
			lastSounds = new int[lastSoundsSize];
			for (int i = 0; i < lastSoundsSize; i++){
				lastSounds[i] = -1;
			}
			writePosition = 0;
		}
		hasLastSounds = lastSoundsSize > 0;
		effectsQueue = new LinkedList<Integer>();
		releaseLongEffectsPlayer();
	}
	
	public void loadEffectiveSounds(){
		effectiveSounds = new LinkedList<>();
				
		SettingsLoaderImpl loader = new SettingsLoaderImpl(activity.getApplicationContext());
		// Preference "randomOn" defaults to true; when true every reported sound is selectable,
		// when false only favorites.
		final boolean randomIsEnabled = HorrorLightActivity.getActivity().getSharedPreferences("settingsPref",
				Context.MODE_PRIVATE).getBoolean("randomOn", true);

		loader.setOnLoadSoundListener(new OnLoadSoundListener() {
			@Override
			public void onLoadSound(String sound, boolean isFavorite) {
				if (randomIsEnabled || isFavorite){
					effectiveSounds.add(allSounds.get(sound));
				}
			}
		});
		// prepareSoundList sizes its buffer from whatever the listener added by the time this
		// returns.
		loader.loadSounds();
	}

	public HashMap<String, Integer> getAllSounds() {
		return allSounds;
	}

	/**
	 * Without override, nextInt(4) returns 0 for one of its four values, so about a quarter of
	 * calls play nothing.
	 */
	public void playRandomSound(boolean overrideProbability){
		if (effectiveSounds.isEmpty()){
			return;
		}
		if (!overrideProbability && rand.nextInt(4) == 0){
			return;
		}
		int positionRand = rand.nextInt(effectiveSounds.size());
		if (hasLastSounds){
			// Redraws until the position is not recent, then records it and moves the write slot
			// round; with 4 slots, a write at 3 sends the next one to 0.
			while(soundWasPlayedBefore(positionRand)){
				positionRand = rand.nextInt(effectiveSounds.size());
			}
			lastSounds[writePosition] = positionRand;
			writePosition = (writePosition + 1) % lastSounds.length;
		}
		playMp(effectiveSounds.get(positionRand));
	}

	private boolean soundWasPlayedBefore(int positionRand) {
		for (int i = 0; i < lastSounds.length; i++){
			if (lastSounds[i] == positionRand){
				return true;
			}
		}
		return false;
	}

	/**
	 * Each call starts its own thread, so the caller does not wait on SoundPool.
	 */
	public void playThreaded(final int soundId)
    {
        new Thread()
        {
            @Override
			public void run() {
            	play(soundId);
            }
        }.start();
    }
	
	/**
	 * Beyond five waiting effects the new one is dropped. A player starts from the queue head only
	 * if none exists, or if it is idle and this is the sole entry; otherwise the completion
	 * listener starts it later.
	 */
	public void playMp(int soundId){
		int maxQueueSize = 5;
		if (effectsQueue.size() < maxQueueSize){
			effectsQueue.add(soundId);
			if (longEffectsPlayer == null || (!longEffectsPlayer.isPlaying() && effectsQueue.size() == 1)){
				longEffectsPlayer = MediaPlayer.create(activity.getApplicationContext(), effectsQueue.poll());
				longEffectsPlayer.setOnCompletionListener(new RecursiveOnCompletionListener());
				longEffectsPlayer.start();
			}
			
		}
	}

	public void playClick() {
		soundPool.play(sounds.get(R.raw.click), 1, 1, 0, 0, 1);
	}
	
	/**
	 * soundId must be a resource id loaded in initSounds.
	 */
	public void play(int soundId) {
		soundPool.play(sounds.get(soundId), 1, 1, 0, 0, 1);		
	}
	
	private void initSounds(SoundPool sp, HashMap<Integer,Integer> soundMap){
	     soundMap.put(R.raw.click, sp.load(activity.getApplicationContext(), R.raw.click, 1));
	}
	
	public MediaPlayer getSoundPreviewMediaPlayer(String soundName, Context context) {
		return MediaPlayer.create(context, allSounds.get(soundName));
	}

	/**
	 * One preview at a time: a playing one is stopped and its stored listener told before release,
	 * and the new listener is kept so the next call can notify it.
	 */
	public void playSoundPreview(String soundName, final OnPlaybackStoppedListener listener){
		if (mPreviewPlayer != null){
			if (mPreviewPlayer.isPlaying()){
				mPreviewPlayer.stop();
				previousPlaybackListener.onPlaybackStopped();
			}
			mPreviewPlayer.release();
		}
		mPreviewPlayer = MediaPlayer.create(activity.getApplicationContext(), allSounds.get(soundName));
		mPreviewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// At natural end the fields are cleared so the next call neither releases nor
				// notifies this player again.
				listener.onPlaybackStopped();
				mPreviewPlayer.release();
				mPreviewPlayer = null;
				previousPlaybackListener = null;
			}
		});
		previousPlaybackListener = listener;
		mPreviewPlayer.start();		
	}
	
	public void stopPreviewPlayer() {
		if (mPreviewPlayer != null){
			if (mPreviewPlayer.isPlaying()){
				mPreviewPlayer.release();
				mPreviewPlayer = null;
				previousPlaybackListener = null;
			}
		}		
	}

	/**
	 * prepareSoundList must run again before playRandomSound or playMp, since both need the lists
	 * nulled here.
	 */
	public void reset() {
		if (effectiveSounds != null){
			effectiveSounds = null;
		}
		effectsQueue = null;
		releaseLongEffectsPlayer();
	}

	/**
	 * Plays queued effects back to back. Each completion releases the player and starts the next
	 * queued sound until the queue is empty.
	 */
	private class RecursiveOnCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			releaseLongEffectsPlayer();
			if (effectsQueue.size() > 0){
				longEffectsPlayer = MediaPlayer.create(activity.getApplicationContext(), effectsQueue.poll());
				longEffectsPlayer.setOnCompletionListener(new RecursiveOnCompletionListener());
				longEffectsPlayer.start();
			}
		}
	}

	private void releaseLongEffectsPlayer(){
		if (longEffectsPlayer != null){
			longEffectsPlayer.reset();
			longEffectsPlayer.release();
			longEffectsPlayer = null;
		}
	}
}
