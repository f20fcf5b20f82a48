package com.evdedex.infra.database;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.infra.utils.DispatchQueue;

/**
 * A database query with what runs around it. execute() runs it on the one database queue:
 * the pre-query runnable, the query, then the background callback, all there, and the UI callback
 * on the main looper. executeSynchronously() does the same on the caller's thread and returns the
 * query's result.
 */
public class DataBaseCommand<T> {

    private static DispatchQueue sDataBaseQueue;

    private final QueryCommand<T> mQueryCommand;
    private Runnable mPreQueryOnBackground;
    private QueryCallback<T> mPostQueryOnBackground;
    private QueryCallback<T> mPostQueryOnUI;

    public interface QueryCommand<T> {
        T query();
    }

    public interface QueryCallback<T> {
        void onResult(T data);
    }

    public DataBaseCommand(QueryCommand<T> queryCommand) {
        mQueryCommand = queryCommand;
    }

    public DataBaseCommand<T> setPreQueryOnBackground(Runnable preQueryOnBackground) {
        mPreQueryOnBackground = preQueryOnBackground;
        return this;
    }

    public DataBaseCommand<T> setPostQueryOnBackground(QueryCallback<T> postQueryOnBackground) {
        mPostQueryOnBackground = postQueryOnBackground;
        return this;
    }

    public DataBaseCommand<T> setPostQueryOnUI(QueryCallback<T> postQueryOnUI) {
        mPostQueryOnUI = postQueryOnUI;
        return this;
    }

    public void execute() {
        getDataBaseQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                executeSynchronously();
            }
        });
    }

    public T executeSynchronously() {
        if (mPreQueryOnBackground != null) {
            mPreQueryOnBackground.run();
        }
        final T result = mQueryCommand.query();
        if (mPostQueryOnBackground != null) {
            mPostQueryOnBackground.onResult(result);
        }
        if (mPostQueryOnUI != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mPostQueryOnUI.onResult(result);
                }
            });
        }
        return result;
    }

    /**
     * The queue is made again when its thread has ended.
     */
    private static synchronized DispatchQueue getDataBaseQueue() {
        if (sDataBaseQueue == null || !sDataBaseQueue.isAlive()) {
            sDataBaseQueue = new DispatchQueue("DataBaseCommand");
        }
        return sDataBaseQueue;
    }
}
