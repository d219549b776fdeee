/*
 * Wraps the category_tree_item layout so callers get its title text and its nested subcategory
 * list as typed fields instead of repeated id lookups. inflate builds the view tree and hands it
 * to bind. bind looks up each required child in a fixed order and either returns a fully populated
 * instance or throws naming the first id it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.qa.application.R;

public final class CategoryTreeItemBinding {
  private final LinearLayout rootView;

  public final TextView categoryTitle;

  public final RecyclerView subcategoriesList;

  private CategoryTreeItemBinding(LinearLayout rootView, TextView categoryTitle,
      RecyclerView subcategoriesList) {
    this.rootView = rootView;
    this.categoryTitle = categoryTitle;
    this.subcategoriesList = subcategoriesList;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static CategoryTreeItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attachToParent false so the parent still supplies layout params, then adds the
    // view by hand below; a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.category_tree_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CategoryTreeItemBinding bind(View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.category_title;
      TextView categoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitle == null) {
        break missingId;
      }

      id = R.id.subcategories_list;
      RecyclerView subcategoriesList = ViewBindings.findChildViewById(rootView, id);
      if (subcategoriesList == null) {
        break missingId;
      }

      return new CategoryTreeItemBinding((LinearLayout) rootView, categoryTitle, subcategoriesList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
