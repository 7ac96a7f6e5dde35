package com.zenvero.advista.net;

import com.zenvero.advista.log.ALog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Centralized thread pool manager for HTTP operations.
 * Uses device information to calculate optimal thread pool sizes
 * based on available CPU cores (availableProcessors).
 */
public class HttpThreadPoolManager {

   // Device CPU information
   public static final int CPU_COUNT =
         Runtime.getRuntime().availableProcessors();

   // Dynamic thread pool sizes based on device capabilities
   public static final int CORE_POOL_SIZE;
   public static final int MAX_POOL_SIZE;
   /**
    * E.g. with 8 cores: max 16, queue 128. Threads beyond the core size start only once the queue
    * is full.
    */
   public static final int QUEUE_CAPACITY;

   static {
      // Calculate core pool size: CPU_COUNT + 1, at least 2, capped at 4
      // For 1 core, use 2 threads
      // For 2 cores, use 3 threads
      // For 3+ cores, use 4 threads (capped)
      CORE_POOL_SIZE =
            Math.max(2,
                  Math.min(CPU_COUNT + 1, 4));

      // Calculate max pool size: CPU_COUNT * 2 + 1, at least 4, capped at 16
      // For 1 core: 4 threads (minimum)
      // For 2 cores: 5 threads
      // For 4 cores: 9 threads
      // For 8 cores: 17 -> 16 threads (capped)
      MAX_POOL_SIZE =
            Math.max(4,
                  Math.min(CPU_COUNT * 2 + 1, 16));

      // Queue capacity based on max pool size: 8x multiplier for buffering
      QUEUE_CAPACITY = MAX_POOL_SIZE * 8;
   }
   public final ThreadPoolExecutor executor;

   // Singleton instance
   public static volatile HttpThreadPoolManager instance;

   private HttpThreadPoolManager() {
      // Optimized thread pool with device-aware sizing
      executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(QUEUE_CAPACITY),
            new HttpThreadFactory(),
            new HttpRejectedExecutionHandler()
      );

      // Allow core threads to timeout for resource efficiency
      executor.allowCoreThreadTimeOut(true);

      // Log device specs for debugging
      ALog.debug("HttpThreadPoolManager",
            "HttpThreadPoolManager initialized: CPU=" + CPU_COUNT +
                  ", core=" + CORE_POOL_SIZE +
                  ", max=" + MAX_POOL_SIZE +
                  ", queue=" + QUEUE_CAPACITY);
   }
   /**
    * Gets the singleton instance of HttpThreadPoolManager.
    *
    * @return The singleton HttpThreadPoolManager instance
    */
   public static HttpThreadPoolManager getInstance() {
      // instance is volatile, so another thread cannot see it before the constructor has finished.
      if (instance == null) {
         synchronized (HttpThreadPoolManager.class) {
            if (instance == null) {
               instance = new HttpThreadPoolManager();
            }
         }
      }
      return instance;
   }

   /**
    * Submits a task for execution with retry mechanism.
    *
    * @param task The task to execute
    * @param maxRetries Maximum number of retry attempts
    */
   public final void submit(
         final AbstractHttpTask task, final int maxRetries) {
      try {
         // A rejected task does not throw here. The handler runs it on this calling thread,
         // retries and sleeps included, or drops it with no callback once the pool is shut down.
         executor.execute(new RetryableHttpTask(task, maxRetries));
      } catch (Exception e) {
         ALog.error("HttpThreadPoolManager", "Failed to execute task", e);
         task.callback.onFailure(e);
      }
   }

   /**
    * Retryable HTTP task with exponential backoff.
    */
   public static class RetryableHttpTask implements Runnable {
      public final AbstractHttpTask task;
      public final int maxRetries;
      public RetryableHttpTask(
            final AbstractHttpTask task, final int retries) {
         this.task = task;
         // Negative counts become 0, so there is always at least one attempt. Total attempts are
         // maxRetries + 1.
         maxRetries = Math.max(0, retries);
      }
      @Override
      public final void run() {
         int attemptCount = 0; Exception lastError = null;
         while (attemptCount <= maxRetries) {
            try {
               if (task.execute()) { // success
                  ALog.debug("HttpThreadPoolManager",
                        "Task succeeded: " + task.name + " (attempts: " +
                              (attemptCount + 1) + ")");
                  return;
               } else {
                  lastError = new Exception(
                        "Task execution returned false");
               }
            } catch (Exception e) {
               lastError = e;
               ALog.error("HttpThreadPoolManager",
                     "Task failed: " + task.name +
                           " (attempt: " + (attemptCount + 1) + ")", e);
            }
            if (attemptCount < maxRetries) {
               int nextAttempt = attemptCount + 1;
               // onRetry gets the 1-based retry number and is called before the delay.
               task.callback.onRetry(nextAttempt, maxRetries);
               // The delay doubles per attempt and is capped at 10 s: 1000, 2000, 4000, 8000, then
               // 10000 ms.
               long backoffDelay =
                     Math.min(
                           ((1L << attemptCount) * 1000L), // 2^attemptCount
                           10000L
                     );
               // Add jitter to avoid thundering herd
               long jitter =
                     (long) ((Math.random() * 2 - 1) * (backoffDelay *
                           0.2));

               // Jitter stays within ±20%, so the first retry waits from 800 to just under 1200
               // ms.
               long retryDelay = backoffDelay + jitter;

               ALog.debug("HttpThreadPoolManager",
                     "Retrying task: " + task.name + " in " + retryDelay +
                           "ms (retry " + nextAttempt + "/" + maxRetries + ")");

               try {
                  Thread.sleep(retryDelay);
               } catch (InterruptedException e) {
                  // Restores the interrupt flag and stops retrying. The failure callback below
                  // still runs.
                  Thread.currentThread().interrupt();
                  ALog.error("HttpThreadPoolManager", "Retry interrupted", e);
                  attemptCount++;
                  break;
               }
               attemptCount++;
            } else {
               break;
            }
         }
         ALog.warn("HttpThreadPoolManager",
               "Task failed after " + (attemptCount + 1)
                     + " attempts: " + task.name);
         // Reached on every path except success. lastError holds the last exception or the
         // false-return error.
         task.callback.onFailure(
               lastError != null ? lastError :
                     new Exception("Task failed after retries"));
      }
   }

   /**
    * Base class for HTTP tasks with retry support.
    */
   public static abstract class AbstractHttpTask implements HttpTask {
      public final HttpTaskCallback callback;
      public final String name;
      public AbstractHttpTask(
            final String taskName, final HttpTaskCallback cb) {
         this.name = taskName;
         this.callback = cb;
      }
   }

   /**
    * Interface for HTTP tasks.
    */
   public interface HttpTask {
      boolean execute();
   }

   /**
    * Callback interface for task status.
    */
   public interface HttpTaskCallback {
      void onFailure(Exception error);
      void onRetry(int attemptNumber, int maxRetries);
   }

   /**
    * Custom thread factory for better thread management.
    */
   public static class HttpThreadFactory implements ThreadFactory {
      /**
       * Thread numbers start at 1 and keep rising as idle threads time out and new ones replace
       * them.
       */
      public final AtomicInteger threadCounter = new AtomicInteger(1);

      private HttpThreadFactory() {}

      @Override
      public final Thread newThread(Runnable r) {
         Thread thread = new Thread(r,
               "http-pool-" + threadCounter.getAndIncrement());

         // Non-daemon threads keep the process alive while running. Idle ones still exit after 60
         // s because core threads may time out.
         thread.setDaemon(false);
         thread.setPriority(Thread.NORM_PRIORITY);

         return thread;
      }
   }

   /**
    * Custom reject handler that logs rejected tasks.
    */
   public static class HttpRejectedExecutionHandler
         implements RejectedExecutionHandler {

      private HttpRejectedExecutionHandler() {}

      @Override
      public final void rejectedExecution(
            Runnable r, ThreadPoolExecutor executor) {
         ALog.warn("HttpThreadPoolManager",
               "Task rejected: pool is full (active=" +
                     executor.getActiveCount() +
                     ", queue=" + executor.getQueue().size() + ")");

         // Try to execute in caller thread as fallback
         if (!executor.isShutdown()) {
            try {
               // Runs on the thread that called execute and blocks it for the whole task.
               r.run();
            } catch (Exception e) {
               ALog.error("HttpThreadPoolManager", "Failed to execute rejected task", e);

               // Notify callback if it's a RetryableHttpTask
               if (r instanceof RetryableHttpTask) {
                  ((RetryableHttpTask) r).task.callback.onFailure(e);
               }
            }
         }
      }

   }
}
