/*
 * Shows the license dialog as a title-less window whose website text and credit texts open their
 * links when tapped. The layout supplies the text, and each of these views gets LinkMovementMethod
 * so URL spans react to touches.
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

public class LicenseDialogFragment extends DialogFragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_license, container, false);
		// Window features must be requested before the dialog's content is set, which is why this
		// runs in onCreateView.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		final TextView ccWebsite = v.findViewById(R.id.ccWebsite);
		ccWebsite.setMovementMethod(LinkMovementMethod.getInstance());

		enableLink(v, R.id.credit0);
		enableLink(v, R.id.credit1);
		enableLink(v, R.id.credit3);
		enableLink(v, R.id.credit4);
		enableLink(v, R.id.credit5);
		enableLink(v, R.id.credit6);

		return v;
	}

	private void enableLink(View v, int id) {
		TextView tv = v.findViewById(id);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
