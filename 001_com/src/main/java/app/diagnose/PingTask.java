package app.diagnose;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import app.model2.LabelBean;
import app.util.NetworkTools;

/**
 * Pings the DNS server the device uses (the gateway when none is known): the result holds the
 * time the ping took and the address pinged.
 */
public class PingTask extends DiagnoseTask<LabelBean> {

    public static final int PING_COUNT = 1;

    public PingTask(Callback<LabelBean> callback) {
        super(callback);
    }

    @Override
    protected LabelBean doDiagnose() throws Exception {
        String target = NetworkTools.getSystemProperty("dns1");
        if (TextUtils.isEmpty(target) || !Character.isDigit(target.charAt(0))) {
            target = NetworkTools.getGatewayIp(APP.getAppContext());
        }
        if (TextUtils.isEmpty(target) || !Character.isDigit(target.charAt(0))) {
            throw new DiagnoseException("no address to ping", elapsed());
        }
        StringBuffer output = new StringBuffer();
        if (!NetworkTools.ping(target, PING_COUNT, output)) {
            throw new DiagnoseException(output.toString(), elapsed());
        }
        LabelBean bean = new LabelBean();
        bean.setTime(elapsed());
        bean.setLabel(target);
        return bean;
    }
}
