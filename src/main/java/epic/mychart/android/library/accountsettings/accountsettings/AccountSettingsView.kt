/*
 * Shows a scrolling account settings screen as a fragment-like view component, built from groups
 * and items supplied by AccountSettingsViewModel. The view model is created lazily on first use
 * and is then read by both the lifecycle callbacks and the composables. onResume, and two local
 * broadcast receivers registered in onCreate and removed in onDestroy, ask it to reload or refresh
 * its groups. The composables then redraw the groups from the model's state values. Clicks on an
 * item go back into that item's performAction with this view, which can start child screens
 * through launchForResult.
 */
package epic.mychart.android.library.accountsettings.accountsettings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.ComposableViewComponent
import com.brivitra.patientengagement.core.compose.MyChartCard
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.MyChartToggleSwitch
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.settings.ButtonSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.BaseSettingsItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.PushNotificationSettingItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.SettingsGroup
import epic.mychart.android.library.accountsettings.accountsettings.settings.ToggleSettingItem
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * Screen that lists the user's account settings in groups.
 */
class AccountSettingsView : ComposableViewComponent() {
    /**
     * Set from outside through setShouldRefresh and cleared in onResume, so each true value causes
     * at most one full reload, on the next resume.
     */
    private var shouldRefresh: Boolean = false
    /**
     * Holds one callback at a time. A second launchForResult before the first result arrives
     * replaces it, so only the latest caller receives a result.
     */
    private var resultListener: ((ActivityResult) -> Unit)? = null
    /**
     * Deferred because createViewModel calls requireContext(), which only works once the view is
     * attached. The model is built on the first getViewModel call and reused after that.
     */
    private val viewModelLazy: Lazy<AccountSettingsViewModel> = lazy { createViewModel() }

    private fun createViewModel(): AccountSettingsViewModel = AccountSettingsViewModel(false, requireContext())
    private fun getViewModel(): AccountSettingsViewModel = viewModelLazy.value

    /**
     * Takes effect only at the next onResume, which does the reload.
     */
    fun setShouldRefresh(shouldRefresh: Boolean) {
        this.shouldRefresh = shouldRefresh
    }

    /**
     * Registered as a property initializer so registration happens when the object is constructed,
     * before it is created, as the activity result API requires. Each result is routed through
     * onActivityResult to whichever listener is stored at that moment.
     */
    private val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onActivityResult(it)
    }

    private fun onActivityResult(result: ActivityResult) {
        // A result that arrives while no listener has been set is dropped.
        resultListener?.invoke(result)
    }

    /**
     * The listener is stored before launching, so it is in place when the result callback runs.
     */
    fun launchForResult(intent: Intent, listener: ((ActivityResult) -> Unit)) {
        resultListener = listener
        activityLauncher.launch(intent)
    }

    @Composable
    override fun ComposableContent(toolbarHeight: Float) {
        renderContent(viewModel = getViewModel(), toolbarHeight = toolbarHeight)
    }

    @Composable
    override fun getTitle(): String {
        return BaseFeatureType.ACCOUNT_SETTINGS.getName(LocalContext.current)
    }

    /**
     * Both receivers listen for local broadcasts under fixed action strings. They stay registered
     * until onDestroy, so broadcasts received while the screen is in the background still reach
     * the view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BroadcastManager.registerLocalReceiver(requireContext(), pushNotificationReceiver, "epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE")
        BroadcastManager.registerLocalReceiver(requireContext(), refreshAccountSettingsReceiver, "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_REFRESH_ACCOUNT_SETTINGS")
    }

    /**
     * Unregisters the same two receiver instances that onCreate registered.
     */
    override fun onDestroy() {
        super.onDestroy()

        BroadcastManager.unregisterReceiver(requireContext(), pushNotificationReceiver)
        BroadcastManager.unregisterReceiver(requireContext(), refreshAccountSettingsReceiver)
    }

    override fun onResume() {
        super.onResume()

        // A pending refresh request does a full reload, and the flag is cleared first so the
        // reload is not repeated on later resumes.
        if (shouldRefresh) {
            shouldRefresh = false
            getViewModel().reload(context = requireContext())
        }
        // Runs on every resume, whether or not a reload happened, so group state is rebuilt each
        // time the screen comes back into view.
        getViewModel().refreshGroups(context = requireContext())
    }

    /**
     * Handles the push registration result. It shows a failure toast and passes the intent to
     * every push notification item in every group.
     */
    private val pushNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The toast appears only when the result extra is present and false. If the extra is
            // missing, the getBooleanExtra default is not used, so no toast is shown.
            if (intent.hasExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT")) {
                if (intent.getBooleanExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", false) == false) {
                    Toast.makeText(context, R.string.wp_account_settings_push_registration_failed_message, Toast.LENGTH_SHORT).show()
                }
            }

            // Items are forwarded the intent whether or not the result extra exists, so each push
            // item decides for itself how to read it.
            for (group in getViewModel().groups) {
                for (entry in group.settings) {
                    if (entry is PushNotificationSettingItem) {
                        entry.onRegistrationResult(requireContext(), intent)
                    }
                }
            }
        }
    }

    /**
     * Any broadcast with this action triggers a full reload, and the intent's extras are ignored.
     */
    private val refreshAccountSettingsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getViewModel().reload(context = context)
        }
    }

    /**
     * Hides the close button for this screen.
     */
    override fun shouldShowCloseButton(): Boolean {
        return false
    }

    /**
     * Shows the user's info in the navigation bar for this screen.
     */
    override fun shouldShowUserInfoInNavBar(): Boolean {
        return true
    }

    @Composable
    fun renderContent(viewModel: AccountSettingsViewModel, toolbarHeight: Float) {
        // Full screen content
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(
                    Color(
                        PEThemeProvider
                            .getCurrentTheme()
                            .getBrandedColor(
                                LocalContext.current,
                                IPETheme.BrandedColor.BACKGROUND_COLOR
                            )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Scroll container
            Column(
                modifier = Modifier
                    .padding(
                        start = 12.dp,
                        top = 8.dp,
                        bottom = 8.dp,
                        end = 12.dp
                    )
                    .verticalScroll(
                        expandBasedOnColumn()
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // toolbarHeight is taken as dp and placed before the groups.
                Spacer(modifier = Modifier.height(toolbarHeight.dp))
                // Render items
                if (viewModel.loadingComplete.value) {
                    // Counts only the groups that are actually drawn, so the 28dp gap goes between
                    // visible groups. For example, with groups A (hidden), B and C, B gets no gap
                    // and C gets one.
                    var groupCount = 0
                    // Render settings
                    for (group in viewModel.groups) {
                        // A group is drawn if the model's preview flag is set or if the group
                        // reports at least one enabled state.
                        if ((viewModel.preview || group.anyEnabledState.value)) {
                            if (groupCount > 0) {
                                // Space between visible groups
                                Spacer(modifier = Modifier.height(28.dp))
                            }
                            renderGroup(viewModel = viewModel, group = group)
                            groupCount++
                        }
                    }
                }
                // Bottom padding after the last group, added even while loading is incomplete.
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Any one of the four loading flags shows the overlay. It is declared after the scroll
            // column, so it draws on top of the content.
            if (viewModel.refreshing.value ||
                viewModel.preferencesLoading.value ||
                viewModel.twoFactorLoading.value ||
                viewModel.devicesLoading.value) {
                // Fills the whole screen with black at 30% alpha, which dims the content behind
                // the centered spinner.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0f, 0f, 0f, 0.3f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = Color(
                            PEThemeProvider
                                .getCurrentTheme()
                                .getBrandedColor(
                                    LocalContext.current,
                                    IPETheme.BrandedColor.TINT_COLOR
                                )
                        )
                    )
                }
            }
        }
    }

    /**
     * Draws a group's header, then an optional summary line, then a card that holds the group's
     * visible items.
     */
    @Composable
    private fun renderGroup(viewModel: AccountSettingsViewModel, group: SettingsGroup) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            MyChartText(
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // Marks the section title as a heading for accessibility navigation, without
                    // merging in child semantics.
                    heading()
                },
                textResId = group.sectionId,
                ramp = FontRamp.H3
            )

            // Copied to a local value so the null check smart-casts to the segments passed below.
            val selectedItems = group.selectedItems
            if (selectedItems != null) {
                // The summary is clickable only when the group has an onChanged handler. That
                // handler gets the view model and this view so it can act on the screen.
                MyChartText(
                    modifier = Modifier.clickable(
                        enabled = group.onChanged != null,
                        onClick = {
                            group.onChanged?.invoke(viewModel, this@AccountSettingsView)
                        }
                    ),
                    segments = selectedItems
                )
            }
            // The 12dp top padding separates the card from the header and summary above it.
            MyChartCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 0.dp,
                        top = 12.dp,
                        bottom = 0.dp,
                        end = 0.dp
                    ),
                draggable = false
            ) {
                renderGroupItems(viewModel, group)
            }
        }
    }

    /**
     * Lays out a group's visible items inside the card, with a divider between them.
     */
    @Composable
    private fun renderGroupItems(viewModel: AccountSettingsViewModel, group: SettingsGroup) {
        Column(
            modifier = Modifier.padding(
                start = 12.dp,
                top = 8.dp,
                bottom = 8.dp,
                end = 12.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Counts visible items so a divider is drawn only before the second and later ones,
            // never above the first item or below the last.
            var itemCount = 0
            for (item in group.settings) {
                if ((viewModel.preview || item.enabledState.value)) {
                    if (itemCount > 0) {
                        // The divider is a 1dp light gray line with 8dp of space above and below
                        // it.
                        Box(
                            modifier = Modifier.padding(
                                top = 8.dp,
                                bottom = 8.dp
                            ),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Spacer(
                                modifier = Modifier
                                    .height(1.dp)
                                    .background(Color.LightGray)
                                    .fillMaxWidth()
                            )
                        }
                    }
                    renderEntry(item)
                    itemCount++
                }
            }
        }
    }

    /**
     * Builds one tappable row: text on the left and a detail column on the right whose content
     * depends on the item type.
     */
    @Composable
    private fun renderEntry(entry: BaseSettingsItem) {
        // Remembered so the same interaction source feeds both the click handling and the ripple
        // indication across recompositions.
        val interactionSource = remember { MutableInteractionSource() }

        // Title-only rows center their content vertically. Rows with empty text or a subtitle
        // align to the top so the extra lines flow downward.
        val verticalAlignment: Alignment.Vertical = if (entry.subtitleState.value == null &&
            entry.emptyState.value == null) {
                Alignment.CenterVertically
            } else {
                Alignment.Top
            }

        val acceptsInput = entry is ToggleSettingItem
        // The click label is set only for toggles whose inline switch state is false. In that case
        // renderToggleDetail draws the on/off text and an arrow rather than an inline switch.
        // Other entries get the platform's default label.
        val accessibilityLabel: String? = if (acceptsInput && (entry as ToggleSettingItem).inlineSwitchState.value == false) {
            stringResource(R.string.wp_account_settings_toggle_new_page_ax_android)
        } else {
            null
        }

        // The theme tint is used as the row's ripple color.
        val progressColor = Color(
            PEThemeProvider
                .getCurrentTheme()
                .getBrandedColor(
                    LocalContext.current,
                    IPETheme.BrandedColor.TINT_COLOR
                )
        )

        // The click sets no indication of its own. The ripple comes from the separate indication
        // modifier that shares the interaction source. IntrinsicSize.Max lets the right-hand
        // column use fillMaxHeight to match the text column's height, and rows are at least 52dp
        // tall.
        var modifier = Modifier
            .height(IntrinsicSize.Max)
            .heightIn(min = 52.dp)
            .padding(top = 6.dp, bottom = 6.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = accessibilityLabel,
                onClick = {
                    entry.performAction(view = this)
                }
            )
            .indication(
                interactionSource = interactionSource,
                indication = ripple(
                    color = progressColor
                )
            )
            .semantics(mergeDescendants = true) { }

        // Toggles also expose an on/off state to accessibility, read from settingEnabledState, and
        // they call the same performAction as a plain click.
        if (entry is ToggleSettingItem) {
            modifier = modifier.toggleable(
                value = entry.settingEnabledState.value,
                enabled = true,
                onValueChange = {
                    entry.performAction(this)
                }
            )
        }

        // Replaces the semantics of the row's children with one description, so a screen reader
        // reads the whole row as a single node.
        modifier = modifier.clearAndSetSemantics {
            contentDescription = this@AccountSettingsView.createContentDescription(entry, requireContext())
        }

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = verticalAlignment
        ) {
            // Weight 1 gives the text column all the width the detail column does not need.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                MyChartText(
                    text = entry.titleState.value,
                    ramp = FontRamp.Body
                )

                // Read into a local value so it can be smart-cast. This text is drawn bold, above
                // the subtitle.
                val emptyText = entry.emptyState.value
                if (emptyText != null) {
                    MyChartText(
                        modifier = Modifier.padding(top = 8.dp),
                        segments = listOf(MyChartTextSegment(
                            text = emptyText,
                            fontRamp = FontRamp.Subtle,
                            attributes = listOf(
                                MyChartTextSegmentAttribute.BOLD
                            )
                        ))
                    )
                }
                val subtitleText = entry.subtitleState.value
                if (subtitleText != null) {
                    MyChartText(
                        modifier = Modifier.padding(top = 8.dp),
                        text = subtitleText,
                        ramp = FontRamp.Subtle
                    )
                }
            }

            // The detail column fills the row's height and is at least 48dp wide. Weighted spacers
            // inside it can then position the arrow or switch vertically.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(
                        start = 16.dp,
                        end = 4.dp,
                        top = 0.dp,
                        bottom = 0.dp
                    )
                    .defaultMinSize(minWidth = 48.dp),
                horizontalAlignment = Alignment.End
            ) {
                // Button items show an arrow and toggle items show their state. Any other item
                // type leaves the column empty.
                if (entry is ButtonSetting) {
                    renderButtonDetail()
                } else if (entry is ToggleSettingItem) {
                    renderToggleDetail(entry)
                }
            }
        }
    }

    /**
     * Builds the spoken text as title, then the on/off state for toggles, then the empty text,
     * then the subtitle, each on its own line. For example, a toggle titled "Email" that is on,
     * with a subtitle, gives "Email", the on string and the subtitle on three lines.
     */
    private fun createContentDescription(entry: BaseSettingsItem, context: Context): String {
        val sb = StringBuilder()
        sb.append(entry.titleState.value)

        // The toggle state always comes from settingEnabledState, whether the row shows an inline
        // switch or on/off text.
        if (entry is ToggleSettingItem) {
            sb.append("\n")
                .append(
                    context.getString(
                        if (entry.settingEnabledState.value) {
                            R.string.wp_account_settings_toggle_on_ax
                        } else {
                            R.string.wp_account_settings_toggle_off_ax
                        }
                    )
                )
        }

        // Empty text and subtitle come in the same order as they are drawn, and each is skipped
        // when null.
        val emptyText = entry.emptyState.value
        if (emptyText != null) {
            sb.append("\n")
                .append(emptyText)
        }

        val subtitleText = entry.subtitleState.value
        if (subtitleText != null) {
            sb.append("\n")
                .append(subtitleText)
        }

        return sb.toString()
    }

    /**
     * Equal-weight spacers above and below place the gray arrow in the vertical middle of the row.
     */
    @Composable
    private fun ColumnScope.renderButtonDetail() {
        Spacer(modifier = Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.arrowrightsmall),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            colorFilter = ColorFilter.tint(Color.Gray)
        )
        Spacer(modifier = Modifier.weight(1f))
    }

    @Composable
    private fun ColumnScope.renderToggleDetail(entry: ToggleSettingItem) {
        // When the inline switch state is true an inline switch is shown. The spacer above it is added
        // only for title-only rows, which centers the switch, while rows with extra text keep it
        // at the top.
        if (entry.inlineSwitchState.value) {
            // Inline switch
            if (entry.subtitleState.value == null && entry.emptyState.value == null) {
                Spacer(modifier = Modifier.weight(1f))
            }
            // The switch gets only the current value, so taps reach the item through the row's
            // click and toggleable handlers.
            MyChartToggleSwitch(
                context = LocalContext.current,
                active = entry.settingEnabledState.value,
                theme = PEThemeProvider.getCurrentTheme()
            )
            Spacer(modifier = Modifier.weight(1f))
        } else {
            // Current on/off state followed by a navigation arrow
            if (entry.settingEnabledState.value) {
                // In the on state, a white checkmark sits on a circle in the positive theme color,
                // next to bold "on" text in that same color.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Image(
                        painter = painterResource(R.drawable.wp_checkmark),
                        contentDescription = null,
                        modifier = Modifier
                            .size(28.dp)
                            .padding(4.dp)
                            .background(
                                Color(
                                    PEThemeProvider
                                        .getCurrentTheme()
                                        .getBrandedColor(
                                            LocalContext.current,
                                            IPETheme.BrandedColor.POSITIVE_SEMANTIC_COLOR
                                        )
                                ),
                                CircleShape
                            ),
                        colorFilter = ColorFilter.tint(Color.White)
                    )

                    MyChartText(
                        segments = listOf(MyChartTextSegment(
                            text = LocalContext.current.getString(R.string.wp_account_settings_toggle_on),
                            fontRamp = FontRamp.Subtle,
                            attributes = listOf(
                                MyChartTextSegmentAttribute.BOLD
                            ),
                            overrideColor = PEThemeProvider
                                .getCurrentTheme()
                                .getBrandedColor(
                                    LocalContext.current,
                                    IPETheme.BrandedColor.POSITIVE_SEMANTIC_COLOR
                                )
                        ))
                    )
                }
            } else {
                // The off state shows plain subtle text with no icon.
                MyChartText(
                    textResId = R.string.wp_account_settings_toggle_off,
                    ramp = FontRamp.Subtle
                )
            }
            // These spacers center the arrow in the space left below the on/off text.
            Spacer(modifier = Modifier.weight(1f))
            Image(
                painter = painterResource(R.drawable.arrowrightsmall),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                colorFilter = ColorFilter.tint(Color.Gray)
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }

    /**
     * Each factory builds a new view instance, sets its arguments, and wraps it in a host activity
     * intent through ComponentActivity.makeIntent.
     */
    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent {
            // Passing null leaves the argument bundle empty.
            return createIntentWithPassword(context, null)
        }

        @JvmStatic
        fun createPasscodeIntent(context: Context): Intent {
            // Sets only the open-passcode flag to true, with no password argument.
            val view = AccountSettingsView()
            view.setArguments(Bundle().apply {
                putBoolean("EXTRA_OPEN_PASSCODE_IMMEDIATELY", true)
            })
            return ComponentActivity.makeIntent(context, view)
        }

        /**
         * The password key is added only when a value is given. A null password gives the same
         * empty bundle as createIntent.
         */
        fun createIntentWithPassword(context: Context, verifiedPassword: String?): Intent {
            val view = AccountSettingsView()
            view.setArguments(Bundle().apply {
                if (verifiedPassword != null) {
                    putString("EXTRA_VERIFIED_PASSWORD", verifiedPassword)
                }
            })
            return ComponentActivity.makeIntent(context, view)
        }
    }
}
