package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Told the session URL of an FDI link, or why there is none.
 */
public interface IWPFDILinkListener {
    void didGetUrlString(String urlString);

    void didFailToGetUrl(WPAPIError error);
}
