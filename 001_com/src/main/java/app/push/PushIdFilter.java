/*
 * Tracks pass-through push ids in a most-recent-first list of up to eight, stored "-"-joined in a
 * cache file, to tell whether a message is new. Because isFilterEnabled returns false, isNewPushId
 * returns true without touching the file, and selectTimestamp returns device uptime instead of the
 * push timestamp.
 */
package app.push;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushIdFilter {	

	public static final int MAX_HISTORY_SIZE = 8;
	public static final String HISTORY_SEPARATOR = "-";
	
	public static final String HISTORY_FILE_PATH = PATH.getCacheDirInternal() + ".key_pushid_history";
	
	public static boolean isFilterEnabled() {
		return false;
	}
	
	/**收到透传消息时，判断信息是否是最新消息,push id lru缓存*/
	public static boolean isNewPushId(String pushId) {
		if (!isFilterEnabled()) {
			return true;
		}
		
		List<String>  historyKey = new CopyOnWriteArrayList<String>();
		String strData = FILE.readPathContent(HISTORY_FILE_PATH);
		LOG.I("PushMessageFilter", "strData:" + strData + " pushId:" + pushId + " myPid:" + Process.myPid());
		if(strData != null && !TextUtils.isEmpty(strData.trim())) {
			historyKey.addAll(Arrays.asList(strData.split(HISTORY_SEPARATOR)));
		}
		//判断是否消息重复
		boolean result = !historyKey.remove(String.valueOf(pushId));
		// Only a new id grows the list, so with eight stored, index 7 (the oldest) is dropped
		// before the insert and the size stays eight.
		if(result && historyKey.size() >= MAX_HISTORY_SIZE){
			historyKey.remove(MAX_HISTORY_SIZE-1);
		}
		historyKey.add(0, String.valueOf(pushId));
		StringBuilder keyStr = new StringBuilder();
		for (int i = 0; i < historyKey.size(); i++) {
			if(i != 0) {
				keyStr.append(HISTORY_SEPARATOR);
			}
			keyStr.append(historyKey.get(i));
		}
		FILE.writePathContent(HISTORY_FILE_PATH, keyStr.toString());
		LOG.I("PushMessageFilter", "historyKey.toString():" + keyStr.toString() + " result:" + result);
		historyKey.clear();
		keyStr.setLength(0);
		return result;
	}
	
	/**返回timestamp时，用作传值参数*/
	public static int selectTimestamp(int pushTimestamp) {
		if (isFilterEnabled()) {
			return pushTimestamp;
		} else {
			// The uptime in milliseconds is cast to int, keeping only its low 32 bits.
			return (int) SystemClock.uptimeMillis();
		}
	}

}
