/*
 * Reads two values from the starting intent: the toolbar title and the address the WebView loads.
 * The up arrow finishes the activity. Both values are read with getStringExtra, so a missing extra
 * gives null.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.welmeria.app.R;

/**
 * Shows the page at the extra "url" under the title "extraTitle".
 */
public class WebviewActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
        toolbar.setTitle(getIntent().getStringExtra("extraTitle"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        WebView web = (WebView) findViewById(R.id.web_view);
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
