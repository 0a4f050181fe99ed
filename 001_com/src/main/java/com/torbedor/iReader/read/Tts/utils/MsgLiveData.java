/*
 * Carries a status code plus optional text or payload to LiveData observers, reusing one mutable
 * MessageState for every update. Each post or set method first calls updateState, which moves the
 * old status into previousStatus and overwrites the other fields, then hands that same state
 * object to LiveData. Post variants may be called from any thread; set variants must run on the
 * main thread.
 */
package com.torbedor.iReader.read.Tts.utils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public class MsgLiveData<T> extends LiveData<MsgLiveData.MessageState<T>> {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_CANCEL = 4;

    /**
     * Every update mutates and delivers this one instance; cancel replaces it with null after its
     * final post.
     */
    public MessageState<T> state = new MessageState<>();

    public static class MessageState<T> {
        // 当前状态
        public int status;
        // 上一个状态
        public int previousStatus = STATUS_IDLE;
        public String text;
        public T payload;
    }

    /**
     * The posted value still refers to the state object, so observers receive the cancel even
     * though the field is cleared right after.
     */
    public void cancel() {
        postText(STATUS_CANCEL, "cancel");
        state = null;
    }

    public void postStatus(int status) {
        updateState(status, null, null);
        super.postValue(state);
    }

    public void postData(int status, T data) {
        updateState(status, null, data);
        super.postValue(state);
    }

    public void postText(int status, String text) {
        updateState(status, text, null);
        super.postValue(state);
    }

    @MainThread
    public void setStatus(int status) {
        updateState(status, null, null);
        super.setValue(state);
    }

    @MainThread
    public void setData(int status, T data) {
        updateState(status, null, data);
        super.setValue(state);
    }

    @MainThread
    public void setText(int status, String text) {
        updateState(status, text, null);
        super.setValue(state);
    }

    /**
     * Text and payload are always overwritten, so postStatus clears both; e.g. LOADING then
     * SUCCESS leaves previousStatus 1 and status 2.
     */
    public void updateState(int status, String text, T data) {
        state.previousStatus = state.status;
        state.status = status;
        state.text = text;
        state.payload = data;
    }

    @Override
    public void observeForever(@NonNull Observer<? super MessageState<T>> observer) {
        super.observeForever(observer);
    }

    @Override
    public void removeObserver(@NonNull Observer<? super MessageState<T>> observer) {
        super.removeObserver(observer);
    }

}
