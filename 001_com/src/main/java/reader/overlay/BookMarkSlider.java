/*
 * Runs the reader's pull-down bookmark gesture and pull-up back-to-shelf gesture. onDragMove moves
 * contentView by part of each scroll step and updates the text, icons, slogans and offsets of the
 * mark and back views. onDragRelease and onDragSettle animate everything back to zero. A release
 * past -BACK_THRESHOLD finishes the activity, and a release from a downward pull hands its offset
 * to BookMarkAnimListener, which later toggles the bookmark through BookMarkToggleTask. The
 * highLighter's bookmark-animating flag is set while a pull is shown and cleared on return, and
 * layoutCore.onRefreshPage redraws the page around those changes.
 */
package reader.overlay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ReadCloseAnimView;

import java.util.ArrayList;

import anim.AnimUtil;
import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;
import app.reader.notes.BookSession;
import app.util.InfoBarMetrics;
import util.TextLayoutUtil;

/**
 * 书签控制
 */
@TargetApi(14)
public class BookMarkSlider {
    /**
     * Upward pull, in pixels, past which a release closes the reader and the back view shows its
     * full "release" state with close rate 1.
     */
    public static final float BACK_THRESHOLD = Util.dipToPixel3(APP.getAppContext(), 60);
    /**
     * Upward offset of the back view below which the close animation rate stays at 0.
     */
    public static final float RATE_START_OFFSET = Util.dipToPixel3(APP.getAppContext(), 36);
    /**
     * Downward pull past which a release toggles the bookmark and the mark view switches to its
     * "release" texts. onDragMove also uses it as the minimum factor_x it reacts to.
     */
    public static final int BOOKMARK_THRESHOLD = Util.dipToPixel(APP.getAppContext(), 30);
    // 动画
    public  static final int ANIM_DURATION = 150;
    /**
     * Distance over which the close rate grows from 0 to 1: (60 - 36) dp = 24 dp, so a back offset
     * of 48 dp gives (48 - 36) / 24 = 0.5.
     */
    public static final float RATE_SPAN = (BookMarkSlider.BACK_THRESHOLD-BookMarkSlider.RATE_START_OFFSET);

    public TextView markText;
    public View markArrow;
    public View markLayout;
    public ImageView markIcon1, markIcon2;
    public View sloganText;
    public View sloganLayout;
    /**
     * Read once in initViews, so the chosen drawables stay fixed for the life of this slider.
     */
    public boolean isNewYear;
    // 返回书架
    public View backBookshelfLayout;
    public TextView backText;
    // 协助
    public ViewGroup contentView;
    /**
     * Helpers injected by the constructor; bookBrowser comes later through setBrowserFragment and
     * may stay null.
     */
    public Activity_BookBrowser_TXT activity;
    public HighLighter highLighter;
    public LayoutCore layoutCore;
    public BookSession dataProvider;
    public BookBrowserFragment bookBrowser;
    // 转场动画 or 旋转
    public ReadCloseAnimView closeAnimView;
    /**
     * Arrow flips used by onDragMove: down when the pull crosses BOOKMARK_THRESHOLD, up when it
     * drops back below.
     */
    public Animation rotateUpAnim, rotateDownAnim;

    /**
     * initViews runs at once, so the activity's layout must already hold the mark and back views.
     * If the activity is null or finishing, every view field stays null.
     */
    public BookMarkSlider(Activity_BookBrowser_TXT activity, ViewGroup contentView,
                          HighLighter highlighter, LayoutCore layoutCore, BookSession dataProvider) {
        this.activity = activity;
        this.contentView = contentView;
        this.highLighter = highlighter;
        this.layoutCore = layoutCore;
        this.dataProvider = dataProvider;
        initViews();
    }

    /**
     * Static accessors let BookMarkAnimListener, BookMarkToggleTask and HideViewsTask read this
     * slider's fields.
     */
    public static Activity_BookBrowser_TXT getActivity(BookMarkSlider slider) {
        return slider.activity;
    }

    public static LayoutCore getLayoutCore(BookMarkSlider slider) {
        return slider.layoutCore;
    }

    public static ImageView getMarkIcon2(BookMarkSlider slider) {
        return slider.markIcon2;
    }

    public static View getSloganText(BookMarkSlider slider) {
        return slider.sloganText;
    }

    public static View getSloganLayout(BookMarkSlider slider) {
        return slider.sloganLayout;
    }

    public static BookSession getDataProvider(BookMarkSlider slider) {
        return slider.dataProvider;
    }

    public static HighLighter getHighLighter(BookMarkSlider slider) {
        return slider.highLighter;
    }

    public static BookBrowserFragment getBrowserFragment(BookMarkSlider slider) {
        return slider.bookBrowser;
    }

    /**
     * Lets BookMarkToggleTask queue cloud updates for deleted bookmarks through the private
     * uploadBookMarks.
     */
    public static void uploadBookMarksFor(BookMarkSlider slider, ArrayList<BookMark> bookmarks) {
        slider.uploadBookMarks(bookmarks);
    }

    public void setBrowserFragment(BookBrowserFragment bookBrowser) {
        this.bookBrowser = bookBrowser;
    }

    private void initViews()
    {
        if(activity==null || activity.isFinishing()){
            return;
        }
        // Every view lookup goes through the activity, so the ids must be in its current content
        // view, not in contentView alone.
        markArrow = activity.findViewById(R.id.read_mark_arrow);
        markLayout = activity.findViewById(R.id.read_mark_ll);
        markIcon1 = (ImageView) activity.findViewById(R.id.read_mark1);
        markIcon2 = (ImageView) activity.findViewById(R.id.read_mark2);
        sloganText = activity.findViewById(R.id.book_read_slogan_text);
        sloganLayout = activity.findViewById(R.id.book_read_slogan);
        markText = (TextView) activity.findViewById(R.id.read_mark_text);
        backBookshelfLayout = activity.findViewById(R.id.read_back_bookshelf_ll);
        backText = (TextView) activity.findViewById(R.id.read_back_bookshelf_text);
        closeAnimView = (ReadCloseAnimView) activity.findViewById(R.id.read_back_anim_view);
        // 初始化旋转动画
        rotateDownAnim = new RotateAnimation(0, 180,
                Util.dipToPixel(activity, 3.75F), Util.dipToPixel(activity, 5.25F));
        // Both rotations use the same pivot, 3.75 dp by 5.25 dp in pixels from the arrow view's
        // top-left corner.
        rotateUpAnim = new RotateAnimation(180, 0,
                Util.dipToPixel(activity, 3.75F), Util.dipToPixel(activity, 5.25F));
        // Each flip lasts 200 ms and keeps its end angle, so the arrow stays turned until the
        // opposite rotation runs.
        rotateDownAnim.setDuration(200);//设置动画持续时间
        rotateDownAnim.setFillAfter(true);
        rotateUpAnim.setDuration(200);//设置动画持续时间
        rotateUpAnim.setFillAfter(true);

        isNewYear = Util.isNewYearTime();
        if (isNewYear) {
            markIcon1.setImageResource(R.drawable.bookmark1_newyear);
        } else {
            markIcon1.setImageResource(R.drawable.bookmark1);
        }

        // Changes the existing layout params object of markIcon1 in place, giving it a 5 dp left
        // margin.
        if (InfoBarMetrics.needExtraMargin)
        {
            LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) markIcon1.getLayoutParams();
            params.leftMargin=Util.dipToPixel2(5);
        }
    }

    /**
     * Chooses among four drawables by isNewYear and by the night-mode setting read at each call,
     * so a theme change shows on the next call.
     */
    private void showMarkIcon() {
        markIcon2.setVisibility(View.VISIBLE);
        if (isNewYear) {
            markIcon2.setImageResource(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode() ?
                    R.drawable.bookmark2_night_newyear
                    : R.drawable.bookmark2_newyear);
        } else {
            markIcon2.setImageResource(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode() ?
                    R.drawable.bookmark2_night
                    : R.drawable.bookmark2);
        }
    }

    /**
     * Builds one cloud key per bookmark by joining the book key with the bookmark's mPositon, then
     * queues all keys under the book key. It does nothing while finishing or when the book key is
     * empty.
     */
    private void uploadBookMarks(ArrayList<BookMark> bookmarks) {
        if(activity==null || activity.isFinishing()){
            return;
        }
        String book_path = CloudUtils.getBookKey(dataProvider.getBookItem());
        if (TextLayoutUtil.isEmpty(book_path)){
            return;
        }
        ArrayList<String> cloudKeys = new ArrayList<String>();
        // A null list gives len 0, so an empty key list is still queued.
        int len = bookmarks == null ? 0 : bookmarks.size();
        for (int i = 0; i < len; i++) {
            cloudKeys.add(CloudUtils.joinKey(book_path, bookmarks.get(i).mPositon));
        }
        CloudManager.getInstance().queueItems(1, book_path, cloudKeys);
    }

    /**
     * Chooses among three outcomes by contentView's current translation: close the reader, return
     * from a pull-up, or return from a pull-down.
     */
    public void onDragRelease(final int yVel) {
        if(activity==null || activity.isFinishing()){
            return;
        }
        float cury = contentView.getTranslationY();
        // Example: a pull of 70 dp upward gives cury = -70 dp, below -60 dp, so finish is posted
        // and no return animation runs.
        if (cury < -BACK_THRESHOLD)// 关闭页面
        {
            // finish runs in a later handler message, not inside this call.
            activity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
        else if (cury < 0)// 收回"返回书架"View，显示全文
        {
            // Pull-up short of the threshold: clears the animating flag and slides contentView and
            // the back view back to 0 together.
            if(highLighter.getBookMarkAniming()) {
                highLighter.setBookMarkAniming(false);
            }
            AnimUtil.animateTranslationY(contentView, cury, 0, ANIM_DURATION, false, null);
            AnimUtil.animateTranslationY(backBookshelfLayout, backBookshelfLayout.getTranslationY(), 0, ANIM_DURATION, false, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the back view returns, the page is redrawn, and 100 ms later the
                    // second icon and both slogan views are hidden.
                    activity.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutCore.onRefreshPage(false);
                            activity.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (markIcon2 != null) {
                                        markIcon2.setVisibility(View.INVISIBLE);
                                        sloganText.setVisibility(View.INVISIBLE);
                                        sloganLayout.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, 100);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        else
        // 收回书签View，显示全文
        {
            // cury >= 0 here, including no movement. The listener keeps cury, and
            // BookMarkToggleTask toggles the bookmark only when it exceeds BOOKMARK_THRESHOLD.
            AnimUtil.animateTranslationY(contentView, cury, 0, ANIM_DURATION, false, null);
            AnimUtil.animateTranslationY(markLayout, markLayout.getTranslationY(), 0, ANIM_DURATION, false,
                    new BookMarkAnimListener(BookMarkSlider.this, cury)
            );
        }
    }

    /**
     * Returns a pull-up to rest without closing, whatever its depth. It hides only markIcon2
     * afterwards and does nothing when cury >= 0.
     */
    public void onDragSettle() {
        if(activity==null || activity.isFinishing()){
            return;
        }
        // A zero or downward offset falls through with no animation.
        float cury = contentView.getTranslationY();
        if (cury < 0)// 收回"返回书架"View，显示全文
        {
            if(highLighter.getBookMarkAniming()) {
                highLighter.setBookMarkAniming(false);
            }
            AnimUtil.animateTranslationY(contentView, cury, 0, ANIM_DURATION, false,null);
            AnimUtil.animateTranslationY(backBookshelfLayout, backBookshelfLayout.getTranslationY(), 0, ANIM_DURATION, false, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    activity.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutCore.onRefreshPage(false);
                            activity.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (markIcon2 != null) {
                                        markIcon2.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, 100);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * scrollNumY is the vertical step of this move event. factor_x gates the whole gesture against
     * BOOKMARK_THRESHOLD.
     */
    public void onDragMove(int mDownX, int scrollNumY,float factor_x)
    {
        if(activity==null || activity.isFinishing()){
            return;
        }
        // Moves are ignored until factor_x reaches the threshold.
        if(factor_x<BookMarkSlider.BOOKMARK_THRESHOLD)//监听阀值高度
            return;

        int cury;
        // Damping: beyond either threshold the content follows a quarter of the step, otherwise
        // half. The int cast and integer division drop fractions; for example cury = 10 and
        // scrollNumY = 41 give 10 + 20 = 30. The result is clamped so it is never below 0.
        if ((cury = (int) contentView.getTranslationY()) > BOOKMARK_THRESHOLD || cury < -BACK_THRESHOLD) {
            contentView.setTranslationY(cury + scrollNumY / 4 < 0 ? 0 : cury + scrollNumY / 4);
        } else {
            contentView.setTranslationY(cury + scrollNumY / 2 < 0 ? 0 : cury + scrollNumY / 2);
        }

        // Re-read after the move, so every branch below sees the new offset.
        cury = (int) contentView.getTranslationY();
        // Asked on every move, so the texts follow the page's bookmark state as it is now.
        boolean curPageIsHasBookMark = highLighter.currPageIsHasBookMark();
        // Only the first positive move of a pull sets the flag, picks the icon and redraws. Later
        // moves skip this while the flag stays true.
        if (cury > 0 && (highLighter!=null && !highLighter.getBookMarkAniming())) {
            highLighter.setBookMarkAniming(true);
            if(curPageIsHasBookMark){
                showMarkIcon();
            }else{
                markIcon2.setVisibility(View.INVISIBLE);
            }
            layoutCore.onRefreshPage(false);
        }

        // Each text check makes the arrow flip and layout change run once per state change, not on
        // every move event.
        if (cury > BOOKMARK_THRESHOLD) {
            if (!curPageIsHasBookMark && !APP.getString(R.string.book_release_add_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_release_add_bookmark));
                markArrow.startAnimation(rotateDownAnim);// 执行旋转动画
                // Past the threshold, the mark layout is pinned at BOOKMARK_THRESHOLD instead of
                // following the drag.
                markLayout.setTranslationY(BOOKMARK_THRESHOLD);
                showMarkIcon();
                markIcon1.setVisibility(View.INVISIBLE);
            }
            if (curPageIsHasBookMark && !APP.getString(R.string.book_release_remove_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_release_remove_bookmark));
                markArrow.startAnimation(rotateDownAnim);// 执行旋转动画
                markLayout.setTranslationY(BOOKMARK_THRESHOLD);
                markIcon1.setVisibility(View.VISIBLE);
                markIcon2.setVisibility(View.INVISIBLE);
            }
        } else if (cury > 0 && cury <= BOOKMARK_THRESHOLD) {
            if (!curPageIsHasBookMark && !APP.getString(R.string.book_pull_down_add_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_pull_down_add_bookmark));
                markArrow.startAnimation(rotateUpAnim);// 执行旋转动画
                markIcon2.setVisibility(View.INVISIBLE);
                markIcon1.setVisibility(View.VISIBLE);
                sloganText.setVisibility(View.VISIBLE);
                sloganLayout.setVisibility(View.VISIBLE);
            }

            if (curPageIsHasBookMark && !APP.getString(R.string.book_pull_down_remove_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_pull_down_remove_bookmark));
                markArrow.startAnimation(rotateUpAnim);// 执行旋转动画
                markIcon1.setVisibility(View.INVISIBLE);
                showMarkIcon();
                sloganText.setVisibility(View.VISIBLE);
                sloganLayout.setVisibility(View.VISIBLE);
            }
            // The mark layout moves by the same half step as the undamped content.
            int markY = (int) markLayout.getTranslationY();
            markLayout.setTranslationY(markY + scrollNumY / 2);
        }

        // Past the close threshold: full close rate, the back view pinned at -BACK_THRESHOLD, and
        // the text set only once.
        if (cury < -BACK_THRESHOLD) {
            if (!APP.getString(R.string.book_release_back).equals(backText.getText().toString())) {
                backText.setText(APP.getString(R.string.book_release_back));
                closeAnimView.setRate(1);
                backBookshelfLayout.setTranslationY(-BACK_THRESHOLD);
            }
        }
        else if (cury < 0)
        {
            if (!APP.getString(R.string.book_pull_up_back).equals(backText.getText().toString())) {
                backText.setText(APP.getString(R.string.book_pull_up_back));
            }
            // Close rate from the back view's offset: 0 up to 36 dp, then (|backY| - 36 dp) / 24
            // dp; for example |backY| = 42 dp gives 0.25.
            float backY = backBookshelfLayout.getTranslationY();
            float rate =-1;
            if (Math.abs(backY) > RATE_START_OFFSET) {
                rate = (Math.abs(backY) - RATE_START_OFFSET) / RATE_SPAN;
                closeAnimView.setRate(rate);
            }else{
                closeAnimView.setRate(0);
            }
            // The back view follows half the step, like the content.
            backBookshelfLayout.setTranslationY(backY + scrollNumY / 2);
        }
    }
}
