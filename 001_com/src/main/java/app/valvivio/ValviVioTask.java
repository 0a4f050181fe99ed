/*
 * Base class for these tasks that adds a log entry to each TaskBase lifecycle call, tagging every
 * entry with the class name, hash code and the subclass's task key. Subclasses supply getTaskKey
 * and getBookId. failWith stops the task and finishes it unsuccessfully with a JSON object that
 * holds the task name, key and reason.
 */
package app.valvivio;

import com.torbedor.iReader.tools.LOG;

import task.TaskBase;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ValviVioTask extends TaskBase {

    public abstract String getTaskKey();

    public abstract int getBookId();

    @Override
    public void finish(boolean succeed, Object msg) {
        super.finish(succeed, msg);
        if (succeed) {
            LOG.D("VALVIVIO", "finish task " + toString() + " success " + ",taskKey=" + getTaskKey());
        } else {
            LOG.E("VALVIVIO", "finish task " + toString() + " fail " + ",taskKey=" + getTaskKey());
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        LOG.E("VALVIVIO", "cancel task " + toString() + ", taskKey=" + getTaskKey());
    }

    @Override
    public void execute() {
        super.execute();
        LOG.D("VALVIVIO", "execute task " + toString() + ", taskKey=" + getTaskKey());
    }

    @Override
    public void pause() {
        super.pause();
        LOG.E("VALVIVIO", "pause task " + toString() + " ,taskKey=" + getTaskKey());
    }

    @Override
    public void resume() {
        super.resume();
        LOG.D("VALVIVIO", "resume task " + toString() + " ,taskKey=" + getTaskKey());
    }

    @Override
    public String toString() {
        // The identity hash in hex tells apart instances that share a task key in the logs.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    public ValviVioTask clone() throws CloneNotSupportedException {
        return (ValviVioTask) super.clone();
    }

    /**
     * reason can be any value JSONObject accepts, such as a String or a download error object. A
     * JSONException is only printed, and the task still finishes with whatever fields were already
     * set.
     */
    public void failWith(Object reason) {
        stop();
        JSONObject o = new JSONObject();
        try {
            o.put("task", toString());
            o.put("taskKey", getTaskKey());
            o.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish(false, o);
    }
}
