/*
 * Displays a local file in Compose. A PDF is opened through the content resolver, every page is
 * rendered to a bitmap, and the pages are listed in a scrolling column. Any other type, or a PDF
 * that cannot be opened or rendered, shows a centred notice with the URI's last path segment.
 * Rendering runs during composition but is remembered per URI and type, so it is redone only when
 * either changes.
 */
package com.brivitra.patientengagement.core.file

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.web.MimeType

/**
 * Shows a local file: a PDF as its rendered pages, any other type as a notice naming the file.
 */
@Composable
internal fun FileView(uri: Uri, fileType: MimeType, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on uri and fileType so a new file is rendered again; a non-PDF yields null without
    // touching the resolver.
    val pages = remember(uri, fileType) {
        if (fileType == MimeType.PDF) {
            renderPdfPages(
                try {
                    // An open failure, such as a missing file or a denied permission, becomes
                    // null, so the notice is shown instead of an exception.
                    context.contentResolver.openFileDescriptor(uri, "r")
                } catch (e: Exception) {
                    null
                }
            )
        } else null
    }
    // Null (not a PDF, or a failure) and a PDF with zero pages both fall back to the notice.
    if (pages.isNullOrEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            MyChartText(
                text = context.getString(R.string.wp_file_view_cannot_show, uri.lastPathSegment ?: ""),
                modifier = Modifier.padding(16.dp)
            )
        }
        return
    }
    LazyColumn(modifier = modifier.fillMaxSize()) {
        items(pages) { page ->
            Image(
                bitmap = page.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth().padding(8.dp)
            )
        }
    }
}

/**
 * Returns one bitmap per page in page order, or null when there is no descriptor or any step
 * throws.
 */
private fun renderPdfPages(descriptor: ParcelFileDescriptor?): List<Bitmap>? {
    descriptor ?: return null
    return try {
        // use closes the renderer, which owns the descriptor. Each page is closed before the next
        // one opens, because PdfRenderer allows only one open page at a time.
        PdfRenderer(descriptor).use { renderer ->
            (0 until renderer.pageCount).map { index ->
                renderer.openPage(index).use { page ->
                    Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
                        // Bitmaps are twice the page's size, so a 612x792 page becomes 1224x1584.
                        // They are filled white first because render draws onto the bitmap without
                        // a background.
                        it.eraseColor(AndroidColor.WHITE)
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Covers a constructor failure, where no renderer took ownership of the descriptor.
        descriptor.close()
        null
    }
}
