package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.general.DeepLinkDestination;
import epic.mychart.android.library.general.DeepLinkManager;

/**
 * The host's way into SDK activities by deep link: whether a person may open one, and its intent.
 */
public final class WPAPIActivity {
    private WPAPIActivity() {
    }

    public static WPAPIAccessResult accessResultForActivity(String url, IWPPerson person) {
        return WPAPIAccessResult.valueOf(DeepLinkManager.getAccessResult(new DeepLinkDestination(url), person).name());
    }

    @Nullable
    public static Intent makeIntentForActivity(String url, Context context) {
        return DeepLinkManager.makeIntent(context, new DeepLinkDestination(url));
    }
}
