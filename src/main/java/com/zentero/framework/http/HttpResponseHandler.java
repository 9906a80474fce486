/*
 * The package-private send* methods are called from the worker thread running a request. Each
 * wraps an event code, an int argument and an Object array into a Message for a handler on the
 * main looper. handleMessage unpacks them and calls the matching on* hook, so hooks run on the
 * main thread in the order the events were sent, and a subclass may update UI from them.
 * processResponse builds the body object that later reaches onSuccess.
 */
package com.zentero.framework.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * The caller's side of a request: each event reaches the main looper, where the on* methods, which
 * do nothing until a caller overrides them, receive it.
 */
public class HttpResponseHandler {
    private static final int START = 0;
    private static final int SUCCESS = 1;
    private static final int FAILED = 2;
    private static final int RETRY = 3;
    private static final int CANCEL = 4;
    private static final int FINISH = 5;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // send always passes its varargs array as obj, which is an empty array for events
            // without extras, so this cast never sees null.
            Object[] args = (Object[]) msg.obj;
            switch (msg.what) {
            case START:
                onStart();
                break;
            case SUCCESS:
                // args[0] holds the response headers and args[1] the body produced by
                // processResponse.
                onSuccess((Header[]) args[0], args[1]);
                break;
            case FAILED:
                onFailure(msg.arg1);
                break;
            case RETRY:
                // arg1 carries the retry number so far, and args[0] the exception that caused the
                // retry.
                onRetry(msg.arg1, (Exception) args[0]);
                break;
            case CANCEL:
                onCancel();
                break;
            case FINISH:
                onFinish();
                break;
            }
        }
    };

    /** Reads the body as a String; null when there is none. */
    Object processResponse(Header[] headers, HttpEntity entity) throws IOException {
        // The entity's own charset is used when it declares one, and UTF-8 otherwise. A subclass
        // can override this to return a different body type.
        return EntityUtils.toString(entity, "UTF-8");
    }

    private void send(int what, int arg, Object... args) {
        // obtainMessage takes a pooled Message with arg2 fixed at 0; only what, arg1 and the args
        // array vary.
        handler.sendMessage(handler.obtainMessage(what, arg, 0, args));
    }

    void sendStartMessage() {
        send(START, 0);
    }

    void sendSuccessMessage(Header[] headers, Object body) {
        send(SUCCESS, 0, headers, body);
    }

    void sendFailedMessage(int cause) {
        send(FAILED, cause);
    }

    void sendRetryMessage(int retryCount, Exception e) {
        send(RETRY, retryCount, e);
    }

    void sendCancelMessage() {
        send(CANCEL, 0);
    }

    void sendFinishMessage() {
        send(FINISH, 0);
    }

    public void onStart() {
    }

    public void onSuccess(Header[] headers, Object body) {
    }

    public void onFailure(int cause) {
    }

    public void onRetry(int retryCount, Exception e) {
    }

    public void onCancel() {
    }

    public void onFinish() {
    }
}
