/*
 * Holds charge details for a read order, filled by fastjson from JSON names and carried as a
 * Parcelable. A parsed boolean is false both when AutoBuy is false and when it is absent, so
 * fixAutoBuy reads the raw JSON again and sets ignoreAutoBuy to mark the absent case. Parcel
 * writes and reads must keep one order, with booleans stored as single bytes.
 */
package com.torbedor.iReader.core.valviVio.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.reject.VersionCode;

import org.json.JSONObject;

public class ChargingInfo implements Parcelable {
    @JSONField(name = "FeeType")
    public int feeType;

    /**
     * Keeps -1 when the JSON lacks this field.
     */
    @JSONField(name = "NextCacheMaxNum")
    public int nextCacheMaxNum = -1;

    @JSONField(name = "Price")
    public float price;

    @JSONField(name = "OrderUrl")
    public String orderUrl;

    @JSONField(name = "DiscountInfo")
    public String discountInfo;

    /**
     * res, msg and status have no JSONField annotation.
     */
    public String res;
    public String msg;
    public int status;
    @JSONField(name = "FirstPay")
    public boolean firstPay;

    @JSONField(name = "CompanyId")
    public String companyId;

    @VersionCode(10500)
    @JSONField(name = "AutoBuy")
    public boolean autoBuy;
    /**
     * Not read from JSON; only fixAutoBuy sets it, and it is parceled with the rest.
     */
    @VersionCode(20300)
    public boolean ignoreAutoBuy;


    public ChargingInfo() {
    }

    /**
     * Does nothing when order, its chargingInfo or charging is null, when autoBuy is already true,
     * or when there is no "Data" object. Example: {"Data":{"Charging":{"Price":1}}} gives true;
     * {"Data":{"Charging":{"AutoBuy":false}}} gives false; a Data without Charging gives false.
     */
    @VersionCode(20300)
    public static void fixAutoBuy(ReadOrder order, JSONObject charging) {
        if (order == null || order.chargingInfo == null || order.chargingInfo.autoBuy || charging == null) {
            return;
        }
        JSONObject data = charging.optJSONObject("Data");
        if (data == null) {
            return;
        }
        JSONObject chargingInfo = data.optJSONObject("Charging");
        order.chargingInfo.ignoreAutoBuy = chargingInfo != null && !chargingInfo.has("AutoBuy");
    }

    /**
     * Leaves out discountInfo, firstPay, companyId and both auto-buy flags.
     */
    @Override
    public String toString() {
        return "ChargingInfo{" +
                "feeType=" + feeType +
                ", nextCacheMaxNum=" + nextCacheMaxNum +
                ", price=" + price +
                ", orderUrl='" + orderUrl + '\'' +
                ", res='" + res + '\'' +
                ", msg='" + msg + '\'' +
                ", status=" + status +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as one byte each, 1 for true; the constructor treats any non-zero byte
     * as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.feeType);
        dest.writeInt(this.nextCacheMaxNum);
        dest.writeFloat(this.price);
        dest.writeString(this.orderUrl);
        dest.writeString(this.res);
        dest.writeString(this.msg);
        dest.writeInt(this.status);
        dest.writeString(this.discountInfo);
        dest.writeByte(this.firstPay ? (byte) 1 : (byte) 0);
        dest.writeByte(this.autoBuy ? (byte) 1 : (byte) 0);
        dest.writeByte(this.ignoreAutoBuy ? (byte) 1 : (byte) 0);
        dest.writeString(this.companyId);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so the two must change together.
     */
    public ChargingInfo(Parcel in) {
        this.feeType = in.readInt();
        this.nextCacheMaxNum = in.readInt();
        this.price = in.readFloat();
        this.orderUrl = in.readString();
        this.res = in.readString();
        this.msg = in.readString();
        this.status = in.readInt();
        this.discountInfo = in.readString();
        this.firstPay = in.readByte() != 0;
        this.autoBuy = in.readByte() != 0;
        this.ignoreAutoBuy = in.readByte() != 0;
        this.companyId = in.readString();
    }

    public static final Parcelable.Creator<ChargingInfo> CREATOR = new Parcelable.Creator<ChargingInfo>() {
        @Override
        public ChargingInfo createFromParcel(Parcel source) {
            return new ChargingInfo(source);
        }

        @Override
        public ChargingInfo[] newArray(int size) {
            return new ChargingInfo[size];
        }
    };
}
