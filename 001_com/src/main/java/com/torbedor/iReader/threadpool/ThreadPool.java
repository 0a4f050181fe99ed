/*
 * Holds one process-wide executor in a static field, created lazily by getExecutor and recreated
 * whenever it is null or has been shut down. submit runs tasks on it under the class lock, and
 * shutDown stops it so that the next access builds a fresh one.
 */
package com.torbedor.iReader.threadpool;

import com.torbedor.iReader.app.APP;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import pool.ExecutorFactory;
import pool.QueueType;

public class ThreadPool {

    public static final int DEFAULT_THREAD_POOL_SIZE = 3;
    public static final int KEEP_ALIVE_SECONDS = 4;
    public static Executor executor;
    public static final QueueType queueType = QueueType.FIFO;//阻塞队列的类型

    //创建线程池：核心线程数为默认值，最大线程数取系统核数（不少于默认值）
    public static Executor createExecutor(){
        int cpu = APP.getNumCores();

        // At least DEFAULT_THREAD_POOL_SIZE: 8 cores gives create(3, 8, 4, FIFO), and 2 cores
        // gives create(3, 3, 4, FIFO).
        int core = cpu >= DEFAULT_THREAD_POOL_SIZE ? cpu : DEFAULT_THREAD_POOL_SIZE;
        executor  = ExecutorFactory.create(DEFAULT_THREAD_POOL_SIZE, core, KEEP_ALIVE_SECONDS,queueType);
        return executor;
    }

    //获得线程池对象
    public static Executor getExecutor(){
        // The cast assumes ExecutorFactory returns an ExecutorService. The check is repeated
        // inside the lock so two racing callers build only one pool.
        if(executor == null || ((ExecutorService)executor).isShutdown()){
            synchronized (ThreadPool.class){
                if(executor == null || ((ExecutorService)executor).isShutdown()) executor = createExecutor();
            }
        }
        return executor;
    }

    //关闭所有的线程
    public static void shutDown(){
        synchronized (ThreadPool.class){
            if (executor != null) {
                ExecutorService exe = (ExecutorService)executor;
                if(!exe.isShutdown())
                exe.shutdown();
            }
        }
    }
    public static void submit(Runnable runnable){
        synchronized (ThreadPool.class){
            getExecutor().execute(runnable);
        }
    }

    /**
     * The arguments only matter when no live executor exists; otherwise the current one is
     * returned unchanged.
     */
    public static Executor getExecutor(int corePoolSize, int maxPooolSize, int keepAliveSeconds, QueueType type) {
        if (executor == null || ((ExecutorService) executor).isShutdown()) {
            synchronized (ThreadPool.class) {
                if (executor == null || ((ExecutorService) executor).isShutdown()) executor = ExecutorFactory.create(corePoolSize, maxPooolSize, keepAliveSeconds, type);
            }
        }
        return executor;
    }
}
