/*
 * Draws the preferences screen as one lazy column. Each section adds a title item and then one
 * item for each enabled preference, each followed by a divider. PreferenceRow picks the control
 * from the preference's kind. Each control keeps its shown value in remembered state, starting
 * from the stored value. After an edit, the control shows whatever the preference's apply or
 * update method returns, not the raw input, so the stored outcome decides what stays on screen. A
 * preference matching none of the four kinds draws nothing.
 */
package epic.mychart.android.library.preferences

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.RadioButton
import androidx.compose.material.Switch
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.compose.MyChartText

/**
 * The preferences screen's list: each section's title, then its enabled preferences, each drawn by its kind
 * (switch, action row, text entry, choice of options). Title and summary are the preference's string resources
 * (`order`, `optionalValue`).
 */
object MyChartPreferencesView {
    @Composable
    fun renderPreferencesView(preferenceList: List<PreferenceSection>, modifier: Modifier) {
        LazyColumn(modifier = modifier.fillMaxWidth()) {
            preferenceList.forEach { section ->
                item { MyChartText(textResId = section.title, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp), ramp = FontRamp.H2) }
                // The filter runs on each composition, so a disabled preference gets no row and no
                // divider.
                items(section.preferences.filter { it.isEnabled }) { preference ->
                    PreferenceRow(preference)
                    Divider()
                }
            }
        }
    }

    @Composable
    private fun PreferenceRow(preference: BasePreference) {
        val context = LocalContext.current
        when (preference) {
            is PreferenceSetting -> {
                // Remembered state lives only while the item is composed. A row scrolled out of
                // the lazy column and back reads the stored value again.
                var checked by remember { mutableStateOf(preference.readStoredValue()) }
                // The whole row handles the toggle. The Switch has no click handler, so a tap
                // anywhere sets checked to applyValue's result.
                Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch) { checked = preference.applyValue(context, it) }
                    .padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Labels(preference, Modifier.weight(1f))
                    Switch(checked = checked, onCheckedChange = null)
                }
            }
            is ActionPreference -> Labels(preference, Modifier.fillMaxWidth().clickable { preference.performAction(context) }.padding(16.dp, 12.dp))
            is ServerPreference -> {
                // getValue throws while nothing is stored yet (see ServerPreference); the field then starts empty.
                var text by remember { mutableStateOf(runCatching { preference.getValue() }.getOrDefault("")) }
                // The labels and the text field sit in a column, so the field spans the row's
                // width under the title.
                Column(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
                    Labels(preference, Modifier)
                    TextField(value = text, onValueChange = { text = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { text = preference.applyUpdate(context, text) }))
                }
            }
            is PhonebookPreference -> {
                // The selection starts from the stored value and is compared by equality with each
                // option's value.
                var selected by remember { mutableStateOf(preference.getValue()) }
                Column(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
                    Labels(preference, Modifier)
                    // Each option is destructured into the label shown and the value stored.
                    preference.getOptions().forEach { (label, value) ->
                        Row(Modifier.fillMaxWidth().clickable { selected = preference.applyUpdate(context, value) }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = selected == value, onClick = { selected = preference.applyUpdate(context, value) })
                            MyChartText(text = label)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun Labels(preference: BasePreference, modifier: Modifier) {
        Column(modifier) {
            // The preference's order field is used as the string resource for its title.
            MyChartText(textResId = preference.order)
            // When optionalValue is null, no summary line is drawn.
            preference.optionalValue?.let { MyChartText(textResId = it, ramp = FontRamp.Subtle) }
        }
    }
}
