package epic.mychart.android.library.customobjects;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What a phonebook load brings: its objects (the organizations' web servers).
 */
public class PhonebookResult<T> {
    private final ArrayList<T> objectList;

    public PhonebookResult(@NonNull Collection<? extends T> objects) {
        objectList = new ArrayList<>(objects);
    }

    @NonNull
    public ArrayList<T> getObjectList() {
        return objectList;
    }

    /** The organizations' web servers: the objects of a phonebook load. */
    @NonNull
    public ArrayList<T> getServers() {
        return objectList;
    }
}
