/*
 * Static helpers and shared static state behind picking, capturing and uploading an avatar photo.
 * showDialog stores the upload URL and options in static fields and opens a picker in the current
 * screen; uploadIcon later reads that URL, so showDialog must run first. Gallery code queries
 * MediaStore for images, drops unwanted ones through isLegal, and groups them into Album entries.
 * A thumbnail path map filled by thumbnailCursorInit lets getThumbnail reuse system thumbnails,
 * and scales the original image when none is mapped. Other helpers reduce large images, save
 * bitmaps as JPEG and build the camera intent around one fixed output file.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.fragment.LoginFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.download.OnUploadEventListener;
import com.torbedor.iReader.core.download.Upload;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.util.StorageUtils;

public class UploadIconUtil {
	/**
	 * Distinct codes for camera, album and edit results; they must stay different from each other.
	 */
	public static final int MSG_INTENT_RESULT_CARAME = 0xBA;// 拍照
	public static final int MSG_INTENT_RESULT_ABLUM = 0xBB; // 相册
	public static final int MSG_INTENT_RESULT_PIC_EDIT = 0xBC;// 编辑
	public static final String PIC_ORIGIN_FILE_PATH = "filePath";
	public static boolean adapterIsBusy = false;
	public static int thumbWidth = 160;
	public static int thumbHeight = 120;
	/**
	 * Minimum image size in bytes (5120) used by isLegal.
	 */
	public static int maxFileSize = 5 * 1024;

	/**
	 * Images whose bucket display name is exactly this are left out of the gallery.
	 */
	public static String excludedBucketName = "cache";
	// 切片
	public static boolean mIsSlice = true;
	public static int mSelectionPostion = 0;
	public static String mUploadCallback = "";
	public static String mUploadCallbackParam = "";
	public static String mUploadUrl = "";
	/**
	 * Every camera capture uses this one file, which getPhotoIntent and getIconUri both point to.
	 */
	public static String mCameraPhotoPath = PATH.getCacheDir()+"user_carame.jpg";
	// 图片原始路径 
	public static boolean mGetPicOriginFilePath = false;

	// 这个函数，用来根据分辨率设置缩略图大小
	public static void setScaleSize() {
		// Raises the thumbnail size on large screens and never lowers it. A 1280x800 phone has
		// exactly 1,024,000 pixels and gets 200x150, smaller phones keep 160x120, pads always get
		// 240x180, and other screen types are left unchanged.
		int mWidthPixels = DeviceInfor.DisplayWidth();
		int mHeightPixels = DeviceInfor.DisplayHeight();
		DeviceInfor.ScreenType mScreenType = DeviceInfor.mScreenType;

		if (mScreenType == DeviceInfor.ScreenType.PHONE) {
			if (mWidthPixels * mHeightPixels >= 1024000) {
				UploadIconUtil.thumbWidth = 200;
				UploadIconUtil.thumbHeight = 150;
			}
		} else if (mScreenType == DeviceInfor.ScreenType.PAD) {

			UploadIconUtil.thumbWidth = 240;
			UploadIconUtil.thumbHeight = 180;
		}
	}

	// 检查缓存
	public static int getCacheSize(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);
		// Converts bytes to whole megabytes with truncation; 1,610,612,736 bytes gives 1536.
		return (int) (info.availMem / 1024 / 1024);
	}
	
	// 呼起默认上传对话框
	public static void showDialog(Activity activity, String strUrl) {

		// The URL is stored even when the method returns early, and uploadIcon reads it later.
		mUploadUrl = strUrl;

		if (activity instanceof ActivityUploadIcon) {
			return;
		}
		if (activity instanceof ActivityOnlineBase) {
			ActivityOnlineBase activityOnlineBase = (ActivityOnlineBase) activity;
			activityOnlineBase.showUploadIconDialog(strUrl);
		} else if (activity instanceof ActivityBookShelf) {
			ActivityBookShelf mBookShelf = (ActivityBookShelf) activity;
		}
	}

	// 呼起上传对话框
	public static void showDialog(Activity activity, AbsDownloadWebView webView, JSONObject jsonObject) {

		// Missing keys become empty strings, slicing defaults to true and the position to 0.
		String strUrl = jsonObject.optString("uploadUrl");
		String uploadCallback = jsonObject.optString("uploadCallback");

		boolean isSlice = jsonObject.optBoolean("isSlice", true);
		int selectionPostion = jsonObject.optInt("pos", 0);
		boolean getPicOriginFilePath = jsonObject.optBoolean(PIC_ORIGIN_FILE_PATH,
				false);

		// These static fields are set before the ActivityUploadIcon check, so they change even
		// when no dialog opens.
		mUploadUrl = strUrl;
		mUploadCallback = uploadCallback;
		mIsSlice = isSlice;
		mGetPicOriginFilePath = getPicOriginFilePath;

		if (activity instanceof ActivityUploadIcon) {
			return;
		}
		if (activity instanceof ActivityOnlineBase) {
			ActivityOnlineBase activityOnlineBase = (ActivityOnlineBase) activity;
			activityOnlineBase.showUploadDialog(strUrl,selectionPostion);
		} else if (webView != null && webView instanceof CustomWebView) {
			CustomWebView customWebView = (CustomWebView) webView;
			customWebView.getFragment().showPhotoDialog(strUrl,selectionPostion);
		} else {
			// Here the activity must be an ActivityBase, or the cast throws.
			final CoverFragmentManager coverFragmentManager = ((ActivityBase) activity)
					.getCoverFragmentManager();
			final String uploadUrl = strUrl;
			final int position = selectionPostion;
			// Posting defers the lookup to the main thread, where the fragment stack and its
			// handler are read.
			IreaderApplication.getInstance().getMainHandler()
					.post(new Runnable() {
						@Override
						public void run() {
							if (coverFragmentManager != null) {
								// 顶部是登录页时取其下一层
								int positionFirst = coverFragmentManager
										.getFragmentByLastIndex(0) instanceof LoginFragment ? 1 : 0;
								// The fragment at that depth and its handler are both
								// null-checked; if either is missing, nothing is sent.
								if (coverFragmentManager.getFragmentByLastIndex(positionFirst) != null
										&& coverFragmentManager.getFragmentByLastIndex(positionFirst)
												.getHandler() != null) {
									Message msg = Message.obtain();
									Bundle bundle = new Bundle();
									bundle.putString("uploadUrl", uploadUrl);
									bundle.putInt("position", position);
									// The receiving fragment reads the bundle keys "uploadUrl" and
									// "position".
									msg.what = 910028;
									msg.setData(bundle);
									coverFragmentManager.getFragmentByLastIndex(positionFirst)
											.getHandler().sendMessage(msg);
								}
							}
						}
					});
		}
	}

	/***
	 * 初始化缩略图路径表
	 */
	public static void thumbnailCursorInit(Context context) {
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			String[] projection = { MediaStore.Images.Thumbnails._ID,
					MediaStore.Images.Thumbnails.IMAGE_ID,
					MediaStore.Images.Thumbnails.DATA };
			cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					projection, null, null, null);
			if ((cursor == null) || (cursor.getCount() <= 0)) {
				return;
			}
			// Maps each image ID to its thumbnail file path. The map is never cleared, so repeated
			// calls add entries and overwrite those with the same ID.
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				String imageID = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
				String thumbnailPath = cursor
						.getString(cursor
								.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
				thumbnailPaths.put(imageID, thumbnailPath);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static HashMap<String, String> thumbnailPaths = new HashMap<String, String>();

	public static String getThumbnailUri(Album album) {
		String result;
		// Returns null when the image has no known system thumbnail.
		result = thumbnailPaths.get(album.mId);
		return result;
	}

	public static int dipToPixel(int dip) {
		// Adding 1 before truncating gives one more than the exact value when that value is whole;
		// 10 dp at density 1.5 gives 15 + 1 = 16.
		int value = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				APP.getAppContext().getResources().getDisplayMetrics()) + 1.0F);
		return value;
	}

	public static Bitmap getScalBitmap(Album album) {
		return getScalBitmap(album.getUri());
	}

	@SuppressLint("NewApi")
	public static Bitmap getScalBitmap(Uri uri) {
		// Decodes the whole file at full size; OPTIONS_RECYCLE_INPUT then recycles the source, and
		// the check below avoids recycling it twice.
		Bitmap sourceImg = BitmapFactory.decodeFile(uri.getPath()); // 读出原图的长宽
		Bitmap result = ThumbnailUtils.extractThumbnail(sourceImg, thumbWidth,
				thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		if (sourceImg != null && !sourceImg.isRecycled())
			sourceImg.recycle();
		return result;
	}

	public static Bitmap getThumbnail(Album album, Context context) {
		Bitmap originBitmap;
		// Depends on thumbnailCursorInit having run; otherwise every album falls back to scaling
		// its original image.
		if ((thumbnailPaths != null)
				&& (thumbnailPaths.get(album.mId) != null)) {
			// Records on the album which source was used.
			album.hasThum = true;
			originBitmap = BitmapFactory
					.decodeFile(thumbnailPaths.get(album.mId));
		} else {
			album.hasThum = false;
			originBitmap = getScalBitmap(album);
		}
		return originBitmap;
	}

	public static ArrayList<Album> getAlbums(Context context) {
		String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.ImageColumns.BUCKET_ID,
				MediaStore.Images.Media.SIZE };
		ContentResolver contentResolver = context.getContentResolver();
		// Rows come newest first by DATE_TAKEN, so the first image kept for each group is the
		// newest one.
		Cursor cursor = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		ArrayList<Album> allAlbums = new ArrayList<Album>();
		if (cursor == null) {
			return allAlbums;
		}
		try {
			String filterUserDir = PATH.getWorkDir();
			String httpCacheDir = StorageUtils.getStorageDir() + ".";
			while (cursor.moveToNext()) {
				if (!isLegal(cursor, filterUserDir, httpCacheDir)) {
					continue;
				}
				String id = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media._ID));
				int album_id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
				String album_name = cursor
						.getString(cursor
								.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
				String uri = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				Album a = new Album(id, album_id, album_name, uri, 0);
				// Grouping relies on Album.equals. A later image that matches an existing entry
				// only increments that entry's mNum, and no new entry is added.
				if (!allAlbums.contains(a)) {
					allAlbums.add(a);
				} else {
					allAlbums.get(allAlbums.indexOf(a)).mNum++;
				}
			}
		} finally {
			if (cursor != null) {
				Util.close(cursor);
			}
		}

		return allAlbums;
	}

	public static ArrayList<Album> getPhotos(int bucketId, Context context) {
		ArrayList<Album> photos = new ArrayList<Album>();
		ContentResolver contentResolver = context.getContentResolver();
		// Selects only the images in the given bucket, with the id written into the filter as a
		// quoted value.
		String selection = MediaStore.Images.Media.BUCKET_ID + " = \"" + bucketId + "\"";
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.MIME_TYPE };
		Cursor cursor = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
				null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			String filterUserDir = PATH.getWorkDir();
			String httpCacheDir = StorageUtils.getStorageDir() + ".";
			while (cursor.moveToNext()) {
				if (!isLegal(cursor, filterUserDir, httpCacheDir)) {
					continue;
				}
				String uri = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				String title = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.TITLE));
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Images.Media._ID));
				String album_name = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				String mimeType = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				// Each photo becomes a single-item Album whose id is the numeric _ID as a string.
				photos.add(new Album("" + id, uri, album_name, title, 1, 0, 0, mimeType));
			}
			cursor.close();
		}
		return photos;
	}

	public static boolean isLegal(Cursor cursor, String filterUserDir,
			String httpCacheDir) {
		int size = cursor.getInt(cursor
				.getColumnIndex(MediaStore.Images.Media.SIZE));
		String dirName = cursor
				.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
		String uri = cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.Media.DATA));
		// Checks run in order and the first failing one rejects the row. A 4000-byte image is
		// dropped by the size check, while a size of 0 is kept because 0 is excluded from that
		// check.
		if (TextUtils.isEmpty(uri)) {
			return false;
		}
		if (size < maxFileSize && size > 0) {
			return false;
		}
		// Drops images stored under the app's work directory.
		if (uri.startsWith(filterUserDir)) {
			return false;
		}
		// Drops paths that begin with the storage directory followed by a dot.
		if (uri.startsWith(httpCacheDir)) {
			return false;
		}
		if (excludedBucketName.equals(dirName)) {
			return false;
		}
		return true;
	}

	public static void saveBitmap(Bitmap bitmap, String path) {
		File f = new File(path);
		try {
			// Any existing file at the path is replaced. Failures are printed and leave no file
			// at the path, so callers that check for the file see the failure.
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			f.delete();
		}
	}

	public static void notifyPhoto(String path) {
		// 把文件插入到系统图库
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.DESCRIPTION, "save image ---");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		APP.getCurrActivity()
				.getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static Uri getIconUri() {
		// Parses a bare file path, so getPath on the result gives the same path back for
		// getScalBitmap.
		Uri cameraUri = Uri.parse(mCameraPhotoPath);
		return cameraUri;
	}

	public static String scaleOriginPic(String filePath){
		return scaleOriginPic(filePath,"icon_photo_cache.jpg");
	}
	
	public static String scaleOriginPic(String filePath,String cacheName){
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// Only the dimensions are read on this first pass; no pixels are decoded yet.
		BitmapFactory.decodeFile(filePath, opt);
		int bmpWidth = opt.outWidth;
		int bmpHeight = opt.outHeight;
		// Estimates 4 bytes per pixel. Using long keeps large images from overflowing int.
		long size = (long) bmpWidth * bmpHeight * 4L;
	            // The sample factor is the square root of the size in MiB, rounded down. For
	            // 4000x3000 that is 48,000,000 bytes, 45 MiB, and floor(sqrt(45)) = 6. Images
	            // under 1 MiB give 0, so no reduction is asked for.
	            opt.inSampleSize = (int) Math.sqrt(size / (1024L * 1024L));
	            opt.inJustDecodeBounds = false;  
	            Bitmap bit = BitmapFactory.decodeFile(filePath,opt);
			// The returned path is the same even if saving fails; saveBitmap leaves no file there
			// in that case.
			String scalePicCachePath = PATH.getCacheDir() + cacheName;
			UploadIconUtil.saveBitmap(bit, scalePicCachePath);
		return scalePicCachePath;
	}
	
	public static Intent getPhotoIntent() {
		File fileUri = new File(mCameraPhotoPath);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its photo to mCameraPhotoPath, converted to a URI by Util.getFileUrl.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getFileUrl(APP.getAppContext(), fileUri));
		return intent;
	}

	public static Upload uploadIcon(final ActivityBase activity, String localPath,
			boolean slice) {
		final Upload upload = new Upload();
		// The listener is attached before start so no event is missed. Event 0 sends 8101 to the
		// activity's handler, and event 5 sends 8100 with the event object as text, so that object
		// must not be null. Both close the progress dialog; other events are ignored.
		upload.setOnUploadEventListener(new OnUploadEventListener() {

			@Override
			public void onUploadEvent(int what, Object object) {
				switch (what) {
				case 0:
					APP.hideProgressDialog();
					activity.getHandler()
							.sendEmptyMessage(
									8101);
					break;
				case 5:
					APP.hideProgressDialog();
					Message msg = new Message();
					msg.what = 8100;
					msg.obj = object.toString();
					activity.getHandler()
							.sendMessage(msg);
					break;

				default:
					break;
				}
			}
		});
		// Uses the URL stored by showDialog and sends the file under the form field "upfile".
		upload.init(localPath, mUploadUrl, "upfile", slice);
		APP.showProgressDialog(APP.getString(R.string.upload_icon_msg_wait), new APP.ProgressDialogListener() {

			@Override
			public void onCancel(Object obj) {
				// 取消上传
				upload.cancel();
			}
		});
		upload.start();
		return upload;
	}
}
