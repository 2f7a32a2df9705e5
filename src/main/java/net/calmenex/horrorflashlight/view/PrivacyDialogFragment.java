/*
 * Shows the privacy policy as a title-less dialog whose policy text has clickable links.
 */
package net.calmenex.horrorflashlight.view;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.calmenex.horrorflashlight.R;

public class PrivacyDialogFragment extends DialogFragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_policy, container, false);
		// Requested here because window features must be set before the dialog content is added.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		final TextView policyText = v.findViewById(R.id.policyText);		
		// LinkMovementMethod lets taps on URL spans in the policy text open them.
		policyText.setMovementMethod(LinkMovementMethod.getInstance());
				
		return v;
	}
}
