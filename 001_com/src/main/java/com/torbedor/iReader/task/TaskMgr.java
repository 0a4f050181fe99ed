/*
 * Records feature usage events. Each call maps an int to a feature column and code and stores them
 * in a timestamped FeatureRecord. The record is then either written at once through
 * TaskManager.upsertFeature, or appended to taskQueue when queueEnabled is set. The shared
 * INSTANCE is created eagerly.
 */
package com.torbedor.iReader.task;

import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import feature.FeatureRecord;
import feature.FeatureTaskHelper;

import app.db.TaskManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class TaskMgr {

    public static final String TAG = "TaskMgr";

    public static TaskMgr INSTANCE = new TaskMgr();

    public static TaskMgr getInstance() {
        return INSTANCE;
    }

    public Queue<FeatureRecord> taskQueue = new LinkedList<>();
    /**
     * Volatile, so a change made on one thread is seen by the next addFeatureTask call on another.
     */
    public volatile boolean queueEnabled;

    public void addFeatureTask(int val) {
        Date date = new Date(DATE.getFixedTimeStamp());
        FeatureRecord record = new FeatureRecord(date, TaskManager.FEATURE_COLUMNS.length);
        try {
            int code = FeatureTaskHelper.getFeatureCode(val);
            String column = FeatureTaskHelper.getFeatureColumn(val);
            record.setColumnValue(column, code);
            dispatchTask(record, queueEnabled);
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage());
        }
    }

    private void dispatchTask(FeatureRecord record, boolean queued) {
        if (queued) {
            taskQueue.add(record);
        } else {
            TaskManager.getInstance().upsertFeature(record);
        }
    }
}
