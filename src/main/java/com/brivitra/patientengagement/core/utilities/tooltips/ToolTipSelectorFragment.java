/*
 * Shows a multi-choice dialog of the tooltips ToolTipManager knows, pre-checked from its active
 * flags; each tick or untick is written straight back to the manager by index.
 */
package com.brivitra.patientengagement.core.utilities.tooltips;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lets an internal build choose which debug tooltips {@link ToolTipManager} shows.
 */
public class ToolTipSelectorFragment extends DialogFragment {
    public static ToolTipSelectorFragment getInstance() {
        return new ToolTipSelectorFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Checkbox changes take effect in the manager at once, but the tooltips are rebuilt on the
        // activity only when OK is pressed; dismissing the dialog does not undo the new flags.
        return new AlertDialog.Builder(requireContext())
                .setMultiChoiceItems(ToolTipManager.getToolTips(), ToolTipManager.getActiveToolTips(),
                        (dialog, index, isChecked) -> ToolTipManager.setToolTipActive(index, isChecked))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ToolTipManager.createToolTips(requireActivity()))
                .create();
    }
}
