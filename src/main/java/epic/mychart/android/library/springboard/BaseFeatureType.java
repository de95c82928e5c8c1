package epic.mychart.android.library.springboard;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import epic.mychart.android.library.R;

/**
 * The SDK's features, each with the name it is shown under.
 */
public enum BaseFeatureType {
    EVISIT(R.string.wp_feature_evisit);

    @StringRes
    private final int _nameResId;

    BaseFeatureType(@StringRes int nameResId) {
        _nameResId = nameResId;
    }

    @NonNull
    public String getName(@NonNull Context context) {
        return context.getString(_nameResId);
    }
}
