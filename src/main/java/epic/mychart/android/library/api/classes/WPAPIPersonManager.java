package epic.mychart.android.library.api.classes;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.general.WPUser;

/**
 * The person whose records the host is showing.
 */
public final class WPAPIPersonManager {
    private WPAPIPersonManager() {
    }

    /**
     * @return the active patient, else the signed-in user, else null.
     */
    @Nullable
    public static IWPPerson getCurrentPerson() {
        return (IWPPerson) WPUser.getActivePersonOrNull();
    }
}
