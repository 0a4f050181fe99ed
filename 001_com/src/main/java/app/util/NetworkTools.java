/*
 * Network diagnostics helpers: local, Wi-Fi and gateway IPv4 addresses, system network properties
 * via getprop, a shell ping, and handling of SSL handshake failures. Every lookup that exposes
 * device network details first checks PrivacyDialogHelper.isAgreed and returns a fixed sentinel
 * string when consent is missing. Shell commands run through Runtime.exec; their stdout is read to
 * the end before waitFor, and the process is destroyed in finally. appendLine is the shared sink
 * that ping uses to collect output into an optional buffer.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

import app.promo.PhoneTimeTip;
import app.sync.SyncState;
import net.jalvovia.HttpRequest2;
import privacy.PrivacyDialogHelper;
import config.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 网络相关的类
 */
public class NetworkTools {
    /**
     * Throwing here blocks instantiation, since every member is static.
     */
    public NetworkTools() {
        throw new AssertionError();
    }

    public static void appendLine(StringBuffer output, String text) {
        // A null buffer makes logging a no-op, so callers can pass null to skip collecting output.
        if (output != null) {
            output.append(text + "\n");
        }
    }

    @SuppressLint("DefaultLocale")
    public static String getGatewayIp(Context context) {
    	if (!PrivacyDialogHelper.isAgreed()) {
    		return "unknown-not-allow-privacy";
    	}
    	
        String ipAddress = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "wifiManager not found";
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            int ip = dhcpInfo.gateway;
            ipAddress = String.format("%d.%d.%d.%d", (ip & 0xff), ((ip >> 8) & 0xff), ((ip >> 16) & 0xff), (ip >> 24 & 0xff));
        }
        return ipAddress;
    }

    /**
     * 获取系统属性
     */
    public static String getSystemProperty(String propName) {
    	if (!PrivacyDialogHelper.isAgreed()) {
    		return "unknown-not-allow-privacy";
    	}
    	
        String result = "";
        BufferedReader input = null;
        Process process = null;
        try {
            // The "net." prefix is always added, so a propName of "dns1" reads net.dns1. Output
            // lines are joined with no separator.
            process = Runtime.getRuntime().exec("getprop net." + propName);
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                result = result + line;
            }
            
            input.close();
            // Waiting only after stdout is fully read avoids blocking on a full output pipe. On
            // any exception, whatever was read so far is returned, trimmed, and may be "".
            process.waitFor();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
            Util.close(input);
        }
        return result.trim();
    }

	@VersionCode(11200)
	public static String getLocalIp() {
		String ip = "";
		// A net type of 3 takes the WifiManager address; any other value walks the network
		// interfaces.
		if (Device.getNetType() == 3) {
			ip = getWifiIpAddress(APP.getAppContext());
		} else {
			ip = getHostIpAddress();
		}

		return ip;
	}
	/**
	 * 获取本机IP
	 */
	public static String getHostIpAddress() {
		if (!PrivacyDialogHelper.isAgreed()) {
			return "unknown-not-allow-privacy";
		}

		try {
			// Returns the first non-loopback IPv4 address in enumeration order. It returns null if
			// none exists, or if anything throws, including a null interface enumeration.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress SInetAddress = enumIpAddr.nextElement();
					if (!SInetAddress.isLoopbackAddress() && SInetAddress instanceof Inet4Address) {
						return SInetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	/**
	 * 获取本机IP
	 */
	@SuppressLint("DefaultLocale")
	public static String getWifiIpAddress(Context context) {
		if (!PrivacyDialogHelper.isAgreed()) {
			return "unknown-not-allow-privacy";
		}
		
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "wifiManager not found";
		}
		
		WifiInfo wifiInfo = null;
		try {
			// An exception here is treated the same as a missing connection info.
			wifiInfo = wifiManager.getConnectionInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (wifiInfo == null) {
			return "wifiInfo not found";
		}
		
		int ip = wifiInfo.getIpAddress();
		return String.format("%d.%d.%d.%d", (ip & 0xff), ((ip >> 8) & 0xff), ((ip >> 16) & 0xff), (ip >> 24 & 0xff));
	}

	/**
	 * Ssl握手异常
	 * 
	 * @param recvObj String
	 * @param req HttpRequest2  
	 */
	@VersionCode(20300)
	public static void handleSslException(Object recvObj, HttpRequest2 req) {
		// Every failure inside is swallowed, so this handler never throws back into the request
		// path.
		try {
			if (!(recvObj instanceof String)) {
				return;
			}
			String errorInfo = (String) recvObj;
			if (TextUtils.isEmpty(errorInfo) || !errorInfo.contains("SSLHandshakeException")) {
				return;
			}
			{
				// Any SSL handshake failure turns off the sync settings, not only failures related
				// to time.
				SyncState state = ConfigManager.getInstance().getSyncState();
				if ((state != null) && (state.settings != null)) {
					state.settings.enabled = false;
				}
			}
			// 有明显发现是时间问题导致的时间弹窗提示
			if ((errorInfo.contains("ExtCertPathValidatorException"))
					|| (req != null
					&& req.error != null
					&& !TextUtils.isEmpty(req.error.message)
					&& ((req.error.message.contains("CertificateNotYetValidException")) || (req.error.message
							.contains("CertificateExpiredException"))))) {
				// The pending flag is set before showIfNeeded is called with null.
				PhoneTimeTip.pendingShow = true;
				PhoneTimeTip.showIfNeeded(null);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * @return true -- unknownt device
	 */
	public static boolean isUnknownDevice() {
		// A net type of -1 from Device counts as unknown.
		return Device.getNetType() == -1;
	}

	public static boolean ping(String pingHost, int count, StringBuffer output) {
		boolean pingOK = false;

		// With a count of 3 and a host of "example.com", this runs "ping -c 3 -w 5 example.com".
		// The -w option caps the run at 5 seconds.
		String ping = "ping -c " + count + " -w 5 " + pingHost;
		Process process = null;
		BufferedReader in = null;
		try {
			process = Runtime.getRuntime().exec(ping);
			if (process == null) {
				appendLine(output, "ping fail:process is null.");
				return false;
			}

			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String string;
			while ((string = in.readLine()) != null) {
				appendLine(output, string);
			}
			// An exit code of 0 is the only result counted as success.
			if (process.waitFor() == 0) {
				pingOK = true;
				appendLine(output, "exec cmd success:" + ping);
			} else {
				appendLine(output, "exec cmd fail.");
			}
			appendLine(output, "exec finished.");
		} catch (IOException e) {
			// Exceptions return false without writing anything to output.
			pingOK = false;
		} catch (InterruptedException e) {
			pingOK = false;
		} finally {
			if (process != null) {
				process.destroy();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return pingOK;
	}
}
