/*
 * Binds a screen layout rooted at a RelativeLayout with a ProgressBar, a ViewPager2 and a Toolbar.
 * Two inflate overloads build it from R.layout.pdf_activity; the short one has no parent and never
 * attaches. Both end in bind, which looks up the three children in order and throws a
 * NullPointerException naming the first missing id. The root is cast only when the object is
 * built.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class PdfActivityBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar baseProgressBar;

  @NonNull
  public final ViewPager2 pageViewPager;

  @NonNull
  public final Toolbar pdfToolbar;

  private PdfActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar baseProgressBar, @NonNull ViewPager2 pageViewPager,
      @NonNull Toolbar pdfToolbar) {
    this.rootView = rootView;
    this.baseProgressBar = baseProgressBar;
    this.pageViewPager = pageViewPager;
    this.pdfToolbar = pdfToolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent means LayoutInflater has no parent from which to create layout params
   * for the root, so this form suits a view that is set as a whole screen's content.
   */
  @NonNull
  public static PdfActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given to the inflater only so it can create layout params; attaching is done by
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.pdf_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfActivityBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order sets which id is reported: with both the progress bar and the pager missing,
      // the error names baseProgressBar.
      id = R.id.baseProgressBar;
      ProgressBar baseProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (baseProgressBar == null) {
        break missingId;
      }

      id = R.id.pageViewPager;
      ViewPager2 pageViewPager = ViewBindings.findChildViewById(rootView, id);
      if (pageViewPager == null) {
        break missingId;
      }

      id = R.id.pdfToolbar;
      Toolbar pdfToolbar = ViewBindings.findChildViewById(rootView, id);
      if (pdfToolbar == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails with ClassCastException here, after all three
      // children were found.
      return new PdfActivityBinding((RelativeLayout) rootView, baseProgressBar, pageViewPager,
          pdfToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
