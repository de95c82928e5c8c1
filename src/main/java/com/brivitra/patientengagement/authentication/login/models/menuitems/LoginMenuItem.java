package com.brivitra.patientengagement.authentication.login.models.menuitems;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.google.gson.annotations.SerializedName;

/**
 * An item of the login card's menus: its name, the deep link it runs and its icon.
 */
public class LoginMenuItem {
    @SerializedName("Name")
    protected String _name;
    @SerializedName("Uri")
    protected String _uri;
    @SerializedName("IconUrl")
    protected String _iconUrl;

    public LoginMenuItem() {
    }

    public LoginMenuItem(String name, String uri, @Nullable String iconUrl) {
        _name = name;
        _uri = uri;
        _iconUrl = iconUrl;
    }

    public String getName() {
        return _name;
    }

    public String getUri() {
        return _uri;
    }

    /**
     * @return the item's icon: its picture online, or the plain login icon when it has none.
     */
    public IImageDataSource getIcon(Context context) {
        IImageDataSource icon = getIcon();
        return icon != null ? icon : new LocalImageDataSource(context, R.drawable.wp_login_method_icon);
    }

    @Nullable
    public IImageDataSource getIcon() {
        if (_iconUrl == null || _iconUrl.trim().isEmpty()) {
            return null;
        }
        final String url = _iconUrl;
        return () -> url;
    }
}
