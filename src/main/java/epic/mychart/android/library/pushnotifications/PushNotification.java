package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

/**
 * A push notification as the server describes it: the deep link it opens and the patient it is about.
 */
public class PushNotification {
    @SerializedName("ID")
    public String _pushNotificationId;

    @SerializedName("DeepLinkUrl")
    public String _deepLinkUrl;

    @SerializedName("FocusWPR")
    public String _focusWpr;

    public String getDeepLinkUrl() {
        return _deepLinkUrl;
    }
}
