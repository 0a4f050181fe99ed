/*
 * Shared string keys and integer codes for the account code: request parameter names, response
 * field names, bundle keys and numeric result values. LoginRequest builds its encrypted login body
 * and form map from the PARAM_ keys and reads JSON_CODE and JSON_MSG back from a parsed bundle.
 * ZyeidFetcher reads RESULT_CODE, RESULT_BODY, RESULT_USER_NAME and RESULT_ZYEID from a response.
 * Several constants share one string value, so the same key serves both requests and responses.
 */
package account;

/**
 * 账号服务接口常量
 */
public class AccountKeys {
	public final static String PHONE_NUM = "phoneNum";
	public final static String OLD_PHONE_NUM = "oldPhoneNum";
	public final static String PHONE_PCODE = "phonePcode";
	/**
	 * LoginRequest reads these two keys from the bundle it passed to
	 * UserInfoManager.parseUserInfo, and only when that call returns false.
	 */
	public final static String JSON_CODE = "jsonCode";
	public final static String JSON_MSG = "jsonMsg";
	public final static String LOGIN_TYPE = "loginType";
	public final static String PCODE_FRAGMENT_TYPE = "pcodeFragmentType";
	public final static String SETPWD_FRAGMENT_TYPE = "setpwdFragmentType";
	public final static int ERROR_CODE_70001 = 70001;
	public final static int ERROR_CODE_70004 = 70004;
	public final static int ERROR_CODE_70022 = 70022;
	public final static int ERROR_CODE_50008 = 50008;
	public final static int ERROR_CODE_50003 = 50003;
	public final static int ERROR_CODE_90000 = 90000;
	public final static int ERROR_CODE_90001 = 90001;
	/**
	 * Both status values are negative, so they cannot collide with a zero code, which ZyeidFetcher
	 * treats as success.
	 */
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_CANCELED = -2;
	/**
	 * The TYPE_ values form the run -1 to 5, with TYPE_NONE sitting below the zero value.
	 */
	public static final int TYPE_NONE = -1;
	public static final int TYPE_ZERO = 0;
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FOUR = 4;
	public static final int TYPE_FIVE = 5;
	//参数
	public final static String PARAM_DEVICE = "device";
	public final static String PARAM_CHANNEL_ID = "channelId";
	public final static String PARAM_VERSION_ID = "versionId";
	public final static String PARAM_USER_NAME = "userName";
	public final static String PARAM_TOKEN = "token";
	public final static String PARAM_IMEI = "imei";
	public final static String PARAM_TIMESTAMP = "timestamp";
	public final static String PARAM_SIGN = "sign";
	public final static String PARAM_PHONE = "phone";
	public final static String PARAM_PCODE = "pCode";
	public final static String PARAM_PASSWORD = "password";
	public final static String PARAM_VER = "ver";
	//OpenPlatform
	public static final String PARAM_DATA = "data";
	public static final String PARAM_UID = "uid";
	public static final String PARAM_PKG_NAME = "pkgName";
	public static final String PARAM_PLATFORM = "platform";
	public static final String PARAM_AUTH_MODE = "authMode";
	public static final String PARAM_AUTH_TOKEN = "authToken";
	//Sms
	public final static String SMS_TIMES = "times";
	public final static String SMS_SEND_TYPE = "sendType";
	public final static String SMS_TYPE = "smsType";
	//Login result
	public final static String RESULT_FLAG = "flag";
	/**
	 * ZyeidFetcher reads code as an int and treats any value other than 0 as failure before it
	 * looks at body.
	 */
	public final static String RESULT_CODE = "code";
	public final static String RESULT_BODY = "body";
	public final static String RESULT_MSG = "msg";
	/**
	 * Same string as PARAM_USER_NAME, so one key names the user both in requests and in results.
	 */
	public final static String RESULT_USER_NAME = "userName";
	public final static String RESULT_FLOWER_NAME = "flowerName";
	public final static String RESULT_ZYEID = "zyeid";
	public final static String RESULT_TOKEN = "token";
	public final static String RESULT_USR_MSG = "usrMsg";
	public final static String RESULT_NICK = "nick";//昵称
	public final static String RESULT_AVATAR = "avatar";//头像
	public final static String RESULT_BIND_PHONE = "bindPhone";//绑定手机号
	public final static String RESULT_BIND_WECHAT = "bindWechat";
	public final static String RESULT_HAVE_PWD = "havePwd";
	public final static String RESULT_SEX = "sex";
	public final static String RESULT_INTERVAL = "interval";
	public final static String RESULT_REMAINS = "remains";
	public final static String RESULT_PCODE = "pCode";
	public final static String RESULT_WELFARE = "welfare";
	public final static String RESULT_COMPANY_INFO = "companyInfo";
	public final static String RESULT_DISPLAY_NAME = "displayName";
	public final static String RESULT_DISPLAY_ZY_NAME = "displayZyName";
	public final static String RESULT_COMPANY_USER = "companyUser";
	public final static String RESULT_COMPANY_USER_NAME = "companyUserName";
	public final static String RESULT_BIND_COMPANY = "bindCompany";
	public final static String RESULT_OFF_SWITCHES = "offSwitches";
	public final static String RESULT_COMPANY_ID = "companyId";
	public final static String RESULT_SHORT_NAME = "shortName";
	public final static String RESULT_PRIVILEGE_COUNT = "privilegeCount";
	public final static String RESULT_RECOMMEND_SOURCE = "recommendSource";
	public final static String RESULT_COMMUNITY_SWITCH = "communitySwitch";
	//IM信息
	public final static String IM_FLAG = "imFlag";
	public final static String IM_INFO = "imInfo";
	public final static String IM_APP_KEY = "appKey";
	public final static String IM_STATUS = "imStatus";
	//团购
	public final static String GROUP_COMPANY_USER_NAME = "companyUserName";
	public final static String GROUP_EXPIRE_TIME = "expireTime";
}
