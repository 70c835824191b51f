/*
 * Runs background tasks on one fixed thread pool and counts, per TaskType, how many are queued or
 * running. execute raises the count before handing the task to the pool. The worker lowers it
 * after the task finishes and passes the new count to the callback.
 */
package jp.talrolor.support;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskRunner {
    public static final class Companion {
        private Companion() {
        }

        public final TaskRunner getInstance() {
            return TaskRunner.getSingleton();
        }
    }

    public static final Companion Companion = new Companion();

    private static final TaskRunner INSTANCE = new TaskRunner();

    private final int processorCount;

    private final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    private final ThreadPoolExecutor executor;

    // Number of pending tasks per task type
    private final HashMap<TaskType, Integer> poolCountMap;


    /**
     * Both accessors return the same instance, created at class load.
     */
    public static final TaskRunner instance() {
        return TaskRunner.Companion.getInstance();
    }


    public static final TaskRunner getSingleton() {
        return INSTANCE;
    }

    public enum TaskType {
        Init, Release, Dialog, Download, Delete
    }

    /**
     * The finally block lowers the count and calls back even when the task throws, so counts stay
     * balanced. The callback runs on the worker thread, and a count of 0 means no task of that
     * type is left.
     */
    private static final void runTask(TaskType taskType, Runnable runnable, TaskRunner taskRunner, TaskCallback taskCallback) {
        try {
            runnable.run();
        } finally {
            int remaining = taskRunner.updatePoolCount(taskType, true);
            if (taskCallback != null) {
                taskCallback.onComplete(remaining);
            }
        }
    }

    /**
     * Synchronized because callers and worker threads change counts at the same time. decrement
     * lowers the count, otherwise it rises. Every type is preset to 0, so get never returns null.
     */
    private final synchronized int updatePoolCount(TaskType taskType, boolean decrement) {
        int count = this.poolCountMap.get(taskType) + (decrement ? -1 : 1);
        this.poolCountMap.put(taskType, count);
        return count;
    }

    public final void execute(TaskType taskType, Runnable runnable,
                              TaskCallback taskCallback) {
        updatePoolCount(taskType, false);
        this.executor.execute(() -> {
            TaskRunner.runTask(taskType, runnable, TaskRunner.this, taskCallback);
        });
    }

    private TaskRunner() {
        this.processorCount = Runtime.getRuntime().availableProcessors();
        // Core and maximum size both equal the processor count and the queue is unbounded, so with
        // 4 cores a fifth task waits in the queue and the keep-alive never shrinks the pool.
        this.executor = new ThreadPoolExecutor(this.processorCount, this.processorCount, 1, TimeUnit.SECONDS, this.workQueue);
        this.poolCountMap = new HashMap<>();
        for (TaskType type : TaskType.values()) {
            this.poolCountMap.put(type, 0);
        }
    }

    public interface TaskCallback {
        void onComplete(int count);
    }
}
