/*
 * Runs a single sign-on login in a WebView and returns its outcome as the activity result.
 * onCreate reads an SSOProviderResponse from the intent, loads its request URL and watches
 * navigation for its redirect URL. On that landing URL the page is hidden and a script passes the
 * body HTML to JSInterface. JSInterface strips the tags, parses the text as a NewLoginResponse,
 * sets RESULT_OK or RESULT_CANCELED with extras and finishes. The WebViewClient writes
 * mCurrentURL, and the bridge method reads it from another thread.
 */
package com.galmenia.cloudacademyapp.activities.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galmenia.cloudacademyapp.networking.response.NewLoginResponse;
import com.galmenia.cloudacademyapp.networking.response.SSOProviderResponse;
import com.galmenia.cloudacademyapp.util.JsonUtils;
import com.galmenia.cloudacademyapp.util.StringFormatter;
import com.galmenia.cloudacademyapp.util.UserAgentProvider;
import com.qa.application.R;

import timber.log.Timber;

public class WebViewSSOActivity extends Activity
{
    /**
     * Key for the SSOProviderResponse, used both in the launching intent and in the RESULT_OK
     * intent.
     */
    public static final String SSO_PROVIDER_OBJ = "load-url";
    public static final String SSO_RESPONSE = "sso-response-object";
    public static final String SSO_RESPONSE_ERROR = "sso-response-error-object";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private SSOProviderResponse mSSOResponse;
    private String mLandingURL;
    private volatile String mCurrentURL;
    private Toolbar appToolbar;

    /**
     * Target of the toolbar's navigation click, so it gets the same slide animation as a hardware
     * back press.
     */
    private void onBackClicked(View view){onBackPressed();}

    public static Intent createIntentSSOActivity(final Context context, SSOProviderResponse data)
    {
        Intent intent = new Intent(context, WebViewSSOActivity.class);
        intent.putExtra(SSO_PROVIDER_OBJ, data);
        return intent;
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sso_webview);

        mWebView = findViewById(R.id.webView_webView);
        mProgressBar = findViewById(R.id.webView_progressBar);

        // The launching intent must carry the provider, as createIntentSSOActivity does; the
        // redirect URL kept in mLandingURL marks the end of the login flow.
        mSSOResponse = getIntent().getParcelableExtra(SSO_PROVIDER_OBJ);
        String urlToRequest = mSSOResponse.getRequest_url();
        mLandingURL = mSSOResponse.getRedirect_url();
        appToolbar = findViewById(R.id.webViewToolbar);
        styleBackButton();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(UserAgentProvider.getUserAgent());
        mWebView.loadUrl(urlToRequest);
        // The name "JSInterface" must match the object named in the injected javascript: URL.
        mWebView.addJavascriptInterface(new JSInterface(), "JSInterface");

        mWebView.setWebViewClient(new WebViewClient()
        {
            public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
                Timber.d("%s", url);
            }

            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Recorded before the landing check so getPageContent can confirm the page is
                // still the landing URL when the content arrives.
                mCurrentURL = url;
                Timber.d("%s", url);
                // On the landing page, hand the body content over to the JS interface
                if(url.equals(mLandingURL))
                {
                    view.loadUrl("javascript:JSInterface.getPageContent(document.getElementsByTagName('body')[0].innerHTML);");
                }
                else
                {
                    // Once hidden, the progress bar is never shown again; on the landing page it
                    // stays visible until the activity finishes.
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                mCurrentURL = url;
                if(url.equals(mLandingURL))
                {
                    // Hides the landing page so the raw response text is not displayed while it is
                    // read.
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void styleBackButton()
    {
        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black);
        backIcon.setTint(ContextCompat.getColor(this, R.color.primaryDarker));
        appToolbar.setNavigationIcon(backIcon);
        appToolbar.setNavigationOnClickListener(v -> onBackClicked(v));
    }

    private class JSInterface
    {
        /**
         * Reads mCurrentURL once into a local, so the landing check and the later steps use the
         * same value even if navigation changes it meanwhile.
         */
        @JavascriptInterface public void getPageContent(String html)
        {
            // Only the landing page may deliver the login response
            String currentUrl = mCurrentURL;
            if (mLandingURL == null || currentUrl == null || !mLandingURL.equals(currentUrl) || html == null)
            {
                return;
            }
            // Strip the markup to get the raw JSON login response
            String result = html.replaceAll("<.*?>", "");
            NewLoginResponse response = JsonUtils.fromJson(result, NewLoginResponse.class);
            Intent intent = new Intent();

            // Success needs both a parsed response and an empty message; a non-empty message is
            // treated as a server error, even when the rest parsed.
            if (response != null && StringFormatter.isEmpty(response.getMessage()))
            {
                intent.putExtra(SSO_RESPONSE, response);
                intent.putExtra(SSO_PROVIDER_OBJ, mSSOResponse);
                setResult(RESULT_OK, intent);
            }
            else
            {
                // Parse failure gives the generic error string; a message from the server is
                // appended to the specific error string after a space.
                intent.putExtra(SSO_RESPONSE_ERROR, response != null ? getResources().getString(R.string.login_no_sso_specific_error)+" "+response.getMessage() : getResources().getString(R.string.login_no_sso_generic_error));
                setResult(RESULT_CANCELED, intent);
            }

            // setResult must come before finish so the caller receives the result.
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }
}
