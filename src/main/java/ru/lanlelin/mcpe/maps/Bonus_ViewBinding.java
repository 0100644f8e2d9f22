/*
 * Connects Bonus to its layout. The two-argument constructor looks up each required view in
 * source, assigns it to Bonus's fields, and routes the share, get and rate buttons to
 * onViewClicked through debouncing listeners. unbind undoes this by clearing the fields and
 * listeners, and it throws if called a second time. The one-argument constructor uses the
 * activity's decor view as source, so the layout must already be set.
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

public class Bonus_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the binding as already released.
   */
  private Bonus target;

  /**
   * These three button views are kept only so unbind can detach their click listeners.
   */
  private View buttonShareView;
  private View buttonGetView;
  private View buttonRateView;

  @UiThread
  public Bonus_ViewBinding(Bonus target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Bonus_ViewBinding(final Bonus target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted field name goes into the message.
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.layoutAdView = Utils.findRequiredViewAsType(source, R.id.layoutAdView, "field 'layoutAdView'", LinearLayout.class);
    target.aviProgress = Utils.findRequiredViewAsType(source, R.id.aviProgress, "field 'aviProgress'", AVLoadingIndicatorView.class);
    view = Utils.findRequiredView(source, R.id.buttonShare, "method 'onViewClicked'");
    buttonShareView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap reaches
    // onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonGet, "method 'onViewClicked'");
    buttonGetView = view;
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
    // The list keeps the same order as the ids in the @BindViews annotation: share, get, rate.
    target.buttonList = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.buttonShare, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonGet, "field 'buttonList'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.buttonRate, "field 'buttonList'", Button.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    Bonus target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
    target.image = null;
    target.layoutAdView = null;
    target.aviProgress = null;
    target.buttonList = null;

    buttonShareView.setOnClickListener(null);
    buttonShareView = null;
    buttonGetView.setOnClickListener(null);
    buttonGetView = null;
    buttonRateView.setOnClickListener(null);
    buttonRateView = null;
  }
}
