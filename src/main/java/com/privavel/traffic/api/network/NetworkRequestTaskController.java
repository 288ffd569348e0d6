/*
 * Runs Runnables on a shared thread pool whose waiting tasks are ordered by priority. One instance
 * exists per process, created by the holder class on the first call to get. Plain Runnables are
 * wrapped with DEFAULT priority before they reach the pool.
 */
package com.privavel.traffic.api.network;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Description:网络任务控制器
 *
 */

public class NetworkRequestTaskController {

    private PriorityExecutor executor = new PriorityExecutor();

    public static NetworkRequestTaskController get() {
        return ControllerHolder.INSTANCE;
    }

    /**
     * Ordinal order is queue order: UI_TOP waits least and BG_LOW longest.
     */
    public enum Priority {
        UI_TOP, DEFAULT, BG_LOW
    }

    private NetworkRequestTaskController() {
    }

    public void executeRunnableOnThread(Runnable runnable) {
        executeRunnableOnThread(new PriorityRunnable(runnable));
    }

    public void executeRunnableOnThread(PriorityRunnable runnable) {
        executor.execute(runnable);
    }

    private class PriorityExecutor implements Executor {

        private static final int CORE_POOL_SIZE = 4;
        private static final int MAXIMUM_POOL_SIZE = 64;
        /**
         * In seconds; threads above the core size end after this much idle time.
         */
        private static final int KEEP_ALIVE = 1;    //线程空闲后的存活时长

        //用于线程池的创建
        private final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                // Names run PriorityExecutor #1, #2 and so on, one per created thread.
                return new Thread(r, "PriorityExecutor #" + mCount.getAndIncrement());
            }
        };

        private final Comparator<Runnable> sRunnableComparator = new Comparator<Runnable>() {
            @Override
            public int compare(Runnable o1, Runnable o2) {
                // 高优先级的在前
                if (o1 instanceof PriorityRunnable && o2 instanceof PriorityRunnable) {
                    // The lower ordinal sorts first, so UI_TOP (0) against BG_LOW (2) gives -2 and
                    // UI_TOP is taken first. A pair involving any other Runnable type compares
                    // equal, and equal tasks have no guaranteed order in the queue.
                    return ((PriorityRunnable) o1).priority.ordinal() - ((PriorityRunnable) o2).priority.ordinal();
                }
                return 0;
            }
        };

        private final ThreadPoolExecutor mThreadPoolExecutor;

        public PriorityExecutor(int poolSize) {
            // Priority applies only to tasks waiting in this queue; a task submitted while fewer
            // than the core number of threads are running starts at once, whatever its priority.
            // 64 is the initial capacity, not a bound.
            BlockingQueue<Runnable> mPoolWorkQueue = new PriorityBlockingQueue<Runnable>(
                    MAXIMUM_POOL_SIZE, sRunnableComparator);
            mThreadPoolExecutor = new ThreadPoolExecutor(
                    poolSize,
                    Math.max(8, poolSize),
                    KEEP_ALIVE, TimeUnit.SECONDS,
                    mPoolWorkQueue, sThreadFactory);
        }

        public PriorityExecutor() {
            this(CORE_POOL_SIZE);
        }

        public ThreadPoolExecutor getThreadPoolExecutor() {
            return mThreadPoolExecutor;
        }

        @Override
        public void execute(Runnable runnable) {
            getThreadPoolExecutor().execute(runnable);
        }
    }

    private class PriorityRunnable implements Runnable {
        public final Priority priority;
        private final Runnable runnable;

        public PriorityRunnable(Runnable runnable) {
            this(null, runnable);
        }

        public PriorityRunnable(Priority priority, Runnable runnable) {
            // A null priority falls back to DEFAULT, so the comparator never sees null.
            this.priority = priority == null ? Priority.DEFAULT : priority;
            this.runnable = runnable;
        }

        @Override
        public final void run() {
            // Exceptions from the wrapped task propagate to the pool thread.
            runnable.run();
        }
    }

    private static class ControllerHolder {
        private static final NetworkRequestTaskController INSTANCE = new NetworkRequestTaskController();
    }

}
