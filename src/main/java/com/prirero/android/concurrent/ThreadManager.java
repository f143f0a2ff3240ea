/*
 * Keeps three static thread pools, for general app work, for CBL work and for image loading, plus
 * a serial executor that hands its tasks one at a time to the app pool. The static initializer
 * builds the pools through initializeExecutors, which replaces only pools that are null or shut
 * down, so it can run again after a restart. When the app or CBL pool rejects a task, its handler
 * discards queued work, shuts down and rebuilds every pool, lets the serial executor continue, and
 * opens the sync screen for the active event on the main thread. A rejection in the image-loader
 * pool only empties that pool's queue.
 */
package com.prirero.android.concurrent;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.reporting.ReportingUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Thread manager that holds references to the different
 * Pools of {@link java.util.concurrent.ThreadPoolExecutor}.
 * Note that ImageLoader executor is set to allow core thread timeout.
 */

public class ThreadManager {

    /**
     * Keep-alive in seconds, since the unit is given at construction: threads above the core count
     * end after one idle second, and in the image pool the core threads do too.
     */
    private static final int KEEP_ALIVE = 1;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Example: with 2 CPUs the core size is max(2, 3) = 3 and the maximum is max(4, 5) = 5; with 8
     * CPUs they are 8 and 16. A ThreadPoolExecutor adds threads beyond the core size only once its
     * queue is full, and rejects a task when both the queue and the maximum are reached.
     */
    private static final int CORE_POOL_SIZE = Math.max(CPU_COUNT, 3);
    private static final int MAXIMUM_POOL_SIZE = Math.max(CPU_COUNT * 2, 5);

    /**
     * Every app pool instance uses this factory, including those rebuilt after a rejection, so
     * mCount keeps counting and thread names keep rising across restarts.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(@NonNull final Runnable runnable) {
            Timber.d("Threads: actives: " + THREAD_POOL_EXECUTOR.getActiveCount() + ", pool size: " + THREAD_POOL_EXECUTOR.getPoolSize());
            return new Thread(runnable, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    // Synchronized queue of work received
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(256);

    /**
     * Not final, because initializeExecutors replaces it after a shutdown; sPoolWorkQueue is
     * reused by each new instance.
     */
    private static ThreadPoolExecutor THREAD_POOL_EXECUTOR;


    private static final ThreadFactory sCblThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(@NonNull final Runnable runnable) {
            Timber.d("Threads for CBL: actives: " + CBL_THREAD_POOL_EXECUTOR.getActiveCount() + ", pool size: " + CBL_THREAD_POOL_EXECUTOR.getPoolSize());
            return new Thread(runnable, "CBL Thread #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sCblPoolWorkQueue =
            new LinkedBlockingQueue<>(256);

    private static ThreadPoolExecutor CBL_THREAD_POOL_EXECUTOR;

    private static ThreadPoolExecutor THREAD_POOL_EXECUTOR_IMAGELOADER;

    /**
     * Returns the instance current at call time; a reference kept across a restart still points to
     * the shut-down pool.
     */
    public static Executor getCblThreadPoolExecutor() {
        return CBL_THREAD_POOL_EXECUTOR;
    }

    /**
     * Queues tasks and runs them one after another on THREAD_POOL_EXECUTOR.
     */
    private static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    public static Executor getSerialExecutor() {
        return SERIAL_EXECUTOR;
    }

    public static Executor getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR;
    }

    public static Executor getThreadPoolExecutorImageLoader() {
        return THREAD_POOL_EXECUTOR_IMAGELOADER;
    }

    private static final ThreadFactory sThreadFactoryImage = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(@NonNull final Runnable runnable) {
            return new Thread(runnable, "Task ImageLoader #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueueImageLoader =
            new LinkedBlockingQueue<>(128);

    static {
        // Static initializers run in textual order, so the factories, queues and SERIAL_EXECUTOR
        // declared above already exist when this runs.
        initializeExecutors();
    }


    /**
     * Initializes all of the executors if necessary.
     */
    public static void initializeExecutors() {
        if (THREAD_POOL_EXECUTOR == null || THREAD_POOL_EXECUTOR.isShutdown()) {
            THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, new EventReStartingRejectedExecutionHandler("App"));
        }
        if (CBL_THREAD_POOL_EXECUTOR == null || CBL_THREAD_POOL_EXECUTOR.isShutdown()) {
            CBL_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sCblPoolWorkQueue, sCblThreadFactory, new EventReStartingRejectedExecutionHandler("Cbl"));
        }
        if (THREAD_POOL_EXECUTOR_IMAGELOADER == null || THREAD_POOL_EXECUTOR_IMAGELOADER.isShutdown()) {
            THREAD_POOL_EXECUTOR_IMAGELOADER = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sPoolWorkQueueImageLoader, sThreadFactoryImage, new RejectedExecutionHandler() {
                // Neither the rejected task nor anything already queued runs, so the next
                // submission finds an empty queue of 128 slots.
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // remove downloading image task if queue is full
                    sPoolWorkQueueImageLoader.clear();
                }
            });
            // With core timeout on, even the core threads end after one idle second, so an idle
            // image pool holds no threads.
            THREAD_POOL_EXECUTOR_IMAGELOADER.allowCoreThreadTimeOut(true);
        }

    }

    /**
     * Helper method to use to safely shutdown all the executors.
     */
    public static void shutDownExecutors() throws InterruptedException {
        // All three pools are shut down before any wait begins, so they wind down in parallel, and
        // an interrupted wait still leaves each one shut down. shutdownNow interrupts running
        // tasks, and the unrun tasks it returns are ignored.
        THREAD_POOL_EXECUTOR.shutdownNow();
        CBL_THREAD_POOL_EXECUTOR.shutdownNow();
        THREAD_POOL_EXECUTOR_IMAGELOADER.shutdownNow();

        // Give each 1 second more to finish shutting down.
        THREAD_POOL_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS);
        CBL_THREAD_POOL_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS);
        THREAD_POOL_EXECUTOR_IMAGELOADER.awaitTermination(1, TimeUnit.SECONDS);
    }

    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        Runnable mActive;

        public synchronized void execute(@NonNull final Runnable r) {
            // The wrapper calls scheduleNext in finally, so the next task starts even when r
            // throws.
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Example: after execute(A) and then execute(B), A goes to the pool at once, while B
            // waits in mTasks until the finally block of A's wrapper polls it.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When mTasks is empty, mActive becomes null, which lets the next execute start its
            // task directly.
            if ((mActive = mTasks.poll()) != null) {
                // If the pool rejects this task, the handler drops it and calls onDropped.
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }

        /**
         * Moves on to the next task when the pool dropped the active one without running it, so
         * its finally block never comes.
         */
        synchronized void onDropped(List<Runnable> dropped) {
            // When the rejected execute came from scheduleNext, this runs on the thread that
            // already holds the lock; Java monitors are reentrant, so taking it again does not
            // block.
            if (mActive != null && dropped.contains(mActive)) {
                scheduleNext();
            }
        }
    }

    /**
     * Default rejection handler which:
     *  * Logs the event
     *  * Clears executor queues
     *  * Re-initializes executors
     *  * Restarts the active event
     */
    private static class EventReStartingRejectedExecutionHandler implements RejectedExecutionHandler {

        final String executorName;

        private EventReStartingRejectedExecutionHandler(String executorName) {
            this.executorName = executorName;
        }

        /**
         * Runs on the thread that called execute. The rejected runnable r is discarded, not
         * retried, as is the app pool's queued work; the serial executor then goes on.
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            String message = executorName + " executor's work queue is full. Re-starting event";

            Timber.e(message);

            List<Runnable> dropped = new ArrayList<>();
            dropped.add(r);
            // Drained before the restart clears the queue, so that onDropped can see whether the
            // serial executor's active wrapper was among the lost tasks.
            sPoolWorkQueue.drainTo(dropped);
            // The restart comes before onDropped, so the next serial task goes to the rebuilt pool
            // rather than to the old, full one.
            restartAllExecutorsAndEvent();
            ((SerialExecutor) SERIAL_EXECUTOR).onDropped(dropped);

            ReportingUtils.logHandledException(new IllegalStateException(message));
        }

        protected void restartAllExecutorsAndEvent() {
            sPoolWorkQueue.clear();
            sCblPoolWorkQueue.clear();
            sPoolWorkQueueImageLoader.clear();

            try {
                shutDownExecutors();
            } catch (InterruptedException ie) {
                Timber.w(ie, "Unable to shutdown executors");
            }

            // Every pool is shut down by this point, so each one is rebuilt, the image pool
            // included.
            initializeExecutors();

            PrireRoEvent currentEvent = PrireRoApplication.getInstance().getActiveEvent();

            if (currentEvent != null) {
                // The handler may run on any thread that submits work; navigation needs the main one.
                new Handler(Looper.getMainLooper()).post(() -> {
                    NavController navController = NavigationUtils.retrieveNavController();
                    // If no NavController is found, no navigation happens and nothing is logged.
                    if (navController != null) {
                        navController.navigate(SyncFragment.syncFragmentDirections(currentEvent, null, null, null));
                    }
                });
            } else {
                Timber.e("Active event is null, unable to restart event");
            }
        }
    }

}
