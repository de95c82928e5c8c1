package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects a call to the organization's server answered with.
 */
public class PhonebookResult<T> {
    private final List<T> objectList;

    public PhonebookResult(List<T> objectList) {
        this.objectList = objectList == null ? new ArrayList<>() : objectList;
    }

    public List<T> getObjectList() {
        return objectList;
    }
}
