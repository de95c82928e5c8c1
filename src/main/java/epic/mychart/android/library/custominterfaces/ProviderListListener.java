package epic.mychart.android.library.custominterfaces;

/**
 * Hears the drags of a reorderable organization list.
 */
public interface ProviderListListener {
    /** The dragged row is over the given position now. */
    void onPositionChanged(int position);

    /** A drag starts at the given position; false refuses it. */
    boolean selectPosition(int position);

    /** The drag that started at fromPosition ended at toPosition. */
    void onItemsReordered(int fromPosition, int toPosition);
}
