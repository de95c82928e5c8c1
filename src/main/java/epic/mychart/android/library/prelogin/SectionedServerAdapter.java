/*
 * Feeds an expandable list whose groups are a map's keys and whose children are each key's
 * servers. The titles are copied and sorted once in the constructor, while the map itself is held
 * and read on every call, so each title must keep a non-null list in it. Child rows reuse the
 * organization row layout with its edit controls hidden.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import epic.mychart.android.library.R;

/**
 * The US organizations grouped under their specialties, the groups in alphabetical order.
 */
class SectionedServerAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    private final HashMap<String, ArrayList<WebServer>> mSections;
    private final List<String> mTitles;

    SectionedServerAdapter(Context context, HashMap<String, ArrayList<WebServer>> sections) {
        mContext = context;
        mSections = sections;
        // Keys added to the map after construction get no group, since mTitles is never rebuilt.
        mTitles = new ArrayList<>(sections.keySet());
        // Natural String order compares character codes, so upper-case titles sort before
        // lower-case ones.
        Collections.sort(mTitles);
    }

    @Override
    public int getGroupCount() {
        return mTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mSections.get(mTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mSections.get(mTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only positions within their group, which is why hasStableIds reports
        // false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.wp_section_header, parent, false);
        ((TextView) view.findViewById(R.id.wp_section_title)).setText(mTitles.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.wp_provider_list_item, parent, false);
        WebServer server = (WebServer) getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.wp_provider_name)).setText(server.getOrganizationName());
        ((TextView) view.findViewById(R.id.wp_provider_brand)).setText(server.getMyChartBrandName());
        // This list never edits, so the shared row layout's drag and delete controls stay hidden.
        view.findViewById(R.id.wp_provider_drag).setVisibility(View.GONE);
        view.findViewById(R.id.wp_provider_delete).setVisibility(View.GONE);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every organization row can be picked.
        return true;
    }
}
