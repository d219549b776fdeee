/*
 * Binds the resource screen layout, whose CoordinatorLayout root holds buttons, icons, layouts, a
 * RecyclerView, a WebView, a NestedScrollView and a title TextView, all exposed as public final
 * fields. inflate never lets the inflater attach, optionally adds the view itself, and always
 * returns bind's result. bind searches fifteen ids one after another and stops at the first that
 * is absent, throwing NullPointerException with that id's resource name. The coordinatorLayout
 * field is the only one not found by id: it is the root itself, so it and getRoot return the same
 * object.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.galmenia.cloudacademyapp.views.DownloadButtonProgress;
import com.google.android.material.button.MaterialButton;
import com.qa.application.R;

public final class ResourceFragmentBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView backButton;

  /**
   * Same instance as rootView; bind fills it by casting the root, not by an id lookup.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * Typed as the app's DownloadButtonProgress view; the assignment in bind throws
   * ClassCastException if the view at download_button is of another class.
   */
  @NonNull
  public final DownloadButtonProgress downloadButton;

  @NonNull
  public final ImageView offlineIcon;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final LinearLayout relatedLpContainer;

  /**
   * Only located here; bind sets no adapter or layout manager, so the caller must supply them
   * before items can show.
   */
  @NonNull
  public final RecyclerView relatedLpList;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final MaterialButton reportIssueButton;

  @NonNull
  public final LinearLayout resourceContainer;

  /**
   * A WebView located like any other child; bind sets no content or settings on it.
   */
  @NonNull
  public final WebView resourceContentDescription;

  @NonNull
  public final TextView resourceExpandedTitle;

  /**
   * Found by the short id sv, the one field whose id does not echo its name.
   */
  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final MaterialButton viewResourceButton;

  private ResourceFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView backButton, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull LinearLayout contentLayout, @NonNull DownloadButtonProgress downloadButton,
      @NonNull ImageView offlineIcon, @NonNull LinearLayout progressLayout,
      @NonNull LinearLayout relatedLpContainer, @NonNull RecyclerView relatedLpList,
      @NonNull RelativeLayout relativeLayout, @NonNull MaterialButton reportIssueButton,
      @NonNull LinearLayout resourceContainer, @NonNull WebView resourceContentDescription,
      @NonNull TextView resourceExpandedTitle, @NonNull NestedScrollView scrollView,
      @NonNull LinearLayout toolbar, @NonNull MaterialButton viewResourceButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.coordinatorLayout = coordinatorLayout;
    this.contentLayout = contentLayout;
    this.downloadButton = downloadButton;
    this.offlineIcon = offlineIcon;
    this.progressLayout = progressLayout;
    this.relatedLpContainer = relatedLpContainer;
    this.relatedLpList = relatedLpList;
    this.relativeLayout = relativeLayout;
    this.reportIssueButton = reportIssueButton;
    this.resourceContainer = resourceContainer;
    this.resourceContentDescription = resourceContentDescription;
    this.resourceExpandedTitle = resourceExpandedTitle;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.viewResourceButton = viewResourceButton;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResourceFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only provides layout parameters. When
    // attachToParent is true the view is added by hand, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_resource, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResourceFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup below writes its id into id before searching. A null result breaks out of this
    // block with that id kept, so the error names exactly the first absent view.
    missingId: {
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // Cast from the root instead of searched for, so it can never take the missing-id path. A
      // root that is not a CoordinatorLayout throws ClassCastException here.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.download_button;
      DownloadButtonProgress downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.offline_icon;
      ImageView offlineIcon = ViewBindings.findChildViewById(rootView, id);
      if (offlineIcon == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.related_lp_container;
      LinearLayout relatedLpContainer = ViewBindings.findChildViewById(rootView, id);
      if (relatedLpContainer == null) {
        break missingId;
      }

      id = R.id.related_lp_list;
      RecyclerView relatedLpList = ViewBindings.findChildViewById(rootView, id);
      if (relatedLpList == null) {
        break missingId;
      }

      id = R.id.relativeLayout;
      RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      // The id report_issue_btn maps to reportIssueButton, and view_resource_btn further down maps
      // to viewResourceButton.
      id = R.id.report_issue_btn;
      MaterialButton reportIssueButton = ViewBindings.findChildViewById(rootView, id);
      if (reportIssueButton == null) {
        break missingId;
      }

      id = R.id.resource_container;
      LinearLayout resourceContainer = ViewBindings.findChildViewById(rootView, id);
      if (resourceContainer == null) {
        break missingId;
      }

      // The lookup assigns straight to a WebView variable, so a view of another class under this
      // id throws ClassCastException rather than reaching the null check.
      id = R.id.resource_content_description;
      WebView resourceContentDescription = ViewBindings.findChildViewById(rootView, id);
      if (resourceContentDescription == null) {
        break missingId;
      }

      id = R.id.resourceExpandedTitle;
      TextView resourceExpandedTitle = ViewBindings.findChildViewById(rootView, id);
      if (resourceExpandedTitle == null) {
        break missingId;
      }

      id = R.id.sv;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.view_resource_btn;
      MaterialButton viewResourceButton = ViewBindings.findChildViewById(rootView, id);
      if (viewResourceButton == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so both it and coordinatorLayout refer to
      // the same object.
      return new ResourceFragmentBinding((CoordinatorLayout) rootView, backButton, coordinatorLayout,
          contentLayout, downloadButton, offlineIcon, progressLayout, relatedLpContainer,
          relatedLpList, relativeLayout, reportIssueButton, resourceContainer,
          resourceContentDescription, resourceExpandedTitle, scrollView, toolbar, viewResourceButton);
    }
    // The resource name, in package:id/entry form, makes the failing id readable in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
