/*
 * Feeds a ViewPager2 with one page per organization and an optional trailing add-organization
 * page. The organization list and the add-page flag are its only state, and each change resets the
 * data set. getItemId and containsItem let the base adapter keep or discard saved fragments by id.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.fragments.OrgFragment;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;

import java.util.ArrayList;
import java.util.List;

/**
 * The login screen's pages: one card for each favorite organization, then (unless hidden) the page
 * that adds an organization. Each page's id follows its organization, so a page is rebuilt when
 * its organization changes place.
 */
public class OrgViewPagerAdapter extends FragmentStateAdapter {
    /**
     * Long.MIN_VALUE never equals an organization page id, because those ids are at least
     * Integer.MIN_VALUE when the position part is never negative.
     */
    private static final long ADD_ORG_ITEM_ID = Long.MIN_VALUE;
    private final List<OrganizationLogin> _orgs = new ArrayList<>();
    private boolean _showAddOrg;

    public OrgViewPagerAdapter(@NonNull Fragment fragment, boolean showAddOrg) {
        super(fragment);
        _showAddOrg = showAddOrg;
    }

    /**
     * The list is copied, so later changes to the caller's list take effect only after another
     * call here.
     */
    public void setOrgs(List<OrganizationLogin> orgs) {
        _orgs.clear();
        _orgs.addAll(orgs);
        notifyDataSetChanged();
    }

    /**
     * Only a real change resets the data set.
     */
    public void setShowAddOrg(boolean showAddOrg) {
        if (_showAddOrg != showAddOrg) {
            _showAddOrg = showAddOrg;
            notifyDataSetChanged();
        }
    }

    /**
     * @return the organization of the page; null for the add-organization page
     */
    @Nullable
    public OrganizationLogin getOrgAtPosition(int position) {
        // Null for any index outside the list; that is how the trailing add page is recognized.
        return position >= 0 && position < _orgs.size() ? _orgs.get(position) : null;
    }

    public boolean containsOrg(String orgId) {
        for (OrganizationLogin org : _orgs) {
            if (org.getOrgId().equals(orgId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return _orgs.size() + (_showAddOrg ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        OrganizationLogin org = getOrgAtPosition(position);
        // The position fills the upper 32 bits and the org id's hash is added below: position 1
        // with hash 5 gives 4294967301. Each position owns its own range, so a negative hash
        // cannot collide with another position.
        return org == null ? ADD_ORG_ITEM_ID : ((long) position << 32) + org.getOrgId().hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // The base adapter uses this check to decide which kept fragments still belong to a
        // current page; it scans every item.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == itemId) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        OrganizationLogin org = getOrgAtPosition(position);
        // Only the first page is told that it is first.
        return org == null ? new AddOrgFragment() : OrgFragment.getInstance(org, position == 0);
    }

    /**
     * The page that opens the organization selection.
     */
    public static class AddOrgFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.wp_login_add_org, container, false);
            // Opens the organization selection using this page's context.
            view.findViewById(R.id.wp_add_org_card_button).setOnClickListener(v -> OrganizationLoginHelper.Companion.launchOrgSelection(requireContext()));
            return view;
        }
    }
}
