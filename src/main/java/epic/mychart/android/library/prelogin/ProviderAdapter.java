/*
 * Supplies organization rows (each item cast to WebServer) to a list view in one of two roles
 * fixed at construction. The adapter keeps the caller's list object itself, so setServers and
 * moveItem change that list in place for the caller too. A search adapter narrows the rows with
 * its Filter; once a filter result is published it replaces the full list in every count, item and
 * view until setServers clears it. An edit adapter shows drag and delete controls while edit mode
 * is on, and dims the row that startDrag, moveItem and finishDrag track.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.R;

/**
 * The rows of an organization list. The saved-organizations list edits the list it is given (edit
 * mode shows the drag and delete controls; a dragged row is dimmed); the search list shows servers
 * set on it and filters them by name.
 */
class ProviderAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    private final List<Object> mServers;
    private final boolean mIsSearchList;
    /**
     * Null means no filter result has been published, so the full list shows.
     */
    private List<Object> mFiltered;
    private boolean mEditMode;
    /**
     * -1 matches no row, so no row is dimmed.
     */
    private int mDraggedPosition = -1;

    @SuppressWarnings("unchecked")
    ProviderAdapter(Context context, List<?> servers, boolean isSearchList) {
        mContext = context;
        // The cast keeps the same list object rather than a copy.
        mServers = (List<Object>) servers;
        mIsSearchList = isSearchList;
    }

    private List<Object> shown() {
        return mFiltered != null ? mFiltered : mServers;
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public Object getItem(int position) {
        return shown().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes when moveItem reorders it.
        return position;
    }

    void setServers(Collection<?> servers) {
        mServers.clear();
        mServers.addAll(servers);
        // Drops any earlier filter result, so the new servers show unfiltered until the filter
        // runs again.
        mFiltered = null;
        notifyDataSetChanged();
    }

    void setEditMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    /** Moves the row at from to the position to, in the list itself. */
    void moveItem(int from, int to) {
        // Both bounds are checked against the size before removal, so to may be the last index:
        // with [A, B, C], moveItem(0, 2) removes A, leaving [B, C], then adds it at index 2,
        // giving [B, C, A].
        if (from < 0 || to < 0 || from >= mServers.size() || to >= mServers.size()) {
            return;
        }
        mServers.add(to, mServers.remove(from));
        // The dimmed row follows the dragged item to its new place.
        mDraggedPosition = to;
        notifyDataSetChanged();
    }

    void startDrag(int position) {
        mDraggedPosition = position;
        notifyDataSetChanged();
    }

    void finishDrag() {
        mDraggedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.wp_provider_list_item, parent, false);
        WebServer server = (WebServer) getItem(position);
        ((TextView) view.findViewById(R.id.wp_provider_name)).setText(server.getOrganizationName());
        ((TextView) view.findViewById(R.id.wp_provider_brand)).setText(server.getMyChartBrandName());
        // Search rows never show the edit controls, even in edit mode.
        boolean editing = mEditMode && !mIsSearchList;
        view.findViewById(R.id.wp_provider_drag).setVisibility(editing ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.wp_provider_delete).setVisibility(editing ? View.VISIBLE : View.GONE);
        view.setAlpha(position == mDraggedPosition ? 0.5f : 1f);
        return view;
    }

    /** Keeps the servers whose organization or brand name holds the search text (any case). */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or blank constraint becomes the empty string, which every non-null name
                // contains, so every server with a name matches.
                String search = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                List<Object> matches = new ArrayList<>();
                // Scans a copy rather than mServers itself, because Filter runs performFiltering
                // on a worker thread.
                for (Object o : new ArrayList<>(mServers)) {
                    WebServer server = (WebServer) o;
                    if (contains(server.getOrganizationName(), search) || contains(server.getMyChartBrandName(), search)) {
                        matches.add(server);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls publishResults on the UI thread, where the matches replace the
                // shown rows.
                mFiltered = (List<Object>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String name, String search) {
        // A null name never matches.
        return name != null && name.toLowerCase(Locale.getDefault()).contains(search);
    }
}
