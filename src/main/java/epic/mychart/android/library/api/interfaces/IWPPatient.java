package epic.mychart.android.library.api.interfaces;

import java.util.List;

/**
 * A patient whose record the signed-in user may access.
 */
public interface IWPPatient extends IWPPerson {
    List<Object> getAlerts();
}
