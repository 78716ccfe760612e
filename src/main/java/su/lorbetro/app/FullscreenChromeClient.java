package su.lorbetro.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Adds two hooks on top of {@link BridgeWebChromeClient}: a native {@code window.open} (handed to
 * {@link PopupWindowHandler}) and the immersive takeover for a video in browser-fullscreen.
 * The fullscreen view is placed over the whole decor view and the system bars are hidden; exiting
 * (back or the page leaving fullscreen) removes it, brings the bars back and restores orientation.
 */
final class FullscreenChromeClient extends BridgeWebChromeClient {
  private final Activity activity;
  private final PopupWindowHandler popupWindows;
  private View fullscreenView;
  private CustomViewCallback fullscreenCallback;
  private int orientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

  FullscreenChromeClient(Bridge bridge) {
    super(bridge);
    activity = bridge.getActivity();
    popupWindows = new PopupWindowHandler(bridge);
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    // A second takeover while one is active is refused at once by firing its callback, so that
    // page is not left waiting; the current fullscreen view stays.
    if (fullscreenView != null) {
      // Полноэкранный режим уже активен — повторный запрос сразу закрываем.
      callback.onCustomViewHidden();
      return;
    }
    fullscreenView = view;
    fullscreenCallback = callback;
    // Added to the decor view rather than the content view, so the MATCH_PARENT view covers the
    // whole window, over the WebView.
    decorView().addView(view, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    setImmersive(true);
    // На сенсорных устройствах поворачиваем в альбомную ориентацию, запомнив прежнюю.
    lockLandscapeOnTouchDevices();
  }

  @Override
  public void onHideCustomView() {
    View view = fullscreenView;
    if (view == null) {
      return;
    }
    // Fields are cleared before the view is removed and the callback fires, so a nested
    // onHideCustomView call stops at the null check.
    CustomViewCallback callback = fullscreenCallback;
    fullscreenView = null;
    fullscreenCallback = null;
    decorView().removeView(view);
    setImmersive(false);
    // Возвращаем ориентацию, которая была до полноэкранного режима.
    activity.setRequestedOrientation(orientationBeforeFullscreen);
    callback.onCustomViewHidden();
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
    return popupWindows.onCreateWindow(resultMsg);
  }

  /**
   * Exits browser-fullscreen (called by the back button).
   * @return true if a takeover was active and has been torn down; false if there was nothing to exit.
   */
  boolean exitFullscreen() {
    if (fullscreenView == null) {
      return false;
    }
    // Back goes through the same teardown as a page-initiated exit, so the page's callback is
    // still notified.
    onHideCustomView();
    return true;
  }

  /**
   * Only popups are released; an active fullscreen takeover is not torn down here.
   */
  void release() {
    popupWindows.close();
  }

  private ViewGroup decorView() {
    return (ViewGroup) activity.getWindow().getDecorView();
  }

  private void setImmersive(boolean on) {
    Window window = activity.getWindow();
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(window, window.getDecorView());
    if (on) {
      // Bars hidden, recoverable with a transient swipe from the edge. KEEP_SCREEN_ON keeps the
      // display from sleeping while the video plays.
      controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      controller.hide(WindowInsetsCompat.Type.systemBars());
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      controller.show(WindowInsetsCompat.Type.systemBars());
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  private void lockLandscapeOnTouchDevices() {
    // Captured before the touchscreen check, so onHideCustomView has a value to restore on every
    // device.
    orientationBeforeFullscreen = activity.getRequestedOrientation();
    if (activity.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
  }
}
