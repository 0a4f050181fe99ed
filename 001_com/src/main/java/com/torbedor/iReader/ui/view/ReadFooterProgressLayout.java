/*
 * Builds the reader's bottom progress bar: a seek bar, chapter-name labels, previous/next chapter
 * buttons and a time label, all kept in step with a core reader object. bindBook stores the core,
 * picks page-index or percent mode and reads the range and position. refreshProgress then pushes
 * them into the seek bar with setSeekParam, so bindBook or setCore must run before it, since
 * refreshProgress and savePosition use core without a null check. Seek bar moves come back through
 * seekListener, which forwards positions to pageSeekListener and looks up the chapter name at the
 * dragged spot. PositionHistory holds the jump history used for the seek bar's last-index marker
 * and for restoring.
 */
package com.torbedor.iReader.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.reader.notes.BookSession;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.history.PositionHistory;

import reader.listener.SizeChangeListener;
import reader.listener.StateListener;
import reader.listener.ViewScrollListener;

import java.text.DecimalFormat;

public class ReadFooterProgressLayout extends LinearLayout {
	/**
	 * 最大进度
	 */
	public final int maxProgress = 10000;
	/**
	 * 拖动条.
	 */
	public Line_SeekBar seekBar;
	/**
	 * Set from bindBook's maxProgress argument and passed as the second argument to build and
	 * setSeekParam.
	 */
	public int seekBarOffset;
	/**
	 * Step size given to the two Aliquot step buttons, as -seekStep for back and +seekStep for
	 * forward.
	 */
	public int seekStep = 1;
	/**
	 * Stays -1 until a position is read; in page mode it keeps its old value whenever core reports
	 * a negative page index.
	 */
	public int currentPosition = -1;
	/**
	 * 最大值
	 */
	public int pageCountMax;
	/**
	 * Starts GONE; adjust shows it once pagination is finished or while the seek bar reports
	 * tracking.
	 */
	public View chapterLayout;
	/**
	 * 当前章(跳)文本
	 */
	public TextView currJumpView;

	public TextView timeView;
	/**
	 * 存储 该书当前 章节名字
	 */
	public TextView chapterNameView;
	/**
	 * 存储 上/下 章节
	 */
	public TextView nextChapterView, preChapterView;
	/**
	 * 存储 当前章节名字
	 */
	public String chapterName;

	public ViewScrollListener pageSeekListener;

	public ListenerSeekBtnClick seekBtnListener;

	public SizeChangeListener chapterCallback;

	public core core;

	/**
	 * In page mode this gates both enabling the seek bar in refreshProgress and showing the
	 * chapter panel in adjust.
	 */
	public boolean dividePageFinished = true;

	public boolean isPageIndexMode; // 是否为分页模式，否为按百分比模式

	public BookSession pageNavigator;

	/**
	 * Created only in bindBook, so percent-mode text formatting needs bindBook to have run first.
	 */
	public DecimalFormat percentFormat;

	public ReadFooterProgressLayout(Context context) {
		this(context, null);
	}

	public ReadFooterProgressLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		// Inflating with this as root attaches the children, so findView can look them up
		// directly.
		LayoutInflater.from(context).inflate(R.layout.layout_read_bottom_progress, this);
		findView();
	}

	private void findView() {
		chapterLayout = findViewById(R.id.read_chap_layout);
		chapterLayout.setVisibility(View.GONE);

		currJumpView = (TextView) chapterLayout.findViewById(R.id.read_chap_currJump);
		chapterNameView = (TextView) chapterLayout.findViewById(R.id.read_chap_Name);
		seekBar = (Line_SeekBar) findViewById(R.id.read_jump_group_id);
		seekBar.setShowProgressText(true);

		Aliquot preAliquot = new Aliquot(0, 0, 1);
		Aliquot nextAliquot = new Aliquot(0, 0, 0);
		preAliquot.mAliquotValue = -seekStep;
		nextAliquot.mAliquotValue = seekStep;
		// At construction the range fields still hold their defaults (pageCountMax 0,
		// seekBarOffset 0, currentPosition -1); real values arrive later through setSeekParam in
		// refreshProgress.
		seekBar.build(pageCountMax, seekBarOffset, currentPosition, preAliquot, nextAliquot, false);
		if (isPageIndexMode && pageCountMax <= 0) {
			seekBar.setEnabled(false);
		}
		// Java runs field initializers after super() and before the constructor body, so
		// seekListener and clickListener are already assigned here.
		seekBar.setListenerSeek(seekListener);
		seekBar.setListenerBtnSeek(seekBtnListener);
		nextChapterView = (TextView) findViewById(R.id.read_next_Chap);
		preChapterView = (TextView) findViewById(R.id.read_pre_Chap);
		nextChapterView.setOnClickListener(clickListener);
		preChapterView.setOnClickListener(clickListener);
		timeView = (TextView) findViewById(R.id.read_time_tv);

		// clickListener passes the clicked view itself to onScrollEnd, so these tags let the
		// receiver tell the two chapter buttons apart.
		preChapterView.setTag("Pre");
		nextChapterView.setTag("Next");
	}

	/**
	 * 显示 当前章节名字
	 */
	private void showChapterName(String name) {
		if (chapterNameView != null) {
			// A non-empty name is converted with convertStrFanJian mode 1 only when the config's
			// mLanguage flag is on.
			if (!TextUtils.isEmpty(name) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
				name = core.convertStrFanJian(name, 1);
			}
			chapterNameView.setText(name);
		}
	}

	/**
	 * 设置 当前章节显示文字
	 */
	@SuppressLint("SetTextI18n")
	private void updateProgressText(int progress, int maxProgress, boolean isDrag) {
		if (currJumpView != null) {
			if (isPageIndexMode) {
				// Shown 1-based: progress 4 with max 9 reads "5/10".
				currJumpView.setText((progress + 1) + "/" + (maxProgress + 1));
			} else {
				//由于不应该四舍五入所以需处理下
				double multiResult = (float) progress * 10000 / (float) maxProgress;
				double floor = Math.floor(multiResult);
				currJumpView.setText(percentFormat.format(floor / 100) + "%");
			}
		}
	}

	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pageSeekListener != null) {
				pageSeekListener.onScrollEnd(v);
			}
		}
	};

	/**
	 * The parameter maxProgress hides the 10000 constant field and is stored as seekBarOffset;
	 * percent mode still uses this.maxProgress. Example: 120 pages gives pageCountMax 119, and a
	 * percent position of 0.25 gives currentPosition 2500.
	 */
	public void bindBook(core core, boolean isPageIndexMode, int maxProgress, int seekStep) {
		percentFormat = new DecimalFormat("0.0");
		this.core = core;
		this.isPageIndexMode = isPageIndexMode;
		if (isPageIndexMode) {
			if (this.core.getBookPageCount() > 0) {
				pageCountMax = this.core.getBookPageCount() - 1;
			}
			if (this.core.getPageIndexCur() >= 0)
				currentPosition = this.core.getPageIndexCur();
		} else {
			pageCountMax = this.maxProgress;
			currentPosition = (int) (core.getPositionPercent() * pageCountMax);
		}

		dividePageFinished = this.core.isDividePageFinished();
		this.seekStep = seekStep;
		seekBarOffset = maxProgress;
		if (this.core != null) {
			this.core.getBookInfo();
		}
	}

	/**
	 * The seek bar is updated only when pagination is finished or in percent mode; during
	 * page-mode pagination it is left as is. A temporary chapter shows "附章" without touching the
	 * seek bar range.
	 */
	public void refreshProgress() {
		// << 控制
		if (pageNavigator != null) {
			preChapterView.setEnabled(pageNavigator.hasPrevChapter());
			nextChapterView.setEnabled(pageNavigator.hasNextChapter());
		}

		if (isPageIndexMode) {
			// 根据页码
			if (core.getBookPageCount() > 0) {
				pageCountMax = core.getBookPageCount() - 1;
			}
			if (core.getPageIndexCur() >= 0) {
				currentPosition = core.getPageIndexCur();
			}
		} else {
			// 根据百分比
			pageCountMax = maxProgress;
			currentPosition = (int) (core.getPositionPercent() * pageCountMax);
		}

		dividePageFinished = core.isDividePageFinished();
		if (dividePageFinished || !isPageIndexMode) {
			seekBar.setEnabled(true);
			if (core.isTempChapterCur()) {
				showChapterName("附章");
			} else {
				seekBar.setSeekParam(pageCountMax, seekBarOffset, currentPosition);
				chapterName = core.getChapterNameCur();
				if (chapterName == null) {
					chapterName = "附章";
				}
				showChapterName(chapterName);
				seekBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A null chapter name blanks the label, but the following refreshProgress may replace it with
	 * the current name or "附章".
	 */
	public void refreshChapterName() {
		if (core == null) {
			return;
		}
		String chapterName = core.getChapterNameCur();
		if (chapterName != null) {
			this.chapterName = chapterName;
			showChapterName(chapterName);
		} else {
			showChapterName("");
		}
		refreshProgress();
	}

	public void setPageNavigator(BookSession pageNavigator) {
		this.pageNavigator = pageNavigator;
	}

	/**
	 * 设置 拖动 回调
	 */
	public void setPageSeekListener(ViewScrollListener pageSeekListener) {
		this.pageSeekListener = pageSeekListener;
	}

	public void setCore(core core) {
		this.core = core;
	}

	/**
	 * Marks the history's previous position on the seek bar.
	 */
	public void applyLastIndex() {
		seekBar.setLastIndex(PositionHistory.getInstance().getPreviousPosition());
	}

	public void setChapterCallback(SizeChangeListener chapterCallback) {
		this.chapterCallback = chapterCallback;
	}

	/**
	 * 存跳转进度
	 */
	public void savePosition() {
		// Refreshes first so the bar matches core, then records the current page index and
		// position in the history.
		refreshProgress();
		PositionHistory.getInstance().addEntry(core.getPageIndexCur(), core.getPosition(), true);
	}

	public void setRestoredPositionListener(StateListener listener) {
		if (seekBar != null) {
			seekBar.setRestoredPositionListener(listener);
		}
	}

	/**
	 * 从存储的进度历史记录中取出来恢复
	 */
	public void restoreProgress() {
		// The bar moves only when an older entry exists; the last-index marker is set to that
		// older position even when it is -1.
		int predIndex = PositionHistory.getInstance().getOlderPosition();
		if (predIndex != -1) {
			int curIndex = PositionHistory.getInstance().getPreviousPosition();
			if (curIndex != -1) {
				seekBar.setProgress(curIndex);
			}
		}
		seekBar.setLastIndex(predIndex);
	}

	/**
	 * 设置拖动监听事件
	 */
	public ListenerSeek seekListener = new ListenerSeek() {
		@Override
		public void onSeek(View v, int curIndex, int maxIndex, boolean isDrag) {
			// Remembers the new position and passes it on to pageSeekListener.onScroll.
			currentPosition = curIndex;
			if (pageSeekListener != null) {
				pageSeekListener.onScroll(v, currentPosition);
			}
		}

		@Override
		public void adjust(View v, int curIndex, int maxIndex, boolean isDrag) {

			// Ignores negative indexes and empty ranges, so a bar with maxIndex 0 never looks up a
			// chapter name.
			if (curIndex >= 0 && maxIndex > 0) {
				if (dividePageFinished) {
					chapterLayout.setVisibility(View.VISIBLE);
					if (chapterCallback != null) {
						chapterCallback.onSizeChanged(curIndex, maxIndex);
					}
					// 显示拖动栏后如果滑动了也判断显示章
				}
				try {
					// While the user is dragging, a tracking tag of true opens the chapter panel
					// even before pagination finishes; errors reading the tag are swallowed.
					if (curIndex != 0 && chapterLayout != null && chapterLayout.getVisibility() == GONE) {
						Object tag = v.getTag(R.id.id_read_menu_seekbar_tracking);
						if (tag != null && tag instanceof Boolean) {
							boolean isTracking = (boolean) tag;
							if (isTracking) {
								chapterLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Throwable e) {
				}
				String name;
				// In percent mode the index is a fraction of 10000, so 2500 asks for the chapter
				// at 0.25.
				if (isPageIndexMode) {
					name = core.getChapterNameByPageIndex(curIndex);
				} else {
					// 按百分比方式，只取curIndex / 10000.0
					name = core.getChapterNameByPercent(curIndex / 10000.0f);
				}
				if (name != null) {
					// The looked-up name also becomes the stored current chapter name.
					showChapterName(chapterName = name);
				} else {
					showChapterName("");
				}

				// 更新拖动栏里的上次位置
				seekBar.setLastIndex(PositionHistory.getInstance().getCurrentPosition());
			}
		}

	};
}
