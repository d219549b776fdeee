/*
 * Binds a LinearLayout-rooted question preview layout and exposes twenty-three descendants as
 * typed fields. These include two RecyclerViews, a Toolbar, an error card, explanation views,
 * header and related-entity sections. inflate builds the tree from
 * R.layout.preview_question_fragment and hands it to bind. bind looks up every child by id in the
 * order the fields are declared, stopping at the first one absent. It then throws a
 * NullPointerException carrying that resource name. Several field names differ from their resource
 * ids, so searching layouts for a field name may not find its view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class PreviewQuestionFragmentBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up under the id addExplanationBtn, and held as an ImageView.
   */
  @NonNull
  public final ImageView addExplanationButton;

  /**
   * Found under answersList; it is a RecyclerView, so its contents come from whatever adapter the
   * caller sets.
   */
  @NonNull
  public final RecyclerView answersList;

  @NonNull
  public final TextView difficultyLabel;

  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorDescription;

  @NonNull
  public final ImageView expIcon;

  /**
   * Looked up under the id explLinear.
   */
  @NonNull
  public final LinearLayout explanationLinear;

  /**
   * The ids for this field and the next three are spelled explainationContainer,
   * explainationDescription, explainationLabel and explainationPlaceholder, unlike the field
   * names.
   */
  @NonNull
  public final RelativeLayout explanationContainer;

  @NonNull
  public final TextView explanationDescription;

  @NonNull
  public final TextView explanationLabel;

  @NonNull
  public final ImageView explanationPlaceholder;

  /**
   * Found by id anywhere below the root, so it may be nested inside another container rather than
   * a direct child.
   */
  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final TextView learnMore;

  @NonNull
  public final TextView multianswerLabel;

  /**
   * Looked up under the id questionImg.
   */
  @NonNull
  public final ImageView questionImage;

  @NonNull
  public final TextView questionPlatform;

  @NonNull
  public final TextView questionTitle;

  @NonNull
  public final LinearLayout relatedEntitiesContainer;

  @NonNull
  public final TextView relatedEntitiesLabel;

  @NonNull
  public final RecyclerView relatedEntitiesList;

  @NonNull
  public final Toolbar sectionsToolbar;

  /**
   * Typed as plain View, so any widget class under the separator id binds without a
   * ClassCastException.
   */
  @NonNull
  public final View separator;

  /**
   * Held as a TextView despite its name; a layout that puts a ViewGroup under tagsContainer would
   * fail the cast in bind.
   */
  @NonNull
  public final TextView tagsContainer;

  /**
   * Argument order must match the order in which bind passes the found views. Several parameters
   * share a type, such as TextView or ImageView, so swapping two would still compile but wire the
   * wrong views.
   */
  private PreviewQuestionFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView addExplanationButton, @NonNull RecyclerView answersList,
      @NonNull TextView difficultyLabel, @NonNull MaterialCardView errorCard,
      @NonNull TextView errorDescription, @NonNull ImageView expIcon,
      @NonNull LinearLayout explanationLinear, @NonNull RelativeLayout explanationContainer,
      @NonNull TextView explanationDescription, @NonNull TextView explanationLabel,
      @NonNull ImageView explanationPlaceholder, @NonNull RelativeLayout header,
      @NonNull TextView learnMore, @NonNull TextView multianswerLabel,
      @NonNull ImageView questionImage, @NonNull TextView questionPlatform,
      @NonNull TextView questionTitle, @NonNull LinearLayout relatedEntitiesContainer,
      @NonNull TextView relatedEntitiesLabel, @NonNull RecyclerView relatedEntitiesList,
      @NonNull Toolbar sectionsToolbar, @NonNull View separator, @NonNull TextView tagsContainer) {
    this.rootView = rootView;
    this.addExplanationButton = addExplanationButton;
    this.answersList = answersList;
    this.difficultyLabel = difficultyLabel;
    this.errorCard = errorCard;
    this.errorDescription = errorDescription;
    this.expIcon = expIcon;
    this.explanationLinear = explanationLinear;
    this.explanationContainer = explanationContainer;
    this.explanationDescription = explanationDescription;
    this.explanationLabel = explanationLabel;
    this.explanationPlaceholder = explanationPlaceholder;
    this.header = header;
    this.learnMore = learnMore;
    this.multianswerLabel = multianswerLabel;
    this.questionImage = questionImage;
    this.questionPlatform = questionPlatform;
    this.questionTitle = questionTitle;
    this.relatedEntitiesContainer = relatedEntitiesContainer;
    this.relatedEntitiesLabel = relatedEntitiesLabel;
    this.relatedEntitiesList = relatedEntitiesList;
    this.sectionsToolbar = sectionsToolbar;
    this.separator = separator;
    this.tagsContainer = tagsContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching and then adds the root to parent only when attachToParent is true.
   * That case needs a non-null parent, and it means a failed bind leaves the view already added.
   */
  @NonNull
  public static PreviewQuestionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preview_question_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup uses ViewBindings.findChildViewById, which searches the root's descendants only.
   * The returned view is cast to the local's declared type, so a type mismatch surfaces as
   * ClassCastException, not as the missing-view message.
   */
  @NonNull
  public static PreviewQuestionFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Only the first absent id is reported. If addExplanationBtn and answersList were both
      // missing, the message names addExplanationBtn, and the second one shows up only after the
      // first is restored.
      id = R.id.addExplanationBtn;
      ImageView addExplanationButton = ViewBindings.findChildViewById(rootView, id);
      if (addExplanationButton == null) {
        break missingId;
      }

      id = R.id.answersList;
      RecyclerView answersList = ViewBindings.findChildViewById(rootView, id);
      if (answersList == null) {
        break missingId;
      }

      id = R.id.difficulty_label;
      TextView difficultyLabel = ViewBindings.findChildViewById(rootView, id);
      if (difficultyLabel == null) {
        break missingId;
      }

      // errorCard is a MaterialCardView, so this binding pulls in the Material components library
      // even though the root is a plain LinearLayout.
      id = R.id.errorCard;
      MaterialCardView errorCard = ViewBindings.findChildViewById(rootView, id);
      if (errorCard == null) {
        break missingId;
      }

      id = R.id.errorDescription;
      TextView errorDescription = ViewBindings.findChildViewById(rootView, id);
      if (errorDescription == null) {
        break missingId;
      }

      id = R.id.expIcon;
      ImageView expIcon = ViewBindings.findChildViewById(rootView, id);
      if (expIcon == null) {
        break missingId;
      }

      id = R.id.explLinear;
      LinearLayout explanationLinear = ViewBindings.findChildViewById(rootView, id);
      if (explanationLinear == null) {
        break missingId;
      }

      id = R.id.explainationContainer;
      RelativeLayout explanationContainer = ViewBindings.findChildViewById(rootView, id);
      if (explanationContainer == null) {
        break missingId;
      }

      id = R.id.explainationDescription;
      TextView explanationDescription = ViewBindings.findChildViewById(rootView, id);
      if (explanationDescription == null) {
        break missingId;
      }

      id = R.id.explainationLabel;
      TextView explanationLabel = ViewBindings.findChildViewById(rootView, id);
      if (explanationLabel == null) {
        break missingId;
      }

      id = R.id.explainationPlaceholder;
      ImageView explanationPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (explanationPlaceholder == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.learnMore;
      TextView learnMore = ViewBindings.findChildViewById(rootView, id);
      if (learnMore == null) {
        break missingId;
      }

      id = R.id.multianswerLabel;
      TextView multianswerLabel = ViewBindings.findChildViewById(rootView, id);
      if (multianswerLabel == null) {
        break missingId;
      }

      id = R.id.questionImg;
      ImageView questionImage = ViewBindings.findChildViewById(rootView, id);
      if (questionImage == null) {
        break missingId;
      }

      id = R.id.questionPlatform;
      TextView questionPlatform = ViewBindings.findChildViewById(rootView, id);
      if (questionPlatform == null) {
        break missingId;
      }

      id = R.id.questionTitle;
      TextView questionTitle = ViewBindings.findChildViewById(rootView, id);
      if (questionTitle == null) {
        break missingId;
      }

      id = R.id.relatedEntitiesContainer;
      LinearLayout relatedEntitiesContainer = ViewBindings.findChildViewById(rootView, id);
      if (relatedEntitiesContainer == null) {
        break missingId;
      }

      id = R.id.relatedEntitiesLabel;
      TextView relatedEntitiesLabel = ViewBindings.findChildViewById(rootView, id);
      if (relatedEntitiesLabel == null) {
        break missingId;
      }

      id = R.id.relatedEntitiesList;
      RecyclerView relatedEntitiesList = ViewBindings.findChildViewById(rootView, id);
      if (relatedEntitiesList == null) {
        break missingId;
      }

      id = R.id.sectionsToolbar;
      Toolbar sectionsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (sectionsToolbar == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // Last of the twenty-three lookups; reaching the constructor below means all of them
      // returned non-null.
      id = R.id.tagsContainer;
      TextView tagsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tagsContainer == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, so a wrong root type is detected after every
      // child lookup has succeeded.
      return new PreviewQuestionFragmentBinding((LinearLayout) rootView, addExplanationButton,
          answersList, difficultyLabel, errorCard, errorDescription, expIcon, explanationLinear,
          explanationContainer, explanationDescription, explanationLabel, explanationPlaceholder,
          header, learnMore, multianswerLabel, questionImage, questionPlatform, questionTitle,
          relatedEntitiesContainer, relatedEntitiesLabel, relatedEntitiesList, sectionsToolbar,
          separator, tagsContainer);
    }
    // id still holds the value from the failed lookup, because each step assigns it just before
    // searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
