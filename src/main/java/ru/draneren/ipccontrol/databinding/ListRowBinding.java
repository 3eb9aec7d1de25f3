/*
 * Inflates or wraps the list_row layout and keeps typed references to its root ConstraintLayout,
 * the imgRow image and the lblDetail and lblText labels, so callers need no repeated view lookups.
 * Both inflate overloads end in bind, which finds each child by id and passes them to the private
 * constructor. Callers can also use bind on a view inflated elsewhere. The fields are final, so a
 * binding always points at the views found when it was built.
 */
package ru.draneren.ipccontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.draneren.ipccontrol.R;

public final class ListRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgRow;

  @NonNull
  public final TextView lblDetail;

  @NonNull
  public final TextView lblText;

  private ListRowBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imgRow,
      @NonNull TextView lblDetail, @NonNull TextView lblText) {
    this.rootView = rootView;
    this.imgRow = imgRow;
    this.lblDetail = lblDetail;
    this.lblText = lblText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so its layout parameters apply, but attaching is always false here and
    // done by hand below, so root is the inflated layout itself rather than the parent.
    View root = inflater.inflate(R.layout.list_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the first missing child,
    // checked in the order imgRow, lblDetail, lblText; only reaching the return avoids the
    // exception below.
    missingId: {
      id = R.id.imgRow;
      ImageView imgRow = ViewBindings.findChildViewById(rootView, id);
      if (imgRow == null) {
        break missingId;
      }

      id = R.id.lblDetail;
      TextView lblDetail = ViewBindings.findChildViewById(rootView, id);
      if (lblDetail == null) {
        break missingId;
      }

      id = R.id.lblText;
      TextView lblText = ViewBindings.findChildViewById(rootView, id);
      if (lblText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type fails
      // here with ClassCastException.
      return new ListRowBinding((ConstraintLayout) rootView, imgRow, lblDetail, lblText);
    }
    // The numeric id is turned back into its resource name so the exception message says which
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
