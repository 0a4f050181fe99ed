/*
 * Keeps a list of read record ids in memory and persists it as one encoded preference string. load
 * runs in the constructor and rebuilds the list, and save writes back only the last MAX_SAVE_COUNT
 * ids. add and remove change the list in memory only, so their changes persist only after save.
 */
package app.backup;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 本地阅读记录 id，加密后保存到 SPHelper
 */
public class ReadRecordStore {

	public static final ReadRecordStore INSTANCE = new ReadRecordStore();
	
	public static final int MAX_SAVE_COUNT = 10;
	public ArrayList<Integer> recordIds;

	public ReadRecordStore() {
		load();
	}
	
	public static ReadRecordStore getInstance() {
		return INSTANCE;
	}
	
	public void add(int recordId) {
		if (!contains(recordId)) {
			recordIds.add(recordId);
		}
	}
	
	public void remove(int recordId) {
		for (int i = 0; i < recordIds.size(); i++) {
			if (recordIds.get(i) == recordId) {
				recordIds.remove(i);
				break;
			}
		}
	}
	
	public void load() {
		recordIds = new ArrayList<Integer>();
		String str = SPHelper.getInstance().getString("ReadRecord", "");
		if (str.length() <= 0) {
			return;
		}
		// Reverses save in three steps: Base64-decode, decode the bytes in place with the user
		// name hash, then split the UTF-8 text on |.
		byte[] k = BASE64.decode(str);
		if(k != null)
			Common.DataDecode(k, k.length, Account.getInstance().getUserNameHash());
		try {
			str = new String(k,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			str = "";
			LOG.E("ireader2", "LocalOrderRecord init error:1");
		}
		String[] recordstrs = str.split("\\|");
		try{
			for (int i = 0; i < recordstrs.length; i++) {
				recordIds.add(Integer.parseInt(recordstrs[i]));
			}
		}catch(NumberFormatException e){
			recordIds.clear();
			SPHelper.getInstance().setString("ReadRecord", "");
		}
	
	}

	public boolean contains(int recordId) {
		for (int i = 0; i < recordIds.size(); i++) {
			if (recordIds.get(i) == recordId) {
				return true;
			}
		}
		return false;
	}

	public void save() {
		if (recordIds == null || recordIds.size() == 0) {
			SPHelper.getInstance().setString("ReadRecord", "");
		} else {
			StringBuffer recordbuff = new StringBuffer();
			// Starts late enough to keep the newest 10. Example: 13 ids start at index 3. Each id
			// is followed by |, and the split in load drops the trailing empty piece.
			for (int i = recordIds.size() > MAX_SAVE_COUNT ? recordIds.size() - MAX_SAVE_COUNT : 0; i < recordIds.size(); i++) {
				LOG.I("ireader2", "" + recordIds.get(i));
				recordbuff.append(recordIds.get(i));
				recordbuff.append("|");
			}
			byte[] datastr;
			try {
				datastr = recordbuff.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				LOG.E("ireader2", "LocalOrderRecord save error:1");
				return;
			}
			if (datastr != null)
				Common.DataEncode(datastr, datastr.length, Account.getInstance().getUserNameHash());
			String encodeStr = BASE64.encode(datastr);
			SPHelper.getInstance().setString("ReadRecord", encodeStr);
		}
	}

}
