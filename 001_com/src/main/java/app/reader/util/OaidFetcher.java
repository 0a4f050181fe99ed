/*
 * Requests the device OAID through the Mdid SDK and passes it to a callback. fetchDeviceIds starts
 * the SDK through MdidSdkHelper with this object as the listener. The SDK then calls OnSupport,
 * which reads the ID, shuts the supplier down and passes the value on. When the supplier is null
 * or reports no support, the callback is never called.
 */
package app.reader.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.torbedor.iReader.tools.LOG;

/**
 * 获取 OAID
 */
public class OaidFetcher implements IIdentifierListener {

    public OaidCallback callback;

    public OaidFetcher(OaidCallback callback) {
        this.callback = callback;
    }

    private int initWithHelper(Context context) {

        return MdidSdkHelper.InitSdk(context, true, this);
    }

    private int initWithSdk(Context context) {

        MdidSdk sdk = new MdidSdk();
        return sdk.InitSdk(context, this);
    }

    @Override
    public void OnSupport(boolean support, IdSupplier cs) {

        //support: ID获取是否支持

        if (cs == null || !cs.isSupported()) {
            LOG.eOnlyDebug("DeviceInfor", "oaid, isNotSupported");
            return;
        }

        String oaid = cs.getOAID();

        LOG.eOnlyDebug("DeviceInfor", "oaid=" + oaid);

        // The supplier is shut down before the callback runs, so it is not used after the ID is
        // read.
        cs.shutDown();

        if (callback != null) {
            callback.onOaidReceived(oaid);
        }

    }

    public void fetchDeviceIds(Context context) {

        int nres = initWithHelper(context);// 使用sdk接入 方式一

        // The init result code is only logged; the ID arrives later through OnSupport.
        LOG.eOnlyDebug("DeviceInfor", "getDeviceIds, nres=" + nres);
    }

    public interface OaidCallback {

        void onOaidReceived(@NonNull String oaid);
    }


}
