/*
 * Runs an action while holding a lock and releases the lock in a finally block, so the lock is
 * freed even when the action throws; the action's result is returned.
 */
package app.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class LockUtils {

  public static final <T> T withReadLock(ReentrantReadWriteLock reentrantReadWriteLock,
      Function0<? extends T> action){
    Intrinsics.checkNotNullParameter(reentrantReadWriteLock,"<this>");
    Intrinsics.checkNotNullParameter(action,"action");
    ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
    readLock.lock();
    try {
      return action.invoke();
    } finally {
      readLock.unlock();
    }
  }

  public static final <T> T withWriteLock(ReentrantReadWriteLock reentrantReadWriteLock, Function0<? extends T> action){
    Intrinsics.checkNotNullParameter(reentrantReadWriteLock,"<this>");
    Intrinsics.checkNotNullParameter(action,"action");
    ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
    // Read holds of this thread are released before taking the write lock and restored afterwards
    int readCount = reentrantReadWriteLock.getWriteHoldCount() == 0 ? reentrantReadWriteLock.getReadHoldCount() : 0;
    for (int i=0;i<readCount;i++){
      readLock.unlock();
    }
    ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
    writeLock.lock();
    try {
       return action.invoke();
    } finally {
      // Read holds are restored before the write lock is released, which downgrades the lock so no
      // other writer gets in between.
      for (int i=0;i<readCount;i++){
        readLock.lock();
      }
      writeLock.unlock();
    }
  }

  public static final <T> T withLock(Lock lock, Function0<? extends T> action){
    Intrinsics.checkNotNullParameter(lock,"<this>");
    Intrinsics.checkNotNullParameter(action,"action");
    lock.lock();
    try {
      return action.invoke();
    } finally {
      lock.unlock();
    }
  }

}
