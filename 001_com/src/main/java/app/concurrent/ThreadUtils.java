/*
 * Small helpers for thread-local values and for building threads that run a Kotlin block.
 */
package app.concurrent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThreadUtils {

  /**
   * Calls the factory only when the current thread's value is null, then stores the result; a
   * factory that returns null is called again on every later call.
   */
  public static final <T> T getOrSet(ThreadLocal<T> threadLocal, Function0<? extends T> action){
    Intrinsics.checkNotNullParameter(threadLocal,"<this>");
    Intrinsics.checkNotNullParameter(action,"default");
    T obj = threadLocal.get();
    if (obj == null){
      obj = action.invoke();
      threadLocal.set(obj);
    }
    return obj;
  }

  @NotNull
  public static final Thread newThread(boolean start, boolean isDaemon, @Nullable ClassLoader contextClassLoader,
      @Nullable String name, int priority, @NotNull Function0<Unit> block) {
    Intrinsics.checkNotNullParameter(block,"block");
    Thread thread = new Thread() {
      public void run() {
        block.invoke();
      }
    };
    if (isDaemon) {
      thread.setDaemon(true);
    }
    // A priority of zero or less keeps the priority the new thread inherits from its creator.
    if (priority > 0) {
      thread.setPriority(priority);
    }
    if (name != null) {
      thread.setName(name);
    }
    if (contextClassLoader != null) {
      thread.setContextClassLoader(contextClassLoader);
    }
    if (start) {
      thread.start();
    }
    return thread;
  }
}
