/*
 * Classifies a failed request's exception and decides whether to try again. One instance keeps a
 * running retry count across calls, so reset must be called before it is reused for a new request.
 * The back-off sleep happens inside handleException, so the calling thread blocks for it.
 */
package com.zentero.framework.http;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Error codes: 3 a time-out, 6 an SSL failure (not retried), 4 any
 * other I/O failure, 2 any other exception (not retried). Time-outs and I/O failures are retried
 * while fewer than retryCount retries were made, each after retryBaseIntervalMs times its number.
 */
class RetryPolicy {
    private final int retryCount;
    private final int retryBaseIntervalMs;
    private int retries;

    RetryPolicy(int retryCount, int retryBaseIntervalMs) {
        this.retryCount = retryCount;
        this.retryBaseIntervalMs = retryBaseIntervalMs;
    }

    void reset() {
        retries = 0;
    }

    RetryResult handleException(Exception e) {
        RetryResult result = new RetryResult();
        // Time-outs are tested before IOException because both time-out types are IOExceptions and
        // would otherwise get code 4; the same holds for SSLException.
        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            result.errorCode = 3;
        } else if (e instanceof SSLException) {
            result.errorCode = 6;
        } else if (e instanceof IOException) {
            result.errorCode = 4;
        } else {
            result.errorCode = 2;
        }
        // Only codes 3 and 4 may retry; codes 6 and 2 fail at once, whatever the count.
        if ((result.errorCode == 3 || result.errorCode == 4) && retries < retryCount) {
            retries++;
            try {
                // Back-off grows linearly: with a 1000 ms base, the first retry waits 1000 ms, the
                // second 2000 ms and the third 3000 ms. The long cast keeps the product from
                // overflowing int.
                Thread.sleep((long) retryBaseIntervalMs * retries);
                result.shouldRetry = true;
            } catch (InterruptedException ie) {
                // canceled while waiting: no more retries
            }
        }
        // This reports the retries used so far even when no retry is granted; an interrupted wait
        // still counts, because retries was already incremented.
        result.retryCount = retries;
        return result;
    }

    static class RetryResult {
        int errorCode;
        boolean shouldRetry;
        int retryCount;
    }
}
