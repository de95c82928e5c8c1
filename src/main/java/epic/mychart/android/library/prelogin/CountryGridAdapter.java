/*
 * Feeds the organization search's country grid from a list of ISO country codes. Each cell shows
 * the country's flag from AuditLog.getFlagIcon and the country's name in the device's language. A
 * cell's item id is its position, and every list entry must be a String.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AuditLog;

/**
 * The country choices of the organization search: each country's flag and its name in the device's language.
 */
class CountryGridAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<?> mCountryCodes;

    CountryGridAdapter(Context context, List<?> countryCodes) {
        mContext = context;
        mCountryCodes = countryCodes;
    }

    @Override
    public int getCount() {
        return mCountryCodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mCountryCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay valid only while the list is not reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused instead of inflating a new one. The flag and the name are both
        // set again below, so a reused cell shows no old country.
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.wp_country_grid_item, parent, false);
        // This cast throws ClassCastException if an entry is not a String.
        String code = (String) mCountryCodes.get(position);
        ((ImageView) view.findViewById(R.id.wp_country_flag)).setImageResource(AuditLog.getFlagIcon(code));
        ((TextView) view.findViewById(R.id.wp_country_name)).setText(new Locale(Locale.getDefault().getLanguage(), code).getDisplayCountry());
        return view;
    }
}
