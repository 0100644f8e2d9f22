/*
 * Connects Install to its layout: it fills the four view fields, routes clicks on the four buttons
 * to onViewClicked, and collects those same buttons into buttonList. unbind reverses all of it,
 * clearing the fields, detaching the listeners and dropping the target, and it may run only once.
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

public class Install_ViewBinding implements Unbinder {
  private Install target;

  /**
   * Each button is kept so unbind can remove its click listener.
   */
  private View buttonShareView;
  private View buttonInstallView;
  private View buttonRateView;
  private View buttonGetBonusView;

  @UiThread
  public Install_ViewBinding(Install target) {
    // Uses the activity's decor view as the root for every id lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Install_ViewBinding(final Install target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted name labels the error.
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.layoutAdView = Utils.findRequiredViewAsType(source, R.id.layoutAdView, "field 'layoutAdView'", LinearLayout.class);
    target.aviProgress = Utils.findRequiredViewAsType(source, R.id.aviProgress, "field 'aviProgress'", AVLoadingIndicatorView.class);
    view = Utils.findRequiredView(source, R.id.buttonShare, "method 'onViewClicked'");
    buttonShareView = view;
    // The debouncing listener drops a second click that arrives right after the first, so one tap
    // can't start two actions.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonInstall, "method 'onViewClicked'");
    buttonInstallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonRate, "method 'onViewClicked'");
    buttonRateView = view;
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

    // The same ids are looked up again for the list, in the order share, install, rate, bonus.
    target.buttonList = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.buttonShare, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonInstall, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonRate, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonGetBonus, "field 'buttonList'", Button.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    Install target = this.target;
    // A second call throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
    target.image = null;
    target.layoutAdView = null;
    target.aviProgress = null;
    target.buttonList = null;

    // Removing the listeners stops the views from keeping the activity reachable through target.
    buttonShareView.setOnClickListener(null);
    buttonShareView = null;
    buttonInstallView.setOnClickListener(null);
    buttonInstallView = null;
    buttonRateView.setOnClickListener(null);
    buttonRateView = null;
    buttonGetBonusView.setOnClickListener(null);
    buttonGetBonusView = null;
  }
}
