/*
 * Launches FileViewActivity under Robolectric, once with a real cache file and once without the
 * file extra. The first test checks three things: the title bar shows the file name, the body
 * shows the cannot-be-shown message for a plain-text file, and the close button finishes the
 * activity. The second test checks that the activity finishes on its own when no file is given.
 */
package com.brivitra.patientengagement.core.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileViewActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun showsTheFileUnderItsTitleBarAndClosesOnTheCloseButton() {
        val file = File(context.cacheDir, "visit-summary.txt").apply { writeText("Summary") }
        val intent = FileViewActivity.makeIntent(context, Uri.fromFile(file), "text/plain", isPostLogin = false)
        ActivityScenario.launch<FileViewActivity>(intent).use { scenario ->
            compose.onNodeWithText("visit-summary.txt").assertIsDisplayed()
            // A text/plain file is not rendered on this screen; instead it shows this fallback
            // message built from the file name.
            compose.onNodeWithText("visit-summary.txt can't be shown here.").assertIsDisplayed()
            compose.onNodeWithContentDescription("Close").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun closesWhenTheFileExtraIsMissing() {
        // Only the post-login extra is set, so the activity starts with no file extra and must
        // finish during setup.
        val intent = Intent(context, FileViewActivity::class.java).putExtra("FileViewActivity#IS_POST_LOGIN", false)
        assertTrue(Robolectric.buildActivity(FileViewActivity::class.java, intent).setup().get().isFinishing)
    }
}
