/*
 * A LinearLayout inflates its own form in the constructor and wires the button to attemptLogin.
 * bind must supply an organization before a click does anything, because attemptLogin returns
 * silently while none is bound. On a click the trimmed username is checked first, then the
 * password. The first empty field gets an error built from the organization's own label, and only
 * when both are filled is a password LoginRequest handed to LoginHelper. After a failed login,
 * putFocusBackBeforeLoginAttempt empties the password and keeps the username.
 */
package com.brivitra.patientengagement.authentication.login.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

/**
 * The username and password form of an organization's login card. Logging in needs both fields
 * filled: an empty one is marked and the login does not start.
 */
public class UsernameAndLoginContainer extends LinearLayout {
    private final MyChartTextView _usernameHeader;
    private final EditText _username;
    private final MyChartTextView _passwordHeader;
    private final EditText _password;
    private final CoreButton _loginButton;
    @Nullable
    private OrganizationLogin _organization;

    public UsernameAndLoginContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot true the inflated views become children of this container, so the
        // findViewById calls below must come after this line.
        LayoutInflater.from(context).inflate(R.layout.wp_login_username_password, this, true);
        _usernameHeader = findViewById(R.id.wp_login_username_header);
        _username = findViewById(R.id.wp_login_username);
        _passwordHeader = findViewById(R.id.wp_login_password_header);
        _password = findViewById(R.id.wp_login_password);
        _loginButton = findViewById(R.id.wp_login_button);
        _loginButton.setOnClickListener(v -> attemptLogin());
    }

    /**
     * bind may be called again for another organization: labels, button theme and text are
     * replaced, but text already typed in the fields stays.
     */
    public void bind(OrganizationLogin organization) {
        _organization = organization;
        Context context = getContext();
        _usernameHeader.setText(organization.getUsernameText(context));
        _passwordHeader.setText(organization.getPasswordText(context));
        _loginButton.setThemeOverride(organization.getLoginTheme(context));
        _loginButton.setText(context.getString(R.string.wp_login_login_button));
    }

    private void attemptLogin() {
        if (_organization == null) {
            return;
        }
        Context context = getContext();
        // Only the username is trimmed, so a password of spaces counts as filled and is sent
        // exactly as typed.
        String username = _username.getText().toString().trim();
        String password = _password.getText().toString();
        // The username is checked first: when both fields are empty, only the username shows an
        // error and takes focus.
        if (username.isEmpty()) {
            _username.setError(context.getString(R.string.wp_login_field_required, _organization.getUsernameText(context)));
            _username.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            _password.setError(context.getString(R.string.wp_login_field_required, _organization.getPasswordText(context)));
            _password.requestFocus();
            return;
        }
        // The request is built from the bound organization's phonebook entry, and its result is
        // not handled in this class.
        LoginHelper.performLogin(context, new LoginRequest(_organization.getPhonebookEntry(), username, password, LoginRequest.AuthType.PASSWORD, false));
    }

    /**
     * After a failed login: the password is cleared for the next try.
     */
    public void putFocusBackBeforeLoginAttempt() {
        // Only the password is cleared; the username stays for the retry.
        _password.setText("");
        _password.requestFocus();
    }

    /**
     * This returns the username label, not the editable field.
     */
    public View getUsernameHeaderTextField() {
        return _usernameHeader;
    }
}
