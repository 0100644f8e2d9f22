/*
 * Connects Instructions to its layout. It finds each required view, stores it in the activity's
 * annotated fields, and sends clicks on the three buttons to onViewClicked. ButterKnife.bind in
 * the activity's onCreate builds it, and unbind undoes every assignment.
 */
package ru.lanlelin.mcpe.maps;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wang.avi.AVLoadingIndicatorView;

public class Instructions_ViewBinding implements Unbinder {
  private Instructions target;

  private View buttonShareView;
  private View buttonGetBonusView;
  private View buttonNextView;

  @UiThread
  public Instructions_ViewBinding(Instructions target) {
    // Uses the window's decor view as the root, so the layout must already be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Instructions_ViewBinding(final Instructions target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field when the view is absent or of another type.
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.layoutAdView = Utils.findRequiredViewAsType(source, R.id.layoutAdView, "field 'layoutAdView'", LinearLayout.class);
    target.aviProgress = Utils.findRequiredViewAsType(source, R.id.aviProgress, "field 'aviProgress'", AVLoadingIndicatorView.class);
    view = Utils.findRequiredView(source, R.id.buttonShare, "method 'onViewClicked'");
    // The view is kept so unbind can detach its listener later.
    buttonShareView = view;
    // The debouncing listener folds taps that arrive in quick succession into one, so a double tap
    // doesn't open two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonGetBonus, "method 'onViewClicked'");
    buttonGetBonusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNext, "method 'onViewClicked'");
    buttonNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Built from the same ids as the click bindings, in the order share, bonus, next. The list
    // therefore holds the same Button objects that receive clicks.
    target.buttonList = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.buttonShare, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonGetBonus, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonNext, "field 'buttonList'", Button.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    Instructions target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
    target.image = null;
    target.layoutAdView = null;
    target.aviProgress = null;
    target.buttonList = null;

    // Listeners are removed from the saved views so they stop calling into the activity.
    buttonShareView.setOnClickListener(null);
    buttonShareView = null;
    buttonGetBonusView.setOnClickListener(null);
    buttonGetBonusView = null;
    buttonNextView.setOnClickListener(null);
    buttonNextView = null;
  }
}
