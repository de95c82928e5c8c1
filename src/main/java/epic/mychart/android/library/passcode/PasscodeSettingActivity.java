package epic.mychart.android.library.passcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.accountsettings.AddDeviceService;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.utilities.AccountUtil;
import epic.mychart.android.library.utilities.JsonParser;
import epic.mychart.android.library.utilities.PasscodeUtil;
import epic.mychart.android.library.utilities.PreferenceUtils;
import epic.mychart.android.library.utilities.StringHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * An activity for PIN setting.
 */
public class PasscodeSettingActivity extends TitledMyChartActivity {
    /**
     * Enums that represent all the different usages of the Passcode Setting Activity (ways to access it).
     */
    public enum PasscodeSettingType {
        /**
         * Default setting type for the {@link PasscodeSettingActivity}.
         */
        UNKNOWN(0),

        /**
         * Type used by the {@link PasscodeSettingActivity} to update the current PIN.
         */
        UPDATE(1),
        /**
         * Type used by the {@link PasscodeSettingActivity} to enter a new PIN.
         */
        NEW(2);

        /**
         * getValue matches on this int. The intents carry the enum itself as a serializable extra,
         * not this int.
         */
        private final int type;

        PasscodeSettingType(int type) {
            this.type = type;
        }

        /**
         * Gets the right {@link PasscodeSettingType} for the given integer
         *
         * @param type the integer value of the {@link PasscodeSettingType}.
         * @return the {@link PasscodeSettingType}
         */
        public static PasscodeSettingType getValue(int type) {
            // An int with no match maps to UNKNOWN, never null.
            return Arrays.stream(PasscodeSettingType.values())
                    .filter(t -> t.type == type)
                    .findFirst()
                    .orElse(PasscodeSettingType.UNKNOWN);
        }

        public int getType() {
            return type;
        }
    }

    // Constants
    private static final String PASSCODE_SETTING_TYPE_KEY = "PasscodeSettingActivity#PASSCODE_SETTING_TYPE";
    /**
     * Only createIntent sets this extra. createNewIntent does not, so password stays null on that
     * path.
     */
    private static final String PASSWORD_KEY = "PasscodeSettingActivity#PASSWORD";

    // Variables for passcode
    private EditText passcodeText;
    private TextView promptText;
    private ImageButton clearButton;
    private String firstPasscode;
    private PasscodeSettingType settingType;
    private RelativeLayout passcodeLayout;
    private String password;
    private View loadingContainer;

    /**
     * A hash map that maps an integer defined in {@link R.id} to digit. This is used for passcode number buttons click
     * equality check and to obtain the digit from a given view <br/>
     * {@link R.id#Passcode_Button0} - '0'<br/>
     * {@link R.id#Passcode_Button1} - '1'<br/>
     * {@link R.id#Passcode_Button2} - '2'<br/>
     * {@link R.id#Passcode_Button3} - '3'<br/>
     * {@link R.id#Passcode_Button4} - '4'<br/>
     * {@link R.id#Passcode_Button5} - '5'<br/>
     * {@link R.id#Passcode_Button6} - '6'<br/>
     * {@link R.id#Passcode_Button7} - '7'<br/>
     * {@link R.id#Passcode_Button8} - '8'<br/>
     * {@link R.id#Passcode_Button9} - '9'<br/>
     */
    private final static Map<Integer, String> digitButtonLabels = new HashMap<Integer, String>() {{
        // Keys are view ids. The map decides which buttons get the digit listener and which
        // buttons are tinted.
        put(R.id.Passcode_Button0, "0");
        put(R.id.Passcode_Button1, "1");
        put(R.id.Passcode_Button2, "2");
        put(R.id.Passcode_Button3, "3");
        put(R.id.Passcode_Button4, "4");
        put(R.id.Passcode_Button5, "5");
        put(R.id.Passcode_Button6, "6");
        put(R.id.Passcode_Button7, "7");
        put(R.id.Passcode_Button8, "8");
        put(R.id.Passcode_Button9, "9");
    }};

    /**
     * Finishes the activity, setting RESULT_OK first when the result is true.
     */
    private void finishWithResult(boolean result) {
        if (result) {
            setResult(RESULT_OK);
        }

        finish();
    }

    /**
     * The PIN is four digits entered twice. On a match UPDATE saves it locally, NEW first
     * registers the device with the server, and any other type finishes without RESULT_OK.
     */
    @Override
    protected void setupViews() {
        LayoutInflater inflater = getLayoutInflater();
        CoordinatorLayout root = findViewById(R.id.Passcode_Setting_Root);
        // Inflating with a root attaches the dialog to it and returns the root, so the lookup
        // searches the whole screen.
        View loadingDlg = inflater.inflate(R.layout.wp_loading_dialog, root);
        loadingContainer = loadingDlg.findViewById(R.id.Loading_Container);
        loadingContainer.setVisibility(View.GONE);

        passcodeLayout = findViewById(R.id.Passcode_Layout);
        promptText = findViewById(R.id.Passcode_Prompt);
        // Set default text (ask for first passcode).
        promptText.setText(R.string.wp_passcode_set_description);
        setTitle(getString(R.string.wp_set_passcode_title));

        passcodeText = findViewById(R.id.Passcode_Text);
        clearButton = findViewById(R.id.Passcode_Button_Clear);
        clearButton.setOnClickListener(v -> deleteLastDigit());
        IPETheme theme = null;
        int parentBgColor = Color.WHITE;
        int buttonBgColor = Color.BLACK;
        // During onboarding the screen keeps a white background and black tint. Otherwise the
        // organization theme colours apply when a theme exists.
        if (!isOnboarding) {
            theme = ContextProvider.getThemeForCurrentOrganization();
            if (theme != null) {
                parentBgColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR);
                buttonBgColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
            }
        }

        /* sets screen parent bg color */
        root.setBackgroundColor(parentBgColor);

        /* set screen btn bg color */
        applyTintColor(buttonBgColor);

        passcodeText.setTextColor(buttonBgColor);
        // The password variation masks the digits as they are shown.
        passcodeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Assign numerical view buttons listener.
        for (int i = 0; i < passcodeLayout.getChildCount(); i++) {
            View element = passcodeLayout.getChildAt(i);
            if (element instanceof Button) {
                Button button = (Button) element;
                // We only care about the buttons assigned on numbers 0 to 9 since they can be either clicked or be
                // used in callback function below.
                if (digitButtonLabels.containsKey(button.getId())) {
                    button.setOnClickListener(this::onDigitClicked);
                }
            }
        }
    }

    /**
     * Applies the color to all buttons'/views' text & icons using color filter.
     *
     * @param color the color to apply
     */
    private void applyTintColor(int color) {
        promptText.setTextColor(color);
        passcodeText.setTextColor(color);
        clearButton.setColorFilter(color);
        View divider = findViewById(R.id.passcode_divider);
        divider.setBackgroundColor(color);
        ImageButton fingerprintButton = findViewById(R.id.Passcode_Button_FingerPrint);
        fingerprintButton.setColorFilter(color);
        ImageButton pinEntryButton = findViewById(R.id.Passcode_Button_Keyboard);
        pinEntryButton.setColorFilter(color);
        // Every id in the map must exist in this layout, or findViewById returns null here.
        digitButtonLabels.keySet().forEach((id) -> {
            Button btn = findViewById(id);
            btn.setTextColor(color);
        });
    }

    @Override
    protected boolean isHomeEnabled() {
        return !isOnboarding;
    }

    /**
     * Deleting the last character in the passcode.
     */
    private void deleteLastDigit() {
        String currentText = passcodeText.getText().toString();
        // Deleting from an empty field does nothing.
        if (currentText.length() == 0) {
            return;
        }
        passcodeText.setText(currentText.substring(0, currentText.length() - 1));
    }

    /**
     * Clearing the passcode after a short delay.
     */
    private void clearPasscodeDelayed() {
        // The Handler binds to the calling thread's looper, the UI thread here. The 300 ms delay
        // keeps the fourth digit visible before the field clears.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            passcodeText.setText("");

        }, 300);
    }

    private void showAddDeviceFailed() {
        passcodeLayout.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
        showErrorMessage(R.string.wp_addpasscode_failed);
        // Dropping the first PIN means both entries must be made again.
        resetEntry();
    }

    private void resetEntry() {
        firstPasscode = null;
        clearPasscodeDelayed();
    }

    private void addDevice() {
        AddDeviceService.addDevice(AccountUtil.getUser(), password, PasscodeUtil.getDeviceName(), new AddDeviceService.AddDeviceCallback() {
            @Override
            public void onResponse(String response) {
                if (StringHelper.isEmpty(response)) {
                    showAddDeviceFailed();
                    return;
                }
                AddDeviceResponse deviceResponse = JsonParser.parse(response, "AddDeviceResponse", AddDeviceResponse.class);
                if (deviceResponse.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                    try {
                        // On success the stored token is cleared, then the passcode user, passcode
                        // and device id are saved, and only then does the activity finish. An
                        // exception in any step shows the failure and restarts entry.
                        PreferenceUtils.remove("MyChart_TokenKey");
                        PasscodeUtil.setPasscodeUser(AccountUtil.getUser());
                        PasscodeUtil.savePasscode(PasscodeSettingActivity.this, firstPasscode);
                        PasscodeUtil.saveDeviceId(deviceResponse.getDeviceToken());
                        finishWithResult(true);
                    } catch (Exception e) {
                        showAddDeviceFailed();
                    }
                } else {
                    showAddDeviceFailed();
                }
            }

            @Override
            public void onError(ErrorInfo error) {
                // Transport errors go to handleError rather than the add-device failure path.
                handleError(error, true);
            }
        });
    }

    /**
     * Complete passcode set activity.
     */
    private void completeSetup() {
        // UPDATE saves locally with no server call.
        if (settingType == PasscodeSettingType.UPDATE) {
            PasscodeUtil.savePasscode(PasscodeSettingActivity.this, firstPasscode);
            finishWithResult(true);
        } else if (settingType == PasscodeSettingType.NEW) {
            // The keypad is hidden while the request runs, so no more digits can be entered.
            passcodeLayout.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);

            addDevice();
        } else {
            finishWithResult(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_passcode_set;
    }

    protected boolean isStandalone() {
        return true;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void displayData() {
    }

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected boolean restoreRetainedData(Object intentData) {
        return false;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so the fields are set before the base class builds
        // the screen. A missing type extra leaves settingType null, which completeSetup treats as
        // finishing without a result.
        Optional.ofNullable(getIntent()).ifPresent(intent -> {
            this.password = getIntent().getStringExtra(PASSWORD_KEY);
            this.settingType = (PasscodeSettingType) intent.getSerializableExtra(PASSCODE_SETTING_TYPE_KEY);
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isMenuEnabled() {
        return !isOnboarding;
    }

    public static Intent createNewIntent(Context context, boolean isOnboarding) {
        Intent newIntent = new Intent(context, PasscodeSettingActivity.class);
        newIntent.putExtra(PASSCODE_SETTING_TYPE_KEY, PasscodeSettingType.NEW);
        newIntent.putExtra("PostLoginMyChartActivity#isOnboarding", isOnboarding);
        return newIntent;
    }

    /**
     * Creates the intent to launch this activity with the given setting type and password.
     */
    public static Intent createIntent(Context context, PasscodeSettingType passcodeType, String password) {
        Intent intent = new Intent(context, PasscodeSettingActivity.class);
        intent.putExtra(PASSCODE_SETTING_TYPE_KEY, passcodeType);
        intent.putExtra(PASSWORD_KEY, password);
        return intent;
    }

    private void onDigitClicked(View v) {
        // Input stops at four digits. Taps during the 300 ms before the field clears are ignored.
        if (passcodeText.getText().toString().length() >= 4) {
            return;
        }
        // It is safe to do as we already limits the digit can only be entered via buttons, and these buttons are
        // covered in digitButtonLabels
        passcodeText.append(digitButtonLabels.getOrDefault(v.getId(), ""));
        String currentText = passcodeText.getText().toString();
        if (currentText.length() == 4) {
            if (firstPasscode == null) {
                // The first full entry is kept and the field cleared for the confirmation entry.
                firstPasscode = currentText;
                clearPasscodeDelayed();
                promptText.setText(R.string.wp_passcode_reenter);
                // Communicate the prompt message through speaker feedback
                AccessibilityUtil.announceWithTalkBack(this, R.string.wp_passcode_reenter);
            } else {
                if (firstPasscode.equals(currentText)) {
                    completeSetup();
                } else {
                    // A mismatch discards both entries and restarts from the first.
                    resetEntry();
                    promptText.setText(R.string.wp_passcode_unmatch);
                    // Communicate the prompt message through speaker feedback
                    AccessibilityUtil.announceWithTalkBack(this, R.string.wp_passcode_unmatch);
                }
            }
        } else {
            // The length check makes this run once per attempt, restoring the first prompt after a
            // mismatch message when the next attempt begins.
            if (firstPasscode == null && currentText.length() == 1) {
                // Reset prompt when one or more accidental inputs happened.
                promptText.setText(R.string.wp_passcode_set_description);
            }
        }
    }
}
