package net.calmenex.horrorflashlight;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import net.calmenex.horrorflashlight.logic.SoundUtils;
import net.calmenex.horrorflashlight.view.SettingsDialogFragment;
import net.calmenex.horrorflashlight.view.listeners.CursedLampOnClickListener;
import net.calmenex.horrorflashlight.view.listeners.NormalLampOnClickListener;

/**
 * The app's start: the two lamps and the settings button. The running instance is reachable
 * through getActivity, from the sound, light and dialog classes.
 */
public class HorrorLightActivity extends FragmentActivity {

    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static Activity activity;
    private CursedLampOnClickListener cursedLampOnClickListener;

    public static Activity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: SoundUtils.getInstance reads its sound names through getActivity.
        activity = this;
        setContentView(R.layout.activity_horror_light);
        SoundUtils.getInstance().init(this);

        NormalLampOnClickListener normalLampOnClickListener = new NormalLampOnClickListener();
        normalLampOnClickListener.setView(this);
        findViewById(R.id.buttonLampNormal).setOnClickListener(normalLampOnClickListener);
        cursedLampOnClickListener = new CursedLampOnClickListener();
        cursedLampOnClickListener.setView(this);
        findViewById(R.id.buttonLampCursed).setOnClickListener(cursedLampOnClickListener);
        findViewById(R.id.imageViewSettings).setOnClickListener(v -> new SettingsDialogFragment().show(getSupportFragmentManager(), getString(R.string.settings)));

        setLampNamesDisplayState(getSharedPreferences("settingsPref", MODE_PRIVATE).getBoolean("displayLampNames", true));

        // LightService tells a denied permission apart from a busy camera, so it is asked for here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A horror light still running is bound again, so it can lock the lamp on screen.
        cursedLampOnClickListener.rebindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cursedLampOnClickListener.unbindService();
    }

    /**
     * Tells the user that another app holds the camera.
     */
    public void displayCameraInUse() {
        Toast.makeText(this, R.string.camera_in_use, Toast.LENGTH_LONG).show();
    }

    public boolean deviceHasFlashlight() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Shows or hides the names under the lamps.
     */
    public void setLampNamesDisplayState(boolean display) {
        int visibility = display ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.textViewHorror).setVisibility(visibility);
        findViewById(R.id.textViewNormal).setVisibility(visibility);
    }
}
