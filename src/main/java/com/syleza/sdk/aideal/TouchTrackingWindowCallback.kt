/*
 * Wraps the window's existing Window.Callback and forwards every callback to it unchanged, passing
 * its result back. The one addition is that each touch event goes to a GestureTracker before the
 * wrapped callback dispatches it. The tracker gets the AidSocketConnection at construction and is
 * given the optional view through trackScrollable. The wrapped callback is read once, when this
 * object is built, so it must be built before the window's callback is replaced with it. Otherwise
 * it would wrap itself.
 */
package com.syleza.sdk.aideal

import android.content.Context
import android.os.Build
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

import androidx.annotation.RequiresApi

class TouchTrackingWindowCallback(context: Context, socket: AidSocketConnection, view: View?) :
  Window.Callback {

  private val tracker = GestureTracker(context, socket)
  /**
   * Captured before any replacement, so this is the callback that all overrides delegate to.
   */
  private val windowCallback = context.getWindow().callback

  /**
   * Runs once per instance; view may be null and is handed on as-is.
   */
  init {
    tracker.trackScrollable(view)
  }

  override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
    return windowCallback.dispatchGenericMotionEvent(event)
  }

  override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
    return windowCallback.dispatchKeyEvent(event)
  }

  override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
    return windowCallback.dispatchKeyShortcutEvent(event)
  }

  override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
    return windowCallback.dispatchPopulateAccessibilityEvent(event)
  }

  /**
   * The tracker sees the event first but cannot consume it; the return value always comes from the
   * wrapped callback.
   */
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    tracker.handleTouch(event)

    return windowCallback.dispatchTouchEvent(event)
  }

  override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
    return windowCallback.dispatchTrackballEvent(event)
  }

  override fun onActionModeFinished(mode: ActionMode?) {
    windowCallback.onActionModeFinished(mode)
  }

  override fun onActionModeStarted(mode: ActionMode?) {
    windowCallback.onActionModeStarted(mode)
  }

  override fun onAttachedToWindow() {
    windowCallback.onAttachedToWindow()
  }

  override fun onContentChanged() {
    windowCallback.onContentChanged()
  }

  override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
    return windowCallback.onCreatePanelMenu(featureId, menu)
  }

  override fun onCreatePanelView(featureId: Int): View? {
    return windowCallback.onCreatePanelView(featureId)
  }

  override fun onDetachedFromWindow() {
    windowCallback.onDetachedFromWindow()
  }

  override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
    return windowCallback.onMenuItemSelected(featureId, item)
  }

  override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
    return windowCallback.onMenuOpened(featureId, menu)
  }

  override fun onPanelClosed(featureId: Int, menu: Menu) {
    windowCallback.onPanelClosed(featureId, menu)
  }

  override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
    return windowCallback.onPreparePanel(featureId, view, menu)
  }

  override fun onSearchRequested(): Boolean {
    return windowCallback.onSearchRequested()
  }

  /**
   * Only called on API 23 and later, matching the framework overload it forwards to.
   */
  @RequiresApi(Build.VERSION_CODES.M)
  override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
    return windowCallback.onSearchRequested(searchEvent)
  }

  override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
    windowCallback.onWindowAttributesChanged(attrs)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    windowCallback.onWindowFocusChanged(hasFocus)
  }

  override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
    return windowCallback.onWindowStartingActionMode(callback)
  }

  /**
   * Same API 23 guard as the typed action-mode overload that it forwards to.
   */
  @RequiresApi(Build.VERSION_CODES.M)
  override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
    return windowCallback.onWindowStartingActionMode(callback, type)
  }
}
