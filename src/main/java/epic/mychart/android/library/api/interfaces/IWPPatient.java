package epic.mychart.android.library.api.interfaces;

/**
 * A patient whose record the signed-in user may access.
 */
public interface IWPPatient extends IWPPerson {
}
