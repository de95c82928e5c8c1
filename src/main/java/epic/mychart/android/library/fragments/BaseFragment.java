package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PhonebookError;
import epic.mychart.android.library.dialogs.DialogUtil;

/** The SDK's base fragment: tells the user when a web service failed. */
public class BaseFragment extends Fragment {

    /**
     * Shows the server error; with closeOnDismiss the screen closes when the alert goes away.
     */
    public void onWebServiceTaskFailed(PhonebookError error, boolean closeOnDismiss) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        DialogUtil.showResourceAlert(context, 0, R.string.wp_generic_servererror, 0, new DialogUtil.AlertDialogListener() {
            @Override
            public void onButtonClicked(DialogInterface dialog, int which) {
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                Activity activity = getActivity();
                if (closeOnDismiss && activity != null) {
                    activity.finish();
                }
            }
        });
    }
}
