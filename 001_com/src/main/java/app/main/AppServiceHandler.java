package app.main;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.alarm.AlarmCallback;
import app.download3.PluginAutoDownloader;
import hotfix.HotfixManager;
import app.logconfig.LogConfigImpl;
import app.logger.BEventConstants;
import app.logger.LogAgent;
import app.logger.LogConfig;
import app.plugin.dict.PluginManager2;
import app.util.RsaUtil;
import app.util.StringUtil;

import net.jalvovia.DnsCache;

public final class AppServiceHandler
        implements AlarmCallback {

    public static final String maaSwitchKey = "maa_switch";
    public static final String bkshHeadRecommendSwitchKey = "bksh_head_recommend_switch";
    public static final String httpErrorSwitchKey = "httpErrorSwitch";
    public static final String enterBookStoreKey = "enterBookStore";
    public static final String uploadBookstoreDelayKey = "uploadBookstoreDelay";
    public static final String checkRealNameKey = "checkRealName";
    public static final String forceLoginTaskId = "MSG_TASK_ID_THRIDPLATFORM_forceLogin";
    public static final String reducePluginsTaskId = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";
    public static final String readTimeUploadDaysKey = "readTimeUploadDays";
    public static final String readFeePageSwitchKey = "readFeePageSwitch";

    /**
     * 辅助功能：检查以逗号分隔的字符串中是否包含指定键（忽略大小写）。
     *
     * 原理：将目标字符串按逗号拆分为数组，遍历逐项比对键值。
     */
    private boolean containsItem(String source, String key) {
        // 为空直接返回
        if (StringUtil.isEmpty(source))
            return false;
        // 按逗号拆分为数组
        String[] arr = source.split(",");
        // null转为0，否则返回长度
        int length = arr == null ? 0 : arr.length;
        if (length == 0)
            return source.equalsIgnoreCase(key);

        // 逐项遍历，忽略大小写比对
        for (int i = 0; i < length; i++) {
            if (arr[i].equalsIgnoreCase(key))
                return true;
        }
        return false;
    }

    /**
     * 辅助功能：应用 DNS 配置，将 JSON 格式的 DNS 映射规则解析并写入 DnsCache 与持久化存储。
     *
     * 原理：将配置字符串解析为域名到 IP 列表的映射，注入 DnsCache，并持久化到 SPHelper。
     */
    private void applyDnsConfig(String DNSConfig) {
        // 解析 DNS 配置字符串为域名→IP列表映射
        ConcurrentHashMap<String, List<InetAddress>> configs = parseDnsConfig(DNSConfig);
        if (configs != null) {
            // 将 DNS 规则注入缓存
            DnsCache.setDnsMap(configs);
            // 持久化 DNS 配置
            SPHelper.getInstance().setString("dns_config", DNSConfig);
        }
    }

    /**
     * 加载配置信息,验证签名.
     *
     * @param DNSConfig 含 value 与 sign 字段的 JSON 字符串
     * @return 域名到 IP 列表的映射；解析或验签失败时返回 null
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String DNSConfig) {
        ConcurrentHashMap<String, List<InetAddress>> configs;
        try {
            JSONObject rspJson = new JSONObject(DNSConfig);
            String body = rspJson.getString("value");
            //body 的签名
            String sign = rspJson.getString("sign");
            configs = new ConcurrentHashMap();
            if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(sign)) {
                //签名验证
                if (RsaUtil.verifySignature(body, sign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDK4eB6nUMQKpRJim9NFCTHgkQMDFIkW181RHhsqYq1hf5ZmHkyDdlDKZJJB8rpnAfZZV4VkX+PNli/+F0OZr7H/0bXmqUqchvb0ZyfB1D2YzQ8gReUHyo+s/IWfHA0xcHqN/leLF7zIarBn6guIE+Fspjn7Fgp5fYit0Uvuy/PSQIDAQAB")) {
                    JSONArray jsonArray = new JSONArray(body);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        if (null != json) {
                            String domain = json.optString("domain");
                            JSONArray ipsJa = json.optJSONArray("ips");
                            if (!TextUtils.isEmpty(domain) && null != ipsJa) {
                                List<InetAddress> ips = new ArrayList();
                                for (int index = 0; index < ipsJa.length(); index++) {
                                    String ip = ipsJa.optString(index);
                                    if (!TextUtils.isEmpty(ip) && StringUtil.isIpAddress(ip)) {
                                        try {
                                            ips.add(InetAddress.getByName(ip));
                                        } catch (Exception e) {
                                            LOG.E("http", "DNSConfig error:" + ip + "|" + e.getMessage());
                                        }
                                    }
                                }
                                configs.put(domain, ips);
                            }
                        }
                    }
                    return configs;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 成功回调：根据任务类型，将返回的数据分发给对应管理器处理。
     */
    @Override
    public void onTaskSuccess(int type, int step, String keyCode, String hexCode, String jsonCode) {
        switch (type) {
            case 28:
                // 插件更新配置 — 分发到插件自动下载器
                PluginAutoDownloader.parsePluginUpdates(jsonCode);
                break;
            case 29:
                // 热修复更新 — 分发到热修复管理器
                HotfixManager.handleConfig(jsonCode, true);
                break;
            case 32:
                // 分发到字典插件管理器
                PluginManager2.getInstance().loadFromJson(jsonCode);
                break;
        }
    }


    @Override
    public void onTaskFailed(int type, String keyCode, String hexCode, String jsonCode,
                             String message2) {
        switch (type) {
            case 28:
                PluginAutoDownloader.parsePluginUpdates(message2);
                break;
        }
    }

    public void initLogger(JSONObject jSONObject) {
        try {
            LogConfig config = new LogConfigImpl();
            String logUrl = "http://log.example/log-agent/log";
            String logDir = PATH.getLogDir() + ".cshiz";
            config.init(BEventConstants.DEFAULT, logUrl, 300 * 1024, 100, logDir, 30);
            new LogAgent(config);
        } catch (Exception e) {
        }
    }
}
