package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Helpers for organizations of the user's community (Happy Together).
 */
public final class CommunityUtil {
    private CommunityUtil() {
    }

    /**
     * Shows the organization's logo in the view. The organization info carries no logo, so a plain
     * placeholder stands for it, described by the organization's name.
     */
    public static void showOrganizationLogo(@NonNull Context context, @Nullable OrganizationInfo organizationInfo, @NonNull ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(Color.rgb(0xB0, 0xBE, 0xC5)));
        imageView.setContentDescription(organizationInfo != null ? organizationInfo.getOrganizationName() : null);
    }
}
