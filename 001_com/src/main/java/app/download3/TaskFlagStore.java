/*
 * Keeps a process-wide map from save path to a done flag: markDone stores 6, isDone returns true
 * only for 6, and clearDone removes the entry. Null or empty paths are ignored, and all three
 * methods hold the class lock.
 */
package app.download3;

import java.util.LinkedHashMap;

import app.util.StringUtil;

/**
 * 任务下载完成状态存储
 * savePath作为{@link #doneFlags}的key
 */

public class TaskFlagStore {
	public static final boolean                        enabled   = true;
	/**
	 * Keyed by save path, kept in insertion order; any value other than 6 reads as not done.
	 */
	public static final LinkedHashMap<String, Integer> doneFlags = new LinkedHashMap<String, Integer>();

	/**
	 * 添加存储的内容
	 * 
	 * @param savePath 保存路径
	 */
	public final static synchronized void markDone(String savePath) {
		if(StringUtil.isNullOrEmpty(savePath))
			return;
		doneFlags.put(savePath, 6);
	}

	/**
	 * 判断是否已经下载完成了
	 * 
	 * @param savePath 保存路径
	 */
	public final static synchronized boolean isDone(String savePath) {
		if(StringUtil.isNullOrEmpty(savePath))
			return false;
		if(doneFlags.containsKey(savePath)) {
			int flag = doneFlags.get(savePath);
			if(flag == 6) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * 从存贮中删除
	 * 
	 * @param savePath 保存路径
	 */
	public final static synchronized void clearDone(String savePath) {
		if(StringUtil.isNullOrEmpty(savePath))
			return;
		if(doneFlags.containsKey(savePath))
			doneFlags.remove(savePath);
	}
}
