/*
 * Inflates or wraps the number_picker layout and exposes its two NumberPickerView children for
 * hours and minutes along with its RelativeLayout root. Both inflate overloads call bind after
 * inflation, and bind also works on an existing view. Bind looks up the two pickers by id and
 * throws if either is absent. The timePicker field needs no lookup because it is the root view
 * itself.
 */
package ru.draneren.ipccontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.draneren.ipccontrol.NumberPicker.NumberPickerView;
import ru.draneren.ipccontrol.R;

public final class NumberPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final NumberPickerView pickerHour;

  @NonNull
  public final NumberPickerView pickerMinute;

  @NonNull
  public final RelativeLayout timePicker;

  private NumberPickerBinding(@NonNull RelativeLayout rootView,
      @NonNull NumberPickerView pickerHour, @NonNull NumberPickerView pickerMinute,
      @NonNull RelativeLayout timePicker) {
    this.rootView = rootView;
    this.pickerHour = pickerHour;
    this.pickerMinute = pickerMinute;
    this.timePicker = timePicker;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NumberPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NumberPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached, using the parent only for layout parameters, and then added
    // by hand when attachToParent is true, so the return is always built from the layout's own
    // root.
    View root = inflater.inflate(R.layout.number_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NumberPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The id variable is set before each search, so a break leaves it holding the id of the first
    // missing picker (hour before minute) for the message after the block.
    missingId: {
      id = R.id.picker_hour;
      NumberPickerView pickerHour = ViewBindings.findChildViewById(rootView, id);
      if (pickerHour == null) {
        break missingId;
      }

      id = R.id.picker_minute;
      NumberPickerView pickerMinute = ViewBindings.findChildViewById(rootView, id);
      if (pickerMinute == null) {
        break missingId;
      }

      // No child search happens here: timePicker is the same RelativeLayout object as rootView, so
      // both fields refer to one view.
      RelativeLayout timePicker = (RelativeLayout) rootView;

      return new NumberPickerBinding((RelativeLayout) rootView, pickerHour, pickerMinute,
          timePicker);
    }
    // The missing id is mapped to its resource name to build the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
