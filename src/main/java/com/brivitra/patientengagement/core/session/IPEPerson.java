package com.brivitra.patientengagement.core.session;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * A person known to the session: a user, or a patient whose record a user can open.
 */
public interface IPEPerson {
    String getIdentifier();

    /** The identifier in the server's encrypted form. */
    String getEncryptedIdentifier();

    @Nullable
    String getNickname();

    @Nullable
    String getFullname();

    void updateColorIndex(int colorIndex);

    void updateNickname(@Nullable String nickname);

    void updatePhoto(@Nullable Bitmap photo);
}
