package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains the thread pool executor and serial executor to be used in giving the background tasks to them for use.
 */
public class BackgroundTaskExecutorsAlt {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * With 8 processors this gives 9 core threads and a maximum of 17.
     */
    private static final int corePoolSize = cpuCount + 1;

    private static final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * Extra threads are created only when this 128-slot queue is full. Past that limit and the
     * maximum thread count, tasks are rejected with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * Threads above the core count are released after 1 idle second.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, workQueue, threadFactory);
    /**
     * An {@link java.util.concurrent.Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    public static final Executor serialExecutor = new SerialExecutor();

    /**
     * A serial executor that runs the tasks passed in one by one in serialised order.
     */
    static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        private SerialExecutor() {
        }

        public synchronized void execute(final Runnable command) {
            // The finally block hands over to the next queued task even when command throws, so
            // one failure cannot stall the queue.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // If a task is already running, its completion schedules the next one, so only an idle
            // executor starts here.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                threadPoolExecutor.execute(active);
            }
        }
    }

}
