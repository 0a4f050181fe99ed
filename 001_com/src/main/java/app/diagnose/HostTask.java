package app.diagnose;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import java.net.InetAddress;

import app.model2.TextItemBean;

/**
 * Resolves a host name: the result holds the lookup time and the first address.
 */
public class HostTask extends DiagnoseTask<TextItemBean> {

    public final String host;

    public HostTask(Callback<TextItemBean> callback, String host) {
        super(callback);
        this.host = host;
    }

    @Override
    protected TextItemBean doDiagnose() throws Exception {
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (Exception e) {
            throw new DiagnoseException(e, elapsed());
        }
        if (addresses == null || addresses.length == 0) {
            throw new DiagnoseException("no address for " + host, elapsed());
        }
        TextItemBean bean = new TextItemBean();
        bean.setTime(elapsed());
        bean.setTitle(host);
        bean.setContent(addresses[0].getHostAddress());
        return bean;
    }
}
