package epic.mychart.android.library.api.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

/**
 * A person the host sees: the signed-in user or one of the patients it may access.
 */
public interface IWPPerson {
    @Nullable
    String getAccountId();

    boolean isProxySubject();

    @Nullable
    IWPPatient asPatient();

    @Nullable
    IWPUser asUser();

    @Nullable
    Bitmap getPhoto(@Nullable Context context, boolean forceDefault, @Nullable IWPPersonPhotoListener listener);

    @Nullable
    Bitmap getPhoto(@Nullable Context context, boolean forceDefault, @Nullable IImageLoaderListener listener);

    int getColor(Context context);

    int getTextColor(Context context);
}
