/*
 * Builds the About dialog: a title, a message with the app's version name and the current year, an
 * OK button, and sometimes a privacy policy button. Callers create the fragment with newInstance
 * and show it. The Android framework then calls onCreateDialog to assemble the AlertDialog. OK
 * routes to this fragment's onClick. The privacy policy button, added only when the application
 * component gives a non-empty URL, opens that URL in the in-app browser.
 */
package epic.mychart.android.library.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.DefaultTheme;

import java.util.Calendar;

//! The dialog box fragment that displays About information
public class AboutDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * The arguments Bundle is always empty, and onCreateDialog never reads it.
     */
    public static AboutDialogFragment newInstance() {
        Bundle arguments = new Bundle();
        AboutDialogFragment dialog = new AboutDialogFragment();
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Registered only for the positive (OK) button, and it closes the dialog for whatever button
     * index it receives.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        // If the package lookup throws NameNotFoundException, no message is set and the dialog
        // shows only its title and buttons.
        try {
            // retrieve versionName from package manager
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo (getContext().getPackageName(), 0);
            // The format arguments are the version name from the package info and the year from
            // the device's current calendar.
            dialogBuilder.setMessage(getString(R.string.wp_menuabout_text, pInfo.versionName, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        dialogBuilder.setTitle(R.string.wp_menu_about);

        dialogBuilder.setPositiveButton(R.string.wp_generic_ok, this);
        // The neutral button is added only when the application component exists and returns a
        // non-null, non-empty privacy policy URL.
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationAPI != null && !StringUtils.isNullOrEmpty(applicationAPI.getPrivacyPolicyURL())) {
            dialogBuilder.setNeutralButton(R.string.wp_privacy_policy_button_title, (dialog, which) -> {
                Context context = getContext();
                // The fragment may be detached by the time the button is tapped, so nothing opens
                // if the context is gone.
                if (context == null) {
                    return;
                }
                // The URL is read again at tap time rather than reused from the check above, and a
                // locale query parameter is added before launching.
                String formattedUrl = WebUtil.addLocaleQueryParamToUrl(context, applicationAPI.getPrivacyPolicyURL());
                WebUtil.launchInternalBrowser(context, formattedUrl, DefaultTheme.getTheme());
            });
        }
        return dialogBuilder.create();
    }
}
