/*
 * Holds tracking URLs in four priority queues and sends each as an HTTP GET from a lazily created
 * singleton. The constructor starts a loop on a scheduled pool. Each second, the loop polls at
 * most one item from each queue in priority order: items not yet due go back to the tail, expired
 * ones are dropped and due ones are sent. The request callbacks decide the outcome: success and
 * 4xx finish the item, 302 requeues it, and other failures go through scheduleRetry's exponential
 * backoff. Every finished item removes its URL from inFlightKeys and, if it has a batchId, counts
 * toward its BatchInfo, whose listener fires once the whole batch is counted.
 */
package com.zenvero.advista.mob.ad;

import android.os.Handler;

import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.net.HttpUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 跟踪队列处理器，使用JDK方式的单例实现
 */
public class TrackQueueProcessor {
    // 四个优先级队列（0-最高优先级，3-最低优先级）
    public final ConcurrentLinkedQueue<TrackData> firstQueue = new ConcurrentLinkedQueue<>();     // 优先级0
    public final ConcurrentLinkedQueue<TrackData> secondQueue = new ConcurrentLinkedQueue<>();    // 优先级1
    public final ConcurrentLinkedQueue<TrackData> thirdQueue = new ConcurrentLinkedQueue<>();     // 优先级2
    public final ConcurrentLinkedQueue<TrackData> fourthQueue = new ConcurrentLinkedQueue<>();    // 优先级3

    // 线程安全的运行标志
    public final AtomicBoolean running;
    // 用于调度队列处理的线程池
    public final ScheduledExecutorService scheduler;
    // 用于跟踪进行中的请求
    public final Set<String> inFlightKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // 存储批量跟踪任务信息的Map，key为批次ID
    public final ConcurrentHashMap<String, BatchInfo> batches = new ConcurrentHashMap<>();

    // 批量跟踪完成后的回调接口
    public interface BatchCompleteListener {
        /**
         * Called once per batch, while holding the lock on its BatchInfo, and handed the
         * BatchInfo's own failedUrls list rather than a copy.
         */
        void onBatchComplete(String batchId, boolean success, List<String> failedUrls);
    }

    // 跟踪数据类
    public static class TrackData {
        public String url;
        /**
         * Raised only by scheduleRetry; retry n waits 2^n seconds, so retries 1, 2 and 3 wait 2 s,
         * 4 s and 8 s.
         */
        public int retryCount;
        /**
         * Epoch millis before which processQueue puts the item back without sending it.
         */
        public long nextRetryAt;
        public long createdAt;
        /**
         * Both limits default to 0: a 0 maxAgeMillis makes processQueue drop the item unsent, a 0
         * maxRetries sends it once without retry. Set both before queueing.
         */
        public long maxAgeMillis;
        public int maxRetries;
        /**
         * Null means the item counts toward no batch.
         */
        public String batchId;  // 批量跟踪的批次ID
        /**
         * Read by completeBatchItem: if it is still false when the item finishes, the URL goes
         * into the batch's failedUrls.
         */
        public boolean sent = false; // 初始化为未发送状态

        public TrackData() {
            this.createdAt = System.currentTimeMillis();
            // Equal to createdAt, so a new item is due on its first poll.
            this.nextRetryAt = createdAt;
        }
    }

    // 批量跟踪信息类
    public static class BatchInfo {
        /**
         * completeBatchItem fires the listener once completed reaches this; with a total of 0 it
         * fires on the first counted item.
         */
        public final int total;                  // 总任务数
        /**
         * completeBatchItem updates this and the next two fields while holding this object's lock.
         */
        public int completed = 0;                // 已完成数量
        public boolean allSucceeded = true;      // 是否全部成功
        public final ArrayList<String> failedUrls = new ArrayList<>(); // 失败的URL列表
        public BatchCompleteListener listener;   // 回调监听器

        public BatchInfo(int total) {
            this.total = total;
        }
    }

    // 私有化构造函数，防止外部直接创建实例
    private TrackQueueProcessor() {
        // Starts false so the compareAndSet below can flip it to true and start the loop exactly
        // once per instance.
        running = new AtomicBoolean(false);

        // 创建一个固定大小的线程池，线程数为CPU核心数，至少为2
        int coreCount = Math.max(2, Runtime.getRuntime().availableProcessors());
        scheduler = Executors.newScheduledThreadPool(coreCount);

        // The first processQueues pass runs on the constructing thread; later passes run on the
        // scheduler.
        if (running.compareAndSet(false, true)) {
            // 启动队列处理
            processQueues();
        }
    }

    // 静态内部类持有单例实例
    public static class TrackQueueProcessorHolder {
        /**
         * Built when this holder class is first initialized, that is on first access to instance;
         * JVM class initialization makes this happen only once.
         */
        public static final TrackQueueProcessor instance = new TrackQueueProcessor();

        // 私有化内部类的构造函数
        private TrackQueueProcessorHolder() {}
    }

    // 处理队列的方法
    public final void processQueues() {
        if (!running.get()) {
            return;
        }

        try {
            // 按顺序处理各个队列，从最高优先级开始
            // 一次处理一个队列中的一条消息
            processQueue(firstQueue);
            processQueue(secondQueue);
            processQueue(thirdQueue);
            processQueue(fourthQueue);
        } catch (Exception e) {
            // The exception is logged and the finally block still schedules the next pass, so one
            // failure does not end the loop.
            LogUtils.error("TrackQueueProcessor", e);
        } finally {
            // 使用线程池调度下一轮处理
            if (running.get()) {
                // 每次处理完一轮所有队列后，延迟1秒再次处理
                scheduler.schedule(this::processQueues, 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    // 处理单个队列，每次只处理一个消息
    public final void processQueue(ConcurrentLinkedQueue<TrackData> queue) {
        try {
            // poll removes the head atomically, so two concurrent passes cannot take the same
            // item.
            TrackData trackData = queue.poll();
            if (trackData == null) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            // A not-yet-due item goes to the tail, so with one poll per pass the items behind it
            // get their turn on later passes, about one second apart.
            if (currentTime < trackData.nextRetryAt) {
                // 未到重试时间，放回队列等待
                queue.offer(trackData);
                return;
            }
            // Expiry is only checked when the item is dequeued. A retry count at the limit is the
            // last retry, still to be sent.
            if (currentTime - trackData.createdAt >= trackData.maxAgeMillis ||
                trackData.retryCount > trackData.maxRetries) {
                // 移除处理过的key
                inFlightKeys.remove(trackData.url);
                // With maxAgeMillis 60000, an item created at t and polled at t + 60000 ends here;
                // its sent flag is left false, so a batch records it as failed.
                completeBatchItem(trackData);
                return;
            }
            
            // 发送请求
            sendTrack(trackData, queue);
        } catch (Exception ex) {
            LogUtils.error("TrackQueueProcessor", ex);
        }
    }

    // 发送请求的方法
    public final void sendTrack(TrackData trackData, ConcurrentLinkedQueue<TrackData> queue) {
        // The send is asynchronous: execute() returns before the outcome, which arrives through
        // the two callbacks. Both callbacks capture the source queue, so a retry returns the item
        // to the same priority.
        try {
            // 触发 HttpUtil 类初始化
            Handler handler = HttpUtil.mainHandler;
            // 构建请求
            HttpUtil.GetRequestBuilder builder = new HttpUtil.GetRequestBuilder(trackData.url);
            // Per-request retries are zeroed; retries of a track come only from scheduleRetry's
            // backoff.
            builder.retryCount = 0;
            builder.callOnMainThread = false;

            // 设置请求结果回调
            builder.successCallback = response -> handleSendSuccess(trackData, queue, response);
            builder.failureCallback = (code, errorMsg) -> handleSendFailure(trackData, queue, code, errorMsg);

            // 执行请求
            builder.execute();
        } catch (Exception ex) {
            LogUtils.error("TrackQueueProcessor", ex);
            // A failure while building or starting the request counts as a failed send and takes
            // the same backoff.
            scheduleRetry(trackData, queue);
        }
    }

    // 处理发送失败的方法
    public final void scheduleRetry(TrackData trackData, Queue<TrackData> queue) {
        // Cleared so that, if the item finishes here, completeBatchItem records it as failed.
        trackData.sent = false;
        long currentTime = System.currentTimeMillis();

        // 检查是否可以重试
        if (currentTime - trackData.createdAt < trackData.maxAgeMillis &&
            trackData.retryCount < trackData.maxRetries) {
            // With maxRetries 3, failures at retryCount 0, 1 and 2 raise it to 1, 2 and 3; the
            // next failure finds 3 < 3 false and finishes the item. Passing maxAgeMillis also
            // finishes it.
            trackData.retryCount++;
            // 使用指数退避策略延迟重试
            trackData.nextRetryAt = System.currentTimeMillis() + (long)(Math.pow(2, trackData.retryCount) * 1000);
            queue.offer(trackData);
        } else {
            // 从inFlightKeys中移除
            inFlightKeys.remove(trackData.url);

            // 如果是批量跟踪的组成部分，处理批次完成情况
            completeBatchItem(trackData);
        }
    }

    // 处理批量跟踪项的完成情况
    public final void completeBatchItem(TrackData trackData) {
        // Items without a batchId, or whose batch entry is already gone, are not counted.
        if (trackData.batchId != null) {
            BatchInfo batchInfo = batches.get(trackData.batchId);
            if (batchInfo != null) {
                // Completions can arrive from the scheduler thread and from request callbacks, so
                // the lock serializes them; the listener is also called while the lock is held.
                synchronized (batchInfo) {
                    batchInfo.completed++;

                    if (!trackData.sent) {
                        batchInfo.allSucceeded = false;
                        batchInfo.failedUrls.add(trackData.url);
                    }

                    // 如果所有任务都完成，通知监听器
                    if (batchInfo.completed >= batchInfo.total) {
                        if (batchInfo.listener != null) {
                            batchInfo.listener.onBatchComplete(
                                trackData.batchId,
                                batchInfo.allSucceeded,
                                batchInfo.failedUrls
                            );
                        }
                        // Removed after the callback, so later completions for the same batchId
                        // find no entry and are ignored.
                        batches.remove(trackData.batchId);
                    }
                }
            }
        }
    }

    /**
     * Outcome by code: 4xx ends the item, 302 puts it back with retryCount and nextRetryAt
     * unchanged so it is resent on a later pass, and any other code goes through scheduleRetry.
     */
    public final void handleSendFailure(TrackData trackData, Queue<TrackData> queue, int code, String errorMessage) {
        try {
            // HTTP_BAD_REQUEST is 400 and HTTP_INTERNAL_ERROR is 500, so this range covers 400
            // through 499.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST && code < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // 客户端错误，不重试
                trackData.sent = false;
                inFlightKeys.remove(trackData.url);
                completeBatchItem(trackData);
            } else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                // 重定向，重新放回原队列等待处理
                queue.offer(trackData);
            } else {
                // 其他错误，调用失败处理
                scheduleRetry(trackData, queue);
            }
        } catch (Exception e) {
            // 异常处理，认为是请求错误，按重试处理
            LogUtils.error("TrackQueueProcessor", e);
            // If this handling itself throws, the item is treated as a failure that can still be
            // retried.
            scheduleRetry(trackData, queue);
        }
    }

    // 处理发送成功的方法
    public final void handleSendSuccess(TrackData trackData, Queue<TrackData> queue, String response) {
        try {
            // Set before completeBatchItem so the batch counts this item as succeeded.
            trackData.sent = true;
            // 从inFlightKeys中移除
            inFlightKeys.remove(trackData.url);

            // 如果是批量跟踪的组成部分，处理批次完成情况
            completeBatchItem(trackData);
        } catch (Exception e) {
            // 记录日志并按失败重试处理
            LogUtils.error("TrackQueueProcessor", e);
            // Reached if completeBatchItem, including the batch listener it calls, throws.
            scheduleRetry(trackData, queue);
        }
    }

}
