/*
 * Screen where the user picks study or test mode and a difficulty for one recommended quiz, and
 * toggles an offline download of it. It is a passive view for QuizModePresenter. Clicks become
 * presenter calls, and the presenter answers through the QuizModeView callbacks, which flip
 * slides, mark selections, show premium dialogs or open the quiz. In test mode, and whenever a
 * real difficulty is chosen, the quiz starts at once. The download menu item reflects a
 * downloadable fetched from the network. Its tag decides whether the next tap deletes the download
 * or saves a new one and enqueues unique WorkManager work.
 */
package com.galmenia.cloudacademyapp.activities;

import app.download.DownloadManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.galmenia.cloudacademyapp.downloads.model.base.Downloadable;
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable;
import com.galmenia.cloudacademyapp.downloads.model.entity.QuizDownloadable;
import com.galmenia.cloudacademyapp.models.StripeType;
import com.galmenia.cloudacademyapp.networking.NetworkService;
import com.galmenia.cloudacademyapp.networking.response.v3.Entity;
import com.galmenia.cloudacademyapp.synchronizer.workers.QuizDownloadWorker;
import com.qa.application.R;

import billing.SubscriptionChecker;

import presenter.QuizModePresenter;

import quizmode.Difficulty;
import quizmode.QuizModeView;

import sync.ConstraintsProvider;

import kotlin.Unit;

import quiz.QuizType;

import display.WindowInsetsHelper;

import premium.EntityDetailsLauncher;
import premium.PremiumInfo;

import app.network.NetworkMonitor;

import q6.ConfirmDialogBuilder;

import navigation.DownloadNavigator;
import navigation.DownloadType;

import logging.Logger;

public class QuizModeActivity extends NavigationStyledActivity implements QuizModeView {
    private static final String EXTRA_RECOMMENDED_ID = "extra-recommended-id";
    private static final String EXTRA_RECOMMENDED_TITLE = "extra-recommended-title";
    private static final String EXTRA_RECOMMENDED_IS_FREE = "extra-recommended-is-free";

    /**
     * Packs the quiz id, the title and the free-content flag under this class's private extra
     * keys; onCreate reads the id and title back.
     */
    public static Intent newIntent(Context context, String recommendedId, String recommendedTitle, boolean isFreeContent){

        Intent intent = new Intent(context, QuizModeActivity.class);
        intent.putExtra(EXTRA_RECOMMENDED_ID, recommendedId);
        intent.putExtra(EXTRA_RECOMMENDED_TITLE, recommendedTitle);
        intent.putExtra(EXTRA_RECOMMENDED_IS_FREE, isFreeContent);

        return intent;
    }

    private QuizModePresenter presenter;
    private String recommendedId;
    private Button startButton;

    /**
     * Tag of the existing download as reported by the last fetch; non-null makes the next toggle
     * delete, null makes it save.
     */
    private String downloadTag;
    /**
     * Options menu kept from onCreateOptionsMenu; updateDownloadMenuItem relies on it being set.
     */
    private Menu menu;

    private ViewFlipper modeFlipper;

    private CardView testCard;
    private CardView studyFirstCard;
    private CardView studySecondCard;

    private TextView beginnerText;
    private TextView intermediateText;
    private TextView advancedText;

    private TextView studyDescText;
    private TextView testDescText;

    private LinearLayout beginnerLayout;
    private LinearLayout intermediateLayout;
    private LinearLayout advancedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The orientation is requested before super.onCreate so phones are locked to portrait
        // before any layout is built.
        if (!isTablet())
            //noinspection SourceLockedOrientationActivity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quiz_mode);
        setSupportActionBar(findViewById(R.id.activity_quizmode_toolbar));
        setTitle(getIntent().getStringExtra(EXTRA_RECOMMENDED_TITLE));
        styleNavigationBarWithColor(R.id.activity_quizmode_appbar, R.id.activity_quizmode_toolbar, ContextCompat.getColor(this, R.color.colorQuiz), true);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorQuiz));

        WindowInsetsHelper.INSTANCE.apply(this);

        modeFlipper = findViewById(R.id.quiz_mode_flipper);
        testCard = findViewById(R.id.quiz_mode_switcher_test);
        studyFirstCard = findViewById(R.id.quiz_mode_switcher_study_first);
        studyDescText = findViewById(R.id.quiz_mode_switcher_study_desc);
        testDescText = findViewById(R.id.quiz_mode_switcher_test_desc);
        studySecondCard = findViewById(R.id.quiz_mode_switcher_study_second);
        beginnerText = findViewById(R.id.quiz_mode_switcher_test_beginner);
        beginnerLayout = findViewById(R.id.quiz_mode_switcher_test_beginner_layout);
        intermediateText = findViewById(R.id.quiz_mode_switcher_test_intermediate);
        intermediateLayout = findViewById(R.id.quiz_mode_switcher_test_intermediate_layout);
        advancedText = findViewById(R.id.quiz_mode_switcher_test_advanced);
        advancedLayout = findViewById(R.id.quiz_mode_switcher_test_advanced_layout);
        startButton = findViewById(R.id.quiz_mode_switcher_start);

        startButton.setVisibility(View.GONE);

        modeFlipper.setInAnimation(this, R.anim.slide_in_right);
        modeFlipper.setOutAnimation(this, R.anim.slide_out_left);

        recommendedId = getIntent().getStringExtra(EXTRA_RECOMMENDED_ID);

        presenter = new QuizModePresenter();
        // The view is attached before the load calls so that presenter callbacks triggered by
        // loading can reach this activity.
        presenter.attachView(this);
        presenter.setRecommendedId(recommendedId);
        presenter.setTitle(getIntent().getStringExtra(EXTRA_RECOMMENDED_TITLE));
        presenter.loadQuizInfo();
        presenter.loadQuizState(recommendedId);

        // Checked once at creation: offline, the test card and all three difficulty rows are
        // greyed out and disabled, while study mode stays available.
        if (!NetworkMonitor.INSTANCE.isNetworkAvailable()) {
            int color = ContextCompat.getColor(this, R.color.neutral025);
            testCard.setEnabled(false);
            testCard.setCardBackgroundColor(color);
            advancedLayout.setEnabled(false);
            advancedLayout.setBackgroundColor(color);
            beginnerLayout.setEnabled(false);
            beginnerLayout.setBackgroundColor(color);
            intermediateLayout.setEnabled(false);
            intermediateLayout.setBackgroundColor(color);
        }

        startButton.setOnClickListener(this::onStartButtonClick);
        testCard.setOnClickListener(this::onTestCardClick);
        studyFirstCard.setOnClickListener(this::onStudyCardClick);
        studyDescText.setText(Html.fromHtml(getString(R.string.quiz_mode_switcher_study_desc)));
        testDescText.setText(Html.fromHtml(getString(R.string.quiz_mode_switcher_test_desc)));
        beginnerLayout.setOnClickListener(this::onBeginnerClick);
        intermediateLayout.setOnClickListener(this::onIntermediateClick);
        advancedLayout.setOnClickListener(this::onAdvancedClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_quiz_mode, menu);
        this.menu = menu;
        updateDownloadMenuItem();
        return true;
    }

    /**
     * The download id is the downloader component's simple class name, an underscore, then
     * recommendedId. Offline, the item is hidden and no fetch is made.
     */
    private void updateDownloadMenuItem(){
        final MenuItem downloadMenuItem = menu.findItem(R.id.quiz_menu_download);
        if(NetworkMonitor.INSTANCE.isNetworkAvailable()) {
            final String quizDownloadId = String.format("%s_%s", StripeType.QUIZ.downloaderComponent.getSimpleName(), recommendedId);
            NetworkService.Companion.getService().fetchDownloadable(quizDownloadId, false, true)
                    .compose(NetworkService.Companion.getService().getSchedulers())
                    .subscribe(downloadable -> updateDownloadState(downloadMenuItem, downloadable),
                            throwable -> onDownloadStatusError(downloadMenuItem, throwable));
        }
        else{
            downloadMenuItem.setVisible(false);
        }
    }

    /**
     * A valid downloadable shows the delete icon, anything else the cloud-download icon; the item
     * becomes visible in both cases.
     */
    private void updateDownloadState(MenuItem downloadMenuItem, GroupEntityDownloadable downloadable) throws Exception {
        downloadTag = downloadable.getTag();
        downloadMenuItem.setIcon(downloadable.isValid() ? R.drawable.ic_delete : R.drawable.ic_cloud_download);
        downloadMenuItem.setVisible(true);
    }

    /**
     * A failed status fetch still shows the item, keeping whatever icon it already had.
     */
    private static void onDownloadStatusError(MenuItem downloadMenuItem, Throwable throwable) throws Exception {
        Logger.error(throwable);
        downloadMenuItem.setVisible(true);
    }

    private void onStartButtonClick(View view) {
        presenter.startQuiz();
    }

    private void onTestCardClick(View view) {
        presenter.selectTestMode();
    }

    private void onStudyCardClick(View view) {
        presenter.selectStudyMode();
    }

    private void onBeginnerClick(View view) {
        presenter.setDifficulty(Difficulty.BEGINNER);
    }

    private void onIntermediateClick(View view) {
        presenter.setDifficulty(Difficulty.INTERMEDIATE);
    }

    private void onAdvancedClick(View view) {
        presenter.setDifficulty(Difficulty.ADVANCED);
    }

    /**
     * The null check covers a destroy that happens before onCreate created the presenter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
            return true;
        }
        else if(id == R.id.quiz_menu_download) {
            // Access counts as missing when there is no subscription or it cannot access. A
            // non-null intent means the user is sent to the subscription screen and no download is
            // toggled.
            final Intent subscriptionIntent = SubscriptionChecker.getSubscriptionIntent(this, false, !(presenter.getSubscription() != null && presenter.getSubscription().getCanAccess()));
            if (subscriptionIntent != null) {
                startActivity(subscriptionIntent);
                return true;
            }
            toggleDownload(recommendedId);
            updateDownloadMenuItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delete path: removes the download by its tag and clears the tag before refreshing, so the
     * next tap saves again. Save path: does nothing, not even a toast, while the presenter has no
     * entity. The work is enqueued only from the save callback.
     */
    public void toggleDownload(final String recommendedId){
        if(downloadTag != null)
        {
            DownloadManager.INSTANCE.deleteDownloadableByTag(downloadTag,null);
            downloadTag = null;
            Toast.makeText(this, R.string.quiz_deleted_download, Toast.LENGTH_SHORT).show();
            updateDownloadMenuItem();
        }
        else {
            final Entity entity = presenter.getEntity();
            if(entity != null){
                QuizDownloadable quizDownloadable = new QuizDownloadable(entity);

                // The callback returns null to satisfy the Kotlin function type the download
                // manager expects.
                DownloadManager.INSTANCE.saveDownloadable(quizDownloadable, downloadable -> {
                    startQuizDownload(recommendedId, downloadable);
                    return null;
                });

                Toast.makeText(this, R.string.quiz_started_download, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Input data uses the parameter id, while the navigator and the second tag use the field; from
     * onOptionsItemSelected both are the same quiz id.
     */
    private Unit startQuizDownload(String recommendedId, Downloadable downloadable) {
        DownloadNavigator.onDownloadStarted(this, this.recommendedId, DownloadType.QUIZ_CONFIG);
        OneTimeWorkRequest quizWorkRequest = new OneTimeWorkRequest.Builder(QuizDownloadWorker.class)
                .setConstraints(ConstraintsProvider.Companion.getInstance().getConnectedConstraints())
                .setInputData(new Data.Builder().putString("quiz_id", recommendedId).build())
                .addTag(QuizDownloadable.class.getSimpleName())
                .addTag(this.recommendedId)
                .build();
        // The unique work name is the worker class name and the quiz id with REPLACE, so starting a
        // quiz download cancels only pending or running work for the same quiz. pruneWork then
        // drops records of finished work.
        WorkManager.getInstance(this).enqueueUniqueWork(QuizDownloadWorker.class.getSimpleName() + "_" + recommendedId, ExistingWorkPolicy.REPLACE, quizWorkRequest);
        WorkManager.getInstance(this).pruneWork();
        return null;
    }

    @Override
    public void onQuizSelected(String sessionId, QuizType quizType, String recommendedTitle, Integer position) {
        // sessionId must be a numeric string, or parseInt throws NumberFormatException. finish()
        // keeps this screen off the back stack. The learning path's id and the result it waits for go on to the quiz.
        startActivity(QuizActivity.createIntent(this, Integer.parseInt(sessionId), position, recommendedTitle, quizType)
                .putExtra("LP_ID", getIntent().getIntExtra("LP_ID", -1)).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        finish();
    }

    @Override
    public void onStudyModeChanged(Boolean studyMode) {
        testCard.setSelected(!studyMode);
        studyFirstCard.setSelected(studyMode);
        studySecondCard.setSelected(studyMode);
    }

    @Override
    public void onTestModeChanged(Boolean testMode) {
        testCard.setSelected(testMode);
        studyFirstCard.setSelected(!testMode);
        studySecondCard.setSelected(!testMode);
        // Choosing test mode starts the quiz at once through the presenter.
        if(testMode) {
            presenter.startQuiz();
        }
    }

    @Override
    public void showPremiumDialog(String content) {
        final PremiumInfo info = PremiumInfo.Companion.parse(content);
        ConfirmDialogBuilder.Companion.getInstance().build(this, info, this::openSubscriptionScreen, this::showSignInPrompt).show();
    }

    private Unit openSubscriptionScreen() {
        final Intent subscriptionIntent = SubscriptionChecker.getSubscriptionIntent(this, true, true);
        if (subscriptionIntent != null)
            startActivity(subscriptionIntent);
        return Unit.INSTANCE;
    }

    private Unit showSignInPrompt() {
        EntityDetailsLauncher.INSTANCE.showEntityDetails(this);
        return Unit.INSTANCE;
    }

    @Override
    public void resetIntermediateLayout() {
        if (intermediateLayout != null) {
            intermediateLayout.setEnabled(true);
            intermediateLayout.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void updateDifficulty(Difficulty difficulty) {
        // Exactly one row and its label end up selected; NONE clears all three. A null difficulty
        // makes the switch throw NullPointerException.
        switch (difficulty) {
            case BEGINNER:
                beginnerLayout.setSelected(true);
                beginnerText.setSelected(true);
                intermediateLayout.setSelected(false);
                intermediateText.setSelected(false);
                advancedLayout.setSelected(false);
                advancedText.setSelected(false);
                break;

            case INTERMEDIATE:
                beginnerLayout.setSelected(false);
                beginnerText.setSelected(false);
                intermediateLayout.setSelected(true);
                intermediateText.setSelected(true);
                advancedLayout.setSelected(false);
                advancedText.setSelected(false);
                break;

            case ADVANCED:
                beginnerLayout.setSelected(false);
                beginnerText.setSelected(false);
                intermediateLayout.setSelected(false);
                intermediateText.setSelected(false);
                advancedLayout.setSelected(true);
                advancedText.setSelected(true);
                break;

            case NONE:
                beginnerLayout.setSelected(false);
                beginnerText.setSelected(false);
                intermediateLayout.setSelected(false);
                intermediateText.setSelected(false);
                advancedLayout.setSelected(false);
                advancedText.setSelected(false);
                break;
        }
        // Any real difficulty starts the quiz right away; only NONE leaves the user on this
        // screen.
        if(!difficulty.equals(Difficulty.NONE))
            presenter.startQuiz();
    }

    @Override
    public void onSlideChanged(Boolean forward, Boolean reverse) {
        if (forward)
            modeFlipper.showNext();
        if (reverse)
            modeFlipper.showPrevious();
    }
}
