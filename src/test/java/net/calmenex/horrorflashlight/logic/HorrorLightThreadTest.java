/*
 * Runs HorrorLightThread directly with a scripted Random and a camera already open and lit. It
 * checks the sounds the thread plays, the flash modes it sets and the locked lamp it shows through
 * the cursed lamp's listener. Each thread test ends with the setAlive and notify pair that the
 * thread's pause expects. The last test drives SoundUtils.playMp alone to check that players are
 * released once they end.
 */
package net.calmenex.horrorflashlight.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.calmenex.horrorflashlight.AppTest;
import net.calmenex.horrorflashlight.R;
import net.calmenex.horrorflashlight.view.listeners.CursedLampOnClickListener;

public class HorrorLightThreadTest extends AppTest {

    private final HorrorLightThread thread = new HorrorLightThread();

    /** Runs the thread as LightService does, its random choices scripted; later ones are 0. */
    private void start(Integer... choices) {
        // Each nextInt call takes the next scripted value, whatever its bound. The thread's pauses
        // and its effect choices draw from the same queue in turn.
        Deque<Integer> script = new ArrayDeque<>(Arrays.asList(choices));
        thread.rand = new Random() {
            @Override
            public int nextInt(int bound) {
                Integer next = script.poll();
                return next == null ? 0 : next;
            }
        };
        // Sounds play whenever asked: the one-in-four skip is SoundUtils' own rule.
        SoundUtils.getInstance().rand = new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        };
        // The flash is lit and the log cleared first, so flashModes then holds only what the
        // thread sets.
        FlashlightManager.getInstance().openAndInitCamera();
        FlashlightManager.getInstance().flashlightOn();
        TestCamera.flashModes.clear();
        thread.start();
    }

    /**
     * setAlive(false) alone would leave the thread in a timed wait of up to 1000 + 3999 = 4999 ms.
     * notify under the thread's monitor wakes it at once, and the 1000 ms join bound turns a hung
     * thread into a failure.
     */
    private void stop() throws InterruptedException {
        thread.setAlive(false);
        synchronized (thread) {
            thread.notify();
        }
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void lockShowsLockedLampThenLightsAgain() throws InterruptedException {
        // Random mode plays every sound, unticked ones too.
        SharedPreferences.Editor editor = app.getSharedPreferences("settingsPref", 0).edit();
        for (String sound : SoundUtils.getInstance().getAllSounds().keySet()) {
            editor.putBoolean(sound, false);
        }
        editor.commit();
        ImageView cursedLamp = activity.findViewById(R.id.buttonLampCursed);
        View background = activity.findViewById(R.id.relativeLayoutParent);
        CursedLampOnClickListener listener = (CursedLampOnClickListener) shadowOf(cursedLamp).getOnClickListener();
        // Marks the light as on, as a real cursed tap would, before the thread's lock and unlock
        // reach the listener.
        listener.setHorrorLightOn(true);
        thread.setProhibitListener(listener);

        // Trace: a 1000 ms pause, then choice 2 locks: flash off, locked lamp, one sound, another
        // 1000 ms pause, then torch on and the lamp unlocked. Later zeros give a 1000 ms pause and
        // a sound, which the asserts run before.
        start(0, 2);
        await(() -> drawableOf(cursedLamp.getDrawable()) == R.drawable.button_cursed_locked);
        assertEquals(R.drawable.background_bright, drawableOf(background.getBackground()));
        // The first mode set is the lock's flash off; the torch that follows is awaited below.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, TestCamera.flashModes.get(0));

        await(() -> drawableOf(cursedLamp.getDrawable()) == R.drawable.button_cursed_on);
        assertEquals(R.drawable.background_horror_on, drawableOf(background.getBackground()));
        assertEquals(Arrays.asList(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH), TestCamera.flashModes);
        // Only the lock's sound: the next choice 0 is still behind its 1000 ms pause.
        assertEquals(1, played.size());
        stop();
    }

    @Test
    public void withoutRandomOnlyFavouritesPlayAndStoredFlickerRuns() throws InterruptedException {
        SharedPreferences.Editor editor = app.getSharedPreferences("settingsPref", 0).edit();
        for (String sound : SoundUtils.getInstance().getAllSounds().keySet()) {
            editor.putBoolean(sound, sound.equals(activity.getString(R.string.chop)));
        }
        editor.putBoolean("randomOn", false).putBoolean("flickerOn", true).putInt("flickerSpeed", 10).commit();

        // Trace: a pause, choice 0 plays a sound, a pause, then choice 1 with random off runs the
        // stored speed 10. flicker(10) pauses 250 / 11 = 22 ms and sets five off and torch pairs
        // plus a final torch, which makes 11 modes.
        start(0, 0, 0, 1);
        await(() -> TestCamera.flashModes.size() == 11);
        // Compared as sets, since choice 0 can play more than once; only chop is ticked, so only
        // chop may appear.
        assertEquals(new HashSet<>(Arrays.asList(sound(R.raw.chop))), new HashSet<>(played));
        stop();
    }

    /**
     * Each sound lasts 100 ms by AppTest's media info. Each 100 ms idle lets one run to its end,
     * so both earlier players reach END. The third player is left playing and is not checked.
     */
    @Test
    public void effectsPlayInTurnAndEachEndedPlayerIsReleased() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SoundUtils sounds = SoundUtils.getInstance();
        sounds.prepareSoundList();
        sounds.playMp(R.raw.chop);
        sounds.playMp(R.raw.werewolf);
        idle(100);
        idle(100);
        sounds.playMp(R.raw.chop);
        assertEquals(Arrays.asList(sound(R.raw.chop), sound(R.raw.werewolf), sound(R.raw.chop)), played);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }
}
