package com.torbedor.read.iReader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;
import com.torbedor.iReader.online.OnlineHelper;

import app.thirdauth.WeChatApi;

/**
 * Where the WeChat client returns after a payment (WxPay). The result goes to the paying page as
 * a local broadcast: RECEIVER_FEE_WX_REGISTER_OK when WeChat reports the payment made,
 * RECEIVER_FEE_WX_REGISTER_FAIL with the failure json otherwise.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
            } else {
                intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
                int code = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
                        ? OnlineHelper.PAY_RESULT_CODE_USER_CANCEL : OnlineHelper.PAY_RESULT_CODE_UNHANDLE;
                intent.putExtra(OnlineHelper.KEY_PAY_RESULT_JSON, OnlineHelper.getPayResultJson(code));
            }
            LocalBroadcastManager.sendBroadcast(intent);
        }
        finish();
    }
}
