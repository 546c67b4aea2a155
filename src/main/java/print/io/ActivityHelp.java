/*
 * Shows the help page from the configured URL in a WebView with JavaScript enabled. Links open in
 * the same view, and back walks the WebView history before leaving the screen with a slide-out
 * animation.
 */
package print.io;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityHelp extends ActivitySideMenu {

	private WebView helpView;

	@Override
	public String getScreenName() {
		return "Help";
	}

	@Override
	public void onBackPressed() {
		if (helpView.canGoBack()) {
			helpView.goBack();
		} else {
			onClickBack(helpView);
		}
	}

	public void onClickBack(View view) {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		helpView = (WebView) findViewById(R.id.webview);
		helpView.getSettings().setJavaScriptEnabled(true);
		helpView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		helpView.requestFocus(View.FOCUS_DOWN);
		helpView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps link navigation inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}
		});
		helpView.loadUrl(getPIOConfig().getHelpUrl());
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackScreenView();
	}

}
