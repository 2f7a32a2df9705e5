package net.calmenex.horrorflashlight.view.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.calmenex.horrorflashlight.HorrorLightActivity;
import net.calmenex.horrorflashlight.R;
import net.calmenex.horrorflashlight.logic.SoundUtils;
import net.calmenex.horrorflashlight.view.LightService;

/**
 * This class is the on click listener for the normal lamp button.
 * <p>
 * The button starts/ends a light service and hides/shows overlapping entities.
 */
public class NormalLampOnClickListener implements View.OnClickListener {

    private boolean isOn = false;   // Whether the button is currently on or off

    private HorrorLightActivity view;

    private long lastTimeClicked = 0;

    private ImageView normalLamp;
    private ImageView cursedLamp;
    private ImageView settings;
    private TextView horrorName;
    private TextView normalName;

    private boolean displayNames;
    private RelativeLayout background;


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
        horrorName = view.findViewById(R.id.textViewHorror);
        normalName = view.findViewById(R.id.textViewNormal);
        background = view.findViewById(R.id.relativeLayoutParent);
    }

    /**
     * The onClick method from the View.OnClickListener.
     * <p>
     * This listener starts the normal lamp service if the button was off, otherwise it stops it.
     */
    @Override
    public void onClick(View v) {

        // Same 200 ms debounce as the cursed lamp. Clicks inside the window change nothing and
        // play no sound.
        if (System.currentTimeMillis() < lastTimeClicked + 200)
            return;

        lastTimeClicked = System.currentTimeMillis();

        isOn = !isOn;

        if (isOn) {

            // Create intent for light service and start service
            Intent intent = new Intent(HorrorLightActivity.getActivity(), LightService.class);
            // The normal light only sends start and stop actions and never binds to the service.
            intent.setAction("net.calmenex.horrorlight.service.startNormalLight");
            HorrorLightActivity.getActivity().startService(intent);

            // Activate normal lamp and hide cursed lamp (clean view)
            cursedLamp.setVisibility(View.INVISIBLE);
            settings.setVisibility(View.INVISIBLE);
            // Records whether the names were visible so that switching off brings back the same
            // state.
            if (horrorName.getVisibility() == View.VISIBLE) {
                displayNames = true;
                horrorName.setVisibility(View.INVISIBLE);
                normalName.setVisibility(View.INVISIBLE);
            } else
                displayNames = false;

            normalLamp.setImageDrawable(view.getResources().getDrawable(R.drawable.button_normal_on));
            background.setBackgroundResource(R.drawable.background_normal_on);
        } else {

            // Reset layout changed by button
            normalLamp.setImageDrawable(view.getResources().getDrawable(R.drawable.button_normal_off));
            background.setBackgroundResource(R.drawable.background);
            cursedLamp.setVisibility(View.VISIBLE);
            settings.setVisibility(View.VISIBLE);
            // Names come back only if they were visible when the lamp was turned on.
            if (displayNames) {
                horrorName.setVisibility(View.VISIBLE);
                normalName.setVisibility(View.VISIBLE);
            }

            // Create intent for light service and stop service
            Intent intent = new Intent(HorrorLightActivity.getActivity(), LightService.class);
            intent.setAction("net.calmenex.horrorlight.service.stopNormalLight");
            HorrorLightActivity.getActivity().startService(intent);
        }

        // Play the click sound
        SoundUtils.getInstance().playClick();
    }
}
