/*
 * Sets FLAG_SECURE, which keeps content out of screenshots and non-secure displays, on a window or
 * on a dialog before showing it.
 */
package net.velnetec.blackeye;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

/** Applies FLAG_SECURE to windows and dialogs. */
final class SecureWindow {
  private SecureWindow() {}

  static void protect(Window window) {
    if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }

  static void show(Dialog dialog) {
    protect(dialog.getWindow());
    dialog.show();
  }
}
