/*
 * Shows a PDF as a scrolling column of page images drawn with the platform PdfRenderer.
 * createIntent writes the bytes into a documents folder in the app's cache and passes only the
 * file's path, along with the title, the screenshot-blocking switch and the delete-on-close
 * switch. onCreate reads that file and renders every page up front. onDestroy closes the renderer
 * and, when asked to and the screen is really closing, deletes the file.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import epic.mychart.android.library.R;

/**
 * Shows a PDF document page by page (Android's PdfRenderer). The document is handed over as a file
 * in the app's cache, written by {@link #createIntent}.
 */
public class PdfViewerActivity extends AppCompatActivity {
    private static final String EXTRA_FILE = "PdfViewerActivity.EXTRA_FILE";
    private static final String EXTRA_TITLE = "PdfViewerActivity.EXTRA_TITLE";
    private static final String EXTRA_SECURE = "PdfViewerActivity.EXTRA_SECURE";
    private static final String EXTRA_DELETE_ON_CLOSE = "PdfViewerActivity.EXTRA_DELETE_ON_CLOSE";

    /**
     * Kept open for the whole life of the screen so onDestroy can close it, and it stays null when
     * opening the document failed.
     */
    @Nullable
    private PdfRenderer _renderer;

    /**
     * @param isSecure whether the document's screen is kept out of screenshots and the recent-apps view.
     * @param deleteOnClose whether the document's file is deleted when the viewer closes.
     * @param fileName the file's name; blank gives "document.pdf".
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @Nullable byte[] data, @Nullable String title,
                                      boolean isSecure, boolean deleteOnClose, @Nullable String fileName) {
        Intent intent = new Intent(context, PdfViewerActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SECURE, isSecure)
                .putExtra(EXTRA_DELETE_ON_CLOSE, deleteOnClose);
        if (data != null) {
            File dir = new File(context.getCacheDir(), "documents");
            // Only the last part of the name is kept, so "a/b/report.pdf" is written as
            // documents/report.pdf. A second document with the same name overwrites the first.
            File file = new File(dir, fileName == null || fileName.trim().isEmpty() ? "document.pdf" : new File(fileName).getName());
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                // The path is added only after a successful write. When the data is null or the
                // write fails, the extra is missing, and onCreate then shows the load-failure
                // message and closes.
                intent.putExtra(EXTRA_FILE, file.getAbsolutePath());
            } catch (IOException ignored) {
                // Without its file the viewer says the document cannot be shown.
            }
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_SECURE, false)) {
            // Set before any content is shown, so no frame of the document appears without the
            // protection.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);

        String path = getIntent().getStringExtra(EXTRA_FILE);
        try {
            if (path == null) {
                throw new IOException("No document");
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                // If the renderer cannot be built, the descriptor is closed here because nothing
                // else holds it. Once the renderer exists, it holds the descriptor.
                _renderer = new PdfRenderer(descriptor);
            } catch (IOException | RuntimeException e) {
                descriptor.close();
                throw e;
            }
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < _renderer.getPageCount(); i++) {
                // Each page is closed before the next one opens, because PdfRenderer allows only
                // one open page at a time.
                try (PdfRenderer.Page page = _renderer.openPage(i)) {
                    // Each page is scaled to the screen width and keeps its aspect ratio. A 612 by
                    // 792 page on a 1080 pixel screen gives 1080 * 792 / 612 = 1397 pixels high
                    // after integer division, and the Math.max calls keep both the divisor and the
                    // height at least 1.
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                    // Pages with no background would otherwise render onto a transparent bitmap.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.wp_pdf_viewer_load_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_renderer != null) {
            _renderer.close();
        }
        String path = getIntent().getStringExtra(EXTRA_FILE);
        // Deleting only when the activity is finishing keeps the file through a configuration
        // change, because the recreated activity reads the same path from its intent.
        if (isFinishing() && path != null && getIntent().getBooleanExtra(EXTRA_DELETE_ON_CLOSE, false)) {
            //noinspection ResultOfMethodCallIgnored
            new File(path).delete();
        }
    }
}
