package com.torbedor.read.iReader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.app.APP;

import app.thirdauth.ThirdAuthManager;
import app.thirdauth.WeChatApi;

/**
 * Where the WeChat client returns after a sign-in (its answer goes to ThirdAuthManager) or a
 * share (its result goes to ShareHelper).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WeChatApi.createApi(APP.getAppContext());
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                ThirdAuthManager.onWeixinAuthResp(APP.getAppContext(), (SendAuth.Resp) resp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                ShareHelper.onShareWxResult(resp.errCode == BaseResp.ErrCode.ERR_OK, resp.transaction);
                break;
            default:
                break;
        }
        finish();
    }
}
