/*
 * Shows a portal page in a WebView built in code. A manager object gets the lifecycle, navigation,
 * error and broadcast callbacks and supplies the feature's behaviour. The factory stores the args,
 * manager, title, button style and download-close flag in the arguments. onCreate restores the
 * manager or makes a default one, onCreateView builds the web view, spinner and JavaScript bridge,
 * and onViewCreated starts the session page load. Navigations pass through handleUrl. Closing from
 * the bar button or from the page goes through the manager's onWebViewWillClose before the session
 * is cleared and the host closes the fragment.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webview.CoreWebViewClient;
import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows a portal page, opened through the web session for the {@link MyChartWebArgs} it is given,
 * with a {@link MyChartWebViewFragmentManager} that adds the feature's own behaviour. Downloads and
 * back navigation are in MyChartWebViewFragment.kt.
 */
public class MyChartWebViewFragment extends Fragment implements IComponentFragment {
    public static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    private static final String KEY_MANAGER = "MyChartWebViewFragment.KEY_MANAGER";
    private static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    private static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    private static final String KEY_CLOSE_ON_DOWNLOAD_COMPLETE = "MyChartWebViewFragment.KEY_CLOSE_ON_DOWNLOAD_COMPLETE";

    /** The button the host's bar shows to leave the page. */
    public enum ButtonStyle {
        CLOSE
    }

    /** Told when an asynchronous step (such as the page's unload work) has finished. */
    public interface OnAsyncActionCompleteListener {
        void onActionComplete();
    }

    /**
     * newInstance sets this directly; otherwise onCreate restores it from the arguments. It is
     * never null after onCreate, because a default manager is made when none was stored.
     */
    protected MyChartWebViewFragmentManager _manager;
    protected WebView _webView;
    /**
     * Created in onCreateView and exposed to the page as Android; it holds this fragment only
     * weakly.
     */
    MyChartJavascriptInterface _javascriptInterface;
    CoreWebViewDownloadManager downloadManager;
    /**
     * While true, a finished page does not hide the loading view, so the spinner stays up during a
     * download.
     */
    boolean _isDownloadingFile = false;
    /**
     * Read from the arguments in onCreate; false when absent.
     */
    boolean closeOnDownloadComplete = false;
    /** The hosts the page may navigate to; others go to other apps. Empty until the page URL is known. */
    List<String> allowedHosts = new ArrayList<>();
    /** Whether the page was opened by a login token, which signs the web view in on its own. */
    boolean _loadedByLoginToken = false;
    /**
     * False until the first onPageFinished, then stays true. The manager receives it in
     * shouldOverrideAllowedPageLoad, so the first load can be told apart from later ones.
     */
    private boolean _isMainFrameLoaded = false;
    private View _loadingView;
    /**
     * Created only when the manager lists actions. Null means nothing was registered, which
     * onDestroy checks.
     */
    private BroadcastReceiver _broadcastReceiver;

    /**
     * Same as the five-argument factory, with closeOnDownloadComplete false.
     */
    public static MyChartWebViewFragment newInstance(@NonNull MyChartWebArgs args, @Nullable MyChartWebViewFragmentManager manager,
                                                     @Nullable String title, @NonNull ButtonStyle buttonStyle) {
        return newInstance(args, manager, title, buttonStyle, false);
    }

    /**
     * @param closeOnDownloadComplete whether the page closes (and signs out) once a file it offers has downloaded.
     */
    public static MyChartWebViewFragment newInstance(@NonNull MyChartWebArgs args, @Nullable MyChartWebViewFragmentManager manager,
                                                     @Nullable String title, @NonNull ButtonStyle buttonStyle, boolean closeOnDownloadComplete) {
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();
        // Everything goes into the arguments so a fragment recreated by the system can rebuild its
        // state. The manager is stored as a Parcelable for when the field below is lost.
        bundle.putParcelable(KEY_WEBVIEW_ARGS, args);
        bundle.putParcelable(KEY_MANAGER, manager);
        bundle.putString(KEY_TITLE, title);
        bundle.putSerializable(KEY_BUTTON_STYLE, buttonStyle);
        bundle.putBoolean(KEY_CLOSE_ON_DOWNLOAD_COMPLETE, closeOnDownloadComplete);
        fragment.setArguments(bundle);
        // Setting the field too means this fragment object uses the very instance passed in, not a
        // copy read back from the bundle.
        fragment._manager = manager;
        return fragment;
    }

    // Health links: what a subclass's own factory puts in the arguments.
    /**
     * Puts the manager, title and button style in a subclass's arguments, as newInstance does.
     * The fragment has one option: closeOnDownloadComplete; the second flag has none here.
     */
    protected static void addBasePropertiesToBundle(@NonNull Bundle bundle, @Nullable MyChartWebViewFragmentManager manager, @Nullable String title,
                                                    @NonNull ButtonStyle buttonStyle, boolean closeOnDownloadComplete, boolean unused) {
        // Writes the same keys as newInstance except the web args. If the caller's bundle lacks
        // KEY_WEBVIEW_ARGS, getWebArgs returns null and no page loads.
        bundle.putParcelable(KEY_MANAGER, manager);
        bundle.putString(KEY_TITLE, title);
        bundle.putSerializable(KEY_BUTTON_STYLE, buttonStyle);
        bundle.putBoolean(KEY_CLOSE_ON_DOWNLOAD_COMPLETE, closeOnDownloadComplete);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty bundle stands in for missing arguments, so the lookups below return null and
        // false.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        // Keeps the instance given to newInstance and reads the stored one only after recreation.
        if (_manager == null) {
            _manager = bundle.getParcelable(KEY_MANAGER);
        }
        // If newInstance got a null manager, the base manager is used.
        if (_manager == null) {
            _manager = new MyChartWebViewFragmentManager();
        }
        closeOnDownloadComplete = bundle.getBoolean(KEY_CLOSE_ON_DOWNLOAD_COMPLETE, false);
        // Without this, onOptionsItemSelected would not receive the home button.
        setHasOptionsMenu(true);

        // The manager picks which local broadcasts it hears. With an empty list, no receiver is
        // registered.
        List<String> actions = _manager.getBroadcastActionsToReceive();
        if (!actions.isEmpty()) {
            _broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the intent's action reaches the manager; its extras are not passed on.
                    _manager.onBroadcastReceived(MyChartWebViewFragment.this, intent.getAction());
                }
            };
            // Registered in onCreate and removed in onDestroy, so it spans the whole fragment, not
            // just its view.
            BroadcastManager.registerLocalReceiver(requireContext(), _broadcastReceiver, BroadcastGlobalsKt.intentFilterOf(actions));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        FrameLayout root = new FrameLayout(context);
        _webView = new WebView(context);
        // JavaScript must be on for evaluateJavascript and for the page to call the bridge.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.setWebViewClient(new MyChartWebViewClient());
        _webView.setWebChromeClient(new MyChartWebChromeClient(this));
        _javascriptInterface = new MyChartJavascriptInterface(this);
        // The page reaches the bridge as window.Android; its calls are posted back to the main
        // thread.
        _webView.addJavascriptInterface(_javascriptInterface, "Android");
        MyChartWebViewFragmentKt.initializeDownloadManager(this, context.getApplicationContext(), _webView);
        root.addView(_webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // An indeterminate spinner centred over the page. It starts visible and is hidden when a
        // page finishes, unless a download is under way.
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        _loadingView = progressBar;
        root.addView(_loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        // Called after the views exist, so the manager can reach them through the fragment's
        // getters.
        _manager.onCreateView(this);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // The title replaces the host activity's title.
        String title = bundle != null ? bundle.getString(KEY_TITLE) : null;
        if (title != null) {
            requireActivity().setTitle(title);
        }
        if (requireActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
            // Only the CLOSE style changes the bar: the up button shows a close icon and reaches
            // onOptionsItemSelected.
            if (actionBar != null && getButtonStyle() == ButtonStyle.CLOSE) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.wp_close);
            }
        }
        MyChartWebArgs args = getWebArgs();
        // Without web args, nothing loads and the spinner stays visible.
        if (args != null) {
            MyChartWebViewFragmentKt.loadWebSessionPage(this, args);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The close button takes the same path as the page's own close request.
            tryLogoutAndClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
        // The manager hears resume after the web view is running again, and pause below after it
        // is paused.
        _manager.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_webView != null) {
            _webView.onPause();
        }
        _manager.onPause(this);
    }

    @Override
    public void onDestroy() {
        // getContext is null once detached; unregistering is then skipped.
        if (_broadcastReceiver != null && getContext() != null) {
            BroadcastManager.unregisterReceiver(getContext(), _broadcastReceiver);
        }
        if (_webView != null) {
            _webView.destroy();
        }
        super.onDestroy();
    }

    @Nullable
    public MyChartWebArgs getWebArgs() {
        // Read from the arguments on each call, so the value survives recreation; null when
        // missing.
        return getArguments() != null ? getArguments().getParcelable(KEY_WEBVIEW_ARGS) : null;
    }

    @Nullable
    public ButtonStyle getButtonStyle() {
        // Cast back from the Serializable that the factories stored; null when missing.
        return getArguments() != null ? (ButtonStyle) getArguments().getSerializable(KEY_BUTTON_STYLE) : null;
    }

    @NonNull
    public MyChartWebViewFragmentManager getManager() {
        return _manager;
    }

    @Nullable
    public WebView getWebView() {
        return _webView;
    }

    @Nullable
    public PEOrganizationInfo getOrganization() {
        MyChartWebArgs args = getWebArgs();
        return args != null ? args.getOrganization() : null;
    }

    @Nullable
    public Uri getCurrentUrl() {
        // Null before the view exists or before any URL is loaded.
        String url = _webView != null ? _webView.getUrl() : null;
        return url != null ? Uri.parse(url) : null;
    }

    public void reload() {
        if (_webView != null) {
            _webView.reload();
        }
    }

    @Nullable
    public IComponentHost getComponentHost() {
        // When the activity is not an IComponentHost, close finishes the whole activity instead.
        return getActivity() instanceof IComponentHost ? (IComponentHost) getActivity() : null;
    }

    /** Runs a script in the page; the callback gets its JSON-encoded result. */
    public void runJavascript(@NonNull String script, @Nullable ValueCallback<String> callback) {
        // Does nothing before onCreateView, so the callback is then never called.
        if (_webView != null) {
            _webView.evaluateJavascript(script, callback);
        }
    }

    /** Called when a page finished loading. */
    public void onPageFinished(@Nullable String url) {
        // The URL is not passed on; the manager reads what it needs from the fragment.
        _manager.onPageFinished(this);
    }

    public void showLoadingView() {
        if (_loadingView != null) {
            _loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView() {
        if (_loadingView != null) {
            _loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the URL to another app.
     * @param closeAfterLaunch whether the page closes once the other app is started.
     */
    public void launchInExternalApp(@NonNull Uri uri, boolean closeAfterLaunch) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // No app handles it: the page stays as it is.
            return;
        }
        // Closes only after a successful launch. With no handler, the page neither leaves nor
        // closes.
        if (closeAfterLaunch) {
            tryLogoutAndClose();
        }
    }

    /** Lets the manager finish its work on the page first, then signs out and closes. */
    public void tryLogoutAndClose() {
        // The manager gets logoutAndClose as a callback and runs it once its own work is done.
        _manager.onWebViewWillClose(this, this::logoutAndClose);
    }

    /**
     * A page opened by a login token signed the shared web session in as itself, so that session
     * is cleared; then the page closes.
     */
    public void logoutAndClose() {
        // Only a page opened by a login token clears the shared session; other pages leave it
        // signed in.
        if (_loadedByLoginToken && getContext() != null) {
            WebSessionManager.clearCurrentSession(getContext());
        }
        close();
    }

    private void close() {
        // A component host removes just this fragment by its id; otherwise the whole activity
        // finishes.
        IComponentHost host = getComponentHost();
        if (host != null) {
            host.closeComponentFragment(getId());
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // IComponentFragment

    @Override
    public boolean shouldHandleWindowInsets() {
        return false;
    }

    @Override
    public void onRetainedConfigurationChange() {
    }

    @Override
    public boolean handleBackNavigation() {
        // Back is always reported as handled, so the host never pops the fragment itself;
        // tryGoBack does the navigation.
        MyChartWebViewFragmentKt.tryGoBack(this);
        return true;
    }

    @Override
    public void handleWindowInsets(@NonNull WindowInsetsCompat insets, @NonNull View view) {
    }

    /**
     * @return true when the web view must not load the URL: the manager handled it, the workflow
     * asked to close, or it belongs to another app.
     */
    boolean handleUrl(@NonNull String url) {
        // The order of checks matters. For example, a URL with moworkflow=CompleteAndClose in its
        // query ends the workflow even on an allowed host, unless the manager has already taken
        // the URL.
        Uri uri = Uri.parse(url);
        if (_manager.shouldOverrideAllowedPageLoad(this, uri, _isMainFrameLoaded)) {
            return true;
        }
        // isHierarchical guards getQueryParameter, which throws for opaque URIs such as mailto:
        // ones.
        if (uri.isHierarchical() && "completeandclose".equalsIgnoreCase(uri.getQueryParameter("moworkflow"))) {
            _manager.onWorkflowCompleteAndClose(this);
            return true;
        }
        // A URL that should not stay in the page is blocked either way. It opens in another app
        // only if the manager allows it, and the page stays open.
        if (WebUtil.applicationShouldHandleUrlWithAllowedHosts(url, allowedHosts != null ? allowedHosts : Collections.emptyList())) {
            if (_manager.allowLaunchOutsideApp()) {
                launchInExternalApp(uri, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Passes page events to the manager and sends navigation through handleUrl.
     */
    private class MyChartWebViewClient extends CoreWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (url != null) {
                _manager.onPageStarted(MyChartWebViewFragment.this, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Set by any finished page, error pages included, so every later load counts as after
            // the first.
            _isMainFrameLoaded = true;
            if (!_isDownloadingFile) {
                hideLoadingView();
            }
            MyChartWebViewFragment.this.onPageFinished(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only main-frame navigations are checked; iframe navigations always load.
            return request.isForMainFrame() && handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The older string overload carries no frame information, so every URL it gets is
            // checked.
            return handleUrl(url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only main-frame responses with status 400 or more reach the manager; failed images
            // or scripts in the page do not.
            if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                _manager.onHttpError(MyChartWebViewFragment.this);
            }
        }
    }
}
