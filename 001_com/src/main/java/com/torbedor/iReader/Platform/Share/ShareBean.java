/*
 * Carries one share request (mode, title, description, card image, link and mini-program address)
 * and can travel between components as a Parcelable. ShareHelper fills it and may later replace an
 * http(s) mImgUrl with a local cached file path, so the image field holds either kind of value.
 */
package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;

import app.util.StringUtil;

public class ShareBean implements Parcelable {

    // 分享方式
    public static final int MODE_WX = 1;
    public static final int MODE_WXF = 2;
    /**
     * 图片保存到相册
     */
    @VersionCode(20400)
    public static final int MODE_PHOTO_ALBUM = 3;

    /**
     * Expected to be one of the MODE_ constants. ShareHelper only builds a WeChat handler for
     * MODE_WX and MODE_WXF.
     */
    public int mMode; // 分享方式
    public String mTitle; // 分享title
    public String mContent; // 分享的描述
    public String mImgUrl; // 分享卡片的图片
    public String mLinkUrl; // 分享需要跳转的链接
    /**
     * 小程序地址
     */
    @VersionCode(10200)
    public String mMiniProgramUrl;

    public ShareBean() {
    }
    
    /**
     * Returns null when mImgUrl is empty or when the loader throws, because every exception is
     * swallowed. Callers must handle a null bitmap.
     */
    public Bitmap loadBitmap() {
    	Bitmap bmp = null;
    	try {
			if (!StringUtil.isEmpty(mImgUrl)) {
				bmp = VolleyLoader.getInstance().get(mImgUrl, 0, 0);
			}
		} catch (Exception e) {
		}
    	return bmp;
    }
    
    /**
     * True only when mImgUrl is non-empty and FILE.isExist accepts it as it stands. In practice
     * that means after it has been swapped for a local cached path.
     */
    public boolean isImageCached() {
		return !StringUtil.isEmpty(mImgUrl) && FILE.isExist(mImgUrl);
	}

    // Parcelable 序列化
	@Override
	public int describeContents() {
		// Zero means no special contents such as file descriptors are flattened into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// The write order must match the read order in ShareBean(Parcel). Any new field must be
		// added at the same position in both places.
		p.writeInt(mMode);
		p.writeString(mTitle);
		p.writeString(mContent);
		p.writeString(mImgUrl);
		p.writeString(mLinkUrl);
        p.writeString(mMiniProgramUrl);
	}

	public static final Parcelable.Creator<ShareBean> CREATOR = new Parcelable.Creator<ShareBean>() {
		@Override
		public ShareBean createFromParcel(Parcel p) {
			return new ShareBean(p);
		}

		@Override
		public ShareBean[] newArray(int size) {
			return new ShareBean[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. Reordering either side would
	 * shift values into the wrong fields.
	 */
	public ShareBean(Parcel p) {
		mMode = p.readInt();
		mTitle = p.readString();
		mContent = p.readString();
		mImgUrl = p.readString();
		mLinkUrl = p.readString();
        mMiniProgramUrl = p.readString();
	}
}
