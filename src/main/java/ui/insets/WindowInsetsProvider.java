/*
 * Reads the current window insets from the context's WindowManager through WindowMetrics and wraps
 * them as WindowInsetsCompat; callers share the static instance.
 */
package ui.insets;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

public final class WindowInsetsProvider {
  public final WindowInsetsCompat getCurrentInsets(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    WindowManager windowManager = context.getSystemService(WindowManager.class);
    // getCurrentWindowMetrics exists only from API 30, so callers must be on that level.
    WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
    WindowInsets windowInsets = windowMetrics.getWindowInsets();
    Intrinsics.checkNotNullExpressionValue(windowInsets,
        "context.getSystemService\u2026indowMetrics.windowInsets");
    // Passing a null view means no view-specific root insets are applied.
    return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
  }

  public static final WindowInsetsProvider instance =
      new WindowInsetsProvider();
}
