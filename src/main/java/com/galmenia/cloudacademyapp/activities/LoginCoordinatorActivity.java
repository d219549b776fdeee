/*
 * Decides where to send the user at app start while a splash and loader are shown. Offline users
 * who are already logged in go straight to the authenticated menu. Otherwise AuthHelper
 * authenticates and reports back through the AuthView callbacks: navigateToStart, onError,
 * onConnectionError, showUpdateDialog and onCredentialRetrieved. Every route is opened through
 * launchAndFinish, which passes an open_url extra on to the next screen and records notification
 * opens. Separately, once the billing client is ready, the first subscription price is cached in
 * preferences.
 */
package com.galmenia.cloudacademyapp.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.galmenia.cloudacademyapp.login.ui.LoginFlowActivity;
import com.galmenia.cloudacademyapp.models.realm.helper.DataHelper;
import com.galmenia.cloudacademyapp.networking.NetworkService;
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper;
import com.galmenia.cloudacademyapp.preferences.smartLock.IdentityManager;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.qa.application.R;

import app.network.NetworkEvent;
import app.network.NetworkMonitor;

import billing.BillingActivity;
import billing.SubscriptionChecker;

import auth.AuthHelper;

import contract.AuthView;

import session.SessionTracker;

import q6.ConfirmDialogBuilder;

import splash.SplashScreenHelper;

import navigation.DownloadNavigator;

import logging.Logger;

import java.util.List;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;

public class LoginCoordinatorActivity extends BillingActivity implements AuthView {
    private AuthHelper authHelper;
    private IdentityManager identityManager;

    /**
     * Copies any given extras into the new intent. If this activity was launched with extras, it
     * records the notification open and passes on a non-empty open_url, so the next screen can
     * open that link.
     */
    private Intent createIntent(Class activityClass, Bundle extras) {
        Intent intent = new Intent(this, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (getIntent().getExtras() != null) {
            handleNotificationIntent(getIntent());
            String openUrl = getIntent().getStringExtra("open_url");
            if (openUrl != null && !openUrl.isEmpty()) {
                intent.putExtra("open_url", openUrl);
            }
        }
        return intent;
    }

    /**
     * Only the presence of a key is checked, so an open_url key with an empty value still counts
     * as deep-link data.
     */
    private boolean hasDeepLinkData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")) {
                return true;
            }
            return bundle.containsKey("open_url");
        }
        return false;
    }

    /**
     * Tries the Play Store app through a market: URI first, and falls back to the web page if no
     * app can handle it. finishAffinity then closes this task's activities so the outdated version
     * is not used further.
     */
    private void onUpdateClicked(DialogInterface dialog, int which) {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
        finishAffinity();
    }


    /**
     * Cancelling also closes the app, so after the update dialog there is no way to continue into
     * the app.
     */
    private void onUpdateCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        finishAffinity();
    }

    /**
     * Retries authentication with the original launch intent, so deep-link extras are still
     * available.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {
        authHelper.authenticate(this.getIntent());
    }

    private static void onDialogCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Only a missing credential leads to navigation here. A non-null credential does nothing in
     * this method.
     */
    @Override
    public void onCredentialRetrieved(Credential credential) {
        if (credential == null) {
            launchAndFinish(AuthMenuActivity.class, null);
        }
    }


    @Override
    public void showUpdateDialog() {
        ConfirmDialogBuilder.getInstance().createDialog(this, getString(R.string.dialog_update_app_title), String.format(getString(R.string.dialog_update_app_message), getString(R.string.app_name)), null, new Pair<>(getString(android.R.string.yes), (dialog, which) -> {
            onUpdateClicked(dialog, which);
        }), new Pair<>(getString(android.R.string.cancel), (dialog, which) -> {
            onUpdateCancelled(dialog, which);
        }), false).show();
    }


    /**
     * Acts only when the user is logged in and the network is lost. It opens the authenticated
     * menu in offline mode, then stops observing so the launch cannot happen twice.
     */
    private void onNetworkEvent(NetworkEvent networkEvent) {
        if (!authHelper.isLoggedIn() || !(networkEvent instanceof NetworkEvent.LostEvent)) {
            return;
        }
        launchAndFinish(AuthMenuActivity.class, null);
        NetworkMonitor.instance.getNetworkState().removeObservers(this);
    }

    /**
     * Product details can only be queried once the billing client is connected. The result goes to
     * onProductsRetrieved.
     */
    @Override
    protected void onBillingClientReady() {
        super.onBillingClientReady();
        getBillingModule().queryProductDetails(SubscriptionChecker.getProductIds(), (iap, list) -> onProductsRetrieved(iap, list));
    }

    /**
     * A response code of 0 is the billing library's OK code. The price comes from the first
     * pricing phase of the first offer of the first product. A null anywhere along that chain is
     * caught, logged and reported, and preferences are left unchanged. An empty list also stores
     * nothing. The method returns Unit because the callback is a Kotlin function.
     */
    private static Unit onProductsRetrieved(BillingResult billingResult, List<ProductDetails> list) {
        Logger.debug("onIapRetrieveProducts: %s", billingResult.getResponseCode());

        if (billingResult.getResponseCode() == 0) {
            if (!list.isEmpty()) {
                String formattedPrice;
                long priceMicros;
                String currencySymbol;
                try {
                    Logger.debug("onIapRetrieveProducts: %s", list.get(0));
                    formattedPrice = list.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    Objects.requireNonNull(formattedPrice);
                    priceMicros = list.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                    currencySymbol = list.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    Objects.requireNonNull(currencySymbol);
                } catch (NullPointerException ex) {
                    Logger.error(ex);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    return Unit.INSTANCE;
                }
                // All three values are written only after each has been read, so one call never
                // stores a partial set.
                PreferencesHelper.INSTANCE.setInAppPrice(formattedPrice);
                PreferencesHelper.INSTANCE.setInAppPriceMicro(priceMicros);
                PreferencesHelper.INSTANCE.setInAppCurrency(currencySymbol);
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Finishing this activity keeps back navigation from returning to the splash/loader screen.
     */
    private void launchAndFinish(Class activityClass, Bundle extras) {
        startActivity(createIntent(activityClass, extras));
        finish();
    }

    @Override
    public void onConnectionError(Throwable error) {
        createNoConnectionDialog().show();
    }

    /**
     * Treats an auth error as an invalid session. It clears the stored enterprise, access key and
     * secret, the session tracker, the API authorization and all local data, then authenticates
     * again without the launch intent.
     */
    @Override
    public void onError(Throwable error) {
        Logger.error(error);
        PreferencesHelper.INSTANCE.resetUserEnterprise();
        PreferencesHelper.INSTANCE.resetUserAccessKey();
        PreferencesHelper.INSTANCE.resetUserAccessSecret();

        SessionTracker.Companion.getInstance().reset(getApplicationContext());

        NetworkService.ApiHolder.getInstance().setAuthorization(null);

        DataHelper.getInstance().deleteAll();

        if (this.authHelper != null) {
            this.authHelper.authenticate(null);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash is installed first, before the theme is set and before super.onCreate.
        SplashScreenHelper.install(this);
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme must be set before super.onCreate so it applies when the views are created.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_coordinator);
        // The session manager is initialized before AuthHelper starts any authentication.
        initInjector();
        // The environment label is filled in but hidden.
        TextView textView = findViewById(R.id.debug_enviroment_textview);
        textView.setText("https://app.example/");
        textView.setVisibility(View.GONE);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.qaBrandBlack));
        ((ProgressBar) findViewById(R.id.coordinator_progressBar)).getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        findViewById(R.id.loader_view).setVisibility(View.VISIBLE);
        NetworkMonitor networkMonitor = NetworkMonitor.instance;
        boolean isOffline = !networkMonitor.isNetworkAvailable();
        // attach must come before any authenticate call so that AuthHelper callbacks reach this
        // view.
        this.authHelper = new AuthHelper();
        this.authHelper.attach(this);
        // Offline with a logged-in user: skip authentication and open the menu directly
        if (isOffline && this.authHelper.isLoggedIn()) {
            launchAndFinish(AuthMenuActivity.class, null);
            return;
        }
        // The observer is bound to this activity's lifecycle, and onNetworkEvent also removes it
        // once it has acted.
        networkMonitor.getNetworkState().observe(this, event -> onNetworkEvent(event));
        this.authHelper.authenticate(getIntent());
        if (this.identityManager == null) {
            this.identityManager = new IdentityManager(this);
        }
        SessionTracker.Companion.getInstance().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results from credential requests started by IdentityManager back to it.
        this.identityManager.handleResults(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops AuthHelper from calling back into a destroyed activity.
        if (this.authHelper != null) {
            this.authHelper.detach(this);
        }
    }

    public void initInjector() {
        getGalmeNiaApplication().getComponent().getSessionManager().initialize();
    }

    /**
     * With deep-link data the user gets the anonymous menu, where the link can be opened.
     * Otherwise the login flow starts.
     */
    @Override
    public void navigateToStart() {
        if (hasDeepLinkData()) {
            launchAndFinish(AnonymMenuActivity.class, null);
        } else {
            launchAndFinish(LoginFlowActivity.class, null);
        }
    }

    /**
     * Only Firebase messages, marked by google.message_id, are tracked. Intents without that extra
     * are ignored.
     */
    private void handleNotificationIntent(Intent intent) {
        String title = intent.getStringExtra("notification_title");
        String messageId = intent.getStringExtra("google.message_id");
        String openUrl = intent.getStringExtra("open_url");
        String templateId = intent.getStringExtra("template_id");
        if (messageId == null) {
            return;
        }
        DownloadNavigator.trackNotificationOpened(getApplicationContext(), openUrl, templateId, messageId, title);
    }

    /**
     * OK retries authentication. Cancel only closes the dialog and leaves the loader showing.
     */
    @Override
    public Dialog createNoConnectionDialog() {
        return ConfirmDialogBuilder.getInstance().createDialog(this, getString(R.string.network_activity_no_connectivity), String.format(getString(R.string.no_connection_dialog_msg), getString(R.string.app_name)), R.drawable.ic_offline, new Pair<>(getString(android.R.string.ok), (dialog, which) -> {
            onRetryClicked(dialog, which);
        }), new Pair<>(getString(android.R.string.cancel), (dialog, which) -> {
            onDialogCancelClicked(dialog, which);
        }), false);
    }
}
