/*
 * Shows one file full-screen under a top bar with a close button and, depending on the application
 * type, a menu. Callers build the launch intent with makeIntent, and onCreate reads the URI and
 * MIME type back from it before handing them to FileView. The activity finishes before drawing
 * anything if either extra is missing, or if the intent asks to wait for login while the
 * application API reports the user as not fully authenticated. Each user interaction resets the
 * application's idle timer.
 */
package com.brivitra.patientengagement.core.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.brivitra.patientengagement.core.compat.getParcelableExtraCompat
import com.brivitra.patientengagement.core.component.ApplicationType
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.compose.bar.CoreTopBar
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.web.MimeType

class FileViewActivity : CoreActivity() {

    companion object {
        private const val EXTRA_FILE_URI = "FileViewActivity#FILE_URI"
        private const val EXTRA_FILE_MIME_TYPE = "FileViewActivity#FILE_MIME_TYPE"
        private const val EXTRA_IS_POST_LOGIN = "FileViewActivity#IS_POST_LOGIN"
        /**
         * isPostLogin defaults to true, the same default shouldFinishOnCreate uses when reading
         * the extra, so an intent without it is gated on authentication.
         */
        fun makeIntent(context: Context, fileUri: Uri, mimeType: String, isPostLogin: Boolean = true): Intent {
            return Intent(context, FileViewActivity::class.java).apply {
                putExtra(EXTRA_FILE_URI, fileUri)
                putExtra(EXTRA_FILE_MIME_TYPE, mimeType)
                putExtra(EXTRA_IS_POST_LOGIN, isPostLogin)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check runs before the extras are read, so an unauthenticated post-login launch
        // never sets any content.
        if (shouldFinishOnCreate) {
            finish()
            return
        }
        // A missing URI or MIME type ends the activity with no UI; `return finish()` compiles
        // because finish returns Unit.
        val fileUri = intent.getParcelableExtraCompat(EXTRA_FILE_URI, Uri::class.java)
            ?: return finish()
        val fileMimeType = intent.getStringExtra(EXTRA_FILE_MIME_TYPE)
            ?: return finish()
        setContent {
            ActivityContent(
                uri = fileUri,
                mimeType = fileMimeType
            )
        }
    }

    @Composable
    private fun ActivityContent(
        uri: Uri,
        mimeType: String
    ) {
        Scaffold(
            topBar = {
                CoreTopBar(
                    title = uri.lastPathSegment ?: "",
                    canExpand = false,
                    actions = {
                        val onClose = remember(this@FileViewActivity) {
                            { finish() }
                        }
                        CoreCloseIconButton(onClick = onClose)
                        if (shouldShowMenu) {
                            CoreBarMenu()
                        }
                    }
                )
            },
            modifier = with(SystemBarsUtils) {
                // The Scaffold passes false for start, top and end, while the file view below
                // passes false only for top.
                Modifier.addEdgeToEdgePadding(start = false, top = false, end = false)
            }
        ) { paddingValues ->
            FileView(
                uri = uri,
                fileType = MimeType.fromString(mimeType),
                modifier = with(SystemBarsUtils) {
                    Modifier.addEdgeToEdgePadding(top = false)
                }
                    .padding(paddingValues)
            )
        }
    }

    @Preview
    @Composable
    private fun ActivityContentPreview() {
        // The empty MIME type goes through MimeType.fromString just as a real one would.
        ActivityContent(
            uri = Uri.parse("file:///path/to/example/preview.file"),
            mimeType = ""
        )
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // With no application API, the idle timer is simply not touched.
        getApplicationApi()?.resetIdleTimer()
    }

    @VisibleForTesting
    internal val shouldShowMenu: Boolean
        get() {
            // Bedside never shows the menu, MyChart shows it only when fully authenticated (false
            // if the API is null), and any other result, including a null API, shows it.
            return when (getApplicationApi()?.getApplicationType()) {
                ApplicationType.Bedside -> false
                ApplicationType.MyChart -> getApplicationApi()?.isFullyAuthenticated() ?: false
                else -> true
            }
        }

    private val shouldFinishOnCreate: Boolean
        get() {
            val shouldWaitForAuth = intent.getBooleanExtra(EXTRA_IS_POST_LOGIN, true)
            // A null API yields false here, so the activity stays open; for example, post-login
            // true with isFullyAuthenticated false gives true && true, and it finishes.
            val isNotAuthenticated = getApplicationApi()?.let { !it.isFullyAuthenticated() } ?: false
            return shouldWaitForAuth && isNotAuthenticated
        }
}
