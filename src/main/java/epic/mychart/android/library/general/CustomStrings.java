package epic.mychart.android.library.general;

import epic.mychart.android.library.prelogin.WebServer;

/** Organization-specific values of the signed-in server. */
public final class CustomStrings {
    private CustomStrings() {
    }

    /** The id of the organization signed in to, or "" when signed out. */
    public static String getOrgId() {
        WebServer server = WebServer.CONTEXT_KEY;
        return server == null || server.getIdentifier() == null ? "" : server.getIdentifier();
    }
}
