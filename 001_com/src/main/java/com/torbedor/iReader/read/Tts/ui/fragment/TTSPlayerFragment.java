/*
 * Hosts the text-to-speech player screen: a title bar with two swipeable tabs (the player card and
 * the chapter catalog) over a bottom play controller, all built in code in onCreateView. User
 * actions from the controller and dialogs go to the TtsPlayerPresenter, and the presenter pushes
 * state back through PostedValue observers and public update methods that write into the player
 * card and redraw it. A sleep timer is driven by a PluginRely alarm clock through clockCallback
 * and a static flag on TtsManager. A modal dialog shows plugin download and install progress. Only
 * one instance stays live at a time, tracked in the static instance field.
 */
package com.torbedor.iReader.read.Tts.ui.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.adapter.PlayerRecyclerAdapter;
import com.torbedor.iReader.read.Tts.adapter.TabPagerAdapter;
import com.torbedor.iReader.read.Tts.bean.HolderBean;
import com.torbedor.iReader.read.Tts.bean.TTSPlayPage;
import com.torbedor.iReader.read.Tts.bean.TTSSpeed;
import com.torbedor.iReader.read.Tts.ui.view.BottomDialogView;
import com.torbedor.iReader.read.Tts.ui.view.PlayControllerLayout;
import com.torbedor.iReader.read.Tts.ui.view.SlidingTabStrip;
import com.torbedor.iReader.read.Tts.ui.view.TTSDownloadPluginView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowTTSVoice;

import app.reader.notes.ZyEpubBook;

import app.observable.ChapterListPanel;
import app.observable.PlayClockView;
import app.observable.PostedValue;
import app.observable.SpeedDialog;
import app.observable.TtsDownloadController;
import app.observable.TtsUtils;

import tts2.TtsManager;
import tts2.TtsManager2;
import tts2.TtsPlayerPresenter;

import tab.TabPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the controller's click and seek listener and as the timer list's selection listener, so
 * the controller and PlayClockView call straight back into the methods below.
 */
public class TTSPlayerFragment extends BaseFragment<TtsPlayerPresenter> implements PlayControllerLayout.ControlListener, PlayControllerLayout.SeekListener, PlayClockView.ClockSelectListener {
   /**
    * The single live player; onCreate finishes any older instance and finish clears the field only
    * when it still points at this one.
    */
   public static TTSPlayerFragment instance;
   /**
    * Tab indices match the order initPages adds the pages in: the player card is at 0 and the
    * catalog at 1.
    */
   public static final int TAB_PLAYER = 0;
   public static final int TAB_CHAPTER = 1;
   public static final String DEFAULT_TIME_TEXT = "00:00";
   public RelativeLayout rootLayout;
   public LinearLayout contentLayout;
   public SlidingTabStrip tabStrip;
   public ZYViewPager viewPager;
   public PlayControllerLayout playController;
   public List<TabPage> pages;
   /**
    * Set from onPageSelected; the drag handler uses it to tell whether the catalog is already
    * showing.
    */
   public int currentPage;
   public BottomDialogView bottomDialog;
   public PlayClockView timerDialogHelper;
   public SpeedDialog speedDialogHelper;
   public ListView chapterList;
   public ZYDialog dialog;
   public TTSDownloadPluginView downloadView;
   public WindowTTSVoice voiceWindow;
   public ChapterListPanel chapterListHelper;
   /**
    * These two throttle onPluginDownloading: the text is only rewritten when the progress string
    * changes, and on older devices only when at least 500 ms have passed since the last write.
    */
   public String lastDownloadProgress;
   public long lastDownloadTime;
   /**
    * Set just before the fee screen is launched from openFeeActivity and reset in
    * onActivityResult; while it is set, the result does not send the handler messages.
    */
   public boolean feeRequested;
   /**
    * Last status passed to changeMode; 3 is set after playback starts and 4 after a pause, and 3
    * also turns on the catalog's night-mode flag.
    */
   public int currentMode = 0;
   /**
    * Receives ticks from the plugin's alarm clock. It is registered in onViewCreated when an alarm
    * is already running and in onClockSelected when a new one starts. Both callbacks do nothing
    * once the controller is gone.
    */
   public PluginRely.ProxyAlarmClockCallback clockCallback = new PluginRely.ProxyAlarmClockCallback() {
      @Override
      public void clockTimer(long remaining) {
         if (playController == null) {
            return;
         }
         showClockText(remaining);
      }

      @Override
      public void clockTimerFinish() {
         if (playController == null) {
            return;
         }
         onClockFinished();
         // The removal is posted to the controller's message queue, so it runs after this callback
         // has returned rather than while the plugin is still dispatching it.
         playController.post(new Runnable() {
            @Override
            public void run() {
               PluginRely.removeClockTimerCallback(clockCallback);
            }
         });
      }
   };

   /**
    * The presenter is attached in the constructor, so mPresenter is available to every lifecycle
    * method, including onCreateView.
    */
   public TTSPlayerFragment() {
      this.setPresenter(new TtsPlayerPresenter(this));
   }

   private void ensureSpeedHelper() {
      if (this.speedDialogHelper == null) {
         this.speedDialogHelper = new SpeedDialog();
      }

   }

   private void ensureTimerHelper() {
      if (this.timerDialogHelper == null) {
         this.timerDialogHelper = new PlayClockView();
      }

   }

   /**
    * Only stops the controller's loading indicator; the view itself stays in the layout.
    */
   private void releasePlayController() {
      if (this.playController != null) {
         this.playController.hideLoading();
      }

   }

   private void ensureChapterListHelper() {
      if (this.chapterListHelper == null) {
         this.chapterListHelper = new ChapterListPanel();
      }

   }

   /**
    * Pinned to the bottom of rootLayout. It must be added before addTimeView, which positions the
    * tip above it by id.
    */
   private void addPlayController() {
      this.playController = new PlayControllerLayout(getActivity());
      this.playController.setId(R.id.id_play_controller);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      this.playController.setLayoutParams(params);
      this.playController.setControlListener(this);
      this.playController.setSeekListener(this);
      this.playController.setClipToPadding(false);
      this.playController.setClipChildren(false);
      this.rootLayout.addView(this.playController);
   }

   /**
    * Builds the download dialog once and reuses it. The dialog cannot be dismissed by touching
    * outside it or by the back key, so the close button created in createDownloadView is the usual
    * way out. Both that button and the cancel listener resume the paused plugin download.
    */
   private void showDialog() {
      if (this.dialog == null) {
         this.dialog = ZYDialog.newDialog(this.getContext()).setTheme(R.style.DialogFullScreen).setGravity(Gravity.CENTER).setUseAnimation(false).setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT).setBackgroundResource(R.color.transparent).setCanceledOnTouchOutside(false).setCancelable(false).setRootView(this.createDownloadView()).create();
         this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               TtsDownloadController.getInstance().resumeDownload();
            }
         });
      }

      if (!this.dialog.isShowing()) {
         this.dialog.show();
      }

   }

   private void addTimeView() {
      TextView tipView = new TextView(this.getActivity());
      tipView.setBackgroundDrawable(Util.getShapeRoundBg(0, 0, Util.dipToPixel(this.getActivity(), 20), this.getResources().getColor(R.color.read_bookmark_bg)));
      tipView.setGravity(Gravity.CENTER);
      tipView.setTextColor(Color.WHITE);
      tipView.setIncludeFontPadding(false);
      tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
      tipView.setVisibility(View.GONE);
      RelativeLayout.LayoutParams lpTips = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel(this.getActivity(), 32));
      // The tip view sits above the controller, so the controller needs to be added and given its id first.
      lpTips.addRule(RelativeLayout.ABOVE, this.playController.getId());
      // The 8 dp bottom margin keeps a gap between the tip and the top of the controller.
      lpTips.bottomMargin = Util.dipToPixel2(8);
      tipView.setLayoutParams(lpTips);
      int dip8 = Util.dipToPixel(this.getActivity(), 8);
      tipView.setPadding(dip8, 0, dip8, 0);
      this.rootLayout.addView(tipView);
      this.playController.setTimeTipView(tipView);
   }

   /**
    * The player page holds a recycler adapter that always keeps a single VoicePlay item at
    * position 0. updateShelfState, updateChapterName, updateManRead and updateVoiceName all read
    * and change that item through getData().get(0), so the item has to exist before they are
    * called.
    */
   private void initPages() {
      this.pages = new ArrayList<>();
      PlayerRecyclerAdapter adapter = new PlayerRecyclerAdapter(this.getActivity(), this.mPresenter);
      TabPage pagePlayer = new TabPage(this.getActivity(), "当前播放", adapter);
      this.pages.add(0, pagePlayer);
      // Each new VoicePlay value replaces the whole list, either by creating a one-item list or by
      // clearing and refilling it, and then only row 0 is redrawn.
      this.mPresenter.voicePlayLiveData.observeAndNotify(new PostedValue.Observer2<TTSPlayPage.VoicePlay>() {
         @Override
         public void onChanged(@Nullable TTSPlayPage.VoicePlay data) {
            if (adapter.getData() == null) {
               List<HolderBean> list = new ArrayList<>();
               list.add(data);
               adapter.setData(list);
            } else {
               adapter.getData().clear();
               adapter.getData().add(data);
            }

            pages.get(0).getView().getAdapter().notifyItemChanged(0);
         }
      });
      ViewGroup chapterPage = (ViewGroup) this.getLayoutInflater().inflate(R.layout.pop_read_chap_list_pager_ext_tts, null);
      this.bindChapterList(chapterPage);
      TabPage pageChapter = new TabPage(this.getActivity(), "目录", chapterPage);
      this.pages.add(1, pageChapter);
   }

   /**
    * The tab strip is layered over the title bar in the same FrameLayout and centered
    * horizontally. In immersive mode it is pushed down by the status-bar height so it lines up
    * with the title bar's content instead of the status bar.
    */
   private void initTitleBar() {
      FrameLayout titleBarLayout = new FrameLayout(this.getActivity());
      titleBarLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      this.contentLayout.addView(titleBarLayout);
      TitleBar titleBar = new TitleBar(this.getActivity());
      titleBar.setNavigationIconDefault();
      titleBar.setImmersive(this.getIsImmersive());
      titleBar.enableDrawStatusCover(true);
      titleBar.setTitle("");
      int titleHeight = this.getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
      titleBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight));
      titleBar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPress();
         }
      });
      titleBarLayout.addView(titleBar);
      this.tabStrip = new SlidingTabStrip(this.getActivity());
      FrameLayout.LayoutParams lpTabStrip = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, titleHeight);
      lpTabStrip.gravity = Gravity.CENTER_HORIZONTAL;
      lpTabStrip.topMargin = this.getIsImmersive() ? PluginRely.getStatusBarHeight() : 0;
      this.tabStrip.setLayoutParams(lpTabStrip);
      this.tabStrip.setIndicatorColor(0);
      this.tabStrip.setTabTextSize(14);
      this.tabStrip.setIndicatorBottomMargin(this.getResources().getDimensionPixelSize(R.dimen.dp_2));
      this.tabStrip.onThemeChanged(true);
      this.tabStrip.setEqualWidthTabs(false);
      this.tabStrip.setTabPaddingLeftRight(Util.dipToPixel(this.getActivity(), 10));
      // A tab tap selects the page with animation; choosing the catalog also refreshes it, so the
      // list is up to date when it appears.
      this.tabStrip.setTabClickListener(new SlidingTabStrip.OnTabClickListener() {
         @Override
         public void onTabClick(int index) {
            viewPager.setCurrentItem(index, true);
            if (index == TAB_CHAPTER) {
               TTSPlayerFragment.this.refreshCatalogPage();
            }

         }
      });
      int dip8 = Util.dipToPixel(this.getActivity(), 8);
      this.tabStrip.setPadding(0, dip8, 0, dip8);
      titleBarLayout.addView(this.tabStrip);
   }

   /**
    * initPages has to run first because the pager adapter wraps the pages list. The pager gets
    * height 0 with weight 1, so it fills whatever space the title bar leaves in contentLayout.
    */
   private void initViewPager() {
      this.initPages();
      this.viewPager = new ZYViewPager(this.getActivity());
      this.viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
      TabPagerAdapter adapter = new TabPagerAdapter(this.pages);
      this.viewPager.setAdapter(adapter);
      LinearLayout.LayoutParams lpViewPager = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
      lpViewPager.weight = 1.0F;
      this.viewPager.setLayoutParams(lpViewPager);
      this.contentLayout.addView(this.viewPager);
      this.tabStrip.setViewPager(this.viewPager);
      this.tabStrip.setPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         }

         @Override
         public void onPageSelected(int position) {
            currentPage = position;
            if (position == TAB_CHAPTER) {
               refreshCatalogPage();
            }

         }

         @Override
         public void onPageScrollStateChanged(int state) {
            // Starting a drag from any page other than the catalog refreshes the catalog early, so
            // it is already current when it slides into view.
            if (state == ViewPager.SCROLL_STATE_DRAGGING && currentPage != TAB_CHAPTER) {
               refreshCatalogPage();
            }

         }
      });
   }

   /**
    * The bottom dialog counts as open only if it has been created and is currently VISIBLE;
    * onBackPress relies on this check.
    */
   private boolean isBottomDialogShowing() {
      return this.bottomDialog != null && this.bottomDialog.getVisibility() == View.VISIBLE;
   }

   /**
    * Turns milliseconds into zero-padded minutes:seconds. For example, 125000 ms is 125 s, which
    * gives minutes 2 and seconds 5, so the text is "02:05". Minutes are not capped: 6000000 ms
    * gives "100:00". Anything under one second formats as "00:00", and then the generic timing
    * label is shown instead of a time.
    */
   private void showClockText(long remaining) {
      int totalSeconds = (int) (remaining / 1000L);
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      StringBuilder time = new StringBuilder();
      if (minutes > 9) {
         time.append(minutes);
      } else {
         time.append("0");
         time.append(minutes);
      }

      time.append(":");
      if (seconds > 9) {
         time.append(seconds);
      } else {
         time.append("0");
         time.append(seconds);
      }

      if ("00:00".equals(time.toString())) {
         this.playController.setTimerText(this.getResources().getString(R.string.timing));
      } else {
         this.playController.setTimerText(time.toString());
      }

   }

   public void updateSideButtons(boolean isShowLeft, boolean isShowRight) {
      if (this.playController != null) {
         this.playController.setSideButtonBackgrounds(isShowLeft, isShowRight);
      }

   }

   /**
    * The position is also stored as the presenter's pendingIndex, even when the controller no
    * longer exists.
    */
   public void onProgressChanged(int position, int total) {
      if (this.playController != null) {
         this.playController.setDuration(total);
         this.playController.updateProgress(position, total);
      }

      this.mPresenter.pendingIndex = position;
   }

   public void changeMode(int mode) {
      this.currentMode = mode;
      if (this.playController != null) {
         this.playController.bindPlayStatus(mode);
      }

   }

   /**
    * When the selected timer type is 1, the static flag is switched on first. With the flag on,
    * the fixed end-of-chapter text is shown whatever the remaining time is; otherwise the
    * remaining time is formatted, and a zero time shows the timing label.
    */
   public void updateTimerText(long remaining) {
      if (TtsUtils.getSelectedType() == 1) {
         TtsManager.sInitialized = true;
      }

      if (TtsManager.sInitialized) {
         this.playController.setTimerText("播完当前章");
      } else {
         String timerText = TtsUtils.formatDuration(remaining);
         if ("00:00".equals(timerText)) {
            timerText = this.getResources().getString(R.string.timing);
         }

         this.playController.setTimerText(timerText);
      }

   }

   /**
    * Skips the dismiss when the host is finishing, and when the dialog was never built or is
    * already hidden.
    */
   public void dismissDialog() {
      if (this.dialog != null && this.dialog.isShowing() && !this.isFinishing()) {
         this.dialog.dismiss();
      }

   }

   public int getCurrentMode() {
      return this.currentMode;
   }

   /**
    * Stores the created view in downloadView so showDownloadMessage, onPluginInstalled and
    * onPluginDownloading can update its message and close button.
    */
   public View createDownloadView() {
      this.downloadView = new TTSDownloadPluginView(this.getContext());
      this.downloadView.closeView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            TtsDownloadController.getInstance().resumeDownload();
            if (dialog != null && dialog.isShowing()) {
               dialog.dismiss();
            }

         }
      });
      return this.downloadView;
   }

   /**
    * Looks for the voice view inside the player page. It returns null when no pages exist, and
    * also when that id is not found under the page.
    */
   public View getVoiceView() {
      if (this.pages != null && this.pages.size() > 0) {
         View playerView = this.pages.get(0).getView();
         return playerView.findViewById(R.id.id_tts_voice);
      } else {
         return null;
      }
   }

   /**
    * Opens the dialog with its close button hidden, so it cannot be dismissed until
    * onPluginDownloading shows the button again or dismissDialog is called.
    */
   public void showDownloadView() {
      this.showDialog();
      if (this.dialog != null && this.downloadView != null && this.downloadView.closeView != null) {
         this.downloadView.closeView.setVisibility(View.GONE);
      }

   }

   /**
    * The download button starts hidden and is shown only for a serialized EPUB book that has
    * download info. Only in that case does the presenter begin reporting download progress.
    */
   public void updateFeeButton() {
      this.playController.setDownloadVisibility(View.GONE);
      if (this.mPresenter.bookSource != null && this.mPresenter.bookSource.getBookItem() != null && this.mPresenter.bookSource.getBookItem().mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB && this.mPresenter.bookSource.getDownloadInfo(true) != null) {
         this.playController.setDownloadVisibility(View.VISIBLE);
         this.mPresenter.observeDownloadProgress();
      }

   }

   /**
    * Rebinds the catalog each time the presenter posts a chapter list, highlighting the chapter
    * index the presenter currently holds. A null list leaves the existing binding unchanged.
    */
   public void bindChapterList(final ViewGroup chapterView) {
      this.mPresenter.chapterListLiveData.observeAndNotify(new PostedValue.Observer2<ArrayList<ChapterItem>>() {
         @Override
         public void onChanged(@Nullable ArrayList<ChapterItem> list) {
            ensureChapterListHelper();
            if (list != null && mPresenter != null && mPresenter.chapterIndexLiveData != null) {
               chapterListHelper.bindChapters(mPresenter.bookSource, list, chapterView, mPresenter.chapterIndexLiveData.getValue().intValue(), mPresenter);
            }

         }
      });
   }

   /**
    * Reads the current play state from the button's tag, using 0 when the tag is not an Integer.
    * States 1 and 3 pause and then switch to mode 4; states 0 and 4 toggle playback and then
    * switch to mode 3. The mode changes only when the presenter call returns true, and any other
    * tag value does nothing.
    */
   @Override
   public void onPlayClick(final View v) {
      if (this.mPresenter != null) {
         // the button's tag holds the current play state
         int currentStatus = v.getTag() instanceof Integer ? (Integer) v.getTag() : 0;
         switch (currentStatus) {
            case 1:
            case 3:
               if (this.mPresenter.pauseTts()) {
                  this.changeMode(4);
               }
               break;
            case 0:
            case 4:
               if (this.mPresenter.togglePlayback()) {
                  this.changeMode(3);
               }
         }

      }
   }

   /**
    * Seeks by fraction and also records the target position, the same way onProgressChanged does.
    */
   @Override
   public void onSeek(float percent, int position) {
      this.mPresenter.seekToProgress(percent);
      this.mPresenter.pendingIndex = position;
   }

   @Override
   public void onBuyClick() {
      if (this.mPresenter != null) {
         ((TtsPlayerPresenter) this.mPresenter).onBuyClick();
      }
   }

   @Override
   public void onPreviousClick() {
      if (this.mPresenter != null) {
         this.mPresenter.playPreviousChapter();
      }
   }

   public void setDownloadText(String text) {
      if (this.playController != null) {
         this.playController.setDownloadText(text);
      }

   }

   @Override
   public void onNextClick() {
      if (this.mPresenter != null) {
         this.mPresenter.playNextChapter();
      }
   }

   /**
    * Detaches the timer callback and releases the presenter's session before the base finish. The
    * static instance is cleared only when it still refers to this fragment, so a newer player that
    * has already taken over stays registered.
    */
   @Override
   public void finish() {
      PluginRely.removeClockTimerCallback(this.clockCallback);
      this.mPresenter.releaseSession();
      if (instance == this) {
         instance = null;
      }

      super.finish();
   }

   /**
    * The speed button and this one use the same gating. A forbidden book only shows a toast.
    * Without an active session, the tap sets up the session instead of opening the dialog.
    * Otherwise the timer list opens in a 308 dp bottom sheet and is kept in chapterList so
    * onClockFinished can redraw it later.
    */
   @Override
   public void onTimerClick() {
      if (this.mPresenter != null) {
         if (((TtsPlayerPresenter) this.mPresenter).isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
         } else if (!this.mPresenter.isSessionActive()) {
            this.mPresenter.ensurePlayerSession();
         } else {
            this.ensureTimerHelper();
            this.chapterList = this.timerDialogHelper.createListView(this.getActivity(), this);
            this.showBottomDialog(this.chapterList, Util.dipToPixel2(308), true, this.getResources().getString(R.string.timed_off));
         }

      }
   }

   /**
    * Returns true only when teenager mode is off and the code is -1. The buy-result observer uses
    * this as the buy button's visibility: a code of -1 shows the button, 0 or any other value
    * hides it, and in teenager mode it is always hidden.
    */
   public boolean shouldBlockTimer(int code) {
      if (TeenagerModeManager.getInstance().isTeenagerMode()) {
         return false;
      } else if (code == 0) {
         return false;
      } else if (code == -1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Any existing alarm and callback are cleared and the end-of-chapter flag is reset before the
    * new choice is applied. Zero minutes shows the timing label. A negative value means playing
    * until the end of the chapter, which sets the flag and shows the fixed text. A positive value
    * starts a new alarm: for example, 30 minutes is 30 × 60 × 1000 = 1,800,000 ms.
    */
   @Override
   public void onClockSelected(int type, long minutes) {
      PluginRely.cancelAlarmClock();
      PluginRely.removeClockTimerCallback(this.clockCallback);
      TtsManager.sInitialized = false;
      if (minutes == 0L) {
         this.playController.setTimerText(this.getResources().getString(R.string.timing));
      } else if (minutes < 0L) {
         this.playController.setTimerText("播完当前章");
         TtsManager.sInitialized = true;
      } else {
         long timeMillis = minutes * 60L * 1000L;
         // If the multiplication overflows to zero or a negative number, no alarm is started.
         if (timeMillis > 0L) {
            PluginRely.addClockTimerCallback(this.clockCallback);
            PluginRely.startAlarmClock(timeMillis);
         }
      }

   }

   /**
    * Changes the shared VoicePlay item at row 0 and redraws that row with a named payload, so the
    * adapter can do a partial bind instead of a full rebind.
    */
   public void updateShelfState(boolean inBookShelf) {
      if (this.pages != null) {
         ((TTSPlayPage.VoicePlay) ((PlayerRecyclerAdapter) this.pages.get(0).getAdapter()).getData().get(0)).isInBookShelf = inBookShelf;
         this.pages.get(0).getView().getAdapter().notifyItemChanged(0, "updatePlayerAdd2Shelf");
      }

   }

   @Override
   public void onForwardClick() {
      if (this.mPresenter != null) {
         this.mPresenter.fastForward();
      }
   }

   public void updateChapterName(String chapterName) {
      if (this.pages != null) {
         ((TTSPlayPage.VoicePlay) ((PlayerRecyclerAdapter) this.pages.get(0).getAdapter()).getData().get(0)).chapterName = chapterName;
         this.pages.get(0).getView().getAdapter().notifyItemChanged(0, "updatePlayerChapter");
      }

   }

   /**
    * When the book is not forbidden and has no active session, the tap starts the session. In
    * every other case, including a forbidden book, it switches to the catalog tab and asks the
    * presenter to locate the current chapter.
    */
   @Override
   public void onDownloadClick() {
      if (this.mPresenter != null) {
         if (!((TtsPlayerPresenter) this.mPresenter).isTtsForbidden() && !((TtsPlayerPresenter) this.mPresenter).isSessionActive()) {
            this.mPresenter.ensurePlayerSession();
         } else {
            if (this.viewPager != null && this.viewPager.getCurrentItem() != TAB_CHAPTER) {
               this.viewPager.setCurrentItem(TAB_CHAPTER);
            }

            this.mPresenter.locateCurrentChapter();
         }

      }
   }

   /**
    * Only positive ids are applied. Any exception while reaching the row-0 item is printed and
    * ignored, and the page is left unchanged.
    */
   public void updateManRead(int id) {
      if (id > 0) {
         try {
            if (this.pages != null) {
               ((TTSPlayPage.VoicePlay) ((PlayerRecyclerAdapter) this.pages.get(0).getAdapter()).getData().get(0)).isShowManRead = true;
               ((TTSPlayPage.VoicePlay) ((PlayerRecyclerAdapter) this.pages.get(0).getAdapter()).getData().get(0)).manReadId = id;
               this.pages.get(0).getView().getAdapter().notifyItemChanged(0, "updatePlayerManRead");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Appends after the VoicePlay item at index 0, so that item stays first, and then refreshes the
    * whole player page.
    */
   public void addHolderBean(HolderBean data) {
      if (this.pages != null) {
         ((PlayerRecyclerAdapter) this.pages.get(0).getAdapter()).getData().add(data);
         this.pages.get(0).refresh();
      }
   }

   /**
    * After the sheet is shown, the speed stored in the read config is looked up in TtsUtils and
    * preselected, so the list opens on the current speed.
    */
   @Override
   public void onSpeedClick() {
      if (this.mPresenter != null) {
         if (((TtsPlayerPresenter) this.mPresenter).isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
         } else if (!this.mPresenter.isSessionActive()) {
            this.mPresenter.ensurePlayerSession();
         } else {
            this.ensureSpeedHelper();
            View view = this.speedDialogHelper.createView(this.getActivity(), TtsUtils.SPEEDS, new SpeedDialog.OnSpeedSelectedListener() {
               @Override
               public void onSpeedSelected(TTSSpeed item) {
                  mPresenter.setSpeed(item.speed);
                  updateSpeedText(item.speed);
               }
            });
            this.showBottomDialog(view, Util.dipToPixel2(100), true, this.getResources().getString(R.string.speed_title));
            int index = ConfigMgr.getInstance().getReadConfig().mTTSSpeed;
            this.speedDialogHelper.setSpeed(TtsUtils.findSpeed(index));
         }

      }
   }

   /**
    * Index 1 is the catalog page that initPages adds.
    */
   public void refreshCatalogPage() {
      if (this.pages != null) {
         this.pages.get(1).refresh();
      }

   }

   @Override
   public void onRewindClick() {
      if (this.mPresenter != null) {
         this.mPresenter.rewind();
      }
   }

   /**
    * A non-empty name equal to the one already shown causes no redraw. A null or empty name is
    * always written and redrawn.
    */
   public void updateVoiceName(String voiceName) {
      if (this.pages != null) {
         if (!TextUtils.isEmpty(voiceName) && voiceName.equals(((TTSPlayPage.VoicePlay) ((PlayerRecyclerAdapter) this.pages.get(0).getAdapter()).getData().get(0)).voiceName)) {
            return;
         }

         ((TTSPlayPage.VoicePlay) ((PlayerRecyclerAdapter) this.pages.get(0).getAdapter()).getData().get(0)).voiceName = voiceName;
         this.pages.get(0).getView().getAdapter().notifyItemChanged(0, "updatePlayerVoice");
      }

   }

   /**
    * Network type -1 is treated as offline and only a toast is shown. Otherwise the fee screen is
    * opened with request code 4096, which onActivityResult checks for, and feeRequested is set so
    * that result skips the handler messages.
    */
   public void openFeeActivity() {
      if (Device.getNetType() == -1) {
         APP.showToast(R.string.network_general_error);
      } else {
         if (this.mPresenter != null && this.mPresenter.bookSource != null && this.mPresenter.bookSource.getBookItem() != null) {
            Intent it = new Intent(this.getActivity(), ActivityFee.class);
            it.putExtra("start_from", 1);
            int bid = this.mPresenter.bookSource.obtainBookProperty().getBookId();
            // getCurrentChapterIndex is treated as 0-based, so adding 1 gives the 1-based number
            // of the current chapter.
            int forChap = this.mPresenter.bookSource.getCurrentChapterIndex() + 1;

            // Walks forward from the current chapter to the first chapter whose catalog entry is
            // missing, capped at the chapter count, and uses its 1-based number as chapterId. With
            // the current index at 2, present entries at 2 and 3, and a missing entry at 4, this
            // gives forChap 5. The cast requires bookSource to be a ZyEpubBook.
            while (this.mPresenter.bookSource.getChapterCount() > forChap && !((ZyEpubBook) this.mPresenter.bookSource).isCatalogMissing(forChap - 1)) {
               ++forChap;
            }

            String url = URL.URL_PACKORDER + "?bookId=" + bid + "&chapterId=" + forChap + "&source=read_page";
            this.feeRequested = true;
            it.putExtra("feeUrl", url);
            this.startActivityForResult(it, 4096);
            Util.overridePendingTransition(this.getActivity(), R.anim.slide_in_bottom_500, 0);
         }

      }
   }

   /**
    * Chooses the initially checked mode and voices from the read config: mode 0 maps to 0 and any
    * other mode to 1. When the manager has a pending chapter index and both pending positions,
    * those three values are used instead. The window is opened only when a player manager exists
    * and a window controller is present.
    */
   public void showVoiceWindow() {
      TtsManager2 ttsManager = this.mPresenter.getPlayer();
      if (ttsManager != null) {
         int initialisationFinishFlag = 0;
         int mode = ConfigMgr.getInstance().getReadConfig().mTTSMode;
         if (mode == 0) {
            initialisationFinishFlag = 0;
         } else {
            initialisationFinishFlag = 1;
         }

         String voiceLocal = ConfigMgr.getInstance().getReadConfig().mTTSVoiceL;
         String voiceOnlineRemote = ConfigMgr.getInstance().getReadConfig().mTTSVoiceO;
         if (ttsManager.pendingChapterIndex != -1 && ttsManager.pendingStartPos != null && ttsManager.pendingEndPos != null) {
            initialisationFinishFlag = ttsManager.pendingChapterIndex;
            voiceLocal = ttsManager.pendingStartPos;
            voiceOnlineRemote = ttsManager.pendingEndPos;
         }

         this.voiceWindow = new WindowTTSVoice(this.getPresenter());
         this.voiceWindow.init(ttsManager.getLocalVoiceIds(), ttsManager.getLocalVoiceNames(), ttsManager.getOnlineVoiceIds(), ttsManager.getOnlineVoiceNames(), ttsManager.isOnlineMode(), ttsManager.getMaleVoiceIds(), ttsManager.getFemaleVoiceIds());
         // When a stored voice id equals the literal sentinel string and the manager has voices of
         // that kind, the first available id is used in its place.
         if (!TtsUtils.isEmptyArray(ttsManager.getLocalVoiceIds()) && voiceLocal.equals("##_##_##")) {
            voiceLocal = ttsManager.getLocalVoiceIds()[0];
         }

         if (!TtsUtils.isEmptyArray(ttsManager.getOnlineVoiceIds()) && voiceOnlineRemote.equals("##_##_##")) {
            voiceOnlineRemote = ttsManager.getOnlineVoiceIds()[0];
         }

         this.voiceWindow.setCheckedTTS(initialisationFinishFlag, voiceLocal, voiceOnlineRemote);
         this.voiceWindow.setOnTTSVoiceChangedListener(new WindowTTSVoice.OnTTSVoiceChangedListener() {
            @Override
            public boolean onTTSChangeMode(int menuId, String title) {
               // Switching to mode 1 while offline is refused with a toast, and returning false
               // tells the window not to apply the change. Other switches are saved to the config
               // and applied to the player.
               if (menuId == 1 && Device.getNetType() == -1) {
                  APP.showToast(R.string.tts_tip_auto_switch_local);
                  return false;
               } else {
                  ConfigMgr.getInstance().getReadConfig().changeTTSModeTo(menuId);
                  ttsManager.setPlayMode(menuId);
                  return true;
               }
            }

            @Override
            public void onTTSChangeVoice(int initialisationFinishFlag, String voiceOnline, String voiceOnlineName, int voiceLocalName) {
               // Flag 0 saves the choice as the local voice and flag 1 as the online voice; any
               // other flag saves nothing. In every case the voice is still applied to the player,
               // confirmed to the window, and shown on the player card.
               if (initialisationFinishFlag == 0) {
                  ConfigMgr.getInstance().getReadConfig().changeTTSVoiceLocalTo(voiceOnline);
                  ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(voiceOnlineName);
               } else if (initialisationFinishFlag == 1) {
                  ConfigMgr.getInstance().getReadConfig().changeTTSVoiceOnlineTo(voiceOnline);
                  ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(voiceOnlineName);
               }

               ttsManager.setVoice(voiceOnline);
               voiceWindow.changeVoiceSuccess(voiceOnline);
               updateVoiceName(voiceOnlineName);
            }
         });
         if (this.mControl != null) {
            this.mControl.show(900000019, this.voiceWindow);
            this.voiceWindow.mIvBack.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  mControl.dissmiss(900000019);
               }
            });
         }
      }

   }

   /**
    * Only the fee request code is handled. Result 0 (cancelled) and -1 (OK) each send a different
    * handler message, and only when the screen was not opened by openFeeActivity. An OK result
    * also refreshes the buy state. The flag is cleared on every result for this request code.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 4096) {
         this.hideProgressDialog();
         if (resultCode == 0) {
            if (!this.feeRequested && ((TtsPlayerPresenter) this.mPresenter).getPlayerHandler() != null) {
               this.mPresenter.getPlayerHandler().sendEmptyMessage(90072);
            }
         } else if (resultCode == -1) {
            if (!this.feeRequested && ((TtsPlayerPresenter) this.mPresenter).getPlayerHandler() != null) {
               this.mPresenter.getPlayerHandler().sendEmptyMessage(90071);
            }

            if (this.mPresenter != null) {
               ((TtsPlayerPresenter) this.mPresenter).refreshBuyState();
            }
         }

         this.feeRequested = false;
      }

   }

   /**
    * Each press closes one layer, in this order: the bottom sheet, then the voice window, and
    * finally the screen itself after the presenter records the result position. It always returns
    * true, so the press is never passed on.
    */
   @Override
   public boolean onBackPress() {
      if (this.isBottomDialogShowing()) {
         this.bottomDialog.dismiss();
         return true;
      } else if (this.getWindowControl() != null && this.getWindowControl().isShowing(900000019)) {
         this.getWindowControl().dissmiss(900000019);
         return true;
      } else {
         if (this.mPresenter != null) {
            this.mPresenter.setResultWithPosition();
         }

         this.finish();
         return true;
      }
   }

   @Override
   public boolean canRecyle() {
      return false;
   }

   /**
    * Enforces a single live player: an older instance still registered is closed without animation
    * before this one takes its place.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (instance != null && instance != this) {
         instance.finishWithoutAnimation();
      }

      instance = this;
   }

   /**
    * Builds the hierarchy in a required order. The content column goes in first, the controller is
    * added over it at the bottom, then come the title bar and pager inside the column, and last
    * the timer tip, which is anchored to the controller's id. The presenter's observers are
    * attached only after the views they update exist.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootLayout = new RelativeLayout(this.getActivity()) {
         @Override
         public boolean dispatchTouchEvent(MotionEvent ev) {
            // Every touch on the player switches off the plugin-level gesture handling before
            // normal dispatch.
            PluginRely.enableGesture(false);
            return super.dispatchTouchEvent(ev);
         }
      };
      this.rootLayout.setBackgroundResource(R.color.color_FFF6F6F6);
      this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      this.contentLayout = new LinearLayout(this.getActivity());
      RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      this.contentLayout.setLayoutParams(lpContent);
      this.contentLayout.setOrientation(LinearLayout.VERTICAL);
      this.rootLayout.addView(this.contentLayout);
      this.addPlayController();
      this.initTitleBar();
      this.initViewPager();
      this.addTimeView();
      this.mPresenter.progressLiveData.setObserver(new PostedValue.Observer2<Integer>() {
         @Override
         public void onChanged(Integer progressData) {
            if (chapterListHelper != null) {
               chapterListHelper.notifyProgress(progressData);
            }
         }
      });
      this.mPresenter.chapterIndexLiveData.setObserver(new PostedValue.Observer2<Integer>() {
         @Override
         public void onChanged(Integer chapterIndex) {
            // The previous button is enabled above the first chapter and the next button below the
            // last. For example, with 10 chapters, index 0 gives (false, true), index 9 gives
            // (true, false), and index 4 gives (true, true).
            if (chapterIndex != null) {
               if (mPresenter.bookSource != null) {
                  int chapterCount = mPresenter.bookSource.getChapterCount();
                  updateSideButtons(chapterIndex > 0, chapterIndex < chapterCount - 1);
               }

               if (chapterListHelper != null) {
                  chapterListHelper.setCurrentChapter(chapterIndex, true);
               }

               if (mPresenter != null && mPresenter.chapterIndexLiveData != null && chapterListHelper != null) {
                  chapterListHelper.setNightMode(getCurrentMode() == 3);
               }
            }

         }
      });
      this.mPresenter.chapterNameLiveData.setObserver(new PostedValue.Observer2<String>() {
         @Override
         public void onChanged(@Nullable String event) {
            // A null or empty chapter name is ignored, so the card keeps its last title.
            if (event != null && event.length() != 0) {
               updateChapterName(event);
            }
         }
      });
      ((TtsPlayerPresenter) this.mPresenter).buyResultLiveData.setObserver(new PostedValue.Observer2<Integer>() {
         @Override
         public void onChanged(@Nullable Integer code) {
            // A null result shows the buy button; otherwise shouldBlockTimer decides.
            if (code == null) {
               setBuyVisibility(true);
            } else {
               setBuyVisibility(shouldBlockTimer(code));
            }

         }
      });
      // Every status from the presenter goes through changeMode, so currentMode and the
      // controller's play state stay in step, and the catalog's night-mode flag is updated from
      // the new mode.
      this.mPresenter.ttsStatusLiveData.setObserver(new PostedValue.Observer2<Integer>() {
         @Override
         public void onChanged(Integer status) {
            changeMode(status);
            if (mPresenter != null && mPresenter.chapterIndexLiveData != null && chapterListHelper != null) {
               chapterListHelper.setNightMode(getCurrentMode() == 3);
            }
         }
      });
      return this.rootLayout;
   }

   /**
    * The catalog helper's callbacks are cleared and the helper is dropped, so later observer calls
    * find it null and skip the catalog.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      this.releasePlayController();
      if (this.chapterListHelper != null) {
         this.chapterListHelper.clearCallback();
         this.chapterListHelper = null;
      }

   }

   @Override
   public void onPause() {
      super.onPause();
   }

   /**
    * Only applied while the voice window is open, for example when the presenter changes the voice
    * by itself.
    */
   public void updateVoiceWindow(int mode, String voiceId, String voiceName) {
      if (this.mControl != null && this.mControl.isShowing(900000019) && this.voiceWindow != null) {
         this.voiceWindow.setCheckedTTS(mode, voiceId, voiceName);
         this.voiceWindow.changeMode();
      }

   }

   /**
    * Redraws the timer list, if one has been opened, so the cleared selection shows. It also
    * resets PlayClockView's selection and puts the timing label back on the controller.
    */
   public void onClockFinished() {
      if (this.chapterList != null && this.chapterList.getAdapter() instanceof BaseAdapter && (BaseAdapter) this.chapterList.getAdapter() != null) {
         ((BaseAdapter) this.chapterList.getAdapter()).notifyDataSetChanged();
      }

      PlayClockView.resetSelection();
      this.playController.setTimerText(this.getResources().getString(R.string.timing));
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   /**
    * The speed value is used as the key into TtsUtils.SPEED_LABELS.
    */
   public void updateSpeedText(int value) {
      if (this.playController != null) {
         this.playController.setSpeedText(TtsUtils.SPEED_LABELS.get(value));
      }

   }

   /**
    * If the plugin's alarm is still running from an earlier screen, the callback is attached again
    * and the remaining time is shown right away. Otherwise updateTimerText shows the
    * end-of-chapter text or the timing label.
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      long remaining = PluginRely.getClockingTime();
      if (remaining > 0L) {
         PluginRely.addClockTimerCallback(this.clockCallback);
         this.showClockText(remaining);
      } else {
         this.updateTimerText(remaining);
      }

   }

   /**
    * Opens or reuses the download dialog and replaces its message; the close button's visibility
    * is not changed.
    */
   public void showDownloadMessage(String message) {
      this.showDialog();
      if (this.downloadView != null) {
         this.downloadView.messageView.setText(message);
      }

   }

   /**
    * Works only while rootLayout is attached to a parent, because the sheet is added to that
    * parent the first time and then reused. An open sheet is dismissed before its title and
    * content are replaced. The height is in pixels.
    */
   public void showBottomDialog(View content, int height, boolean showTitle, String title) {
      if (this.rootLayout != null && this.rootLayout.getParent() != null) {
         if (this.bottomDialog == null) {
            this.bottomDialog = new BottomDialogView(this.getActivity());
            ((ViewGroup) this.rootLayout.getParent()).addView(this.bottomDialog);
         } else {
            this.bottomDialog.dismiss();
         }
         this.bottomDialog.setCloseButtonVisible(showTitle);
         if (showTitle) {
            this.bottomDialog.setTitle(title);
         }

         this.bottomDialog.setContent(content, height);
         this.bottomDialog.show();
      }

   }

   /**
    * Shows the install-success text, adding the update word when the presenter reports the plugin
    * as installed. It then resumes and starts playback, and one second later closes the dialog and
    * lets the presenter refresh.
    */
   @SuppressLint("SetTextI18n")
   public void onPluginInstalled() {
      this.showDialog();
      if (this.dialog != null) {
         String update = "";
         if (this.mPresenter != null && this.mPresenter.isPluginInstalled() && this.mPresenter.isPluginInstalled()) {
            update = "更新";
         }
         this.downloadView.messageView.setText("语音朗读插件" + update + "安装成功");
         this.mPresenter.resumePlayback();
         this.mPresenter.startPlayWithCallback(null);
         APP.getCurrHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
               dismissDialog();
               mPresenter.refreshAfterInstall();
            }
         }, 1000L);
      }

   }

   /**
    * Ignores repeated progress strings. On pre-Marshmallow devices, changes are also limited to
    * one update every 500 ms: for example, "40" at 0 ms is shown, "41" at 300 ms is skipped, and
    * "42" at 600 ms is shown. The first update of a download also reveals the close button.
    */
   @SuppressLint("SetTextI18n")
   public void onPluginDownloading(String progress) {
      this.showDialog();
      if (!progress.equals(this.lastDownloadProgress)) {
         if (!TtsUtils.isPreMarshmallow() || this.lastDownloadTime <= 0L || System.currentTimeMillis() - this.lastDownloadTime >= 500L) {
            if (this.downloadView.closeView.getVisibility() != View.VISIBLE) {
               this.downloadView.closeView.setVisibility(View.VISIBLE);
            }
            this.lastDownloadTime = System.currentTimeMillis();
            this.lastDownloadProgress = progress;
            String update = "";
            if (this.mPresenter != null && this.mPresenter.isPluginInstalled()) {
               update = "更新中";
            } else {
               update = "下载中";
            }
            this.downloadView.messageView.setText("语音朗读插件" + update + "(" + progress + "%)");
         }
      }
   }

   public void setBuyVisibility(boolean visible) {
      if (this.playController != null) {
         this.playController.setBuyVisible(visible);
      }

   }

   /**
    * Seeking is allowed only when TTS is not forbidden for the book and a player session is
    * active.
    */
   public void updateSeekEnabled() {
      boolean enabled = !((TtsPlayerPresenter) this.mPresenter).isTtsForbidden() && ((TtsPlayerPresenter) this.mPresenter).isSessionActive();
      this.playController.setSeekEnabled(enabled);
   }

}
