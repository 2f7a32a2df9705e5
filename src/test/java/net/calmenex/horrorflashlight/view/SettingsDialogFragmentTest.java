/*
 * Opens the settings dialog and checks how its controls enable one another, what it stores in
 * settingsPref on save and on cancel, and the sound and flicker previews. It also checks the links
 * in the privacy and licence dialogs. Each dialog is found by its string tag after idle(0) lets
 * the fragment transaction run. Flicker previews are awaited by polling the recorded flash modes
 * and the camera field.
 */
package net.calmenex.horrorflashlight.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.DialogFragment;

import net.calmenex.horrorflashlight.AppTest;
import net.calmenex.horrorflashlight.R;

public class SettingsDialogFragmentTest extends AppTest {

    /**
     * The dialog opened last; open looks its next button up inside it unless this is null.
     */
    private DialogFragment dialog;

    /**
     * Clicks a button in the activity, or in the current dialog when one is open, then fetches the
     * dialog shown under the tag's string. Callers clear dialog first to click in the activity
     * again.
     */
    private View open(int button, int tag) {
        View view = dialog == null ? activity.findViewById(button) : dialog.requireView().findViewById(button);
        view.performClick();
        idle(0);
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
        return dialog.requireView();
    }

    /**
     * Cleared first so the settings icon is looked up in the activity, not in an earlier dialog.
     */
    private View openSettings() {
        dialog = null;
        return open(R.id.imageViewSettings, R.string.settings);
    }

    /** The sound rows: a favourite box and a preview button each. */
    private static List<ViewGroup> rows(View settings) {
        ViewGroup sounds = settings.findViewById(R.id.layoutSounds);
        List<ViewGroup> rows = new ArrayList<>();
        for (int i = 0; i < sounds.getChildCount(); i++) {
            rows.add((ViewGroup) sounds.getChildAt(i));
        }
        return rows;
    }

    /**
     * Matches a row by its box's label, the sound's name, and fails with that name if no row has
     * it.
     */
    private static ViewGroup row(View settings, String sound) {
        for (ViewGroup row : rows(settings)) {
            if (((CheckBox) row.getChildAt(0)).getText().toString().equals(sound)) {
                return row;
            }
        }
        throw new AssertionError(sound);
    }

    @Test
    public void settingsAreStoredOnCloseAndShownAgain() {
        View settings = openSettings();
        String chop = activity.getString(R.string.chop);
        // Thirteen rows, each a favourite box and a preview button.
        assertEquals(13, rows(settings).size());
        CheckBox random = settings.findViewById(R.id.boxRandom);
        CheckBox flicker = settings.findViewById(R.id.boxFlicker);
        SeekBar speed = settings.findViewById(R.id.seekBarFlicker);
        CheckBox chopBox = (CheckBox) row(settings, chop).getChildAt(0);
        // Random mode, the default, locks the sound and flicker controls.
        assertTrue(random.isChecked());
        assertTrue(chopBox.isChecked());
        assertFalse(chopBox.isEnabled());
        assertFalse(flicker.isEnabled());

        // Unticking random frees the sound boxes, but the speed bar stays disabled until flicker
        // is ticked.
        random.setChecked(false);
        assertTrue(chopBox.isEnabled());
        assertFalse(speed.isEnabled());
        flicker.setChecked(true);
        assertTrue(speed.isEnabled());
        speed.setProgress(7);
        chopBox.setChecked(false);
        ((CheckBox) settings.findViewById(R.id.checkBoxShowNames)).setChecked(false);
        // The names are hidden on the activity at once, before any save.
        assertEquals(INVISIBLE, visibility(R.id.textViewNormal));
        // idle(0) lets the dismissal run before the preferences are read.
        settings.findViewById(R.id.buttonSave).performClick();
        idle(0);

        SharedPreferences preferences = app.getSharedPreferences("settingsPref", 0);
        assertFalse(preferences.getBoolean("randomOn", true));
        assertFalse(preferences.getBoolean(chop, true));
        assertEquals(7, preferences.getInt("flickerSpeed", 0));
        // A new dialog reads the stored values back; werewolf was never touched and stays ticked.
        settings = openSettings();
        assertFalse(((CheckBox) row(settings, chop).getChildAt(0)).isChecked());
        assertTrue(((CheckBox) row(settings, activity.getString(R.string.werewolf)).getChildAt(0)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.boxRandom)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.boxFlicker)).isChecked());
        assertEquals(7, ((SeekBar) settings.findViewById(R.id.seekBarFlicker)).getProgress());
        assertFalse(((CheckBox) settings.findViewById(R.id.checkBoxShowNames)).isChecked());

        // Closing by back stores too.
        ((CheckBox) settings.findViewById(R.id.boxRandom)).setChecked(true);
        // cancel() takes the same path as the back key; idle(0) lets it finish before the
        // preference is read.
        dialog.requireDialog().cancel();
        idle(0);
        // Read with a default of false, so only a stored true passes.
        assertTrue(preferences.getBoolean("randomOn", false));
    }

    /**
     * The first tap plays chop and shows the stop icon; the 100 ms sound ends within the 200 ms
     * idle and the play icon returns. A tap while playing stops it at once.
     */
    @Test
    public void soundPreviewPlaysUntilItEndsOrIsTappedAgain() {
        ImageButton preview = (ImageButton) row(openSettings(), activity.getString(R.string.chop)).getChildAt(1);
        preview.performClick();
        assertEquals(R.drawable.ic_stop_white_24dp, drawableOf(preview.getDrawable()));
        assertEquals(Collections.singletonList(sound(R.raw.chop)), played);
        idle(200);
        assertEquals(R.drawable.ic_play_arrow_white_24dp, drawableOf(preview.getDrawable()));

        preview.performClick();
        assertEquals(R.drawable.ic_stop_white_24dp, drawableOf(preview.getDrawable()));
        preview.performClick();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, drawableOf(preview.getDrawable()));
        // Two players: the first tap and the second start; the stopping tap creates none.
        assertEquals(2, played.size());
    }

    /**
     * 11 modes are five off and torch pairs plus flicker's final torch; a null camera shows the
     * preview released it afterwards.
     */
    private void awaitFlicker(View settings) throws InterruptedException {
        settings.findViewById(R.id.imageButtonFlickerPreview).performClick();
        await(() -> TestCamera.flashModes.size() >= 11 && camera() == null);
    }

    @Test
    public void flickerPreviewFlickersAtBarSpeedWhereThereIsAFlash() throws InterruptedException {
        // No flash feature is set by default, so the preview button is disabled.
        assertFalse(openSettings().findViewById(R.id.imageButtonFlickerPreview).isEnabled());
        // Dismissed so the next openSettings builds a dialog that sees the feature set below.
        dialog.dismiss();

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        View settings = openSettings();
        ((SeekBar) settings.findViewById(R.id.seekBarFlicker)).setProgress(10);
        // At speed 10 each pause is 250 / 11 = 22 ms, about 220 ms for ten pauses. The 1500 ms
        // bound is well under the 2500 ms that speed 0 would take.
        long start = System.currentTimeMillis();
        awaitFlicker(settings);
        assertTrue(System.currentTimeMillis() - start < 1500);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            expected.addAll(Arrays.asList(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH));
        }
        // The final torch comes from flicker's own last flashlightOn after the loop.
        expected.add(Camera.Parameters.FLASH_MODE_TORCH);
        assertEquals(expected, TestCamera.flashModes);
    }

    @Test
    public void flickerPreviewTellsOfBusyCameraAndWorksOnceFree() throws InterruptedException {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        View settings = openSettings();
        // Set busy after the dialog opens, so only the preview's own camera open fails.
        TestCamera.busy = true;
        settings.findViewById(R.id.imageButtonFlickerPreview).performClick();
        // The toast arrives through the main looper, which await idles between polls.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.camera_in_use), ShadowToast.getTextOfLatestToast());

        // Freeing the camera lets the same button work without reopening the dialog.
        TestCamera.busy = false;
        ((SeekBar) settings.findViewById(R.id.seekBarFlicker)).setProgress(10);
        awaitFlicker(settings);
        assertNull(camera());
    }

    /**
     * Each legal dialog is opened from a fresh settings dialog, since open clicks inside the last
     * dialog shown.
     */
    @Test
    public void privacyAndLicenceShowTappableLinks() {
        openSettings();
        assertLink(open(R.id.buttonPrivacy, R.string.policy_title).findViewById(R.id.policyText));
        dialog = null;
        openSettings();
        View licence = open(R.id.buttonLicense, R.string.license_title);
        for (int id : new int[]{R.id.ccWebsite, R.id.credit0, R.id.credit1, R.id.credit3, R.id.credit4, R.id.credit5, R.id.credit6}) {
            assertLink(licence.findViewById(id));
        }
    }

    /**
     * A tappable link needs LinkMovementMethod on the view and exactly one URLSpan in its text.
     */
    private static void assertLink(TextView text) {
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
    }
}
