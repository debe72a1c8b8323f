/*
 * Coroutine exception handler that, on the API levels its early returns allow, passes an uncaught
 * coroutine exception to the handler from Thread's static getUncaughtExceptionPreHandler. The
 * method is looked up by reflection on first use, and the result, found or not, is cached for
 * later calls.
 */
package crash.handler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import android.os.Build;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtPreHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
  public UncaughtPreHandler() {
    // Registering under CoroutineExceptionHandler.Key is what lets coroutine machinery find this
    // element in a context.
    super(CoroutineExceptionHandler.Key);
  }

  @Override
  public void handleException(CoroutineContext context, Throwable exception) {
    try {
      forwardUncaught(exception);
    } catch (ReflectiveOperationException e) {
      // handleException cannot throw checked exceptions, so reflective failures from invoke are
      // wrapped unchecked.
      throw new IllegalStateException(e);
    }
  }

  // Only API 26 and 27 forward to the platform pre-handler
  public void forwardUncaught(Throwable throwable)
      throws IllegalAccessException, InvocationTargetException {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return;

    Object cached = _preHandler;
    // The field still holding this means no lookup has run yet; otherwise it holds the cached
    // Method or null.
    Method method = this != cached
        ? (Method) cached
        : getMethodOrNull();

    Object handler = method == null ? null : method.invoke(null);
    if (handler instanceof Thread.UncaughtExceptionHandler) {
      ((Thread.UncaughtExceptionHandler) handler).uncaughtException(Thread.currentThread(), throwable);
    }
  }

  protected Method getMethodOrNull() {
    // null indicates method not supported
    Method complete;
    try {
      Method method =
          Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
      int mods = method.getModifiers();
      // The method is invoked with a null receiver, so only a public static method is kept;
      // anything else caches null and later calls do nothing.
      complete = Modifier.isPublic(mods) && Modifier.isStatic(mods) ? method : null;
    } catch (Throwable t) {
      complete = null;
    }
    _preHandler = complete;
    return complete;
  }

  /**
   * Starts as this, acting as a not-yet-looked-up marker; threads that race both store the same
   * outcome.
   */
  private volatile Object _preHandler = this;
}
