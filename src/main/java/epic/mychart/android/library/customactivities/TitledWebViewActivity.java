package epic.mychart.android.library.customactivities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webview.CoreWebViewClient;
import com.google.android.material.appbar.AppBarLayout;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PhonebookError;

/**
 * The base of the SDK's titled web workflows: a web view under a tool bar, with the workflow's
 * options (continue later, log out, print) in the menu. The intent gives the title, the page URL
 * and the menu's options; the subclass's hooks follow the page's loading and the user's choices.
 * The member names are those the subclasses use.
 */
public abstract class TitledWebViewActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    public static final String EXTRA_TITLE = "TitledWebViewActivity.EXTRA_TITLE";
    public static final String EXTRA_URL = "TitledWebViewActivity.EXTRA_URL";
    public static final String EXTRA_MENU_OPTIONS = "TitledWebViewActivity.EXTRA_MENU_OPTIONS";

    /** The menu offers log out (onLogout). */
    public static final int MENU_LOGOUT = 1;
    /** The menu offers continue later (onContinueLater) and log out (onLogout). */
    public static final int MENU_CONTINUE_LATER = 2;

    private static final int MENU_ITEM_CONTINUE_LATER = 1;
    private static final int MENU_ITEM_LOGOUT = 2;
    private static final int MENU_ITEM_PRINT = 3;

    /** The web view. */
    protected WebView webView;
    /** The URL the web view opens. */
    protected String pageUrl;
    /** The data to post to the URL (an SSO login), or null to load it. */
    protected String ssoPostData;
    /** The hosts the pages may go to; null allows any web page. */
    protected List<String> allowedHosts;
    /** Whether the workflow ended in success (the result it gives). */
    protected boolean workflowSucceeded = false;
    /** Whether a page has finished loading. */
    protected boolean pageFinished = false;
    /** The menu's options: 0, {@link #MENU_LOGOUT} or {@link #MENU_CONTINUE_LATER}. */
    protected int menuOptions = 0;
    private boolean _printingSupported = false;

    /** The layout, which holds wp_web_view_container and may hold an AppBarLayout with the tool bar wp_sudo_action_bar. */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setUpViews();
        readIntent(getIntent());
        loadPage();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });
    }

    /** Reads the intent: the title, the page URL and the menu's options. */
    protected void readIntent(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        pageUrl = intent.getStringExtra(EXTRA_URL);
        menuOptions = intent.getIntExtra(EXTRA_MENU_OPTIONS, 0);
    }

    /** Sets up the views: the tool bar, the app bar and the web view in its container. */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setUpViews() {
        Toolbar toolbar = findViewById(R.id.wp_sudo_action_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (toolbar != null && toolbar.getParent() instanceof AppBarLayout) {
            ((AppBarLayout) toolbar.getParent()).addOnOffsetChangedListener(this);
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new CoreWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TitledWebViewActivity.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TitledWebViewActivity.this.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request.isForMainFrame() && TitledWebViewActivity.this.shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return TitledWebViewActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                TitledWebViewActivity.this.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    TitledWebViewActivity.this.onReceivedHttpError(view, request, errorResponse);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                TitledWebViewActivity.this.onProgressChanged(view, newProgress);
            }
        });
        ViewGroup container = findViewById(R.id.wp_web_view_container);
        container.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Opens the URL in the web view: posts the SSO data when there is some, else loads it. Nothing without a URL. */
    protected void loadPage() {
        if (pageUrl == null) {
            return;
        }
        if (ssoPostData != null) {
            webView.postUrl(pageUrl, ssoPostData.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(pageUrl, HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
        }
    }

    /** Back: the web view's history, else the workflow closes. @return true when handled. */
    public boolean onBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
        return true;
    }

    /** The user chose to continue later. */
    protected void onContinueLater() {
        finish();
    }

    /** The user chose to log out. */
    protected void onLogout() {
        finish();
    }

    /** The page cannot be shown: the workflow says so and closes. */
    protected void onPageCannotBeShown() {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        finish();
    }

    /** Whether the menu is offered now. */
    protected boolean isMenuAvailable() {
        return true;
    }

    /** Whether the pages may be printed (from the menu). */
    protected void setPrintingSupported(boolean printingSupported) {
        _printingSupported = printingSupported;
        invalidateOptionsMenu();
    }

    /** A server error: the workflow says so, and closes when asked to. */
    protected void onServerError(PhonebookError error, boolean finish) {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        if (finish) {
            finish();
        }
    }

    /**
     * The server could not be reached.
     * @param finish whether the workflow closes.
     * @param retry whether the page is loaded again instead.
     */
    protected void onServerUnreachable(boolean finish, PhonebookError error, boolean retry) {
        if (retry && webView != null) {
            webView.reload();
            return;
        }
        onServerError(error, finish);
    }

    /** The user declined a download the page offered: the page stays as it is. */
    protected void onDownloadDeclined() {
    }

    /** A page started loading. */
    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    /** A page finished loading. */
    protected void onPageFinished(WebView view, String url) {
        pageFinished = true;
    }

    /** The page's loading progress (0 to 100). */
    protected void onProgressChanged(WebView view, int newProgress) {
    }

    /** A page failed to load. */
    protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onPageCannotBeShown();
    }

    /** The main page answered an HTTP error. */
    protected void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        onPageCannotBeShown();
    }

    /**
     * A page asks to navigate to the URL. URLs outside the allowed hosts, or of other schemes, are
     * handed to other apps. @return true when the web view must not load it.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !WebUtil.applicationShouldHandleUrlWithAllowedHosts(url, allowedHosts != null ? allowedHosts : Collections.emptyList())) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // No app handles it: the page stays as it is.
        }
        return true;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuOptions == MENU_CONTINUE_LATER) {
            menu.add(Menu.NONE, MENU_ITEM_CONTINUE_LATER, Menu.NONE, R.string.wp_web_view_continue_later);
        }
        if (menuOptions == MENU_CONTINUE_LATER || menuOptions == MENU_LOGOUT) {
            menu.add(Menu.NONE, MENU_ITEM_LOGOUT, Menu.NONE, R.string.wp_web_view_logout);
        }
        if (_printingSupported) {
            menu.add(Menu.NONE, MENU_ITEM_PRINT, Menu.NONE, R.string.wp_web_view_print);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean enabled = isMenuAvailable();
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_CONTINUE_LATER:
                onContinueLater();
                return true;
            case MENU_ITEM_LOGOUT:
                onLogout();
                return true;
            case MENU_ITEM_PRINT:
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                printManager.print(String.valueOf(getTitle()), webView.createPrintDocumentAdapter(String.valueOf(getTitle())), null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
