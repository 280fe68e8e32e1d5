/*
 * Inflates the About layout and fills its text from the auth_about_text format string with the
 * app's label and its versionName.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.pritelin.R;

/**
 * The About section: the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        Context context = inflater.getContext();
        String version = "";
        // If the package info cannot be read, or versionName is null, the version stays empty and
        // the text is still shown.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
        } catch (Exception ignored) {
        }
        TextView text = view.findViewById(R.id.auth_about_text);
        text.setText(getString(R.string.auth_about_text, context.getApplicationInfo().loadLabel(context.getPackageManager()), version));
        return view;
    }
}
