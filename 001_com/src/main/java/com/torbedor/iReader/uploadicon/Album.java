package com.torbedor.iReader.uploadicon;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * An entry of the picture picker: an album (TYPE_ALBUM: a media bucket with its newest picture
 * as cover and how many pictures it holds) or a single picture (TYPE_PHOTO). mCoverUrl is the
 * picture's file path. Orientation and size are filled in from the picture's EXIF data when it
 * is opened for editing.
 */
public class Album implements Parcelable {
    public static final int TYPE_ALBUM = 0;
    public static final int TYPE_PHOTO = 1;

    public String mId;
    public int mAlbumId;
    public String mAlbumName;
    public String mCoverUrl;
    public String mTitle;
    public int mType;
    public int mNum;
    public int mOrientation;
    public int mPhotoWidth;
    public int mPhotoHeight;
    public String mMimeType;
    public boolean hasThum;

    /**
     * An album: a picture of bucket albumId stands for it; type is TYPE_ALBUM.
     */
    public Album(String id, int albumId, String albumName, String coverUrl, int type) {
        mId = id;
        mAlbumId = albumId;
        mAlbumName = albumName;
        mCoverUrl = coverUrl;
        mType = type;
        mNum = 1;
    }

    /**
     * A picture of an album (type TYPE_PHOTO) with its size when known (0 otherwise).
     */
    public Album(String id, String coverUrl, String albumName, String title, int type, int photoWidth,
                 int photoHeight, String mimeType) {
        mId = id;
        mCoverUrl = coverUrl;
        mAlbumName = albumName;
        mTitle = title;
        mType = type;
        mNum = 1;
        mPhotoWidth = photoWidth;
        mPhotoHeight = photoHeight;
        mMimeType = mimeType;
    }

    /**
     * A picture file given by its path, its extension and its name.
     */
    public Album(String coverUrl, String ext, String name) {
        mCoverUrl = coverUrl;
        mTitle = name;
        mType = TYPE_PHOTO;
        mNum = 1;
        mMimeType = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }

    protected Album(Parcel in) {
        mId = in.readString();
        mAlbumId = in.readInt();
        mAlbumName = in.readString();
        mCoverUrl = in.readString();
        mTitle = in.readString();
        mType = in.readInt();
        mNum = in.readInt();
        mOrientation = in.readInt();
        mPhotoWidth = in.readInt();
        mPhotoHeight = in.readInt();
        mMimeType = in.readString();
        hasThum = in.readInt() != 0;
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    /**
     * The picture's file as a uri; null without a path.
     */
    public Uri getUri() {
        return TextUtils.isEmpty(mCoverUrl) ? null : Uri.fromFile(new File(mCoverUrl));
    }

    /**
     * Two albums are the same bucket; two pictures the same picture.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Album)) {
            return false;
        }
        Album other = (Album) o;
        if (mType != other.mType) {
            return false;
        }
        return mType == TYPE_ALBUM ? mAlbumId == other.mAlbumId : TextUtils.equals(mCoverUrl, other.mCoverUrl);
    }

    @Override
    public int hashCode() {
        return mType == TYPE_ALBUM ? mAlbumId : (mCoverUrl == null ? 0 : mCoverUrl.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mAlbumId);
        dest.writeString(mAlbumName);
        dest.writeString(mCoverUrl);
        dest.writeString(mTitle);
        dest.writeInt(mType);
        dest.writeInt(mNum);
        dest.writeInt(mOrientation);
        dest.writeInt(mPhotoWidth);
        dest.writeInt(mPhotoHeight);
        dest.writeString(mMimeType);
        dest.writeInt(hasThum ? 1 : 0);
    }
}
