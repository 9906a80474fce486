/*
 * Runs one HTTP request on the calling thread and reports its progress to an HttpResponseHandler
 * as start, retry, success, failed (with a cause code), cancel and finish messages. Each attempt
 * builds a new HttpClientWrapper that requests gzip and unwraps gzip replies, while RetryPolicy
 * decides after an exception whether to try again. Two timers act as deadlines: one marks the task
 * canceled if no response arrives within timeoutMs, and an optional one also interrupts the worker
 * after maxTimeMs. Pausing, cancelling and the timers share the lock monitor and the volatile
 * flags with the worker. execute returns a Result, and run wraps it for executors.
 */
package com.zentero.framework.http;

import android.content.Context;

import com.zentero.framework.PPLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

class HttpRequestTask implements Runnable {
    /**
     * Result code when the task is found canceled at a pause check; positive codes are the cause
     * values set in execute.
     */
    public static final int RESULT_CANCELED = -1;
    private static final String TAG = "PPHttpRequest";
    private Context context;
    private HttpRequestBase request; 
    private int timeoutMs;
    private HttpResponseHandler listener;
    private RetryPolicy retryPolicy;
    private boolean allowHttpsFallback;// HTTPS 失败时不改用明文 HTTP 重试
    /**
     * Volatile because cancel() and the timer threads write these flags while the worker thread
     * reads them.
     */
    private volatile boolean canceled;
    private volatile boolean finished;
    /**
     * Written under lock in setPaused and read under lock in waitWhilePaused; isPaused reads it
     * without the lock.
     */
    private boolean paused;
    private Object lock = new Object();
    /**
     * Only a value above zero starts totalTimer in execute.
     */
    private int maxTimeMs;//请求的最大超时时间(毫秒)，>0 时生效
    /**
     * Recorded in execute so that cancel() and totalTimer can interrupt the thread running the
     * request.
     */
    private Thread workerThread;
    private Timer connectTimer;
    private Timer totalTimer;
    
    HttpRequestTask(Context context, HttpRequestBase request, HttpResponseHandler listener,
            int timeoutMs, int retryCount, int retryBaseIntervalMs, boolean allowHttpsFallback, int maxTimeMs) {
        // Keeps the application context rather than the caller's, so the task does not hold on to
        // a shorter-lived context.
        this.context = context.getApplicationContext();
        this.request = request;
        this.listener = listener;
        this.timeoutMs = timeoutMs;
        this.retryPolicy = new RetryPolicy(retryCount, retryBaseIntervalMs);
        this.allowHttpsFallback = allowHttpsFallback;
        this.maxTimeMs = maxTimeMs;
    }

    /**
     * Adds "Accept-Encoding: gzip" only when the request has no such header, so a value set by the
     * caller is kept.
     */
    private class AcceptEncodingInterceptor implements HttpRequestInterceptor {
        public static final String GZIP = "gzip";
        public static final String ACCEPT_ENCODING = "Accept-Encoding";

        public void process(HttpRequest request, HttpContext context) {
            if (!request.containsHeader(ACCEPT_ENCODING)) {
                request.addHeader(ACCEPT_ENCODING, GZIP);
            }
        }
    }

    /**
     * If paused, wait for a notification, then check paused status again.
     * 
     * @return true if not paused and not canceled.
     */
    private boolean waitWhilePaused() {
        // Waits in a loop because notifyAll also fires on cancel and on resume; an interrupt is
        // swallowed so the flags are checked again. For example, while paused, cancel() sets
        // canceled and notifies, the loop exits and the method returns false.
        synchronized (lock) {
            while (paused && !canceled) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return !canceled;
    }

    /**
     * Pausing only sets the flag, which the worker notices at its next waitWhilePaused call;
     * resuming wakes every waiter.
     */
    void setPaused(boolean paused) {
        synchronized (lock) {
            this.paused = paused;
            if (!this.paused) {
                lock.notifyAll();
            }
        }
    }

    /**
     * A canceled task counts as finished, so the timer tasks send no failure after a cancel.
     */
    boolean isFinished() {
        return finished || canceled;
    }

    boolean isCanceled() {
        return canceled;
    }

    boolean isPaused() {
        return paused;
    }

    void cancel() {
        // Runs at most once, while the task is still live: it sends the cancel message, interrupts
        // a blocked worker, and wakes a worker that is waiting on the pause monitor.
        if (!isCanceled() && !isFinished()) {
            PPLog.debug(TAG, "request is canceled");
            canceled = true;
            listener.sendCancelMessage();
            if (workerThread != null) {
                workerThread.interrupt();
            }
            synchronized (lock) {
                // interrupt via notify when paused
                lock.notifyAll();
            }
        }
    }

    Result execute() {
           Result result = new Result();        
           // The caller's thread becomes the worker; execute blocks until the request ends or is
           // canceled.
           workerThread = Thread.currentThread();
           
        // When the task is canceled before it starts, it returns RESULT_CANCELED and sends neither
        // the start nor the finish message.
        if (!waitWhilePaused()) {
            result.resultCode = RESULT_CANCELED;
            return result;
        }

        listener.sendStartMessage();
        PPLog.debug(TAG, "request is started");

        boolean retry = true;
        // 1 is the success code; the branches below replace it with 7, 8 or 5, and the catch block
        // takes the code from RetryPolicy.
        int cause = 1;
        retryPolicy.reset();
        // One-shot timer: if it fires after timeoutMs before the task is done, it sends failure 3
        // and sets canceled but does not interrupt the worker. It is canceled as soon as any
        // response arrives.
        connectTimer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				if(!isFinished())
				{
                    listener.sendFailedMessage(3); // 连接超时
                    canceled = true;
				}

			}
		};
		connectTimer.schedule(task, timeoutMs);
		
		// 为超时的连接设定一个时间限制，不能让其一直处于连接状态
		if(this.maxTimeMs > 0)
		{
			// This timer also interrupts the worker, so the whole request, including retries, is
			// bounded by maxTimeMs.
			totalTimer = new Timer();
			TimerTask totalTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					if(!isFinished())
					{
	                    listener.sendFailedMessage(3); // 连接超时
	                    canceled = true;
	                    if (workerThread != null) {
	                        workerThread.interrupt();
	                    }
					}

				}
			};
			totalTimer.schedule(totalTimerTask, this.maxTimeMs);
		}

        // retry loop
        String recentURI = "";
        Object body = null;
        while (retry) {
            HttpClientWrapper client = null;
            try {
                recentURI = request.getURI().toString();
                // A new client is created for each attempt and released in the finally block.
                client = new HttpClientWrapper(context, recentURI, timeoutMs);
                client.addRequestInterceptor(new AcceptEncodingInterceptor());
                client.addResponseInterceptor(new GzipResponseInterceptor());
                // When no network is available, the request is not sent: cause becomes 7 and no
                // retry follows.
                if (NetworkUtil.isNetworkAvailable(context)) { // 如果有网络的情况下
                    HttpResponse response = client.execute(request);
                    if (response != null) {                                           
                        // From here on, a slow body read is bounded only by totalTimer, if it
                        // exists.
                        connectTimer.cancel();
                        if (!waitWhilePaused()) {
                            result.resultCode = RESULT_CANCELED;
                            return result;
                        }
                        int status = response.getStatusLine().getStatusCode();
                        PPLog.debug(TAG, "request status code " + status); 
                        // Only 200 and 206 count as success; any other status ends the loop with
                        // cause 8 and no retry.
                        if (status == HttpStatus.SC_OK
                                || status == HttpStatus.SC_PARTIAL_CONTENT) {
                            Header[] headers = response.getAllHeaders();
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                result.headers = headers;
                                // The handler turns the entity into the body; a missing entity or
                                // a null result also ends with cause 8.
                                body = listener.processResponse(headers, entity);
                            }
                            if (body == null) {
                                cause = 8;
                                retry = false;
                            } else {
                                cause = 1;
                                // On success, retry stays true and body is non-null, which is the
                                // condition the finally block uses to leave the loop.
                                listener.sendSuccessMessage(headers, body);
                            }
                        } else { // 状态码错误                         
                            cause = 8;
                            retry = false;
                        }
                    } else {                        
                        // 无响应的情况 
                        cause = 7;
                        retry = false;
                    }
                } else {
                    // 无网络的情况 
                    cause = 7;
                    retry = false;
                }
               
            } catch (Exception e) {            
                // RetryPolicy picks both the error code and whether to try again; the retry
                // message is skipped when the task has been canceled.
                RetryPolicy.RetryResult retryResult = retryPolicy.handleException(e);
                cause = retryResult.errorCode;
                retry = retryResult.shouldRetry;

                if (retry && waitWhilePaused()) {
                    listener.sendRetryMessage(retryResult.retryCount, e);
                }
            } catch (OutOfMemoryError e) {                
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; it
                // ends with cause 5 and no retry.
                cause = 5;
                retry = false;
            } finally {
                // 释放连接
                if (client != null) {
                    client.release();
                }

                // Success exit: after a 200 response with a body, retry is still true and body is
                // set, so the loop breaks. The connect timer was already canceled, and the total
                // timer is canceled here.
                if(retry && body != null)
                {
                    if(totalTimer != null)
                    {
                    	totalTimer.cancel();
                    }
                    break;//内容返回有效，结束重试循环
                }

                // The failure message goes out once, when the loop ends without success, and not
                // at all if the task was canceled.
                if (!retry && waitWhilePaused()) {
                    listener.sendFailedMessage(cause);
                }
                // 重试期间计时器继续生效
                if(!retry || canceled)
                {
                    connectTimer.cancel();
                    if(totalTimer != null)
                    {
                    	totalTimer.cancel();
                    }
                }
            }
        }
        // A task canceled by now returns RESULT_CANCELED without a finish message, and any body it
        // received is dropped.
        if (!waitWhilePaused()) {
            result.resultCode = RESULT_CANCELED;
            return result;
        }
        // Set before the finish message so that a late timer firing sees the task as done.
        finished = true;
        listener.sendFinishMessage();
        PPLog.debug(TAG, "request is finished");
        result.resultCode = cause;
        result.content = body;
        return result;
    }
    
    /**
     * Outcome of execute: resultCode is a cause code or RESULT_CANCELED, headers come from a
     * successful response, and content is the handler's processed body.
     */
    static class Result
    {
        int resultCode;
        Header[] headers;
        Object content;
    }

    /**
     * Replaces the entity with a decompressing wrapper when Content-Encoding lists gzip, in any
     * letter case; other encodings pass through untouched.
     */
    private class GzipResponseInterceptor implements HttpResponseInterceptor {
        private static final String GZIP = "gzip"; 

        public void process(HttpResponse response, HttpContext context) {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                Header encoding = entity.getContentEncoding();
                if (encoding != null) {
                    HeaderElement[] elements = encoding.getElements();
                    for (HeaderElement element : elements) {
                        if (element.getName().equalsIgnoreCase(GZIP)) {
                            response.setEntity(new GzipEntity(entity));
                            return;
                        }
                    }
                }
            }
        }

        private class GzipEntity extends HttpEntityWrapper {
            public GzipEntity(HttpEntity entity) {
                super(entity);
            }

            public InputStream getContent() throws IOException {
                // Each getContent call wraps a fresh stream from the wrapped entity, so the body
                // is decompressed as it is read.
                return new GZIPInputStream(wrappedEntity.getContent());
            }

            public long getContentLength() {
                // Returns -1 because the decompressed length is unknown; the header's length
                // describes the compressed bytes.
                return -1;
            }

        }
    }

    public void run() {
        // Runnable entry point: the Result is discarded and exceptions are only logged, so a
        // caller that uses run learns the outcome only through the listener messages.
        try {
            execute();
        } catch (Exception e) {
            PPLog.error(TAG, "unknow exception", e);
        }
    }
}
