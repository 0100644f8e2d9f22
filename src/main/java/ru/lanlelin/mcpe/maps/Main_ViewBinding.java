/*
 * Connects Main to its layout. It finds each required view, stores it in the activity's annotated
 * fields, and sends clicks on all five buttons to onViewClicked. ButterKnife.bind in Main's
 * onCreate builds it. unbind clears the fields and listeners and may run only once.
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

public class Main_ViewBinding implements Unbinder {
  private Main target;

  private View buttonShareView;
  private View buttonGetBonusView;
  private View buttonInstructionsView;
  private View buttonPolicyView;
  private View buttonNextView;

  @UiThread
  public Main_ViewBinding(Main target) {
    // Takes the window's decor view as the root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Main_ViewBinding(final Main target, View source) {
    this.target = target;

    View view;
    // Every lookup throws an exception naming the field if the view is absent or of the wrong
    // type.
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    target.layoutAdView = Utils.findRequiredViewAsType(source, R.id.layoutAdView, "field 'layoutAdView'", LinearLayout.class);
    target.aviProgress = Utils.findRequiredViewAsType(source, R.id.aviProgress, "field 'aviProgress'", AVLoadingIndicatorView.class);
    view = Utils.findRequiredView(source, R.id.buttonShare, "method 'onViewClicked'");
    // Each button view is kept in a field so unbind can remove its listener.
    buttonShareView = view;
    // The debouncing listener merges taps that come in quick succession, so one burst of taps
    // starts one screen.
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
    view = Utils.findRequiredView(source, R.id.buttonInstructions, "method 'onViewClicked'");
    buttonInstructionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonPolicy, "method 'onViewClicked'");
    buttonPolicyView = view;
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
    // Uses the same five ids as the click bindings, in the order share, bonus, instructions,
    // policy, next, so onShow reveals exactly the clickable buttons.
    target.buttonList = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.buttonShare, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonGetBonus, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonInstructions, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonPolicy, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonNext, "field 'buttonList'", Button.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    Main target = this.target;
    // target is cleared on the first call, so calling unbind again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's view fields are set to null, so the activity no longer holds its views.
    target.image = null;
    target.text = null;
    target.layoutAdView = null;
    target.aviProgress = null;
    target.buttonList = null;

    // Removing the listeners stops the views from calling back into the activity.
    buttonShareView.setOnClickListener(null);
    buttonShareView = null;
    buttonGetBonusView.setOnClickListener(null);
    buttonGetBonusView = null;
    buttonInstructionsView.setOnClickListener(null);
    buttonInstructionsView = null;
    buttonPolicyView.setOnClickListener(null);
    buttonPolicyView = null;
    buttonNextView.setOnClickListener(null);
    buttonNextView = null;
  }
}
