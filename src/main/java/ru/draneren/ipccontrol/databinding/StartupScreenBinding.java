/*
 * Inflates or wraps the startup_screen layout and keeps references to its ConstraintLayout root
 * and its two labels, lblCompany and lblCopyright. Each inflate overload inflates the layout and
 * hands the result to bind, which finds both labels by id and fails on the first absent one.
 * Because the references are final, the binding stays tied to the views it was built from.
 */
package ru.draneren.ipccontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.draneren.ipccontrol.R;

public final class StartupScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView lblCompany;

  @NonNull
  public final TextView lblCopyright;

  private StartupScreenBinding(@NonNull ConstraintLayout rootView, @NonNull TextView lblCompany,
      @NonNull TextView lblCopyright) {
    this.rootView = rootView;
    this.lblCompany = lblCompany;
    this.lblCopyright = lblCopyright;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartupScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartupScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred: the layout is inflated detached and added to the parent only when
    // requested, so bind receives the layout root, not the parent.
    View root = inflater.inflate(R.layout.startup_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartupScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is assigned before each lookup, a break leaves it pointing at the first label not
    // found, checking lblCompany before lblCopyright.
    missingId: {
      id = R.id.lblCompany;
      TextView lblCompany = ViewBindings.findChildViewById(rootView, id);
      if (lblCompany == null) {
        break missingId;
      }

      id = R.id.lblCopyright;
      TextView lblCopyright = ViewBindings.findChildViewById(rootView, id);
      if (lblCopyright == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new StartupScreenBinding((ConstraintLayout) rootView, lblCompany, lblCopyright);
    }
    // The failing id is converted to its resource name for a readable exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
