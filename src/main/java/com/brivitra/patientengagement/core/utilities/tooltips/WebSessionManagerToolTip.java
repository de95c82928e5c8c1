/*
 * Supplies a draggable debug panel for the web session manager. getToolView builds one
 * WebSessionManagerToolTipView on its first call and returns that view afterward, and the view
 * inflates its layout in its constructor. onSetUpLayout runs when the tooltip manager attaches the
 * view; it wires five buttons to debug hooks and starts a Handler loop that keeps refreshing a
 * status text until the lifecycle's destroy event cancels it.
 */
package com.brivitra.patientengagement.core.utilities.tooltips;

import android.content.Context;
import android.os.Handler;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;

/**
 * Tooltip for Debugging the WebSessionManager.
 */
public class WebSessionManagerToolTip implements ToolTipManager.ToolTip {

    /**
     * Cached, so every later call gets the view built from the first context, whatever context it
     * passes.
     */
    private ToolTipManager.ToolTipView toolTipView = null;

    @Override
    public ToolTipManager.ToolTipView getToolView(Context context) {
        if(toolTipView == null) {
            toolTipView = new WebSessionManagerToolTipView(context);
        }
        return toolTipView;
    }

    public static class WebSessionManagerToolTipView extends ToolTipManager.ToolTipView {

        /**
         * Handler.postDelayed reads this as milliseconds, so the status text is re-read about
         * every 15 ms.
         */
        private static int PING_RATE = 15;

        private TextView _clearCookiesButton;
        private TextView _clearManagerButton;
        private TextView _fastKeepAliveButton;
        private TextView _noCacheURLsButton;
        private TextView _clearLogoutRequest;

        private TextView _debugText;

        private Handler _handler;
        /**
         * Posts itself again after each update, so the refresh repeats until onDestroy removes it.
         * It reads _handler, which onSetUpLayout assigns before the first post.
         */
        private Runnable _runnable = new Runnable() {
            @Override
            public void run() {
                updateStatus();
                _handler.postDelayed(this, PING_RATE);
            }
        };

        public WebSessionManagerToolTipView(Context context) {
            super(context);
            setLayout(R.layout.wp_tool_tip_web_session);
        }

        @Override
        void onSetUpLayout() {
            _clearCookiesButton = findViewById(R.id.wp_debug_cookies);
            // The callback's value is the Boolean from removeAllCookies, which tells whether any
            // cookies were removed, and the toast shows it.
            _clearCookiesButton.setOnClickListener(v -> CookieManager.getInstance().removeAllCookies(value ->
                    Toast.makeText(getContext(), "Cleared Cookies! (" + value + ")", Toast.LENGTH_SHORT).show()));

            _clearManagerButton = findViewById(R.id.wp_debug_manager);
            _clearManagerButton.setOnClickListener(v -> {
                // A failure is only printed, and because the toast comes after the call inside the
                // try, no toast appears then.
                try {
                    WebSessionManager.debugToolTipClearSession();
                    Toast.makeText(getContext(), "Set Manager set up for to null", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            _fastKeepAliveButton = findViewById(R.id.wp_debug_fastkeepalive);
            _fastKeepAliveButton.setOnClickListener(v -> {
                WebSessionManager.doNotUseDebugSetKeepAlive( 1L);
                Toast.makeText(getContext(), "Set Keep Alive to 1 second", Toast.LENGTH_SHORT).show();
            });

            _noCacheURLsButton = findViewById(R.id.wp_debug_nocacheurls);
            _noCacheURLsButton.setOnClickListener(v -> {
                WebSessionManager.doNotUseDebugSetNoCache();
                Toast.makeText(getContext(), "Caching of direct URLs has been turned off", Toast.LENGTH_SHORT).show();
            });

            _clearLogoutRequest = findViewById(R.id.wp_debug_logout_request);
            _clearLogoutRequest.setOnClickListener(v -> {
                WebSessionManager.doNotUseDebugClearLogoutRequest();
                Toast.makeText(getContext(), "The logout request has been cleared", Toast.LENGTH_SHORT).show();
            });

            _debugText = findViewById(R.id.wp_debug_string);

            // Fills the text at once, before the first delayed tick. It must follow the
            // findViewById for _debugText, because updateStatus dereferences that field.
            updateStatus();
            _handler = new Handler();
            _handler.postDelayed(_runnable, PING_RATE);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // _handler is still null if the view is destroyed before onSetUpLayout ever ran.
            if (_handler != null) {
                _handler.removeCallbacks(_runnable);
            }
        }

        private void updateStatus() {
            _debugText.setText(WebSessionManager.getDebugStatusForManager());
        }
    }
}
