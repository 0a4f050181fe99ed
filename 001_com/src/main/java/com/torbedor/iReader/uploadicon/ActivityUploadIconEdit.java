/*
 * Lets the user frame a chosen or freshly shot photo, upload it as the account icon and keep a
 * local copy as the avatar. onCreate reads the "Album" extra, which is either a Uri or an Album.
 * It decodes that photo with decodeAlbumBitmap, which reads EXIF rotation and size and runs a
 * memory check that sets the sample size, then fits the image to the border view's crop rectangle.
 * In slice mode the confirm button crops to 300×300 and writes JPEGs of at most 100000 bytes to
 * two cache files before starting the upload; otherwise it uploads the original file.
 * handleMessage receives 8100 or 8101 as the upload result, and on success the second cache file
 * becomes the avatar. Bitmaps are recycled in finish, on back and in onDestroy.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.download.Upload;
import com.torbedor.iReader.tools.FILE;

import reader.listener.ViewDataListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.bookshelf.TextPosition;

import app.permission.PermissionUtils;

import album.UploadIconStatus;

import app.util.BitmapUtil;

public class ActivityUploadIconEdit extends ActivityBase {

    /**
     * Side length in pixels of the square the cropped region is scaled to before saving.
     */
    public static final int ICON_SIZE = 300;
    public static final int ICON_SIZE_SCALED = 300;
    /**
     * Size limit in bytes; saveBitmapToFile lowers JPEG quality until the file is no larger than
     * this.
     */
    public static final int MAX_FILE_SIZE = 100000;
    /**
     * Stored in resultCode once confirm is pressed, and returned to the caller on back or on the
     * state-1 button.
     */
    public static final int RESULT_CROPPED = 157;
    public static final int REQUEST_CROP = 156;
    public static final String EXTRA_UPLOAD_STATE = "upload_state";

    public UploadIconImageView imageView;
    public AlbumBorderView borderView;
    public AliquotLinearLayout_EX enterButtons;
    public AliquotLinearLayout_EX exitButtons;
    /**
     * cachePath is the file that is uploaded, and it is deleted on failure. cachePath2 is an
     * identical copy that saveAvatar moves to the avatar path on success.
     */
    public String cachePath = PATH.getCacheDir() + "icon_cache.jpg";// 缓存文件路径
    public String cachePath2 = PATH.getCacheDir() + "icon_cache2.jpg";// 缓存文件路径2
    public String originalPath;// 取出文件目录

    public Rect cropRect;
    public float cropCenterX;// 定义的中心点
    public float cropCenterY;
    /**
     * Starts as RESULT_CANCELED, so leaving without confirming reports a cancel.
     */
    public int resultCode = RESULT_CANCELED;
    public Upload uploadTask;
    public Bitmap croppedBitmap;
    public Bitmap originalBitmap;
    /**
     * Written by checkMemory before each decode and used as inSampleSize.
     */
    public int sampleSize = 1;


    /**
     * Can run several times (on back, in finish and in onDestroy), so the isRecycled checks
     * prevent recycling a bitmap twice.
     */
    private void recycleBitmaps() {
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
        }
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
    }

    /**
     * The order matters: readExifOrientation fills the pixel size that checkMemory needs, and
     * checkMemory sets sampleSize before the decode uses it. Returns null when the memory check
     * fails, and rotates only when EXIF gives a nonzero angle.
     */
    private Bitmap decodeAlbumBitmap(Album album) {
		Bitmap originalBitmap;
		File imgFile = new File(album.mCoverUrl);
		album = readExifOrientation(album);
		
		if (!checkMemory(this, album)) {
			APP.showToast(APP.getString(R.string.upload_icon_edit_error));// 内存不足
			return null;
		}
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inPreferredConfig = Bitmap.Config.ARGB_8888;
		op.inSampleSize = sampleSize;
		originalBitmap = BitmapFactory.decodeFile(imgFile.getPath(), op);
		if (album.mOrientation != 0) {
			originalBitmap = rotateBitmap(originalBitmap, album.mOrientation);
		}
		return originalBitmap;
	}

	/** 更新裁剪框 */
    private void updateCropView() {
        if (imageView.getDrawable() != null) {
            cropRect = borderView.getCropRect();
            // 最小的缩放大小
            float scale = computeCropScale();
            imageView.setMinScale(scale);
            // 新的缩放框
            imageView.setCropRect(borderView.getCropRect());
            imageView.setScaleCenter(cropCenterX, cropCenterY);
        }
    }

    /**
     * If creating the rotated copy throws an Error such as OutOfMemoryError, the unrotated bitmap
     * is returned instead.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		Bitmap result = null;
		Matrix matrix = null;
		try {
			matrix = new Matrix();
			matrix.setRotate(angle);
			result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		} catch (Error error) {
			error.printStackTrace();
			result = bitmap;
		}
		return result;

	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270. Normal, missing and mirrored orientations
	 * give 0, and an IOException leaves angle and size at 0. The same Album object is changed and
	 * returned.
	 */
	private Album readExifOrientation(Album album) {
		int cameraSensorAngle = 0;
		int photoWidth = 0;
		int photoHeight = 0;
		try {
			ExifInterface exifReader = new ExifInterface(album.mCoverUrl);
			int pictureOrientation = exifReader.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			photoWidth = exifReader.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			photoHeight = exifReader.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			switch (pictureOrientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				cameraSensorAngle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				cameraSensorAngle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				cameraSensorAngle = 270;
				break;
			
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		album.mOrientation = cameraSensorAngle;
		album.mPhotoWidth = photoWidth;
		album.mPhotoHeight = photoHeight;
		return album;
	}

	// 最小的范围
    private float computeCropScale() {
        cropCenterX = cropRect.exactCenterX();
        cropCenterY = cropRect.exactCenterY();
        float cropRectHeight = cropRect.height();
        float cropRectWidth = cropRect.width();
        float cw = imageView.getDrawable().getIntrinsicWidth();
        float ch = imageView.getDrawable().getIntrinsicHeight();
        float cropDrawable = cw >= ch ? cropRectHeight / ch : cropRectWidth / cw;
        return cropDrawable;
    }

    @Override
    public void onCreate(Bundle bundle) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.upload_icon_lcd);
        imageView = (UploadIconImageView) findViewById(R.id.iv_photo);
        Intent i = getIntent();
        // With no extras nothing is decoded, and updateCropView later skips its work because there
        // is no drawable.
        if (i != null && i.getExtras() != null) {
        	Parcelable param = i.getParcelableExtra("Album");
        	if (param instanceof Uri) {
        		String uriStr = param.toString();
        		originalPath = uriStr;
        		Album album = new Album(uriStr, FILE.getExt(uriStr), FILE.getNameNoPostfix(uriStr));
                originalBitmap = decodeAlbumBitmap(album);
                imageView.setImageBitmap(originalBitmap);
			} else if (param instanceof Album) {
				Album album = (Album) param;
                originalPath = album.mCoverUrl;
                // An Album is decoded only when it has a Uri, whereas a plain Uri extra is always
                // decoded.
                if (album.getUri() != null) {
                    originalBitmap = decodeAlbumBitmap(album);                    
                    imageView.setImageBitmap(originalBitmap);
                }
			}
        }
        borderView = (AlbumBorderView) findViewById(R.id.viewfinder_view);
        // Outside slice mode there is no crop frame, so the parent layout shows the mask colour
        // instead.
        if (!UploadIconUtil.mIsSlice) {
            borderView.setVisibility(View.GONE);
            // 不截取时由父布局显示遮罩背景
            View  flUploadEditLayout = findViewById(R.id.fl_upload_edit_layout);
			flUploadEditLayout.setBackgroundResource(R.color.barcode_viewfinder_mask_color);
        }
        enterButtons = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_enter);
        List<TextPosition> enter_items = IMenu.initIconEditEnter();
        enterButtons.initModulesButton(enter_items, 0, false);
        enterButtons.setListener_Module(moduleClickListener);
        exitButtons = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_exit);
        List<TextPosition> exit_items = IMenu.initIconEditReelect();
        exitButtons.initModulesButton(exit_items, 0, false);
        exitButtons.setListener_Module(moduleClickListener);
        
        // Runs after both the image and borderView are set, because it reads the drawable and the
        // border's crop rectangle.
        updateCropView();
        super.onCreate(bundle);

        // Hides the shared progress dialog if one exists.
        if (UploadIconStatus.progressDialog != null) {
            UploadIconStatus.progressDialog.hide();
        }

    }

    public ViewDataListener moduleClickListener = new ViewDataListener() {

        @Override
        public void onDataBind(View view, TextPosition module) {
            // module.end identifies the tapped button: 0 is retake (or return, in state 1) and 1
            // is confirm.
            int which = module.end;
            switch (which) {
                case 0:
                    // State 1 returns the current resultCode; otherwise a new camera shot is taken
                    // as request MSG_INTENT_RESULT_CARAME.
                    if(UploadIconStatus.state == 1){
                        setResult(resultCode);
                        finish();
                    }else{
                    	PermissionUtils.requestCamera(new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResult(UploadIconUtil.getPhotoIntent(), UploadIconUtil.MSG_INTENT_RESULT_CARAME);
                            }
                        });
                    }
                    break;
                case 1:
                    Bitmap bitmap = imageView.getImageBitmap();
                    if (bitmap == null) {
                        APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                        return;
                    }
                    if (UploadIconUtil.mIsSlice) {
                        Rect rectF = borderView.getCropRect();
                        // Negative edges or sizes are rejected with a toast. A zero-size box
                        // passes these checks, but Bitmap.createBitmap then throws
                        // IllegalArgumentException, which is caught below.
                        if (rectF.top < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                        if (rectF.left < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                        if (rectF.right - rectF.left < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                        if (rectF.bottom - rectF.top < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                        int width = rectF.right - rectF.left;
                        int height = rectF.bottom - rectF.top;
                        try {
                         // 裁剪bitmap
                            bitmap = Bitmap.createBitmap(bitmap, rectF.left, rectF.top, width, height, null, true);
                            croppedBitmap = Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, true);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            if (APP.isInMultiWindowMode) {
                                APP.showToast(APP.getString(R.string.tip_mulitwindow_mode_limit_m));
                            } else {
                                APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            }
                            return;
                        }
                        // Both cache files get the same JPEG, each starting at quality 100 and
                        // stepping down if needed.
                        saveBitmapToFile(croppedBitmap, cachePath, 100);
                        saveBitmapToFile(croppedBitmap, cachePath2, 100);
                        startUpload(cachePath, true);
                    } else {
                        if (!TextUtils.isEmpty(originalPath)) {
                            startUpload(originalPath, false);
                        }
                    }
                    // Set whether or not an upload actually started; for example, an empty
                    // originalPath uploads nothing.
                    resultCode = RESULT_CROPPED;
                    break;
            }
        }
    };

    @Override
    public void finish() {
        recycleBitmaps();
        super.finish();
    }

    /**
     * 检查内存
     * @param context
     * @param photo
     * @return
     */
	public boolean checkMemory(Context context, Album photo) {
		int maxSize = UploadIconUtil.getCacheSize(context);
		int size = 0;
		int photoWidth = photo.mPhotoWidth;
		int photoHeight = photo.mPhotoHeight;
		String photoType = photo.mMimeType;
		int pixel = 4;
		size = photoWidth * photoHeight * pixel / 1024 / 1024;
		sampleSize = Math.round((size / 6));
		
		if (size > maxSize) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 将bitmap保存到文件
     * @param bitmap
     * @param path
     * @param quality
     */
    public void saveBitmapToFile(Bitmap bitmap, String path, int quality) {
        File dfile = new File(path);
        try {
            if (dfile.exists()) {
                dfile.delete();
            }
            dfile.createNewFile();
            FileOutputStream out = new FileOutputStream(dfile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dfile.length() > MAX_FILE_SIZE) {
            saveBitmapToFile(bitmap, path, quality - 20);
        }
    }

    /** 保存在本地的方法 */
    public void saveAvatar() {
        String path = PATH.getUsrHeadPicPath(Account.getInstance().getAvatar());
        FILE.delete(path);
        FILE.copy(cachePath2, path);
        FILE.delete(cachePath2);
        if (!BitmapUtil.isRecycledOrNull(croppedBitmap)) {
            VolleyLoader.getInstance().addCache(path, croppedBitmap);
            croppedBitmap = null;
        }
    }

    /**
     * uploadTask is assigned before the cancel listener is set up, so cancelling the progress
     * dialog cancels this upload.
     */
    public void startUpload(String path, boolean isCropped) {
        uploadTask = UploadIconUtil.uploadIcon(this, path, isCropped);
        setDialogListener(new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object extra) {
                uploadTask.cancel();
            }
        }, null);
    }

    /**
     * On success, saveAvatar runs before finish, which means the cropped bitmap is cached before
     * recycleBitmaps runs. The toast is shown only when no upload callback is set.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean flag = true;
        switch (msg.what) {
            case 8100:
                String state = (String) msg.obj;
                APP.hideProgressDialog();
                if (TextUtils.isEmpty(UploadIconUtil.mUploadCallback)) {
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                }
                saveAvatar();
                Intent j = new Intent();
                if (!TextUtils.isEmpty(state)) {
                    j.putExtra(EXTRA_UPLOAD_STATE, state);
                }
                setResult(RESULT_OK, j);
                finish();
                break;
            case 8101:
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                // 头像上传失败，删除缓存头像
                FILE.delete(cachePath);
                break;
            default:
                flag = false;
                break;
        }
        return flag ? flag : super.handleMessage(msg);
    }

    /**
     * A new camera shot replaces the displayed image and recomputes the crop limits; a cancelled
     * shot keeps the current image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case UploadIconUtil.MSG_INTENT_RESULT_CARAME:
                if (resultCode != RESULT_OK) {
                    break;
                }
            	String uriStr = UploadIconUtil.getIconUri().toString();
                Album album = new Album(uriStr, FILE.getExt(uriStr), FILE.getNameNoPostfix(uriStr));
                Bitmap bitmap = decodeAlbumBitmap(album);
                originalBitmap = bitmap;
                imageView.setImageBitmap(bitmap);
                updateCropView();
                break;
        }

    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports resultCode, which is RESULT_CANCELED unless confirm was pressed, and always
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            recycleBitmaps();
            setResult(resultCode);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onDestroy() {
        // 释放bitmap
        recycleBitmaps();
        super.onDestroy();
    }
}
