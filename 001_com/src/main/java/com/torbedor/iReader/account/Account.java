/*
 * Keeps the process-wide signed-in user: identity and company fields in an AccountInfo, plus a
 * session token and private key taken from a server-issued login payload, all on the single
 * instance that getInstance creates on first use. init must restore the token first
 * (restoreSession into parseLoginToken) and then run loadAccount, which tries SharedPreferences
 * via SPHelper, then a checksummed backup file, then older stored data, and copies whichever
 * source succeeds back into the others. Login and profile responses enter through
 * updateAccountInfo or updateNickAndAvatarWithBundle, which merge company and IM fields from a
 * Bundle, persist with saveToPrefs and fire before/after change notifications through
 * AccountChangeNotifier. authQuery is rebuilt after each identity or token change and, together
 * with buildSignedUrl, supplies the credentials that requests carry.
 */
package com.torbedor.iReader.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import account.UserInfoManager;
import account.AccountChangeNotifier;
import account.CompanyInfoNotifier;
import account.StringPairCallback;
import account.UserInfoCallback;
import account.ImSessionManager;
import account.AccountTaskBase;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.manage.BookNewsStateManager;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.module.idriver.im.bean.ImInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import app.account.CacheCleaner;
import app.bookshelf2.BookshelfSync;
import app.bookshelf2.ReadBookIds;
import app.promo.BookStorePopupHelper;
import app.reader.util.DbFileStore;
import app.reader.util.UserUrlCache;
import app.util.AesCrypto;
import app.util.DesUtil;
import app.util.RsaCrypto;
import app.util.RsaUtil;
import app.util.StorageUtils;
import app.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

/**
 * 用户账户管理类
 * 负责用户登录信息的存储、读取、验证和状态管理
 */
public class Account
{
	/**
	 * Placed on both sides of the user name in the MD5 input that getSignature builds.
	 */
	public static final String APP_KEY = "YOUR_APP_KEY";
	/**
	 * RSA public key handed to RsaUtil and RsaCrypto: parseLoginToken uses it to unwrap the
	 * payload's symmetric key, and buildSignedUrl uses it to sign when no user private key is
	 * held.
	 */
	public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDK4eB6nUMQKpRJim9NFCTHgkQMDFIkW181RHhsqYq1hf5ZmHkyDdlDKZJJB8rpnAfZZV4VkX+PNli/+F0OZr7H/0bXmqUqchvb0ZyfB1D2YzQ8gReUHyo+s/IWfHA0xcHqN/leLF7zIarBn6guIE+Fspjn7Fgp5fYit0Uvuy/PSQIDAQAB";
	
	/**
	 * Name of the backup file under PATH.getBackupDir(), written by saveBackupFile and read back
	 * by loadFromBackupFile. It holds UTF-8 text lines followed by two checksum bytes.
	 */
	public static final String DB_NAME = "ireader2.db";
	
	// 账户基本信息类
	public class AccountInfo
	{
		/**
		 * Each load path fills this from getUtdid, so it carries the URL-encoded device id or the
		 * all-f fallback string.
		 */
		public volatile String userId = "";
		public volatile String userName = "";
		public volatile String userType = "";
		public volatile String nickname = "";
		public volatile String avatar = "";
		public volatile String zyEid = "";
		public volatile String phone = "";
		public volatile String bindWx = "";
		public volatile String companySign = "";
		public volatile String companyName = "";
		public volatile String companyDisplayName = "";
		public volatile String companyZyName = "";
		public volatile boolean onlyShowCompany;
		/**
		 * Starts as null. updateFromBundle compares it as "" + companyId, so null becomes "null",
		 * and a first bundle carrying "" still counts as a company change.
		 */
		public volatile String companyId;
		public volatile String companyShortName;
		public volatile String companyNick = "";
		public volatile String companyExpireTime = "";
		public volatile boolean hasPwd = false;
		/**
		 * Null until loadFromSharedPrefs or setImInfo sets it. updateFromBundle reads
		 * imInfo.appKey without a check, so loading has to happen before any bundle is merged.
		 */
		public volatile ImInfo imInfo = null;
		/**
		 * -1 means the value has not been read yet; isCommunitySwitchOn then fills it from the
		 * "UserCommunitySwich" preference. Only the value 1 means on.
		 */
		public volatile int communitySwitch = -1;
		public volatile int recommendSource;

		/**
		 * 检查用户身份是否已识别（有ID和用户名）
		 *
		 * @return 如果用户ID和用户名都不为空则返回true
		 */
		public boolean isIdentified()
		{
			// userId is almost always filled with the device id, so in practice this test comes
			// down to userName being non-empty.
			return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName);
		}
	}
	
	// 登录相关的键值常量
	public class LoginKeys
	{
		/**
		 * JSON keys that parseLoginToken reads from the login payload and from the decrypted token
		 * object inside it.
		 */
		public static final String DES_KEY_NAME = "DesKey";
		public static final String AES_KEY_NAME = "aesKey";
		public static final String TOKEN_KEY = "token";
		public static final String FLAG_KEY = "flag";
		public static final String DEVICE_LIST_KEY = "device_list";
		public static final String LOGIN_TOKEN_DATA_KEY = "loginTokenData";
		public static final String USER_PRI_KEY_NAME = "userPriKey";
		public static final int COUNT = 10;
	}
	
	// Token相关的键值常量
	public class TokenKeys
	{
		/**
		 * Same keys as the literal "user" and "zyeid" strings in the encoded "UserZy" preference
		 * that saveToPrefs writes and loadFromSharedPrefs reads.
		 */
		public static final String USER_KEY = "user";
		public static final String ZY_EID_KEY = "zyeid";
	}
	
	// 用户配置文件相关的键值常量
	public class ProfileKeys
	{
		public static final String NICK_KEY = "nick";
		public static final String AVATAR_KEY = "avatar";
		public static final String PHONE_KEY = "phone";
	}
	
	/**
	 * 账户变更回调接口
	 */
	public interface AccountCallback
	{
		void onSucceed();
		void onFail();
	}

	/**
	 * loadAccount replaces this object as a whole; every other method changes its fields in place.
	 */
	public AccountInfo accountInfo = new AccountInfo();
	/**
	 * Set only by parseLoginToken and cleared by logout. hasTokenAndKey needs both this and
	 * privateKey before the token is put into authQuery or used for signing.
	 */
	public String token;
	public String privateKey;
	/**
	 * Stays -1 until a Bundle passed to updateAccountInfo supplies "privilegeCount", which
	 * defaults to 0 when the key is missing. hasPrivilege needs a value above 1: a count of 1
	 * gives false and 2 gives true.
	 */
	public int privilegeCount = -1;
	/**
	 * updateAccountInfo calls it with (nick, avatar) when a non-empty nick or avatar differs from
	 * the stored one.
	 */
	public StringPairCallback changeListener;
	/**
	 * Only the first init call records loadAccount's result into initialLoginOk; later init calls
	 * leave that flag as it was.
	 */
	public boolean firstLoad = true;
	public boolean initialLoginOk = true;
	/**
	 * Query string made by buildAuthQuery; it stays null until the first rebuild, which init
	 * triggers through loadAccount.
	 */
	public String authQuery;

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance.
	 */
	public static volatile Account INSTANCE;

	/**
	 * 从Bundle中更新账户信息
	 *
	 * @param bundle 包含新信息的Bundle
	 * @return 如果信息有更新则返回true，否则返回false
	 */
	private boolean updateFromBundle(Bundle bundle)
	{
		if (bundle == null)
			return false;

		// Missing keys read as "", false, 0 or 1, so a bundle without company keys clears the
		// company fields instead of keeping them. logout's bundle holds only imFlag, so company
		// name, id and display names all become "".
		String newCompanySign = bundle.getString("companyUser", "");
		String newCompanyName = bundle.getString("companyUserName", "");
		// Reads the same "companyUserName" key as companyName, so a bundle always gives both
		// fields the same value.
		String newCompanyNick = bundle.getString("companyUserName", "");
		String newCompanyDisplayName = bundle.getString("displayName", "");
		String newCompanyZyName = bundle.getString("displayZyName", "");
		boolean newOnlyShowCompany = bundle.getBoolean("offSwitches", false);
		// The default here is 0, not the -1 "unread" marker, so after any merge
		// isCommunitySwitchOn no longer consults preferences.
		int newCommunitySwitch = bundle.getInt("communitySwitch", 0);
		String newCompanyId = bundle.getString("companyId", "");
		String newCompanyExpireTime = bundle.getString("expireTime", "");
		String newCompanyShortName = bundle.getString("shortName", "");
		int newRecommendSource = bundle.getInt("recommendSource", 1);
		//IM
		boolean newImFlag = bundle.getBoolean("imFlag", false);
		String newImAppKey = bundle.getString("appKey", "");
		int newImStatus = bundle.getInt("imStatus", 0);
		boolean needRequestImInfo = false;
		// Both IM comparisons are computed up front but only count when the bundle sets imFlag.
		boolean imAppKeyChange = !TextUtils.equals(newImAppKey, accountInfo.imInfo.appKey);
		boolean imStatusChange = newImStatus != accountInfo.imInfo.imStatus;
		// Returns false with nothing stored or announced when every compared field matches.
		// companyShortName is not compared, so a bundle that differs only there is not stored. The
		// booleans are compared as their "true"/"false" strings.
		if (TextUtils.equals(newCompanySign, accountInfo.companySign) && TextUtils.equals(newCompanyName, accountInfo.companyName) && TextUtils.equals(accountInfo.companyDisplayName, newCompanyDisplayName) && TextUtils.equals(accountInfo.companyZyName, newCompanyZyName) && TextUtils.equals("" + accountInfo.onlyShowCompany, "" + newOnlyShowCompany) && TextUtils.equals(accountInfo.companyId, newCompanyId) && TextUtils.equals(accountInfo.companyNick, newCompanyNick) && TextUtils.equals(accountInfo.companyExpireTime, newCompanyExpireTime) && accountInfo.recommendSource == newRecommendSource && accountInfo.communitySwitch == newCommunitySwitch && (!newImFlag || (!imAppKeyChange && !imStatusChange))) {
			return false;
		}

		accountInfo.companySign = newCompanySign;
		accountInfo.companyName = newCompanyName;
		accountInfo.companyNick = newCompanyNick;
		accountInfo.companyExpireTime = newCompanyExpireTime;
		accountInfo.companyDisplayName = newCompanyDisplayName;
		accountInfo.companyZyName = newCompanyZyName;
		accountInfo.onlyShowCompany = newOnlyShowCompany;
		accountInfo.companyShortName = newCompanyShortName;
		accountInfo.recommendSource = newRecommendSource;
		accountInfo.communitySwitch = newCommunitySwitch;

		// On a company switch the plugin is told the old and new ids first, cached files are
		// cleared, and only then is the new id stored. The switch also forces an IM info refetch
		// when imFlag is set.
		if (!TextUtils.equals("" + accountInfo.companyId, "" + newCompanyId)) {
			onCompanyChanged("" + accountInfo.companyId, newCompanyId);
			CacheCleaner.getInstance().clearCacheFiles();
			accountInfo.companyId = newCompanyId;
			needRequestImInfo = true;
		}
		if (newImFlag) {
			// fetchImInfo is started before the new appKey and status are written, so the stored
			// values change only when a refetch has been requested.
			if ((imAppKeyChange || imStatusChange|| needRequestImInfo)) {
				ImSessionManager.getInstance().fetchImInfo();
				accountInfo.imInfo.appKey = newImAppKey;
				accountInfo.imInfo.imStatus = newImStatus;
			}
		}

		// Listeners get the raw bundle, and only when at least one field was stored.
		CompanyInfoNotifier.getInstance().notifyCompanyInfoChange(bundle);
		return true;
	}

	/**
	 * Forwards the old and new company ids to PluginRely.
	 */
	private void onCompanyChanged(String oldId, String newId) {
		PluginRely.onCompanyChanged(oldId, newId);
	}

	/**
	 * 从本地存储加载账户信息
	 *
	 * @param context 上下文
	 * @return 如果加载到已识别的账户信息返回true，否则返回false
	 */
	private boolean loadAccount(Context context)
	{
		// Tries three sources in order on one shared AccountInfo; the first that passes
		// isIdentified becomes accountInfo and is copied to the sources that were skipped. Returns
		// true only in those cases.
		AccountInfo newAccountInfo = new AccountInfo();
		loadFromSharedPrefs(context, newAccountInfo); // 1、尝试从共享偏好设置加载
		if (newAccountInfo.isIdentified())
		{
			// 加载成功
			accountInfo = newAccountInfo;
			buildAuthQuery();
			// Data came from preferences, so only the backup file needs refreshing.
			saveBackupFile(accountInfo); // 备份一份
			return true;
		}

		// The same object is reused. The backup overwrites userName, userType, userId and zyEid
		// only, so nickname, company and IM fields read from preferences stay in place.
		loadFromBackupFile(context, newAccountInfo); // 2、尝试从备份文件加载
		if (newAccountInfo.isIdentified())
		{
			// 有备份，恢复 SharedPrefs
			accountInfo = newAccountInfo;
			buildAuthQuery();
			saveToPrefs(accountInfo);
			return true;
		}
		
		// Overwrites userName, userType and userId. Fields left over from the earlier two attempts
		// remain.
		loadFromExpireVersion(context, newAccountInfo); // 3、尝试从过期版本加载
		if(newAccountInfo.isIdentified())
		{
			// 更新保存当前账户信息
			accountInfo = newAccountInfo;
			buildAuthQuery();
			saveToPrefs(accountInfo); // 保存到共享偏好
			saveBackupFile(accountInfo); // 保存备份文件
			return true;
		}
		
		// No source identified the user. The account is still stored with a device-based userId
		// and an empty userName, so isLoggedIn stays false and false is returned.
		if (StringUtil.isEmpty(newAccountInfo.userId)) {
			newAccountInfo.userId = getUtdid(context);
			if (TextUtils.isEmpty(newAccountInfo.userId))
				newAccountInfo.userId = "ffffffffffffffffffffffff";
		}
		
		if (StringUtil.isEmpty(newAccountInfo.userName)) {
			newAccountInfo.userName = "";
		}
		
		accountInfo = newAccountInfo;
		buildAuthQuery();
		saveToPrefs(accountInfo); // 保存到共享偏好
		saveBackupFile(accountInfo); // 保存备份文件
		return false;
	}

	/**
	 * 从过期版本（RMS登录）中恢复登录信息
	 *
	 * @param mContext 上下文
	 * @param newAccountInfo 用于接收读取结果的账户信息
	 */
	private void loadFromExpireVersion(Context mContext, AccountInfo newAccountInfo) {
		// Older storage: a named preferences file, then an id file in app storage, then a tagged
		// text file with a fixed name under the backup directory.
		String personFileName = PATH.getBackupDir() + "-1563768418.db";
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("IREADER_USER_REQ_INFOR", APP.getPreferenceMode());
		newAccountInfo.userName = sharedPrefs.getString("USER_NAME", "");
		newAccountInfo.userType = sharedPrefs.getString("USER_TYPE", "");
		PreferenceManager.getDefaultSharedPreferences(mContext);
		// getUtdid returns a non-empty fallback when it fails, so the id-file branch below runs
		// only if userId is still empty here.
		newAccountInfo.userId = getUtdid(mContext);
		if (newAccountInfo.isIdentified())
			return;

		int RMS_ID_LEN = 18;
		String filePath = StorageUtils.getStorageDir() + "RMS/iReader_id.rms";
		if (newAccountInfo.userId.length() == 0) {
			// The id file must be exactly 18 bytes; the id is taken from the 14 bytes that start
			// at offset 4, decoded as UTF-8.
			if (FILE.getSize(filePath) == RMS_ID_LEN) {
				byte[] ids = new byte[RMS_ID_LEN];
				if (FILE.readData(filePath, 0, RMS_ID_LEN, ids, 0)) {
					try {
						newAccountInfo.userId = new String(ids, 4, 14, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (!FILE.isExist(personFileName))
			return;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(personFileName));
			String line = null;
			while (true) {
				line = br.readLine();
				if (line == null)
					break;
				// Scans line by line for tag pairs. The offsets 10 and 5 are the lengths of
				// "<username>" and "<Rgt>", so the substring is the text between the tags. A later
				// matching line overwrites an earlier one.
				int staddr = line.indexOf("<username>");
				int edaddr = line.indexOf("</username>");
				if (staddr >= 0 && edaddr >= 0) {
					newAccountInfo.userName = line.substring(staddr + 10, edaddr);
					continue;
				}

				staddr = line.indexOf("<Rgt>");
				edaddr = line.indexOf("</Rgt>");
				if (staddr >= 0 && edaddr >= 0)
					newAccountInfo.userType = line.substring(staddr + 5, edaddr);
			}
		} catch (Throwable e) {
			// A read error is only logged, and whatever was parsed before it is kept.
			LOG.E("ireader2", "loadFromExpireVersion file error");
		}

		if (br != null)
			try {
				br.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * Runs in a fixed order: before-notify, authQuery rebuild, bundle merge, save to preferences,
	 * backup (only when init), after-notify. Listeners in the after step therefore see the stored
	 * state.
	 */
	private void onAccountChanged(String oldValue, String newValue, boolean init, Bundle bundle)
	{
		// A change counts only when both names are non-empty and differ, so a first login from an
		// empty name sends no before/after notices here.
		boolean isChanged = (!StringUtil.isEmpty(oldValue) && !StringUtil.isEmpty(newValue) && !oldValue.equals(newValue));
		if (isChanged)
			AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldValue, newValue);

		buildAuthQuery();
		if (bundle != null)
			updateFromBundle(bundle);
		BookNewsStateManager.needRefreshBookNewsState();
		saveToPrefs(accountInfo); // 保存信息到共享偏好设置
		if (init)
			saveBackupFile(accountInfo); // 更新后备文件

		if (isChanged)
			AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldValue, newValue); // 登录帐户变化，后续处理
	}

	private void notifyAccountChanged(String oldValue, String newValue, boolean init)
	{
		onAccountChanged(oldValue, newValue, init, null);
	}

	private void buildAuthQuery()
	{
		// Priority is token with key, then zyEid, then name only. With token "abc", userName "u1"
		// and userId "d9" the result is "zysid=abc&usr=u1&p1=d9". Values are joined as they are,
		// without encoding here.
		if (hasTokenAndKey()) {
			authQuery = "zysid=" + token + "&usr=" + accountInfo.userName + "&p1=" + accountInfo.userId;
		} else if (hasZyEid()) {
			authQuery = "zyeid=" + accountInfo.zyEid + "&usr=" + accountInfo.userName + "&p1=" + accountInfo.userId;
		} else
			authQuery = "usr=" + accountInfo.userName + "&p1=" + accountInfo.userId;
	}
	
	/**
	 * 获取设备UTDID
	 *
	 * @param context 上下文
	 * @return 设备UTDID的URL编码字符串，如果获取失败则返回默认值
	 */
	private String getUtdid(Context context)
	{
		try
		{
			// The id is URL-encoded before it is returned, and any failure gives the fixed all-f
			// string, the same fallback loadAccount uses.
			String utdid = UTDevice.getUtdid(context);
			return Util.urlEncode(utdid);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	
		return "ffffffffffffffffffffffff";
	}

	@VersionCode(11800)
	public int computeChecksum(String str)
	{
		// Multiplies the platform-charset bytes into a start value of 1701. int overflow wraps and
		// bytes are signed, so the result of % can be negative, in -65534..65534. For "a" (97):
		// 1701*97 = 164997, and 164997 % 65535 = 33927.
		byte[] bytes = str.getBytes();
		int sum = 1701;
		for (int i = 0; i < bytes.length; i++)
		{
			sum *= bytes[i];
		}
		// The result keys DataEncode/DataDecode of the "UserZy" preference, so any change to this
		// arithmetic makes stored zyEid values undecodable.
		sum = sum % 65535;

		return sum;
	}

	@VersionCode(10800)
	public boolean isOnlyShowCompany()
	{
		return accountInfo.onlyShowCompany;

	}

	/**
	 * 获取手机号
	 *
	 * @return 手机号
	 */
	public String getPhone()
	{
		return accountInfo.phone;
	}

	/**
	 * 获取当前登录token
	 *
	 * @return 登录token
	 */
	public String getToken()
	{
		return token;
	}

	/**
	 * 获取用户类型
	 *
	 * @return 用户类型
	 */
	public String getUserType()
	{
		return accountInfo.userType;
	}
	
	/**
	 * 获取ZyEid
	 *
	 * @return ZyEid
	 */
	public String getZyEid()
	{
		return accountInfo.zyEid;
	}

	/**
	 * 检查用户是否已登录（是否有有效身份）
	 *
	 * @return 如果用户已识别身份返回true，否则返回false
	 */
	public boolean isLoggedIn()
	{
		return accountInfo.isIdentified();
	}
	
	/**
	 * 检查初始登录是否成功
	 * 
	 * @return 如果初始登录成功返回true，否则返回false
	 */
	public boolean isInitialLoginOk()
	{
		return initialLoginOk;
	}

	/**
	 * 检查是否同时存在token和私钥
	 *
	 * @return 如果token和私钥都不为空返回true，否则返回false
	 */
	public boolean hasTokenAndKey()
	{
		// A token without a private key counts as no token: authQuery falls back to zyEid, and
		// buildSignedUrl signs with the public key.
		return !(TextUtils.isEmpty(token) || TextUtils.isEmpty(privateKey));
	}

	public boolean hasZyEid() {
		return !TextUtils.isEmpty(accountInfo.zyEid);
	}

	public boolean hasUserName() {
		return !TextUtils.isEmpty(accountInfo.userName);
	}

	public boolean hasToken() {
		return !TextUtils.isEmpty(token);
	}

	/**
	 * Whether the account has a phone number bound.
	 */
	public boolean isBindPhone() {
		return !TextUtils.isEmpty(accountInfo.phone);
	}

	/**
	 * Fetches the account's details (nickname, avatar, bindings, company) from the server again;
	 * they are stored when the answer arrives.
	 */
	public void refreshUserInfo() {
		new UserInfoManager().requestUserInfo();
	}

	public void setUser(String newName, String newZyEid) {
		if (StringUtil.isEmpty(newName))
			return;

		// An empty newZyEid always counts as a change, so the same name with no zyEid still
		// notifies and rewrites storage, including the backup because init is true.
		boolean isChanged = !newName.equals(accountInfo.userName) || StringUtil.isEmpty(newZyEid) || !newZyEid.equals(accountInfo.zyEid);
		if (!isChanged)
			return;

		String oldName = accountInfo.userName;
		accountInfo.userName = newName;
		accountInfo.zyEid = newZyEid;
		notifyAccountChanged(oldName, newName, true); // 登录帐户变化，后续处理
	}

	@VersionCode(10900)
	public boolean hasPrivilege() {
		return privilegeCount > 1;
	}

	/**
	 * 判断用户是否需要绑定微信或手机号
	 *
	 * @return 如果需要绑定返回true
	 */
	public boolean needsBinding() {
		// True only for a named user who has neither bindWx nor a phone stored.
		return !StringUtil.isEmpty(accountInfo.userName) && StringUtil.isEmpty(accountInfo.bindWx) && StringUtil.isEmpty(accountInfo.phone);
	}

	/**
	 * 初始化账户（加载保存的账户信息）
	 *
	 * @param context 上下文
	 */
	public void init(Context context)
	{
		// The token must be restored first, because loadAccount calls buildAuthQuery; in the other
		// order authQuery would lack zysid until the next rebuild.
		restoreSession(context); // 恢复会话
		boolean ok = loadAccount(context); // 从文件加载账户信息
		if (firstLoad)  // 是否第一次加载？
		{
			firstLoad = false;
			initialLoginOk = ok;
		}
	}

	/**
	 * 用户登出操作
	 * 清除登录状态，发送登出通知，删除部分用户数据，
	 * 但保留设备标识信息
	 */
	public void logout()
	{
		// Clears token, key, privileges and both stored copies of the login payload. userName,
		// zyEid and the device id are kept, so isLoggedIn can still return true; clearAccount is
		// what blanks the name.
		String oldValue = getUserName();
		AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldValue, "");
		// 删除登录资料，但保留设备信息
		privateKey = "";
		token = "";
		privilegeCount = -1;
		UserUrlCache.clearCache();
		SPHelper.getInstance().setString("AT", "");
		DbFileStore.deleteFile(DbFileStore.TOKEN_TYPE); // 删除关键登录信息文件
		// With no token or key, the rebuilt authQuery falls back to the zyeid or name-only form.
		buildAuthQuery();
		//标记当前是切换用户登出
		APP.setSwitchUser(true);
		// 清空云架数据
		BookshelfSync.deleteCloudCache();
		// A bundle with only imFlag set resets the company fields to defaults through
		// updateFromBundle. Nick and avatar are passed unchanged, so only the bundle can cause a
		// save.
		Bundle bundle = new Bundle();
		bundle.putBoolean("imFlag", true);
		updateNickAndAvatarWithBundle(accountInfo.nickname, accountInfo.avatar, bundle);

		PluginRely.sendMessageControlEntrance();

		AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldValue, "");
		// IM sign-out runs after listeners have heard of the change.
		ImSessionManager.getInstance().logout();
	}

	public void release() {

	}

	/**
	 * 移除账户变更回调
	 *
	 * @param callback 要移除的回调接口
	 */
	public void removeAccountChangeCallback(IAccountChangeCallback callback)
	{
		AccountChangeNotifier.getInstance().removeCallback(callback);
	}

	/**
	 * 添加账户变更回调
	 *
	 * @param callback 要添加的回调接口
	 */
	public void addAccountChangeCallback(IAccountChangeCallback callback)
	{
		AccountChangeNotifier.getInstance().addCallback(callback);
	}

	/**
	 * 检查用户是否已实名验证
	 * 
	 * @return 如果已实名验证或不需要验证返回true，否则返回false
	 */
	public boolean isRealNameVerified()
	{
		// When the "checkRealName" preference is off or missing, every user passes; otherwise a
		// stored phone is required.
		if (!SPHelper.getInstance().getBoolean("checkRealName", false))
			return true;
		return !StringUtil.isEmpty(accountInfo.phone); // 有绑定手机
	}

	public void setChangeListener(StringPairCallback listener)
	{
		changeListener = listener;
	}

	@VersionCode(11520)
	public void clearAccount() {
		// 清除登录信息
		logout();
		// 清空已阅读过的书目信息
		ReadBookIds.clearReadBooks();
		accountInfo.userName = "";
		// zyEid survives logout, so the rebuilt query may still take the zyeid form, with an empty
		// usr.
		buildAuthQuery();
		SPHelper.getInstance().setString("UserName", accountInfo.userName);
		AccountTaskBase.onLoginSucceeded();
	}

	public void parseLoginToken(String str, boolean init) {
		// An empty string is ignored, so existing token and key stay as they are.
		if (TextUtils.isEmpty(str))
			return;

		try {
			// 1 获取所需的值
			JSONObject json = new JSONObject(str);
			String desKey = json.optString(LoginKeys.DES_KEY_NAME);
			String aesKey = json.optString(LoginKeys.AES_KEY_NAME);
			// getString throws when loginTokenData is missing. That error and any decrypt failure
			// are caught below, and token and privateKey keep their previous values if the failure
			// comes before they are assigned.
			String loginTokenData = json.getString(LoginKeys.LOGIN_TOKEN_DATA_KEY);
			String tokenJson;

			// 根据是否存在aesKey选择解密方法
			if (!TextUtils.isEmpty(aesKey)) {
				// The symmetric key is RSA-decrypted with PUBLIC_KEY from its Base64 form; an
				// aesKey takes priority and selects AES, otherwise DesKey selects DES.
				tokenJson = AesCrypto.decryptBase64(loginTokenData,
						RsaUtil.decryptWithPublicKey(
								BASE64.decode(aesKey),
								PUBLIC_KEY
						));
			} else {
				tokenJson = DesUtil.decrypt(loginTokenData,
						RsaUtil.decryptWithPublicKey(
								BASE64.decode(desKey),
								PUBLIC_KEY
						));
			}
			JSONObject tokenObject = new JSONObject(tokenJson);
			// Missing keys in the decrypted object give "", which makes hasTokenAndKey false.
			token = tokenObject.optString(LoginKeys.TOKEN_KEY);  // 保存token
			privateKey = tokenObject.optString(LoginKeys.USER_PRI_KEY_NAME);  // 保存私钥
			// init is true when the payload was just read from storage by restoreFromPrefs, so it
			// is rewritten only for fresh payloads. The raw JSON goes to the "AT" preference and
			// the token file, the two places restoreFromPrefs reads.
			if(!init)
			{
				// 保存原始数据
				SPHelper.getInstance().setString("AT", json.toString());
				DbFileStore.writeToFile(DbFileStore.TOKEN_TYPE, json.toString());
			}
		} catch (Throwable e) {

			e.printStackTrace();
		}
	}

	/**
	 * 生成签名
	 *
	 * @param info 未使用
	 * @return 签名信息，如果未登录则返回null
	 */
	public String getSignature(String info)
	{
		// Returns MD5 of "APP_KEY&userName&APP_KEY", or null when isLoggedIn is false; the info
		// argument plays no part.
		if (isLoggedIn()) // 已经登录才能签名
			return MD5.getMD5(String.format("%s&%s&%s", APP_KEY, getUserName(), APP_KEY));
		return null;
	}

	@VersionCode(11400)
	public void setRecommendSource(int i) {
		accountInfo.recommendSource = i;
	}

	@VersionCode(11200)
	public boolean isCommunitySwitchOn() {
		// -1 triggers a lazy read of the stored switch; both preferences and bundles can then set
		// it, and only 1 counts as on.
		if (accountInfo.communitySwitch == -1) {
			accountInfo.communitySwitch = SPHelper.getInstance().getInt("UserCommunitySwich", 0);
		}
		return accountInfo.communitySwitch == 1 ? true : false;
	}

	/**
	 * 使用私钥对信息进行加密
	 *
	 * @param info 要加密的信息
	 * @return 使用私钥加密后的信息
	 */
	public String encryptWithPrivateKey(String info)
	{
		// Delegates to RsaUtil.signWithPrivateKey with the key from parseLoginToken. privateKey is
		// empty before a payload is parsed and after logout.
		return RsaUtil.signWithPrivateKey(info, privateKey);
	}

	/**
	 * 获取用户权限计数
	 *
	 * @return 用户权限计数，默认为-1
	 */
	@VersionCode(10900)
	public int getPrivilegeCount()
	{
		return privilegeCount;
	}

	/**
	 * 清除微信绑定信息
	 */
	public void clearBindWx()
	{
		// Clears the binding in memory and in preferences right away, without notifying listeners.
		accountInfo.bindWx = "";
		SPHelper.getInstance().setString("UserBindWX", accountInfo.bindWx);
	}

	/**
	 * 获取用户名
	 *
	 * @return 用户名
	 */
	public String getUserName() {
		return accountInfo.userName;
	}

	/**
	 * 获取公司名称
	 *
	 * @return 公司名称
	 */
	@VersionCode(20730)
	public String getCompanyName()
	{
		return accountInfo.companyName;
	}

	/**
	 * 更新账户信息
	 */
	public void updateAccount(String userName, String avatar, String nick, String phone, boolean hasPwd, String bindWx, String newToken) {
		// Same as updateAccountInfo with no bundle, so company fields and privilegeCount are left
		// alone.
		updateAccountInfo(userName, avatar, nick, phone, hasPwd, bindWx, newToken, null);
	}

	@VersionCode(11510)
	public ImInfo getImInfo() {
		return accountInfo.imInfo;
	}

	/**
	 * 更新账户的详细信息，包括用户名、头像、昵称、电话等，并处理账户信息的变化和通知
	 *
	 * @param newName 新的用户名，如果为空则不处理
	 * @param newAvatar 新的头像URL
	 * @param newNick 新的昵称
	 * @param newPhone 新的电话号码
	 * @param hasPwd 密码是否已设置的标志
	 * @param bindWx 绑定的微信信息
	 * @param newToken 新的User token
	 * @param bundle 包含额外信息的Bundle对象
	 */
	@VersionCode(10800)
	public void updateAccountInfo(String newName, String newAvatar, String newNick, String newPhone, boolean hasPwd, String bindWx, String newToken, Bundle bundle)
	{
		// 如果新用户名为空，则不进行任何操作
		if (StringUtil.isEmpty(newName))
			return;
		
		// 获取旧用户名，并判断用户名是否发生变化
		String oldName = this.accountInfo.userName;
		// The name is stored before anything else and the old name is kept for the change notices
		// at the end.
		boolean isUserNameChanged = !newName.equals(oldName);
		this.accountInfo.userName = newName;
		
		// QQ头像URL中的"/40"替换为"/100"
		try
		{
			if (!StringUtil.isEmpty(newAvatar) && newAvatar.contains("q.qlogo.cn/qqapp"))
			{
				// Cuts the URL at the last "/40" and appends "/100": ".../qqapp/1/AB/40" becomes
				// ".../qqapp/1/AB/100". Without "/40", lastIndexOf gives -1, substring throws, and
				// the avatar is kept as given.
				newAvatar = newAvatar.substring(0, newAvatar.lastIndexOf("/40")) + "/100";
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		// 检查新昵称或头像是否变化，如有变化，则处理变化通知
		if (null != changeListener && ((!StringUtil.isEmpty(newNick) && !newNick.equals(this.accountInfo.nickname)) || (!StringUtil.isEmpty(newAvatar) && !newAvatar.equals(this.accountInfo.avatar))))
		{
			changeListener.onPair(newNick, newAvatar);
		}
		
		// 更新账户信息，包括头像、昵称、电话、密码设置和微信绑定信息
		this.accountInfo.avatar = newAvatar;
		// These assignments store null or empty values as given, unlike
		// updateNickAndAvatarWithBundle, which skips null.
		this.accountInfo.nickname = newNick;
		this.accountInfo.phone = newPhone;
		this.accountInfo.hasPwd = hasPwd;
		this.accountInfo.bindWx = bindWx;
		
		// 如果提供了Bundle，则读取权限计数
		if (bundle != null)
		{
			// A bundle without the key sets the count to 0, not back to -1.
			privilegeCount = bundle.getInt("privilegeCount", 0);
		}
		
		// 尝试处理新的User token信息
		parseLoginToken(newToken, false);
		
		// 保存并通知账户信息变化
		onAccountChanged(oldName, newName, isUserNameChanged, bundle);
	}

	public String getNickname()
	{
		return accountInfo.nickname;
	}

	@VersionCode(10500)
	public void updateAccountWithCompany(String newName, String newAvatar, String newNick, String newPhone, boolean hasPwd, String bindWx,
			String newToken, String companyUser, String companyDisplayName, String companyZyName) {
		// Only the display fields and offSwitches are set. The other company keys default during
		// the merge, so company id, name, nick and expiry become "" and a non-empty previous id
		// counts as a company change.
		Bundle bundle = new Bundle();
		bundle.putString("displayName", companyDisplayName);
		bundle.putString("displayZyName", companyZyName);
		bundle.putString("companyUser", companyUser);
		bundle.putBoolean("offSwitches", false);
		updateAccountInfo(newName, newAvatar, newNick, newPhone, hasPwd, bindWx, newToken, bundle);
	}

	/**
	 * 使用私钥或公钥对URL进行加密
	 *
	 * @param url 原始URL
	 * @return 加密后的URL
	 */
	public String buildSignedUrl(String url) {
		// 判断url是否为空，为空返回null
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		// Appends with "&", which assumes url already has a query part. zysid and zyeid can both
		// appear. For "a?b=1", user "u", zyEid "e" and no token, "a?b=1&usr=u&zyeid=e" is signed
		// with PUBLIC_KEY.
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("&");
		// 添加用户名参数
		sb.append("usr=");
		sb.append(accountInfo.userName);
		// 如果有token，添加token参数
		if (hasTokenAndKey()) {
			sb.append("&");
			sb.append("zysid=");
			sb.append(token);
		}
		// 如果有ZY_EID，添加ZyEid参数
		if (hasZyEid()) {
			sb.append("&");
			sb.append("zyeid=");
			sb.append(accountInfo.zyEid);
		}
		String result;
		// The signed string is what is returned, not the plain URL; the user private key is used
		// whenever hasTokenAndKey holds.
		if (hasTokenAndKey()) {
			result = RsaCrypto.signWithPrivateKey(sb.toString(), privateKey);
		} else {
			result = RsaCrypto.signWithPublicKey(sb.toString(), PUBLIC_KEY);
		}
		return result;
	}
	
	/**
	 * 校验服务端session是否过期，过期时登出
	 */
	public void verifySession() {
		// Runs only for a logged-in user who holds both token and key.
		if (!getInstance().isLoggedIn() || !getInstance().hasTokenAndKey())
			return;

		UserInfoManager manager = new UserInfoManager();
		manager.setUserInfoCallback(new UserInfoCallback() {
			@Override
			public void onResult(boolean succeed, Bundle bundle) {
				try {
					if (succeed) {
						BookStorePopupHelper.hasPendingPopup = false;
					} else {
						// On failure only a jsonCode of 70001 logs out; other codes are ignored. A
						// null bundle throws and is caught here.
						int jsonCode = bundle.getInt("jsonCode", -1);
						if (70001 == jsonCode ) {
							getInstance().logout();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {}
		});
		manager.requestUserInfo();
	}

	public String getAuthQueryForMode() {
		// In teenager mode "&appmode=TA" is appended; the stored authQuery is never changed.
		if (TeenagerModeManager.getInstance().isTeenagerMode()) {
			return authQuery + "&appmode=TA";
		}
		return authQuery;
	}

	/**
	 * 获取头像URL
	 *
	 * @return 头像URL
	 */
	public String getAvatar() {
		return accountInfo.avatar;
	}

	/**
	 * 获取绑定的微信信息
	 *
	 * @return 绑定的微信信息，如果未绑定则返回空
	 */
	public String getBindWx() {
		return accountInfo.bindWx;
	}

	@VersionCode(11510)
	public void setImInfo(ImInfo imInfo) {
		// A null argument resets to an empty ImInfo and stores it. An equal value, judged by
		// ImInfo.equals, is skipped so preferences are not rewritten.
		if (imInfo == null) {
			accountInfo.imInfo = new ImInfo();
			saveImInfo(accountInfo);
		} else if (!imInfo.equals(accountInfo.imInfo)) {
			accountInfo.imInfo = imInfo;
			saveImInfo(accountInfo);
		}
	}

	@VersionCode(10500)
	public String getCompanyZyName()
	{
		return accountInfo.companyZyName;
	}

	public void updateNickAndAvatar(String nick, String avatar)
	{
		updateNickAndAvatarWithBundle(nick, avatar, null);
	}

	public String getCompanyExpireTime()
	{
		return accountInfo.companyExpireTime;
	}

	@VersionCode(10500)
	public void updateNickAndAvatarWithBundle(String nick, String avatar, Bundle bundle)
	{
		// null leaves a field as it is, but an empty string is stored.
		boolean changed = false;
		if(null != nick && !nick.equals(accountInfo.nickname)) {
			accountInfo.nickname = nick;
			changed = true;
		}

		if(null != avatar && !avatar.equals(accountInfo.avatar)) {
			accountInfo.avatar = avatar;
			changed = true;
		}
		
		// updateFromBundle sits left of || so it runs even when nick or avatar already changed.
		// The save goes to preferences only, with no backup file and no change notices.
		changed = updateFromBundle(bundle) || changed;
		if(changed) {
			BookNewsStateManager.needRefreshBookNewsState();
			saveToPrefs(accountInfo);
		}
	}

	@VersionCode(10800)
	public String getCompanyId()
	{
		return accountInfo.companyId;
	}

	@VersionCode(11510)
	public String getCompanyNick() {
		return accountInfo.companyNick;
	}

	/**
	 * 获取推荐来源
	 *
	 * @return 推荐来源
	 */
	@VersionCode(11000)
	public int getRecommendSource() {
		return accountInfo.recommendSource;
	}

	@VersionCode(10900)
	public String getCompanyShortName() {
		return accountInfo.companyShortName;
	}

	/**
	 * 获取公司标识
	 *
	 * @return 公司标识
	 */
	public String getCompanySign()
	{
		return accountInfo.companySign;
	}

	@VersionCode(10500)
	public String getCompanyDisplayName()
	{
		return accountInfo.companyDisplayName;
	}

	/**
	 * 检查密码是否已设置
	 *
	 * @return 如果密码已设置返回true，否则返回false
	 */
	public boolean isPasswordSet()
	{
		return accountInfo.hasPwd;
	}

	/**
	 * 获取用户ID
	 *
	 * @return 用户ID
	 */
	public String getUserId()
	{
		return accountInfo.userId;
	}

	/**
	 * The signed-in user for web pages, as json: id, name, nickname, avatar, phone and type.
	 */
	public String getUserInfo()
	{
		// Keys are fixed names that callers read.
		JSONObject info = new JSONObject();
		try
		{
			info.put("userId", accountInfo.userId);
			info.put("userName", accountInfo.userName);
			info.put("nickName", accountInfo.nickname);
			info.put("avatar", accountInfo.avatar);
			info.put("phone", accountInfo.phone);
			info.put("userType", accountInfo.userType);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return info.toString();
	}

	/**
	 * 获取用户名的校验值
	 *
	 * @return 用户名的校验值
	 */
	public int getUserNameHash()
	{
		// Same value that keys the encoding of the "UserZy" preference.
		return computeChecksum(getUserName());
	}

	private void loadFromBackupFile(Context context, AccountInfo accountInfo)
	{
		// Does nothing when external storage is not mounted, leaving the caller to try the next
		// source.
		if (!StorageUtils.isSdCardMounted()){
			return;
		}

		// 备份文件名
		String fileName = PATH.getBackupDir() + DB_NAME;
		int usrLen = (int) FILE.getSize(fileName);

		// The file ends in two checksum bytes, so anything of two bytes or less has no content,
		// and those bytes are left out of the text.
		int checkLen = 2; // 2个字节存校验和
		if (usrLen <= checkLen)
			return;

		usrLen -= checkLen;
		byte[] usrBuf = new byte[usrLen];
		try {
			// A negative result means the checksum or read failed. A thrown error falls through,
			// but a zero-filled buffer has no CRLF and fails the four-line check below.
			if (Common.FileLoadDataCRC(fileName, usrBuf, usrLen) < 0)
				return;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		String allContent;
		try {
			allContent = new String(usrBuf, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return;
		}
		String[] fileItems = allContent.split("\r\n"); // 以行分割
		if (fileItems.length < 4)
			return;

		String subItem = fileItems[0]; // 帐户名
		accountInfo.userName = subItem.substring(subItem.indexOf('=') + 1);

		subItem = fileItems[2]; // 帐户类型
		accountInfo.userType = subItem.substring(subItem.indexOf('=') + 1);

		// The stored UserID line is ignored; the id always comes from the current device.
		accountInfo.userId = getUtdid(context);

		// Only a file with exactly five lines supplies zyEid; saveBackupFile always writes five.
		if (fileItems.length == 5) { // 有第5行吗？有的话是zyEid
			subItem = fileItems[4]; // ZyEid
			accountInfo.zyEid = subItem.substring(subItem.indexOf('=') + 1);
		}
	}

	private void loadFromSharedPrefs(Context context, AccountInfo accountInfo)
	{
		// Key spellings such as "UserCompangSign" and "UserCommunitySwich" must stay identical to
		// those in saveToPrefs, or stored values stop loading.
		accountInfo.userId = getUtdid(context);
		accountInfo.userName = SPHelper.getInstance().getString("UserName", "");
		accountInfo.userType = SPHelper.getInstance().getString("UserType", "");
		accountInfo.nickname = SPHelper.getInstance().getString("Nickname", "");
		accountInfo.avatar = SPHelper.getInstance().getString("UserAvatar", "");
		accountInfo.phone = SPHelper.getInstance().getString("UserPhone", "");
		accountInfo.hasPwd = SPHelper.getInstance().getBoolean("UserHasPwd", false);
		accountInfo.bindWx = SPHelper.getInstance().getString("UserBindWX", "");
		accountInfo.companySign = SPHelper.getInstance().getString("UserCompangSign", "");
		accountInfo.companyName = SPHelper.getInstance().getString("UserCompangName", "");
		accountInfo.companyDisplayName = SPHelper.getInstance().getString("companyDisplayName", "");
		accountInfo.companyZyName = SPHelper.getInstance().getString("companyZyName", "");
		accountInfo.onlyShowCompany = SPHelper.getInstance().getBoolean("onlyShowCompany", false);
		accountInfo.companyId = SPHelper.getInstance().getString("UserCompanyId", "");
		accountInfo.companyNick = SPHelper.getInstance().getString("UserCompanyNick", "");
		accountInfo.companyExpireTime = SPHelper.getInstance().getString("UserCompanyExpireTime", "");
		accountInfo.companyShortName = SPHelper.getInstance().getString("UserCompanyShortName", "");
		accountInfo.recommendSource = SPHelper.getInstance().getInt("UserCompanyRecommendSource", 1);
		accountInfo.communitySwitch = SPHelper.getInstance().getInt("UserCommunitySwich", 0);


		// A fresh ImInfo is always created, so imInfo is non-null after this load even when no IM
		// data was stored.
		accountInfo.imInfo = new ImInfo();
		accountInfo.imInfo.userName = SPHelper.getInstance().getString("ImUserName", "");
		accountInfo.imInfo.password = SPHelper.getInstance().getString("ImPassword", "");
		accountInfo.imInfo.appKey = SPHelper.getInstance().getString("ImAppKey", "");
		accountInfo.imInfo.isAdmin = SPHelper.getInstance().getInt("ImIsAdmin", 0);
		accountInfo.imInfo.userStatus = SPHelper.getInstance().getInt("ImUserStatus", 0);
		accountInfo.imInfo.imStatus = SPHelper.getInstance().getInt("ImCompanyStatus", 0);


		String zyUser = SPHelper.getInstance().getString("UserZy", "");
		if (!TextUtils.isEmpty(zyUser)) {
			byte[] bdata = BASE64.decode(zyUser);
			if (bdata != null) {
				try {
					// Decodes in place with a key taken from the already loaded userName. A blob
					// written under another name decodes to bytes that fail JSON parsing, and that
					// failure is caught.
					Common.DataDecode(bdata, bdata.length, computeChecksum(accountInfo.userName));
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try {
					String tmp = new String(bdata, "utf-8");
					JSONObject json = new JSONObject(tmp);
					String accountInfoName = json.optString("user");
					String zyEid = json.optString("zyeid");
					// zyEid is taken only when the name inside the blob matches the loaded
					// userName.
					if (accountInfoName.equals(accountInfo.userName)) {
						accountInfo.zyEid = zyEid;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same preference keys that loadFromSharedPrefs reads for IM info.
	 */
	private void saveImInfo(AccountInfo accountInfo) {
		SPHelper.getInstance().setString("ImAppKey", accountInfo.imInfo.appKey);
		SPHelper.getInstance().setInt("ImCompanyStatus", accountInfo.imInfo.imStatus);

		SPHelper.getInstance().setString("ImUserName", accountInfo.imInfo.userName);
		SPHelper.getInstance().setString("ImPassword", accountInfo.imInfo.password);


		SPHelper.getInstance().setInt("ImIsAdmin", accountInfo.imInfo.isAdmin);
		SPHelper.getInstance().setInt("ImUserStatus", accountInfo.imInfo.userStatus);

	}

	private boolean restoreFromPrefs(Context context) {
		try {
			// Prefers the "AT" preference. If it is empty, the token file is read and copied back
			// into the preference.
			String token = SPHelper.getInstance().getString("AT", "");
			if (StringUtil.isEmpty(token)) {
				if (DbFileStore.fileExists(DbFileStore.TOKEN_TYPE)) {
					token = DbFileStore.readFile(DbFileStore.TOKEN_TYPE);
					if (!StringUtil.isEmpty(token)) {
						SPHelper.getInstance().setString("AT", token);
					}
				}
			}
			// init=true keeps parseLoginToken from rewriting what was just read. It catches its
			// own errors, so false is returned only when reading storage throws.
			parseLoginToken(token, true);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private boolean restoreSession(Context context) {
		if (restoreFromPrefs(context)) {
			return true;
		}
		return false;
	}

	private boolean saveBackupFile(AccountInfo accountInfo)
	{
		// No mounted storage means no backup, and false is returned.
		if (!StorageUtils.isSdCardMounted())
			return false;

		StringBuilder sb = new StringBuilder();
		// Line order is fixed because loadFromBackupFile reads by position. The last line has no
		// trailing CRLF, so splitting gives exactly five items.
		sb.append("UserName=" + accountInfo.userName + "\r\n");
		sb.append("Password=123456\r\n"); // 固定密码填入
		sb.append("UserType=" + accountInfo.userType + "\r\n");
		sb.append("UserID=" + accountInfo.userId + "\r\n");
		sb.append("ZyEid=" + accountInfo.zyEid);

		String filename = PATH.getBackupDir() + DB_NAME;
		byte[] inBuf;
		try {
			inBuf = sb.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			LOG.E("account", "getBytes error");
			return false;
		}

		try {
			// A negative result deletes the file, so a half-written backup is not loaded on a
			// later start.
			if (Common.FileSaveDataCRC(filename, inBuf, inBuf.length) < 0) // 写备份
				FILE.delete(filename); // 写失败，删除该文件
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 将账户信息保存到共享偏好设置
	 */
	private boolean saveToPrefs(AccountInfo accountInfo)
	{
		// Writes every field on each call, so one changed field rewrites all of them.
		SPHelper.getInstance().setString("UserName", accountInfo.userName);
		SPHelper.getInstance().setString("Password", "123456");
		SPHelper.getInstance().setString("UserType", accountInfo.userType);
		SPHelper.getInstance().setString("UserID", accountInfo.userId);
		SPHelper.getInstance().setString("Nickname", accountInfo.nickname);
		SPHelper.getInstance().setString("UserAvatar", accountInfo.avatar);
		SPHelper.getInstance().setString("UserPhone", accountInfo.phone);
		SPHelper.getInstance().setBoolean("UserHasPwd", accountInfo.hasPwd);
		SPHelper.getInstance().setString("UserBindWX", accountInfo.bindWx);
		SPHelper.getInstance().setString("UserCompangSign", accountInfo.companySign);
		SPHelper.getInstance().setString("UserCompangName", accountInfo.companyName);
		SPHelper.getInstance().setString("companyDisplayName", accountInfo.companyDisplayName);
		SPHelper.getInstance().setString("companyZyName", accountInfo.companyZyName);
		SPHelper.getInstance().setBoolean("onlyShowCompany", accountInfo.onlyShowCompany);
		SPHelper.getInstance().setString("UserCompanyId", accountInfo.companyId);
		SPHelper.getInstance().setString("UserCompanyNick", accountInfo.companyNick);
		SPHelper.getInstance().setString("UserCompanyExpireTime", accountInfo.companyExpireTime);
		SPHelper.getInstance().setString("UserCompanyShortName", accountInfo.companyShortName);
		SPHelper.getInstance().setInt("UserCompanyRecommendSource", accountInfo.recommendSource);
		SPHelper.getInstance().setInt("UserCommunitySwich", accountInfo.communitySwitch);
		//IM
		saveImInfo(accountInfo);


		// The blob is JSON {user, zyeid} as UTF-8, encoded in place with the checksum of userName,
		// then Base64. The key depends on the name, so this blob is rewritten on every save to
		// stay readable after a name change.
		if (null != accountInfo.zyEid) {
			try {
				JSONObject json = new JSONObject();
				json.put("user", accountInfo.userName);
				json.put("zyeid", accountInfo.zyEid);
				byte[] dst = json.toString().getBytes("utf-8");
				Common.DataEncode(dst, dst.length, computeChecksum(accountInfo.userName));
				String base64Str = BASE64.encode(dst); // 转base64
				SPHelper.getInstance().setString("UserZy", base64Str);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * 生成基于时间的ID
	 *
	 * @return 年月日时分秒各2位加6位随机数组成的字符串
	 */
	@SuppressLint("DefaultLocale")
	private String generateId()
	{
		// Builds 18 digits: two-digit year, month, day, hour, minute and second, then six random
		// digits, all zero-padded.
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR); // 年份
		int month = calendar.get(Calendar.MONTH) + 1; // 月份
		int date = calendar.get(Calendar.DATE); // 日期
		int hour = calendar.get(Calendar.HOUR_OF_DAY); // 时间
		int minute = calendar.get(Calendar.MINUTE); // 分钟
		int second = calendar.get(Calendar.SECOND); // 秒
		// Random is seeded with the current time in milliseconds, and % 1000000 limits the value
		// to six digits.
		int raw = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 1000000;
		
		return String.format("%02d%02d%02d%02d%02d%02d%06d", year % 100, month, date, hour, minute, second, raw);
	}

	// 单实例
	public static Account getInstance() {
		// Double-checked locking: the lock is taken only while INSTANCE is null, and the second
		// check inside stops two threads from each creating one.
		if (INSTANCE == null) {
			synchronized (Account.class) {
				if (INSTANCE == null) {
					INSTANCE = new Account();
				}
			}
		}
		return INSTANCE;
	}
}
