/*
 * Chooses at most one promotional dialog to show next, in priority order, and saves old-user data
 * for later use. showNextPopup does nothing before privacy initialization, and on the welfare
 * guide page it only refreshes guide data. Depending on the flag, it either tries the welfare
 * guide alone, or tries old-user then new-user dialogs and reports the outcome to the notification
 * switch check.
 */
package app.promo;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.guide.userNew.ui.ActivityUserNewGuide;

import privacy.PrivacyDialogHelper;

import org.json.JSONObject;

import app.main.NotificationSwitchHelper;
import app.util.StringUtil;

/**
 * 弹窗分发器
 * 
 * 按优先级展示福利引导、老用户福利、新用户福利等弹窗，并检查系统通知开关引导弹窗。
 * 
 */
public class PopupDispatcher {
	/**
	 * 处理 oldUser 老用户福利弹窗数据
	 * 
	 * @param content 包含 oldUser 字段的 JSON 字符串
	 */
	public static void handleOldUser(String content) {
		if (StringUtil.isEmpty(content)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(content);
			JSONObject oldUser = json.optJSONObject("oldUser");
			if (oldUser != null) {
				// Only the oldUser object is saved; a blank or unparseable string is ignored.
				OldWelfareDialogs.saveOldDialogData(oldUser.toString());
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 尝试展示下一个弹窗
	 * 
	 * @return 是否成功展示弹窗
	 */
	public static boolean tryShowNextPopup() {
		// Passes false, so the welfare guide branch is skipped and the old/new welfare path with
		// the notification check runs.
		return showNextPopup(false);
	}

	/**
	 * 根据优先级尝试展示福利引导、老用户福利、新用户福利
	 * 
	 * @return 是否成功展示弹窗
	 */
	public static boolean showNextPopup(boolean forbidSystemNotificationDialog) {
		// 在合规初始化前不弹窗
		if (!PrivacyDialogHelper.isInitialized2()) {
			return false;
		}
		// 处于福利引导页时刷新福利引导数据，不弹窗
		if (APP.getCurrActivity() != null) {
			if (APP.getCurrActivity() instanceof ActivityUserNewGuide) {
				UserWelfareGuideHelper.requestWelfareGuide();
				return false;
			}
		}
		// The welfare guide is tried only when the caller passes true and the guide is due, and
		// that branch skips the notification check; otherwise old-user wins over new-user and the
		// result goes to the notification check.
		boolean popup = false;
		// 展示用户福利引导
		if (forbidSystemNotificationDialog && UserWelfareGuideHelper.shouldShowWelfareGuide()) {
			popup = UserWelfareGuideHelper.tryShowWelfareGuide();
		} else {
			// 展示老用户福利回流
			if (OldWelfareDialogs.shouldShowOldDialog()) {
				OldWelfareDialogs.showOldDialog();
				popup = true;
			}
			// 展示新用户福利领取
			else if (NewWelfareDialogs.shouldShowNewWelfare()) {
				NewWelfareDialogs.showPendingDialog();
				popup = true;
			}
			// 检查系统通知开关引导弹窗
			NotificationSwitchHelper.checkObviousDialog(popup);
		}
		return popup;
	}

}
