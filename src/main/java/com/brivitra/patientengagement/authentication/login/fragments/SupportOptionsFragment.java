/*
 * Shows a dialog that lists an organization's support options and, when an issue was passed in,
 * one extra get-help entry at the end. getInstance stores the organization id and the issue in the
 * fragment arguments. onCreateDialog reads them back and looks the organization up in the
 * activity-scoped LoginLiveModel. Picking an option hands its deep link to
 * PreloginDeeplinkManager. Picking the extra entry sends the LoginFragment.ACTION_LAUNCH_GET_HELP
 * local broadcast.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.core.model.ReportableIssue;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The organization's support options; with a login problem to report, also the help site that
 * receives it.
 */
public class SupportOptionsFragment extends DialogFragment {
    private static final String KEY_ORG_ID = "SupportOptionsFragment.OrgId";
    private static final String KEY_ISSUE = "SupportOptionsFragment.Issue";

    /**
     * The issue is only tested for presence when the dialog is built, so passing null gives a
     * dialog without the get-help entry.
     */
    public static SupportOptionsFragment getInstance(String orgId, @Nullable ReportableIssue issue) {
        SupportOptionsFragment fragment = new SupportOptionsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ORG_ID, orgId);
        args.putParcelable(KEY_ISSUE, issue);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Scoping the provider to the activity gives this dialog the same model instance as the
        // activity's other fragments, so the organization it finds is the one already loaded
        // there.
        LoginLiveModel model = new ViewModelProvider(requireActivity()).get(LoginLiveModel.class);
        OrganizationLogin org = model.getOrganization(requireArguments().getString(KEY_ORG_ID));
        // An id the model doesn't know gives an empty list, so the dialog shows only the get-help
        // entry (when there is an issue) plus Cancel. The click handler then never reaches
        // handleDeeplink with a null organization.
        List<LoginFeature> options = org != null ? org.getSupportFeatures() : new ArrayList<>();
        boolean hasIssue = requireArguments().getParcelable(KEY_ISSUE) != null;
        List<String> names = new ArrayList<>();
        for (LoginFeature option : options) {
            names.add(option.getName());
        }
        // The get-help entry goes last so the support options keep positions 0 to size-1. For
        // example, with two options the tapped index 2 is the get-help entry.
        if (hasIssue) {
            names.add(getString(R.string.wp_login_get_help_button));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.wp_login_need_help_button)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    // An index below the option count is one of the organization's options.
                    // Anything at or past it can only be the appended get-help entry.
                    if (which < options.size()) {
                        PreloginDeeplinkManager.handleDeeplink(requireActivity(), org, options.get(which).getUri());
                    } else {
                        BroadcastManager.sendLocalBroadcast(requireContext(), LoginFragment.ACTION_LAUNCH_GET_HELP);
                    }
                })
                .setNegativeButton(R.string.wp_generic_cancel, null)
                .create();
    }
}
