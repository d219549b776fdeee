/*
 * Shows one quiz question with its answers, a counter button, an optional row of question tabs and
 * a feedback button, and sends the user's choices to a QuizNavigator. The navigator pushes state
 * through the QuestionView callbacks: showQuestion stores the question and rebuilds the screen
 * through refreshQuestion, updateCounter sets the counter and keeps the total, and
 * onQuestionMapLoaded needs that total to build the question picker, so updateCounter must run
 * first. Answer taps, tab selections and picker cells go back to the navigator as selectAnswer or
 * goToQuestion. It attaches to the navigator on resume and detaches on pause.
 */
package fentania;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.AnswerAdapter;

import com.galmenia.cloudacademyapp.activities.FeedbackActivity;
import com.galmenia.cloudacademyapp.models.Answer;
import com.galmenia.cloudacademyapp.models.Question;
import com.galmenia.cloudacademyapp.models.QuizResultModel;
import com.galmenia.cloudacademyapp.models.realm.helper.DataHelper;
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.qa.application.R;

import helpers.QuestionFormatter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import listeners.ItemClickListener;

import pickers.QuestionGridAdapter;

import presenters.QuizNavigator;

import quizmap.QuestionMapItem;

import com.galmenia.cloudacademyapp.util.StringFormatter;

import views.QuestionView;

public class QuestionFragment extends ToolbarFragment implements QuestionView, ItemClickListener<Answer>
{

	/**
	 * Request code sent with the feedback activity launch; the host activity receives the result
	 * under this value.
	 */
	public static int FEEDBACK_REQUEST_CODE = 12;
	private TextView counterHint;
	private QuizNavigator navigator;
	private LinearLayout contentLayout;
	private ProgressBar progressBar;
	private TextView messageView;
	private AnswerAdapter answerAdapter;
	private MaterialButton counterButton;
	private TextView questionText;
	private MaterialButton feedbackButton;
	private app.dialogs.QuestionPickerDialog pickerDialog;
	private TabLayout tabLayout;
	private String fragmentTag;

	/**
	 * When true the question is locked: answer taps are ignored, the feedback button shows and the
	 * correct-answers hint is hidden.
	 */
	private boolean showFeedback = false;
	private Question question;
	/**
	 * Stays null until updateCounter runs with a view in place; onQuestionMapLoaded needs it to
	 * size the picker.
	 */
	private Integer totalCount;
	/**
	 * Questions for the tab row, set by setQuestions; while it is empty the tab row is hidden and
	 * the counter button may open the picker.
	 */
	private ArrayList<Question> questions = new ArrayList<>();

	public void attachNavigator(QuizNavigator navigator)
	{
		setNavigatorWithTag(navigator, "questionFragment");
	}

	@Override
	public void showLoading()
	{
		// progressBar is set only in onCreateView, so null means the views are not built and the
		// state change is dropped.
		if (progressBar == null)
		{
			return; // UI hasn't loaded yet
		}

		progressBar.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	@Override
	public void showContent()
	{
		if (progressBar == null)
		{
			return; // UI hasn't loaded yet
		}

		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void showError(String message)
	{
		if (progressBar == null)
		{
			return; // UI hasn't loaded yet
		}

		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		messageView.setText(message);
	}

	@Override
	public void showQuestion(Question question, boolean showFeedback)
	{
		this.question = question;
		this.showFeedback = showFeedback;

		refreshQuestion();
	}


	public void setNavigatorWithTag(QuizNavigator navigator, String tag)
	{
		this.navigator = navigator;
		this.fragmentTag = tag;
	}


	@Override
	public Context getBaseContext()
	{
		return getActivity();
	}

	@Override
	public void updateCounter(Integer current, Integer total, String littleCounter, boolean nextEnable,
			int title, int icon)
	{
		if (counterButton == null)
		{
			return; // Not ready
		}

		// Kept so onQuestionMapLoaded can pass the question count to the picker dialog.
		this.totalCount = total;

		counterButton.setText(StringFormatter.format(getString(R.string.question_counter), current, total));

		// The listener is replaced on every update, so the nextEnable it captures is the value
		// from the latest call.
		counterButton.setOnClickListener((v) -> onCounterClicked(nextEnable, v));
	}

	@Override
	public void showFeedbackButton(Question question, boolean button, int questionType)
	{
		// The button is offered only for a question shown in feedback mode.
		if (!showFeedback)
		{
			return;
		}

		feedbackButton.setVisibility(View.VISIBLE);

		feedbackButton.setOnClickListener(v -> openFeedback(question, v));
	}

	@Override
	public void onQuestionMapLoaded(SparseArray<QuestionMapItem> itemMap)
	{
		// Without a view or a positive total there is no picker to build; a map that arrives first
		// is dropped until this is called again.
		if (counterButton == null || totalCount == null || totalCount == 0)
		{
			return;
		}

		pickerDialog = new app.dialogs.QuestionPickerDialog(getActivity(), this.totalCount, itemMap,
				new ItemClickListener<QuestionGridAdapter.Cell>()
				{
					@Override
					public void onItemClick(QuestionGridAdapter.Cell cell)
					{
						// Closes the picker before jumping, so the dialog does not stay over the
						// new question.
						pickerDialog.dismiss();
						navigator.goToQuestion(cell.position);
					}

					@Override
					public void onItemLongClick(QuestionGridAdapter.Cell cell)
					{

					}
				});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View questionView = inflater.inflate(R.layout.fragment_new_question, container, false);
		contentLayout = questionView.findViewById(R.id.question_layout);
		progressBar = questionView.findViewById(R.id.question_layout_progress);
		messageView = questionView.findViewById(R.id.question_layout_message);
		RecyclerView questionList = questionView.findViewById(R.id.question_list);
		counterButton = questionView.findViewById(R.id.question_counter);
		counterHint = questionView.findViewById(R.id.question_counter_hint);
		questionText = questionView.findViewById(R.id.question_text);
		tabLayout = questionView.findViewById(R.id.question_bar);
		feedbackButton = questionView.findViewById(R.id.feedbackActionBarButton);

		// Starts with no items; refreshQuestion fills it with each question's answers, and taps
		// come back to onItemClick.
		answerAdapter = new AnswerAdapter(null, this);
		questionList.setAdapter(answerAdapter);
		// With nested scrolling off, the list moves with its parent layout instead of scrolling on
		// its own.
		questionList.setNestedScrollingEnabled(false);

		// Add layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
		questionList.setLayoutManager(layoutManager);

		return questionView;
	}


	@Override
	public void onPause()
	{
		super.onPause();

		if (navigator != null)
		{
			navigator.detachView(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (navigator != null)
		{
			navigator.attachView(this, fragmentTag);
		}
	}

	private void onCounterClicked(boolean nextEnabled, View view)
	{
		// pickerDialog stays null until onQuestionMapLoaded builds it.
		if (pickerDialog == null)
		{
			// We don't have any data yet!
			return;
		}

		// The picker opens only while there are no question tabs, and then only if the navigator
		// allows free navigation or the next step is disabled; with tabs shown the tap does
		// nothing.
		if (questions.size() == 0
				&& (navigator.allowsFreeNavigation() || !nextEnabled))
		{
			pickerDialog.showPicker();
		}
	}

	@Override
	public void onItemClick(Answer answer)
	{
		// Locked
		if (showFeedback)
		{
			return;
		}

		// The navigator decides whether answering is allowed right now; when it is not, the tap is
		// dropped.
		if (navigator.canAnswer())
		{
			navigator.selectAnswer(answer);
		}
	}

	@Override
	public void onItemLongClick(Answer answer)
	{
	}

	private void openFeedback(Question currentQuestion, View view)
	{
		Intent intent = new Intent(getActivity(), FeedbackActivity.class);
		// Both feedback entities and the context come from the navigator; the feedback activity
		// reads them by these string keys.
		intent.putExtra("ENTITY_QUESTION_FEEDBACK", navigator.getQuestionFeedbackEntity());
		intent.putExtra("ENTITY_EXPLANATION_FEEDBACK", navigator.getExplanationFeedbackEntity());
		intent.putExtra("ENTITY_ID", Integer.valueOf(currentQuestion.getQuestion_id()));
		// EXPLANATION_ID falls back to 0 when the question has no discussion id.
		intent.putExtra("EXPLANATION_ID",
				currentQuestion.getDiscussion_id() != null ? Integer.valueOf(
						currentQuestion.getDiscussion_id()) : 0);
		// From this screen the session id is always sent as the string -1.
		intent.putExtra("ENTITY_SESSION_ID", "-1");
		intent.putExtra("ENTITY_CONTEXT", navigator.getEntityContext());
		intent.putExtra("ENTITY_CONTEXT_ID", String.valueOf(navigator.getEntityContextId()));
		intent.putExtra("ENTITY_CONTEXT_TYPE", navigator.getEntityContext());
		// The result goes to the host activity, which keeps the votes.
		requireActivity().startActivityForResult(intent, FEEDBACK_REQUEST_CODE);

	}

	private void setupTabs(ArrayList<Question> questions)
	{
		// tabLayout is null until onCreateView runs, so no tabs are built before the view exists.
		if (tabLayout == null)
		{
			return;
		}

		if (questions == null || questions.isEmpty())
		{
			tabLayout.setVisibility(View.GONE);
			return;
		}

		tabLayout.setVisibility(View.VISIBLE);
		// The listener is removed while tabs are rebuilt and reselected, so these changes do not
		// call navigator.goToQuestion; it is added back at the end.
		tabLayout.removeOnTabSelectedListener(tabSelectedListener);
		// More than four tabs scroll, four or fewer share the width: five questions give
		// MODE_SCROLLABLE, four give MODE_FIXED.
		tabLayout.setTabMode(
				questions.size() > 4 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED
		);
		tabLayout.removeAllTabs();

		for (Question question : questions)
		{
			TabLayout.Tab tab = tabLayout.newTab();
			tab.setText(String.valueOf(question.getPosition()));
			// The tag holds the question position; it is matched below and passed to goToQuestion
			// when the user selects the tab.
			tab.setTag(question.getPosition());
			tabLayout.addTab(tab);
		}

		// A current position of 0 leaves the selection as TabLayout set it while the tabs were
		// added.
		if (this.question != null && this.question.getPosition() != 0)
		{
			for (int i = 0; i < tabLayout.getTabCount(); i++)
			{
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				// The tab whose stored position equals the shown question's position is selected,
				// then the search stops.
				if (tab != null && tab.getTag() != null && tab.getTag()
						.equals(this.question.getPosition()))
				{
					tab.select();
					break;
				}
			}
		}

		tabLayout.addOnTabSelectedListener(tabSelectedListener);
	}


	private void refreshQuestion()
	{
		// Nothing is drawn before both a question and the adapter exist; a question given before
		// onCreateView is only stored until the next showQuestion.
		if (question == null || answerAdapter == null)
		{
			return;
		}

		// Copies the answers into a new ArrayList for the adapter.
		ArrayList<Answer> answers = new ArrayList<>(question.getAnswers());

		answerAdapter.setItems(answers);

		QuestionFormatter formatter = new QuestionFormatter(question);
		setupTabs(this.questions);

		if (questionText == null || counterButton == null)
		{
			return;
		}

		feedbackButton.setVisibility(showFeedback ? View.VISIBLE : View.GONE);

		questionText.setText(formatter.getQuestionText());

		// Correct answers still to pick: with 3 correct and 1 selected the hint shows 2 with the
		// plural form for 2; at 0 or below, or in feedback mode, the hint is hidden but keeps its
		// space.
		int count =
				question.getCorrect_answers_count() - navigator.getSelectedAnswersCount();
		if (count > 0 && !showFeedback)
		{
			String unformattedString = getString(R.string.question_correct_answers);
			String answersString = getResources()
					.getQuantityString(R.plurals.answers, count);
			counterHint.setText(StringFormatter.format(unformattedString, count, answersString));

			counterHint.setVisibility(View.VISIBLE);
		}
		else
		{
			counterHint.setVisibility(View.INVISIBLE);
		}

		// Switches the screen from loading or error to the content layout after every refresh.
		showContent();
	}

	private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener()
	{
		@Override
		public void onTabSelected(TabLayout.Tab tab)
		{
			// setupTabs stores the question position as each tab's tag, which is why it is cast to
			// Integer here.
			navigator.goToQuestion((Integer) tab.getTag());
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab)
		{
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab)
		{
		}
	};

	@Override
	public void showResult(QuizResultModel quizResultModel, int score, boolean simulated)
	{

	}


	@Override
	public void showResultStripes(QuizResultModel quizResultModel, List<StripesItem> stripes)
	{

	}

	@Override
	public void updateProgress(boolean simulated, long questionProgress)
	{
	}

	@Override
	public Realm getRealm()
	{
		return DataHelper.getInstance().getDefaultInstance();
	}

	@Override
	public void setQuestions(ArrayList<Question> questions)
	{
		// Only stores the list; the tabs are rebuilt on the next refreshQuestion, so a list set
		// after showQuestion appears with the next question.
		this.questions = questions;
	}
}
