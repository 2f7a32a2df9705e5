/*
 * Builds and runs the settings dialog, whose values live in the "settingsPref" shared preferences.
 * onCreateView inflates the layout and adds one checkbox-and-preview row for each sound that
 * SettingsLoaderImpl reports through its callback. It wires the rules that enable or disable the
 * flicker and sound controls, then loads the stored values into the widgets. The flicker preview
 * runs the camera on a worker thread, and each sound row previews its sound through a MediaPlayer.
 * onDismiss writes the widget state back, so the fields set in onCreateView must exist before the
 * dialog is dismissed.
 */
package net.calmenex.horrorflashlight.view;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.LinkedList;

import net.calmenex.horrorflashlight.HorrorLightActivity;
import net.calmenex.horrorflashlight.R;
import net.calmenex.horrorflashlight.logic.FlashlightManager;
import net.calmenex.horrorflashlight.logic.SettingsLoaderImpl;
import net.calmenex.horrorflashlight.logic.SoundUtils;
import net.calmenex.horrorflashlight.logic.interfaces.OnLoadSoundListener;
import net.calmenex.horrorflashlight.logic.interfaces.OnPlaybackStoppedListener;

import static android.content.Context.MODE_PRIVATE;

/**
 * Class which implements a dialog with the app's settings, which allows the user to configure sounds, camera light frequency and other settings.
 */
public class SettingsDialogFragment extends DialogFragment {

    // Settings which need a reference due to later usage
    private SeekBar flickerBar;
    /**
     * Its checked state decides whether flickerBar is enabled, and it is stored under "flickerOn".
     */
    private CheckBox flickerBox;
    /**
     * Holds one checkbox per sound loaded in loadSoundSettings; saveSettings uses each box's text
     * as its preference key.
     */
    private LinkedList<CheckBox> sounds;
    /**
     * While checked, it disables the flicker box and every sound checkbox.
     */
    private CheckBox randomBox;
    private CheckBox lampNamesBox;


    /**
     * Stores nothing of its own; onCreateView reads the stored preferences again when the view is
     * rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the settings layout and loads the stored values into it.
     */
    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Setup dialog
        View view = inflater.inflate(R.layout.dialog_settings, container, false);
        // Removes the dialog's title bar before the dialog shows its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout linearLayoutSounds = view.findViewById(R.id.layoutSounds);

        // Creates and fills the sound list before the random listener below is attached, because
        // that listener iterates the list when randomBox changes state.
        loadSoundSettings(linearLayoutSounds, true);
        setupPrivacyLicenseButtons(view);

        // Initialize CheckBox and SeekBar for flicker
        flickerBar = view.findViewById(R.id.seekBarFlicker);
        flickerBox = view.findViewById(R.id.boxFlicker);
        // Keeps the speed bar usable only while flicker is ticked.
        flickerBox.setOnCheckedChangeListener((buttonView, isChecked) -> flickerBar.setEnabled(isChecked));
        ImageButton buttonPreviewFlicker = view.findViewById(R.id.imageButtonFlickerPreview);

        // On a device without a flashlight, the preview button is disabled instead of wired up.
        if (((HorrorLightActivity) HorrorLightActivity.getActivity()).deviceHasFlashlight()) {
            buttonPreviewFlicker.setOnClickListener(new View.OnClickListener() {
                // Set on the UI thread and cleared on the worker thread, so it is volatile; while
                // it is true, further clicks start no second preview.
                private volatile boolean on = false;

                // Listener to test the flicker state in settings
                @Override
                public void onClick(View v) {
                    if (!on) {
                        on = true;
                        // Runs the camera sequence off the UI thread; flicker is followed directly
                        // by stop and release, so the thread holds the camera for as long as
                        // flicker runs.
                        new Thread() {
                            public void run() {
                                int flickerSpeed = flickerBar.getProgress();
                                FlashlightManager flashlightManager = FlashlightManager.getInstance();
                                // If the camera cannot be opened, the camera-in-use message is
                                // posted to the UI thread, because views cannot be touched from
                                // this thread.
                                if (flashlightManager.openAndInitCamera()) {
                                    flashlightManager.flicker(flickerSpeed);
                                    flashlightManager.stopCamera();
                                    flashlightManager.releaseCamera();
                                } else
                                    HorrorLightActivity.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((HorrorLightActivity) HorrorLightActivity.getActivity()).displayCameraInUse();
                                        }
                                    });
                                // Cleared after either branch, so the next click can start a new
                                // preview.
                                on = false;
                            }
                        }.start();
                    }
                }
            });

        } else {
            buttonPreviewFlicker.setEnabled(false);
        }

        randomBox = view.findViewById(R.id.boxRandom);

        // Setup boxes and bar for flicker and random
        randomBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Random mode locks out manual choices. The bar is enabled only when the flicker box
            // is both ticked and enabled: with random on and flicker ticked, the bar is disabled;
            // with random off and flicker ticked, it is enabled.
            flickerBox.setEnabled(!isChecked);
            for (CheckBox checkBox : sounds) {
                checkBox.setEnabled(!isChecked);
            }
            flickerBar.setEnabled(flickerBox.isChecked() && flickerBox.isEnabled());
        });

        lampNamesBox = view.findViewById(R.id.checkBoxShowNames);
        // Applies the change to the activity at once, not only when the dialog is saved.
        lampNamesBox.setOnCheckedChangeListener((buttonView, isChecked) -> ((HorrorLightActivity) HorrorLightActivity.getActivity()).setLampNamesDisplayState(isChecked));

        // Initialize check elements
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settingsPref", MODE_PRIVATE);
        // Values are set after the listeners are attached, so any box whose state changes here
        // runs its listener. With the default randomOn of true, the random listener disables the
        // flicker and sound boxes as soon as the dialog opens. The other defaults are flicker off,
        // speed 0 and names shown.
        flickerBox.setChecked(sharedPreferences.getBoolean("flickerOn", false));
        flickerBar.setProgress(sharedPreferences.getInt("flickerSpeed", 0));
        randomBox.setChecked(sharedPreferences.getBoolean("randomOn", true));
        lampNamesBox.setChecked(sharedPreferences.getBoolean("displayLampNames", true));


        return view;
    }

    /**
     * Setup save,privacy and licence buttons.
     *
     * @param view The current view.
     */
    private void setupPrivacyLicenseButtons(View view) {

        Button buttonSave = view.findViewById(R.id.buttonSave);
        // Saving happens in onDismiss, so this button only dismisses the dialog; any other way of
        // dismissing it saves as well.
        buttonSave.setOnClickListener(v -> SettingsDialogFragment.this.dismiss());

        Button privacyButton = view.findViewById(R.id.buttonPrivacy);
        // Shows the privacy dialog on top of this one, with the localized title as its fragment
        // tag.
        privacyButton.setOnClickListener(v -> new PrivacyDialogFragment().show(getActivity().getSupportFragmentManager(), SettingsDialogFragment.this.getString(R.string.policy_title)));

        Button licenseButton = view.findViewById(R.id.buttonLicense);
        licenseButton.setOnClickListener(v -> new LicenseDialogFragment().show(getActivity().getSupportFragmentManager(), SettingsDialogFragment.this.getString(R.string.license_title)));
    }

    /**
     * Load the available sounds and integrate them in the settings layout.
     *
     * @param linearLayoutSounds The layout to be filled with the available sounds.
     * @param enabled            If the sounds can be modified. The preview will be always enabled.
     */
    private void loadSoundSettings(final LinearLayout linearLayoutSounds, final boolean enabled) {
        // A fresh list on each call; the loader calls onLoadSound once per sound, passing its
        // stored checked state.
        sounds = new LinkedList<>();

        SettingsLoaderImpl settingsLoader = new SettingsLoaderImpl(getActivity().getApplicationContext());
        settingsLoader.setOnLoadSoundListener(new OnLoadSoundListener() {
            @Override
            public void onLoadSound(String file, boolean checked) {

                // Add a row for the loaded sound
                LinearLayout soundLayout = new LinearLayout(getActivity());
                soundLayout.setOrientation(LinearLayout.HORIZONTAL);
                LayoutParams layoutParamsSound = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                soundLayout.setLayoutParams(layoutParamsSound);

                // Add checkbox for sound
                CheckBox soundCheckBox = new CheckBox(getActivity());
                soundCheckBox.setChecked(checked);
                // The file name is both the label and, in saveSettings, the preference key.
                soundCheckBox.setText(file);
                LayoutParams layoutParamsCheckBox = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParamsCheckBox.weight = 1;
                soundCheckBox.setLayoutParams(layoutParamsCheckBox);
                // Only the checkbox follows the enabled flag; the preview button stays usable.
                soundCheckBox.setEnabled(enabled);
                soundLayout.addView(soundCheckBox);
                sounds.add(soundCheckBox);

                // Add preview button for sound
                ImageButton previewButton = new ImageButton(getActivity());
                Drawable playerOff = getActivity().getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp);
                Drawable playerOn = getActivity().getResources().getDrawable(R.drawable.ic_stop_white_24dp);
                previewButton.setImageDrawable(playerOff);
                // Each row gets its own listener instance, so every sound keeps its own player and
                // on/off state.
                SoundPreviewOnClickListener mediaPlayerListener = new SoundPreviewOnClickListener();
                mediaPlayerListener.setFields(previewButton, file, playerOn, playerOff);
                previewButton.setOnClickListener(mediaPlayerListener);
                soundLayout.addView(previewButton);

                linearLayoutSounds.addView(soundLayout);
            }
        });
        // Triggers the onLoadSound callbacks that build the rows above.
        settingsLoader.loadSounds();
    }

    /**
     * Save the current settings to {@link SharedPreferences}.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Saving reads the widget fields, so it depends on onCreateView having run.
        super.onDismiss(dialog);
        saveSettings();
    }

    /**
     * Stores current configuration settings effectively.
     */
    private void saveSettings() {

        // Uses the same file and keys that onCreateView reads, so a saved value appears the next
        // time the dialog opens.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settingsPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("randomOn", randomBox.isChecked());

        for (CheckBox checkBox : sounds) {
            // One boolean per sound, keyed by the sound's file name taken from the checkbox text.
            editor.putBoolean(checkBox.getText().toString(), checkBox.isChecked());
        }

        editor.putBoolean("flickerOn", flickerBox.isChecked());
        editor.putInt("flickerSpeed", flickerBar.getProgress());
        editor.putBoolean("displayLampNames", lampNamesBox.isChecked());

        // commit writes synchronously, so the values are stored before onDismiss returns.
        editor.commit();
    }

    /**
     * On click listener for previewing the sounds in the settings dialog. Implements on playback stopped listener to be able to reset the button.
     */
    private class SoundPreviewOnClickListener implements View.OnClickListener, OnPlaybackStoppedListener {

        /**
         * True while this row's preview is meant to be playing; each click flips it.
         */
        private boolean on;
        private MediaPlayer audioPlayer;
        private ImageButton previewButton;
        private String name;
        private Drawable playerOn;
        private Drawable playerOff;

        public void setFields(ImageButton previewButton, String name, Drawable playerOn, Drawable playerOff) {
            this.previewButton = previewButton;
            this.name = name;
            this.playerOn = playerOn;
            this.playerOff = playerOff;
        }

        public void onClick(View v) {
            // Click one starts playback and shows the stop icon; click two stops it and shows the
            // play icon again.
            on = !on;
            if (on) {
                // A new player is obtained for each start.
                audioPlayer = SoundUtils.getInstance().getSoundPreviewMediaPlayer(name, v.getContext());
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When playback ends on its own, the player is released and cleared, and
                        // the icon and flag are reset, so the next click starts again.
                        audioPlayer.release();
                        audioPlayer = null;
                        previewButton.setImageDrawable(playerOff);
                        on = false;
                    }
                });
                audioPlayer.start();
                previewButton.setImageDrawable(playerOn);
            } else {
                previewButton.setImageDrawable(playerOff);
                // The check covers the case where no player is held.
                if (audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer.release();
                }
            }
        }

        @Override
        public void onPlaybackStopped() {
            // Resets only the flag and the icon; the player field is left unchanged.
            on = false;
            previewButton.setImageDrawable(playerOff);
        }
    }
}
