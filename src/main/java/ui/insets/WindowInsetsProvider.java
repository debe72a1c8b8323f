package ui.insets;

import viewcompat.InsetsCompat;

import kotlinjvm.Intrinsics;

import android.content.Context;
import android.view.WindowInsets;

public final class WindowInsetsProvider {
  /**
   * getCurrentWindowMetrics exists only from API 30, so callers must gate on that. The insets are
   * built without a view.
   */
  public final InsetsCompat getCurrentInsets(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    android.view.WindowManager windowManager =
        context.getSystemService(android.view.WindowManager.class);
    android.view.WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
    WindowInsets windowInsets = windowMetrics.getWindowInsets();
    Intrinsics.checkNotNullExpressionValue(windowInsets,
        "context.getSystemService\u2026indowMetrics.windowInsets");
    return InsetsCompat.fromWindowInsets(null, windowInsets);
  }

  public static final WindowInsetsProvider instance =
      new WindowInsetsProvider();
}
