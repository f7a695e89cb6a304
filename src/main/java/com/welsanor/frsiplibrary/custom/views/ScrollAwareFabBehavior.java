/*
 * Links a floating action button to scrolling content inside a CoordinatorLayout. It ties the
 * button's layout to any RecyclerView sibling and hides or shows the button as nested scrolls
 * report vertical movement. CoordinatorLayout first asks onStartNestedScroll, which accepts every
 * scroll, and then passes each scroll step to onNestedScroll, where the sign of the consumed
 * vertical distance chooses hide or show.
 */
package com.welsanor.frsiplibrary.custom.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Material design floating action button behavior.
 */
public final class ScrollAwareFabBehavior extends FloatingActionButton.Behavior {
  public ScrollAwareFabBehavior(Context context, AttributeSet attrs) {
    super();
    // Both constructor arguments must be non-null or Intrinsics throws, so creating the behavior
    // without attributes fails.
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(attrs, "attrs");
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child,
      View dependency) {
    return this.dependsOnRecyclerView(parent, (FloatingActionButton)child, dependency);
  }

  public boolean dependsOnRecyclerView(CoordinatorLayout parent, FloatingActionButton child,
      View dependency) {
    Intrinsics.checkParameterIsNotNull(parent, "parent");
    Intrinsics.checkParameterIsNotNull(child, "child");
    Intrinsics.checkParameterIsNotNull(dependency, "dependency");
    // Only RecyclerView dependencies count; the parent and child are checked for null but
    // otherwise ignored.
    return dependency instanceof RecyclerView;
  }

  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout,
      FloatingActionButton child, View target, int dxConsumed,
      int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    Intrinsics.checkParameterIsNotNull(coordinatorLayout, "coordinatorLayout");
    Intrinsics.checkParameterIsNotNull(child, "child");
    Intrinsics.checkParameterIsNotNull(target, "target");
    super.onNestedScroll(coordinatorLayout, child, target, dxConsumed,
        dyConsumed, dxUnconsumed, dyUnconsumed);
    // A positive dyConsumed means the content scrolled toward its end, so a visible button hides;
    // a negative value means it scrolled back, so a hidden button reappears. For example, -12 on a
    // hidden button calls show, and 0 changes nothing.
    if(dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
      child.hide();
    } else if(dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
      child.show();
    }
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout parent, FloatingActionButton child,
      View directTargetChild, View target, int nestedScrollAxes) {
    Intrinsics.checkParameterIsNotNull(parent, "parent");
    Intrinsics.checkParameterIsNotNull(child, "child");
    Intrinsics.checkParameterIsNotNull(directTargetChild, "directTargetChild");
    Intrinsics.checkParameterIsNotNull(target, "target");
    return true;
  }
}
