/*
 * Shows the explanation of one quiz question inside a scroll view, acting as a QuestionView for a
 * QuizNavigator. The navigator is given with attachNavigator or setNavigatorWithTag; onResume then
 * registers this fragment with it under the stored tag and onPause detaches it, so updates reach
 * it only while resumed. A question from showQuestion is kept in a field and written out by
 * showExplanation, which onCreateView also calls, so it does not matter whether the question or
 * the view comes first. Most of the other QuestionView callbacks are empty here.
 */
package fentania;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.galmenia.cloudacademyapp.models.Question;
import com.galmenia.cloudacademyapp.models.QuizResultModel;
import com.galmenia.cloudacademyapp.models.realm.helper.DataHelper;
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem;
import com.qa.application.R;

import helpers.QuestionFormatter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import presenters.QuizNavigator;

import quizmap.QuestionMapItem;

import views.QuestionView;

public class QuestionExplanationFragment extends ToolbarFragment implements QuestionView
{
	private QuizNavigator navigator;
	private TextView explanationView;
	private String fragmentTag;
	private NestedScrollView scrollView;
	private ProgressBar progressBar;
	private TextView messageView;
	private Question question;

	public void attachNavigator(QuizNavigator navigator)
	{
		// The fixed tag is handed to navigator.attachView on each onResume.
		setNavigatorWithTag(navigator, "questionExplanationFragment");
	}

	@Override
	public void showLoading()
	{

	}

	@Override
	public void showContent()
	{
	}

	@Override
	public void showError(String message)
	{
		// progressBar is set only in onCreateView, so null means the views do not exist yet; the
		// error is dropped, not shown later.
		if (progressBar == null){
			return;
		}
		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.INVISIBLE);
		messageView.setText(message);
	}

	@Override
	public void showQuestion(Question question, boolean showFeedback)
	{
		// The question is kept even when no view exists yet; onCreateView applies it then.
		this.question = question;
		showExplanation();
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
	}

	@Override
	public void showFeedbackButton(Question question, boolean button, int questionType)
	{
	}

	@Override
	public void onQuestionMapLoaded(SparseArray<QuestionMapItem> itemMap)
	{

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View questionView = inflater.inflate(R.layout.fragment_new_question_exp, container, false);
		scrollView = questionView.findViewById(R.id.question_layout);
		progressBar = questionView.findViewById(R.id.question_layout_progress);
		messageView = questionView.findViewById(R.id.question_layout_message);
		explanationView = questionView.findViewById(R.id.question_explanation);

		// Starts in the content state with progress and message hidden and the explanation
		// visible; only showError switches away from it.
		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		// Applies a question that arrived before the view was inflated.
		showExplanation();

		return questionView;
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// navigator stays null when neither attach method was called before the fragment paused.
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
			navigator.attachView(this,fragmentTag);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void showExplanation()
	{
		// Either missing piece stops the write: no question yet, or no view yet; whichever of
		// showQuestion and onCreateView comes second fills the text.
		if (question == null){
			return;
		}

		QuestionFormatter formatter = new QuestionFormatter(question);

		if (explanationView == null)
			return;

		explanationView.setText(formatter.getExplanation());
	}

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
		// Returns DataHelper's default Realm instance on each call.
		return DataHelper.getInstance().getDefaultInstance();
	}

	@Override
	public void setQuestions(ArrayList<Question> questions)
	{

	}
}
