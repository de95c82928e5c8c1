package epic.mychart.android.library.webapp;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;

/**
 * The JavaScript bridge of a web workflow, exposed to its pages as {@code Android}: the page
 * answers the activity's element counts (findElement), reports its title, asks to close, hands
 * over paths (getUriPath), and asks whether downloads and Google Pay are supported. Calls from the
 * page arrive off the main thread and are handed to the activity's main thread.
 */
public class WebAppBridge {
    /** Told the page's title. */
    public interface TitleChangeListener {
        void onPageTitleChanged(String title);
    }

    /** Told whether the element the activity asked about is on the page. */
    public interface PageStateListener {
        void onElementFound();

        void onElementNotFound();
    }

    /** Told the page asked to close, or the path the page handed over. */
    public interface NavigationCallback {
        void onCloseRequested();

        void onPathReceived(String path);
    }

    private final Activity _activity;
    @Nullable
    private PageStateListener _pageStateListener;
    @Nullable
    private TitleChangeListener _titleChangeListener;
    @Nullable
    private NavigationCallback _navigationCallback;
    @Nullable
    private IGooglePayListener _googlePayListener;
    private boolean _downloadsSupported = false;

    public WebAppBridge(@NonNull Activity activity) {
        _activity = activity;
    }

    /** The listener of the next findElement answer. */
    public void setPageStateListener(@Nullable PageStateListener listener) {
        _pageStateListener = listener;
    }

    /** Whether the page may offer files for download. */
    public void setDownloadsSupported(boolean downloadsSupported) {
        _downloadsSupported = downloadsSupported;
    }

    public void setGooglePayListener(@Nullable IGooglePayListener listener) {
        _googlePayListener = listener;
    }

    public void setTitleChangeListener(@Nullable TitleChangeListener listener) {
        _titleChangeListener = listener;
    }

    public void setNavigationCallback(@Nullable NavigationCallback callback) {
        _navigationCallback = callback;
    }

    /** The page's answer to a count script: more than 0 means found. */
    @JavascriptInterface
    public void findElement(String count) {
        PageStateListener listener = _pageStateListener;
        if (listener == null) {
            return;
        }
        boolean found;
        try {
            found = Double.parseDouble(count.trim()) > 0;
        } catch (RuntimeException e) {
            found = false;
        }
        boolean present = found;
        _activity.runOnUiThread(() -> {
            if (present) {
                listener.onElementFound();
            } else {
                listener.onElementNotFound();
            }
        });
    }

    /** The page asks to close: the navigation callback decides, else the activity finishes. */
    @JavascriptInterface
    public void closeWindow() {
        _activity.runOnUiThread(() -> {
            if (_navigationCallback != null) {
                _navigationCallback.onCloseRequested();
            } else {
                _activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void getUriPath(String path) {
        _activity.runOnUiThread(() -> {
            if (_navigationCallback != null) {
                _navigationCallback.onPathReceived(path);
            }
        });
    }

    @JavascriptInterface
    public void setTitle(String title) {
        _activity.runOnUiThread(() -> {
            if (_titleChangeListener != null) {
                _titleChangeListener.onPageTitleChanged(title);
            }
        });
    }

    @JavascriptInterface
    public boolean supportsDownloads() {
        return _downloadsSupported;
    }

    /**
     * The page asks whether Google Pay can be offered. This build has no Google Pay client, so the
     * answer is no.
     */
    @JavascriptInterface
    public void checkGooglePaySupport() {
        _activity.runOnUiThread(() -> {
            if (_googlePayListener != null) {
                _googlePayListener.onGooglePaySupported(false);
            }
        });
    }
}
