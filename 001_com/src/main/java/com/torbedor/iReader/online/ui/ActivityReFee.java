package com.torbedor.iReader.online.ui;

/**
 * The fee page opened again for a failed order ("url" of the re-order page, or the pay url of
 * the JS "Pay" action). It behaves like ActivityFee.
 */
public class ActivityReFee extends ActivityFee {

    @Override
    public String getFeeUrl() {
        return getIntent().getStringExtra("url");
    }
}
