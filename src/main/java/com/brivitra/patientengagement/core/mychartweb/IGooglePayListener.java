package com.brivitra.patientengagement.core.mychartweb;

/**
 * Told whether Google Pay can be offered to the page's payment workflow.
 */
public interface IGooglePayListener {
    void onGooglePaySupported(boolean supported);
}
