/*
 * A fragment whose view is just the inflated socranimbl_fragment layout.
 */
package app.bear.reader.common.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uk.co.dalnotra.socrates.R;

/**
 * The login screen's content: signing in goes through the companion app.
 */
public class SocranimblFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching it here as well would add it twice.
		return inflater.inflate(R.layout.socranimbl_fragment, container, false);
	}

}
