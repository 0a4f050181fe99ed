/*
 * Places an order for a chapter pack or a chapter and, on success, reads the response text held in
 * redirectUrl according to feeType. Types 2 and 3 need Result "chapPackDownload" and a Charging
 * status of 0 or -1. Their DownLoadInfo is then parsed into a new ChapPackFeeInfo and passed to
 * notifyResult. Type 1 needs code 0 and a body type other than 0, and fills the given feeInfo in
 * place. Any rejected or malformed reply ends with finish() and no result.
 */
package app.valvivio;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;

import org.json.JSONObject;

import app.reader.util.StringResources;

import app.util.StringUtil;

/**
 * 订购章节包或者章节
 * */
public final class ChapPackFeeTask extends FeeTask {

	public ChapPackFeeInfo feeInfo;
	public int feeType;

	public ChapPackFeeTask(String url, int type, ChapPackFeeInfo feeInfo) {
		super(url);
		feeType = type;
		this.feeInfo = feeInfo;
	}

	@Override
	public int getBookId() {
		return super.getBookId();
	}

	@Override
	public final String getTaskKey() {
		return "ChapPackFeeTask_" + super.getTaskKey();
	}

	@Override
	public void succeed() {
		try {
			if(feeType == 3 || feeType == 2) {
				JSONObject json = new JSONObject(redirectUrl);
				String resultCode = json.optString("Result");
				String data = json.optString("Data");
				if(StringUtil.isEmpty(resultCode) || StringUtil.isEmpty(data)
						|| !resultCode.equalsIgnoreCase("chapPackDownload")) {
					finish();
					return;
				}

				JSONObject jsonObj = new JSONObject(data);
				JSONObject chargingObj = jsonObj.optJSONObject("Charging");
				if(chargingObj == null) {
					finish();
					return;
				}

				// A missing status defaults to -1000, which is rejected.
				int statusCode = chargingObj.optInt("status", -1000);
				if(statusCode == 0 || statusCode == -1) {
					APP.showToast(StringResources.packAcceptSuccess);
					APP.sendEmptyMessage(601);
				} else {
					finish();
					return;
				}

				String downLoadInfo = jsonObj.optString("DownLoadInfo");
				if(StringUtil.isEmpty(downLoadInfo)) {
					finish();
					return;
				}

				ChapPackFeeInfo chapPackFeeInfo = JSON.parseObject(downLoadInfo, ChapPackFeeInfo.class);
				// markFinished runs before notifyResult on both success paths.
				markFinished();

				notifyResult(true, chapPackFeeInfo);
			} else if(feeType == 1) {
				JSONObject json = new JSONObject(redirectUrl);
				int code = json.optInt("code", -1);
				JSONObject bodyObj = json.optJSONObject("body");
				int maxChapId = bodyObj.optInt("maxChapId", 0);
				String bookName = bodyObj.optString("fileName", "");
				int type = bodyObj.optInt("type", -1);
				String downUrl = bodyObj.optString("downUrl");

				if(code != 0 || type == 0) {
					finish();
					return;
				}

				String assetInfo = bodyObj.optString("assetInfo");
				feeInfo.bookName = bookName;
				feeInfo.downloadURL = downUrl;
				// maxChapId becomes endIndex; 0 later normalises to -1, meaning unbounded, in
				// ChapPackDownloadTask.
				feeInfo.endIndex = maxChapId;
				feeInfo.assetInfo = assetInfo;
				markFinished();

				notifyResult(true, feeInfo);
			}
		} catch (Exception e) {
			CrashHandler.throwCustomCrash(e);
			e.printStackTrace();
			finish();
		}
	}

}
