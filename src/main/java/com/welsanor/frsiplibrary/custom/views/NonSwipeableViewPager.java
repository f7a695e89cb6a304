/*
 * Wraps ViewPager so that swiping between pages can be switched off with setPagingEnabled; while
 * paging is disabled the pager neither intercepts nor handles touches, which leaves them to its
 * children.
 */
package com.welsanor.frsiplibrary.custom.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeableViewPager extends ViewPager {

  /**
   * Starts true, so the pager swipes normally until it is disabled.
   */
  private boolean pagingEnabled = true;

  public NonSwipeableViewPager(Context context) {
    super(context);
  }

  public NonSwipeableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    return pagingEnabled && super.onInterceptTouchEvent(ev);
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    return pagingEnabled && super.onTouchEvent(ev);
  }

  public void setPagingEnabled(boolean b) {
    this.pagingEnabled = b;
  }
}
