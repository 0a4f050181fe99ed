/*
 * Shows the device's photo albums in a grid, lets the user pick a photo or take one with the
 * camera, and hands the choice back to the caller. onCreate posts a task on the activity handler
 * that fills albums from UploadIconUtil.getAlbums and then sends MSG_ALBUMS_LOADED. handleMessage
 * then draws either a two-column album grid or a no-photo panel with a camera button.
 * MSG_PHOTOS_LOADED switches the same grid to four photo columns, and MSG_PHOTO_PICKED sends the
 * chosen photo to cropping, to upload or back as a file path. The shared static
 * UploadIconStatus.state decides what back and navigation do: at 0 they close the screen, and any
 * other value re-sends MSG_ALBUMS_LOADED to return to the album list.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.permission.PermissionUtils;
import album.AlbumAdapter;
import album.PhotoGridAdapter;
import album.UploadIconStatus;

public class ActivityUploadIcon extends ActivityBase {


    public static final int STATE_SCROLL_TOUCH = 4;
    /**
     * Has the value 2, the same as OnScrollListener.SCROLL_STATE_FLING, so the scroll switch
     * treats a fling as busy.
     */
    public static final int STATE_SCROLL_FLING = 2; // 手指抛动
    // msg
    public static final int MSG_ALBUMS_LOADED = 10086;// 相册list加载完毕
    public static final int MSG_PHOTOS_LOADED = 10010;// 相册中的照片list加载完毕
    public GridView gridView;// 显示相册或者照片
    public RelativeLayout noPhotoLayout;// 无图片时显示

    public AlbumAdapter albumAdapter;
    public PhotoGridAdapter photoAdapter;
    public TextView noPhotoButton;
    public ArrayList<Album> albums;// 相册列表的数据源;
    /**
     * Static, so it is shared by every instance; it holds the photo list most recently shown by
     * MSG_PHOTOS_LOADED.
     */
    public static ArrayList<Album> currentAlbums;// 照片List


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_icon_album);
        ActivityBase.hideSoftInput(this);
        initViews();
        loadAlbums();// 加载相册
        initScrollListener();// 设置scroll监听;滚动时标记adapter忙碌,停止时取消

    }

    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_uploadicon_cancle);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        finish();
        return super.onToolMenuItemClick(menuItem);
    }
    
    @Override
    public void onNavigationClick(View v) {
    	// Same rule as the back key: state 0 closes the screen, any other state redraws the album
    	// list.
    	if (UploadIconStatus.state == 0) {
			finish();
		} else {
			getHandler().sendEmptyMessage(MSG_ALBUMS_LOADED);
		}
    }

    /**
     * 根据list显示所有相册,
     */
    @SuppressWarnings("unchecked")
    private void loadAlbums() {
        // The query is posted rather than run inline, so it runs after the current call returns.
        // The message is sent only after albums is reassigned, so handleMessage reads the new
        // list.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = MSG_ALBUMS_LOADED;
                // 清空数据源
                if (albums != null) {
                    albums.clear();
                }
                // 获取所有相册对象
                albums = UploadIconUtil.getAlbums(APP.getCurrActivity());
                getHandler().sendMessage(msg);

            }
        });
    }

    private void initScrollListener() {
        APP.setPauseOnScrollListener(gridView, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Sets UploadIconUtil.adapterIsBusy while a touch scroll or fling is in progress
                // and clears it when scrolling goes idle.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case STATE_SCROLL_FLING:
                        UploadIconUtil.adapterIsBusy = true;
                        break;
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        UploadIconUtil.adapterIsBusy = false;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.upload_icon_gridview);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.upload_icon_no_photo_ll);
        noPhotoButton = (TextView) findViewById(R.id.upload_icon_no_photo_click);

        // A transparent selector and no fading edge keep tapped or scrolled cells free of
        // highlight effects.
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled camera or editor, is ignored and
        // the grid stays as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera request: the shot is opened in the edit screen through
                // UploadIconUtil.getIconUri().
                case UploadIconUtil.MSG_INTENT_RESULT_CARAME:
                    Intent j = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    j.putExtra("Album", UploadIconUtil.getIconUri());
                    startActivityForResult(j, UploadIconUtil.MSG_INTENT_RESULT_PIC_EDIT);
                    break;
                // The edit screen; its result, including any upload_state extra, is passed
                // straight to our caller.
                case UploadIconUtil.MSG_INTENT_RESULT_PIC_EDIT:
                    // 接收并保存选择值
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (albums != null) {
            albums.clear();
            albums = null;
        }
        // Resets the shared state so the next time this screen opens, back starts from the album
        // list.
        UploadIconStatus.state = 0;
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean flag = true;
        switch (msg.what) {
            case MSG_ALBUMS_LOADED:
                // Back at the album level, so the next back or navigation press finishes the
                // activity.
                UploadIconStatus.state = 0;
                gridView.setVisibility(View.VISIBLE);
                noPhotoLayout.setVisibility(View.GONE);

                mToolbar.setTitle(APP.getString(R.string.upload_icon_album_title));
                // The photo view sets 4 columns and 6dp spacing, so the album layout must be
                // restored here each time it is shown.
                gridView.setVerticalSpacing(0);
                gridView.setNumColumns(2);

                if (albums != null && albums.size() > 0) {
                    // The adapter is built once, and later returns only re-attach it. The grid
                    // scrolls back to the position kept in UploadIconUtil.mSelectionPostion.
                    if (albumAdapter == null) {
                        albumAdapter = new AlbumAdapter(APP.getCurrActivity(), albums);
                    }
                    gridView.setAdapter(albumAdapter);
                    albumAdapter.notifyDataSetChanged();
                    gridView.setSelection(UploadIconUtil.mSelectionPostion);
                }
                // 隐藏gridview;显示没有图片的界面;
                else {
                    gridView.setVisibility(View.GONE);
                    noPhotoLayout.setVisibility(View.VISIBLE);
                    // With no albums, the button asks for camera permission and starts the camera
                    // as request MSG_INTENT_RESULT_CARAME, which onActivityResult turns into an
                    // edit screen.
                    noPhotoButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                        	PermissionUtils.requestCamera(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(UploadIconUtil.getPhotoIntent(), UploadIconUtil.MSG_INTENT_RESULT_CARAME);
                                }
                            });
                        }
                    });
                }
                break;
            case MSG_PHOTOS_LOADED:
                flag = true;
                // This local list shadows the albums field, which keeps the album list for going
                // back.
                ArrayList<Album> albums = (ArrayList<Album>) msg.obj;
                currentAlbums = albums;
                // A null or empty photo list changes nothing: the grid keeps its current adapter
                // and the progress dialog stays up.
                if (albums != null && albums.size() > 0) {
                    // The title comes from the first photo's album name, since every entry belongs
                    // to the same album.
                    mToolbar.setTitle(currentAlbums.get(0).mAlbumName);
                    gridView.setNumColumns(4);
                    gridView.setVerticalSpacing(UploadIconUtil.dipToPixel(6));
                    // 显示所有照片
                    photoAdapter = new PhotoGridAdapter(APP.getCurrActivity(), currentAlbums, gridView);
                    gridView.setAdapter(photoAdapter);
                    // Adds 16dp top padding for the photo grid and keeps the existing bottom
                    // padding.
                    gridView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 16), 0, gridView.getPaddingBottom());
                    photoAdapter.notifyDataSetChanged();

                    // 隐藏progressbar
                    if (UploadIconStatus.progressDialog != null) {
                        UploadIconStatus.progressDialog.hide();
                    }

                }
                break;
            // Upload finished. A non-empty state string is returned to the caller as the
            // upload_state extra; otherwise RESULT_OK is returned with no extra.
            case 8100: {
                // 上传成功
                String state = (String) msg.obj;
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(state)) {
                    intent.putExtra("upload_state", state);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            // On failure the screen stays open so the user can pick another photo.
            case 8101:
                // 上传失败
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                break;
            // Photo picked. In slice mode it is opened for cropping as request
            // MSG_INTENT_RESULT_PIC_EDIT. Otherwise it is uploaded scaled when an upload URL is set, or
            // its path is returned when mGetPicOriginFilePath is set. If neither applies, the pick is
            // ignored.
            case PhotoGridAdapter.MSG_PHOTO_PICKED: {
                // 选中照片
                if (UploadIconUtil.mIsSlice) {
                    Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    intent.putExtra("Album", (Album) msg.obj);
                    APP.getCurrActivity().startActivityForResult(intent, UploadIconUtil.MSG_INTENT_RESULT_PIC_EDIT);
                    break;
                }
                String coverUrl = ((Album) msg.obj).mCoverUrl;
                if (!TextUtils.isEmpty(UploadIconUtil.mUploadUrl)) {
                    // The picked file is scaled before upload and sent with isCropped set to
                    // false.
                    UploadIconUtil.uploadIcon(this, UploadIconUtil.scaleOriginPic(coverUrl), false);
                } else if (UploadIconUtil.mGetPicOriginFilePath) {
                    Intent intent = new Intent();
                    intent.putExtra("filePath", coverUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
            default:
                flag = false;
                break;
        }
        // Message codes not handled above fall through to ActivityBase.
        return flag ? flag : super.handleMessage(msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and never reaches the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(UploadIconStatus.state == 0){
                finish();
            }else{
                getHandler().sendEmptyMessage(MSG_ALBUMS_LOADED);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
