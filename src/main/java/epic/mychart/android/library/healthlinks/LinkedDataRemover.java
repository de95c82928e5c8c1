package epic.mychart.android.library.healthlinks;

/** Removes the data that a linked source uploaded under a linked id from the portal. */
final class LinkedDataRemover {
    private LinkedDataRemover() {
    }

    static void removeLinkedData(String linkedId) {
        HealthDataUploader.removeLinkedData(linkedId);
    }
}
