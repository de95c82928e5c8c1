package com.brivitra.patientengagement.core.permissions;

/**
 * Told how a prominent disclosure ended: accepted (or none was needed), dismissed, or not shown.
 */
public interface IOnProminentDisclosuresCompleted {
    void onCompleted();

    void onDismissed();

    default void onError() {
    }
}
