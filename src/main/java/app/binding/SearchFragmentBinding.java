/*
 * Binds the search screen layout, a RelativeLayout root holding a SearchView, a Toolbar, filter
 * controls, scroll containers, placeholder layouts and two RecyclerViews for suggestions and
 * results. inflate always ends in bind, which looks up thirteen ids in a fixed order and returns a
 * binding only when every one is found. The first absent id ends the lookups, and its resource
 * name is thrown in a NullPointerException. All children are exposed as public final fields, and
 * the root through getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.qa.application.R;

public final class SearchFragmentBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The field is named scrollView but bind finds it by the id contentScrollView.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ImageView filterButton;

  /**
   * A ChipGroup located by id only; bind adds no chips, so it holds whatever the layout declares.
   */
  @NonNull
  public final ChipGroup filterTags;

  @NonNull
  public final TextView headerMostPopular;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  @NonNull
  public final LinearLayout resultsPlaceholder;

  /**
   * Results and suggestions use two separate RecyclerViews; bind attaches no adapter or layout
   * manager to either.
   */
  @NonNull
  public final RecyclerView resultsRecyclerView;

  /**
   * This is the androidx.appcompat SearchView, not the framework one. The view under searchView
   * must be that class, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SearchView searchView;

  @NonNull
  public final RecyclerView suggestionRecyclerView;

  @NonNull
  public final MaterialCardView suggestionsCard;

  @NonNull
  public final LinearLayout suggestionsContainer;

  /**
   * Also the androidx.appcompat Toolbar; a framework Toolbar under this id would fail the implicit
   * cast in bind.
   */
  @NonNull
  public final Toolbar toolbar;

  private SearchFragmentBinding(@NonNull RelativeLayout rootView, @NonNull ScrollView scrollView,
      @NonNull LinearLayout emptyView, @NonNull ImageView filterButton,
      @NonNull ChipGroup filterTags, @NonNull TextView headerMostPopular,
      @NonNull HorizontalScrollView horizontalScrollView, @NonNull LinearLayout resultsPlaceholder,
      @NonNull RecyclerView resultsRecyclerView, @NonNull SearchView searchView,
      @NonNull RecyclerView suggestionRecyclerView, @NonNull MaterialCardView suggestionsCard,
      @NonNull LinearLayout suggestionsContainer, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.emptyView = emptyView;
    this.filterButton = filterButton;
    this.filterTags = filterTags;
    this.headerMostPopular = headerMostPopular;
    this.horizontalScrollView = horizontalScrollView;
    this.resultsPlaceholder = resultsPlaceholder;
    this.resultsRecyclerView = resultsRecyclerView;
    this.searchView = searchView;
    this.suggestionRecyclerView = suggestionRecyclerView;
    this.suggestionsCard = suggestionsCard;
    this.suggestionsContainer = suggestionsContainer;
    this.toolbar = toolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout parameters without adding
    // the view. The later addView does the attach only when requested, and it needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each null result breaks out with id still naming the failed lookup. For example, a layout
    // without filterTags reports that id even if later views such as toolbar are also missing.
    missingId: {
      id = R.id.contentScrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.filterButton;
      ImageView filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }

      id = R.id.filterTags;
      ChipGroup filterTags = ViewBindings.findChildViewById(rootView, id);
      if (filterTags == null) {
        break missingId;
      }

      id = R.id.headerMostPopular;
      TextView headerMostPopular = ViewBindings.findChildViewById(rootView, id);
      if (headerMostPopular == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView;
      HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      id = R.id.resultsPlaceholder;
      LinearLayout resultsPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (resultsPlaceholder == null) {
        break missingId;
      }

      id = R.id.resultsRecyclerView;
      RecyclerView resultsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (resultsRecyclerView == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.suggestionRecyclerView;
      RecyclerView suggestionRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (suggestionRecyclerView == null) {
        break missingId;
      }

      id = R.id.suggestionsCard;
      MaterialCardView suggestionsCard = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsCard == null) {
        break missingId;
      }

      id = R.id.suggestionsContainer;
      LinearLayout suggestionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; otherwise this cast throws ClassCastException after all
      // thirteen children were found.
      return new SearchFragmentBinding((RelativeLayout) rootView, scrollView, emptyView, filterButton,
          filterTags, headerMostPopular, horizontalScrollView, resultsPlaceholder, resultsRecyclerView,
          searchView, suggestionRecyclerView, suggestionsCard, suggestionsContainer, toolbar);
    }
    // Turns the numeric id that failed into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
