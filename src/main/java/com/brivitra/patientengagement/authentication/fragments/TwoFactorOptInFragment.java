/*
 * Builds a code-only screen whose text says where verification codes go and whose one button sends
 * the on or off choice to the server. The user context, information and workflow live in the
 * fragment's arguments. withArguments writes them once, and TwoFactorOnboardingFragment uses it
 * too; the getters read them back on demand. A successful save calls complete, which broadcasts
 * the outcome locally and closes a hosting TwoFactorHost activity. A failed save only changes the
 * status text.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthenticationWebServiceFactory;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

/**
 * Turns two-step verification on (OPT_IN) or off (OPT_OUT) for the user: it tells where codes go,
 * and its button saves the choice on the server, then reports the workflow complete.
 */
public class TwoFactorOptInFragment extends Fragment {
    static final String KEY_USER_CONTEXT = "TwoFactor.UserContext";
    static final String KEY_INFORMATION = "TwoFactor.Information";
    static final String KEY_WORKFLOW = "TwoFactor.Workflow";

    /**
     * Held in a field so the asynchronous error listener can rewrite the message after the view is
     * built.
     */
    @Nullable
    TextView _status;

    public static TwoFactorOptInFragment newInstance(UserContext userContext, TwoFactorInformation information, TwoFactorWorkflow workflow) {
        return withArguments(new TwoFactorOptInFragment(), userContext, information, workflow);
    }

    /**
     * Generic so that subclasses get their own type back. Information may be null and is stored as
     * such. The getters below read these same keys, so the key names must stay in step.
     */
    static <T extends Fragment> T withArguments(T fragment, UserContext userContext, @Nullable TwoFactorInformation information, TwoFactorWorkflow workflow) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_USER_CONTEXT, userContext);
        args.putSerializable(KEY_INFORMATION, information);
        args.putSerializable(KEY_WORKFLOW, workflow);
        fragment.setArguments(args);
        return fragment;
    }

    TwoFactorWorkflow getWorkflow() {
        return (TwoFactorWorkflow) requireArguments().getSerializable(KEY_WORKFLOW);
    }

    @Nullable
    TwoFactorInformation getInformation() {
        return (TwoFactorInformation) requireArguments().getSerializable(KEY_INFORMATION);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // Only OPT_OUT shows the turn-off screen; OPT_IN, UNKNOWN and a missing workflow all show
        // the turn-on screen.
        boolean optIn = getWorkflow() != TwoFactorWorkflow.OPT_OUT;
        TwoFactorInformation information = getInformation();
        _status = new TextView(requireContext());
        _status.setText(getString(optIn ? R.string.wp_two_factor_opt_in_message : R.string.wp_two_factor_opt_out_message, destinations(information)));
        layout.addView(_status);
        Button action = new Button(requireContext());
        action.setText(optIn ? R.string.wp_two_factor_turn_on : R.string.wp_two_factor_turn_off);
        action.setOnClickListener(v -> save(optIn));
        layout.addView(action);
        return layout;
    }

    /**
     * Picks one of four phrases: both email and SMS configured, email only, SMS only, or neither.
     * Null information counts as neither.
     */
    private String destinations(@Nullable TwoFactorInformation information) {
        boolean email = information != null && information.isEmailDeliveryConfigured();
        boolean sms = information != null && information.isSMSDeliveryConfigured();
        return getString(email && sms ? R.string.wp_two_factor_destination_email_and_sms
                : email ? R.string.wp_two_factor_destination_email : sms ? R.string.wp_two_factor_destination_sms : R.string.wp_two_factor_destination_none);
    }

    private void save(boolean optIn) {
        UserContext userContext = requireArguments().getParcelable(KEY_USER_CONTEXT);
        // Without a user context nothing is sent, and the tap has no visible effect.
        if (userContext == null) {
            return;
        }
        AuthenticationWebServiceFactory.getInstance().setTwoFactorOptIn(userContext, optIn)
                .setCompleteListener(response -> complete(true))
                .setErrorListener(exception -> {
                    // The error may arrive after the fragment's view or activity is gone; this
                    // check skips the message then.
                    if (_status != null && getContext() != null) {
                        _status.setText(R.string.wp_generic_failed_servererror);
                    }
                }).run();
    }

    /**
     * Tells the app that the two-factor workflow ended; [completed] false when the user left it.
     */
    void complete(boolean completed) {
        // A detached fragment has no context for the broadcast, so the outcome is dropped.
        if (getContext() == null) {
            return;
        }
        // The two extras are always opposites: completed true and canceled false after a save, the
        // reverse after "not now".
        BroadcastManager.sendLocalBroadcast(requireContext(), new Intent(IAuthenticationComponentAPI.ACTION_TWO_FACTOR_COMPLETE)
                .putExtra(IAuthenticationComponentAPI.EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE, completed)
                .putExtra(IAuthenticationComponentAPI.EXTRA_TWO_FACTOR_USER_CANCELED, !completed));
        // Only a dedicated host activity is closed. Any other activity showing this fragment stays
        // open and depends on the broadcast.
        if (getActivity() instanceof TwoFactorHost) {
            requireActivity().finish();
        }
    }

    /**
     * An activity that shows one two-factor screen and closes when it ends.
     */
    public interface TwoFactorHost {
    }
}
