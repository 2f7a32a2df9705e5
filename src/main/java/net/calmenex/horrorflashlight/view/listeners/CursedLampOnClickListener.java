package net.calmenex.horrorflashlight.view.listeners;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.calmenex.horrorflashlight.HorrorLightActivity;
import net.calmenex.horrorflashlight.R;
import net.calmenex.horrorflashlight.logic.SoundUtils;
import net.calmenex.horrorflashlight.logic.interfaces.LightProhibiter;
import net.calmenex.horrorflashlight.view.LightService;

/**
 * This class is the on click listener for the cursed lamp button.
 * <p>
 * The button starts/ends the camera service and hides/shows overlapping entities.
 */
public class CursedLampOnClickListener implements View.OnClickListener, LightProhibiter {

    /**
     * Also set from outside through setHorrorLightOn, so rebindService can decide whether the
     * service should still be bound.
     */
    private boolean cameraOn = false;   // Whether the button is currently on or off
    private LightService.LocalBinder mBinder;
    private HorrorLightActivity view;
    private boolean isBound;
    private boolean displayNames;
    private volatile boolean prohibitLight = false; // Thread sensitive condition, since other service will invoke its change.
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Registering here lets the service push prohibit changes back to this listener.
            mBinder = (LightService.LocalBinder) service;
            mBinder.registerLightProhibiterListener(CursedLampOnClickListener.this);
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so that rebindService will bind again.
            isBound = false;
        }
    };

    private long lastTimeClicked = 0;

    private ImageView normalLamp;
    private ImageView cursedLamp;
    private ImageView settings;
    private RelativeLayout background;
    private TextView horrorText;
    private TextView normalText;

    public void unbindService() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
        // guard.
        if (isBound) {
            HorrorLightActivity.getActivity().unbindService(mServiceConnection);
            isBound = false;
        }
    }

    public boolean isHorrorLightOn() {
        return cameraOn;
    }

    public void setHorrorLightOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    public void rebindService() {
        // On resume binding if camera service should still be running.
        if (cameraOn && !isBound) {
            Intent intent = new Intent(HorrorLightActivity.getActivity(), LightService.class);
            HorrorLightActivity.getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets the view of the activity, with which the OnClickListener has been set up and where the animation will take place.
     *
     * @param view The used activity.
     */
    public void setView(HorrorLightActivity view) {
        this.view = view;
        normalLamp = view.findViewById(R.id.buttonLampNormal);
        cursedLamp = view.findViewById(R.id.buttonLampCursed);
        settings = view.findViewById(R.id.imageViewSettings);
        background = view.findViewById(R.id.relativeLayoutParent);
        horrorText = view.findViewById(R.id.textViewHorror);
        normalText = view.findViewById(R.id.textViewNormal);
    }

    /**
     * Sets whether usage of the lamp is prohibited and updates the button accordingly.
     * <p>
     * Called by the service, so the UI update is posted to the UI thread.
     *
     * @param prohibit Whether to prohibit or allow usage of the lamp.
     */
    @Override
    public void prohibitLight(final boolean prohibit) {
        prohibitLight = prohibit;
        HorrorLightActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The UI only changes while the horror light is on. A prohibit shows the locked
                // button on a bright background, and lifting it restores the "on" look.
                if (cameraOn)
                    if (prohibit) {
                        cursedLamp.setImageDrawable(view.getResources().getDrawable(R.drawable.button_cursed_locked));
                        background.setBackgroundResource(R.drawable.background_bright);
                    } else {
                        cursedLamp.setImageDrawable(view.getResources().getDrawable(R.drawable.button_cursed_on));
                        background.setBackgroundResource(R.drawable.background_horror_on);

                    }
            }
        });
    }

    /**
     * The onClick method from the View.OnClickListener.
     * <p>
     * This listener starts and binds the camera service if the button was off, otherwise it unbinds from the service and stops it.
     */
    @Override
    public void onClick(View v) {

        // Clicks within 200 ms of the last accepted click are ignored. For example, after an
        // accept at 1000 ms, a click at 1150 ms is dropped and one at 1200 ms is accepted.
        if (System.currentTimeMillis() < lastTimeClicked + 200)
            return;

        lastTimeClicked = System.currentTimeMillis();
        // Play the click sound
        SoundUtils.getInstance().playClick();

        // The state is flipped first. Both branches below act on the new state.
        cameraOn = !cameraOn;

        if (cameraOn) {

            // Activate cursed lamp and hide normal lamp (clean view)
            normalLamp.setVisibility(View.INVISIBLE);
            settings.setVisibility(View.INVISIBLE);
            // Remembers whether the names were shown, so turning off restores exactly that.
            if (horrorText.getVisibility() == View.VISIBLE) {
                displayNames = true;
                horrorText.setVisibility(View.INVISIBLE);
                normalText.setVisibility(View.INVISIBLE);
            } else
                displayNames = false;

            cursedLamp.setImageDrawable(view.getResources().getDrawable(R.drawable.button_cursed_on));
            background.setBackgroundResource(R.drawable.background_horror_on);

            // Create intent for light service and start service
            Intent intent = new Intent(HorrorLightActivity.getActivity(), LightService.class);
            // The service decides what to do from the intent action.
            intent.setAction("net.calmenex.horrorlight.service.startHorrorLight");

            // Bind to service if not already done
            if (!isBound)
                HorrorLightActivity.getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            HorrorLightActivity.getActivity().startService(intent);
        } else {

            // Unbind the app from the service
            unbindService();

            // Create intent for light service and stop the service
            Intent intent = new Intent(HorrorLightActivity.getActivity(), LightService.class);
            // Stopping is also a start request carrying the stop action, not stopService.
            intent.setAction("net.calmenex.horrorlight.service.stopHorrorLight");
            HorrorLightActivity.getActivity().startService(intent);

            // Reset layout changed by button
            cursedLamp.setImageDrawable(view.getResources().getDrawable(R.drawable.button_cursed_off));
            background.setBackgroundResource(R.drawable.background);
            normalLamp.setVisibility(View.VISIBLE);
            if (displayNames) {
                horrorText.setVisibility(View.VISIBLE);
                normalText.setVisibility(View.VISIBLE);
            }
            settings.setVisibility(View.VISIBLE);
        }
    }
}
