/*
 * Implements the overlay a reader page shows while text is being selected. It draws the
 * highlighter's picture and handles, plus a circular loupe that copies the page under the finger.
 * Touches are hit-tested against the two selection ends, and moves are passed to the core reader
 * as highlightTo or highlightRect calls. When the finger rests in the prev or next area, a
 * runnable that re-posts itself every 10 ms animates a progress ball and turns the page after a
 * delay, at most two pages either way. On release it sends message 2000 with the selection or 2001
 * with the select mode through the shared handler. The fields touchTarget, dragPoint, showFlag,
 * inHandle, pressStartTime and pageTurnCount carry state between these steps.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class ViewHighLight extends View
{
    public core reader;
    public HighLighter highlighter;
	/**
	 * The two selection ends given to setSelection. hitTest builds a handle box around each; while
	 * this is null, every touch resolves to TouchTarget.out.
	 */
	public TwoPointF selection;
	public Handler handler;
	/**
	 * What the current gesture grabbed. It is set on ACTION_DOWN (or once by initTouchTarget) and
	 * read by the move handling and finishSelection.
	 */
	public TouchTarget touchTarget;
	
	/**
	 * Position the loupe is drawn around. Resetting it to (0,0) on ACTION_UP hides the loupe,
	 * since drawMagnifier skips a zero coordinate.
	 */
	public Point touchPoint;
	/**
	 * The selection end that stays fixed while the other handle is dragged, chosen by hitTest.
	 */
	public PointF dragPoint;
	
	public Bitmap copyIconUp;
	public Bitmap copyIconDown;
	/**
	 * Copy icon size with its origin at 0, so right and bottom equal the icon width and height.
	 */
	public Rect handleBounds;
	public int handleHeight;
	// 触屏后是否选择过范围
	public boolean touchDown;
	public RectF startHandleRect;
	public RectF endHandleRect;
	
	public Paint highlightPaint;
	public Paint handlePaint;
	public Paint turnPagePaint;
    public Paint bitmapPaint;

    public VelocityTracker velocityTracker;
	
	public boolean active;
	
	/**
	 * 开始划线所需的最小拖动距离
	 */
	public int minGap;
	/**
	 * 触摸点与弹窗底部的间距
	 */
    public int handlePadding;
    /**
     * 翻页进度圆的直径
     */
    public int handleSize;
	public int magnifierSize;
	public int magnifierHeight;
	
	public int screenHeight;
	/**
	 * Together with handleHeight, this bounds the vertical band in which ACTION_MOVE updates
	 * touchPoint.y. Outside the band the loupe keeps its last height.
	 */
	public int maxTouchY;
	public int viewWidth;
	/**
	 * Status bar menu height when the system bar is shown, otherwise 0. It is added to minGap
	 * before a line drag starts.
	 */
	public int topInset;
	
	public boolean handDragging;
	public boolean moved;
	public boolean pointMode;
	
	public boolean selectionDone;
	
	/**
	 * Bit 1 enables the start handle and bit 2 the end handle, so 3 means both. The value also
	 * picks highlightTo (1 or 2) or highlightRect (3) in highlightSelection.
	 */
	public int showFlag;
	/**
	 * Touch areas for auto page turning, taken from the highlighter. They stay null when no
	 * highlighter was given, which disables turning.
	 */
	public RectF nextArea;
	public RectF prevArea;
	
	/**
	 * Set when a turn cannot happen (chapter edge or limit reached). It stops the auto-turn loop
	 * until the finger leaves both areas.
	 */
	public boolean turnPending;
	public boolean disabled;
	public boolean nextSide;
    public boolean turnActive;
    public Bitmap nextPageIcon;
    public Bitmap prevPageIcon;
    /**
     * True while the finger is inside a turn area. Each loop tick and the indicator require it; it
     * is cleared after every successful turn so the next move restarts the timer.
     */
    public boolean inHandle;
    /**
     * Time the finger entered a turn area or the last turn happened; the loop and the indicator
     * measure elapsed time from it.
     */
    public long pressStartTime;
    /**
     * Net pages turned during this selection: +1 per next turn, -1 per prev turn, kept within
     * ±maxTurnCount.
     */
    public int pageTurnCount;
    /**
     * Hold time in ms before a turn; the first fastTurnDelay ms of it is the fade-in of the
     * indicator.
     */
    public final int turnDelay = 800;
    public final int fastTurnDelay = 300;
    public float maxFlingVelocity;
    /**
     * Limit on |pageTurnCount|. turnPage reports failure once the limit is reached.
     */
    public final int maxTurnCount = 2;
    public float minFlingVelocity;
    public Bitmap magnifier;
    public Path arcPath;

    /** 是否开启多指选择 */
    public boolean multiPointer;

    public ViewHighLight(Context context, Handler handler, HighLighter highLighter,
                         core reader, boolean pointMode, int viewWidth, int viewHeight)
    {
        super(context);
        this.reader = reader;
        this.handler = handler;
        this.highlighter = highLighter;
        // The highlighter is assigned before init, so init can copy the touch point and turn areas
        // from it.
        init(context);
        this.viewWidth = viewWidth;
        this.screenHeight = viewHeight;
        // The view height is known only here, so the touch band is set after init has measured the
        // icon.
        this.maxTouchY = screenHeight - handleBounds.height();
        this.handleHeight = handleBounds.height();
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar){
            this.topInset = IMenu.MENU_HEAD_HEI;
        }else {
            this.topInset = 0;
        }
    }

    /**
     * No highlighter is supplied here, so init skips the touch point and turn area setup.
     */
    public ViewHighLight(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ViewHighLight(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

	private void init(Context context) {
		touchDown = false;
		touchTarget = TouchTarget.line;
		touchPoint = new Point();
		dragPoint = new PointF();
		
		// Both icons must load: the handle box size below is read from copyIconUp.
		copyIconUp = VolleyLoader.getInstance().get(getContext(), R.drawable.copy_icon_up);
		copyIconDown = VolleyLoader.getInstance().get(getContext(), R.drawable.copy_icon_down);

		handleBounds = new Rect(0, 0, copyIconUp.getWidth(), copyIconUp.getHeight());
		
		startHandleRect = new RectF();
		endHandleRect = new RectF();
		
		// The loupe is round: magnifierHeight is set equal to this size a few lines down.
		magnifierSize = Util.dipToPixel(context, 106);
		minGap = Util.dipToPixel(context, 10);
		pageTurnCount = 0;
		handlePadding = Util.dipToPixel(context, 12);
		handleSize = Util.dipToPixel(context,36);
		int strokeWidth = Util.dipToPixel(context,1);
		
		magnifierHeight = magnifierSize;


		active = true;
		if (highlighter != null) {
			touchPoint.x = (int)highlighter.getTouchPointF().x;
			touchPoint.y = (int)highlighter.getTouchPointF().y;

			nextArea = highlighter.getTurnPageAreaNext();
			prevArea = highlighter.getTurnPageAreaPrev();
		}

		// Both handles are active until setSelection or turnPage narrows this.
		showFlag = 3;
		
		LOG.E("LOG", "AreaNext:"+nextArea+",AreaPrev:"+prevArea);

		Util.closeHardwareAccelerated(this);
		
		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.FILL);
		handlePaint = new Paint();
		handlePaint.setColor(getResources().getColor(R.color.common_accent_secondary));
		handlePaint.setStyle(Paint.Style.FILL);
		turnPagePaint = new Paint();
		turnPagePaint.setStyle(Paint.Style.STROKE);
		turnPagePaint.setStrokeWidth(strokeWidth);
		turnPagePaint.setAntiAlias(true);
		nextPageIcon = VolleyLoader.getInstance().get(getContext(), R.drawable.icon_next_page);
		prevPageIcon = VolleyLoader.getInstance().get(getContext(), R.drawable.icon_pre_page);
		// Night mode recolors the page icons to white and uses night colors for the ball fill and
		// outline.
		if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()){
		    magnifier = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_plus_night);
            nextPageIcon = Util.drawBitmap(nextPageIcon,getResources().getColor(R.color.white));
            prevPageIcon = Util.drawBitmap(prevPageIcon,getResources().getColor(R.color.white));
            highlightPaint.setColor(getResources().getColor(R.color.nightReadHighLightBg));
            turnPagePaint.setColor(getResources().getColor(R.color.nightTurnPageBg));

        }else{
            magnifier = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_plus);
            highlightPaint.setColor(getResources().getColor(R.color.white));
            turnPagePaint.setColor(getResources().getColor(R.color.common_divider_dark));

        }
        bitmapPaint = new Paint();

        ViewConfiguration configuration = ViewConfiguration.get(context);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // pointMode always ends true here, so a tap uses highlightPoint and a line drag waits for
        // the minGap threshold.
        pointMode = true;

	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Creates a new TwoPointF that holds the same two point objects as the argument.
	 * initTouchTarget acts only if no touch has arrived yet.
	 */
	public void setSelection(TwoPointF selection, int showFlag)
    {
		this.selection = new TwoPointF();
		this.selection.mPoint1 = selection.mPoint1;
		this.selection.mPoint2 = selection.mPoint2;
        this.showFlag = showFlag;
		LOG.E("LOG", "showFlag:"+showFlag);
		initTouchTarget();
		invalidate();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas)
    {
        // Line and rect modes draw the same layers, in this order: the selection picture, then the
        // handles, then the loupe on top. Any other mode draws nothing.
        HighLighter.SelectMode selectMode = highlighter.getSelectMode();
        super.onDraw(canvas);
        switch (selectMode)
        {
            case line:
                drawPicture(canvas);
                drawHand(canvas);
                drawMagnifier(canvas);
                drawOverlay(canvas);
                break;
            case rect:
                drawPicture(canvas);
                drawHand(canvas);
                drawMagnifier(canvas);
                drawOverlay(canvas);
                break;
            default:
                break;
        }
	}

	private void drawOverlay(Canvas canvas)
    {
	}

	/**
	 * Example with magnifierSize 318, handlePadding 36 and a touch at (300,500): win_left=141,
	 * win_top=500-354=146, verticalOffset=-195. The circle centre is at y=305, and page row 500 is
	 * shifted by -195 to land exactly there. The content is moved but not scaled.
	 */
	private void drawMagnifier(Canvas canvas)
    {

		if (touchPoint.x != 0 && touchPoint.y != 0 && touchTarget != TouchTarget.out)
        {
			int win_left = touchPoint.x - (magnifierSize >> 1);
			int win_top = (touchPoint.y - (magnifierHeight+handlePadding+handleBounds.top));
			int verticalOffset = -(magnifierHeight/2+handlePadding);

			// No room above the finger, so the loupe flips below it. The offset becomes positive
			// and still maps the touch row onto the circle centre.
			if (win_top < 0)
            {
				win_top = (touchPoint.y + handleBounds.bottom+handlePadding);
				verticalOffset = magnifierHeight/2+handlePadding+handleBounds.bottom ;
			}
			
			// Clamps the loupe horizontally into [0, viewWidth-magnifierSize]. The content itself
			// is not shifted in x, so near an edge the touch point is off-centre.
			int magLeft = win_left < 0 ? 0 : (win_left+magnifierSize>viewWidth ? viewWidth-magnifierSize : win_left);

			canvas.save();
			Path clipPath = new Path();
			clipPath.addCircle(magLeft + magnifierSize/2, win_top + magnifierHeight/2, magnifierSize/2, Path.Direction.CCW);

			canvas.clipPath(clipPath, Region.Op.INTERSECT);
			canvas.translate(0, verticalOffset);

			// The page is redrawn inside the circular clip, using the vertical shift set up above.
			drawPageContent(canvas);
			canvas.restore();

            canvas.save();
            // Repeats the same horizontal clamp so the nine-patch frame and the indicator sit
            // exactly over the clipped circle. They are drawn in local coordinates
            // 0..magnifierSize.
            int indicatorLeft = touchPoint.x - (magnifierSize>>1);
            int canvasLeft = indicatorLeft + magnifierSize > viewWidth ? (viewWidth - magnifierSize) : (indicatorLeft >= 0 ? indicatorLeft : 0);
            canvas.translate(canvasLeft,win_top);
			RectF magnifierRect = new RectF(0,0,magnifierSize,magnifierHeight);
			NinePatch ninePatch = new NinePatch(magnifier,magnifier.getNinePatchChunk(),null);
			ninePatch.draw(canvas,magnifierRect);

            drawTurnIndicator(canvas);
            canvas.restore();
		}
		
	}

    private void drawTurnIndicator(Canvas canvas)
    {
        // Timeline: with no turn yet, the indicator fades in over 0–300 ms and fills over 300–800
        // ms. After one turn it stays hidden for 300 ms, then follows the same timeline shifted by
        // 300 ms. At |pageTurnCount| of 2 or more it is hidden.
        if (!disabled && inHandle && turnActive)
        {
            long pressTime = System.currentTimeMillis() - pressStartTime;
            if (!(Math.abs(pageTurnCount) == 0 || (Math.abs(pageTurnCount) < 2 && pressTime - fastTurnDelay > 0))){
                return;
            }

            if (Math.abs(pageTurnCount) < 2 && Math.abs(pageTurnCount) != 0){
                pressTime = pressTime - fastTurnDelay;
            }
            // Square of side handleSize centred in the loupe; the ball is drawn inside it.
            RectF ovalTop = new RectF((magnifierSize - handleSize) >> 1, (magnifierSize - handleSize) >> 1, (magnifierSize + handleSize) >> 1, (magnifierSize + handleSize) >> 1);
            float ratio = 0.0f;
            float curAngle = 0.0f;
            if (pressTime <= fastTurnDelay){
                ratio = (pressTime*1.0f)/fastTurnDelay;
                if (ratio > 1.0f){
                    ratio = 1.0f;
                }
                bitmapPaint.setAlpha((int)(255*ratio));
                highlightPaint.setAlpha((int)(255*ratio));
                turnPagePaint.setAlpha((int)(255*ratio));
                // 淡入阶段进度为零
                ratio = 0.0f;
            }else{
                bitmapPaint.setAlpha(255);
                highlightPaint.setAlpha(255);
                turnPagePaint.setAlpha(255);
            }

            if (pressTime > fastTurnDelay){
                ratio = ((pressTime - fastTurnDelay)*1.0f)/(turnDelay - fastTurnDelay);
                if (ratio > 1.0f){
                    ratio = 1.0f;
                }
            }

            // offset goes from +radius to -radius as ratio goes from 0 to 1, and acos turns it
            // into a half-angle from 0° to 180°. Example: ratio 0.5 gives offset 0 and curAngle
            // 90.
            float radius = handleSize / 2.0f;
            float offset = radius - handleSize*ratio;
            curAngle = (float) (Math.acos(offset / radius) * 180 / Math.PI);
            float drawAngle = 360 - 2 * curAngle;

            // 渐变小球
            canvas.drawArc(ovalTop,curAngle + 90,drawAngle,false,highlightPaint);

            // 绘制进度条
            if (ratio >=0){
                canvas.save();
                canvas.rotate(180,magnifierSize/2,magnifierSize/2);
                canvas.drawArc(ovalTop,270 - curAngle,2*curAngle,false,handlePaint);
                canvas.restore();
            }

            Bitmap sideBitmap = nextSide ? nextPageIcon : prevPageIcon;
            canvas.drawBitmap(sideBitmap,(magnifierSize - sideBitmap.getWidth())/2,(magnifierSize - sideBitmap.getHeight())/2,bitmapPaint);

            // The corner radius is larger than half the square's side, so the outline is drawn as
            // a circle around the ball.
            canvas.drawRoundRect(ovalTop,magnifierSize/2,magnifierSize/2,turnPagePaint);

        }
    }

    /**
     * Composes the background bitmap, the text bitmap and the selection picture at the origin. The
     * loupe uses it as its content.
     */
    private void drawPageContent(Canvas canvas){
		
		Bitmap bgBitmap = reader.getBgBitmap();
		Bitmap fontBitmap = reader.getFontBitmap();

		if (bgBitmap != null && !bgBitmap.isRecycled())
        {
			canvas.drawBitmap(bgBitmap, 0, 0, null);
		}
		if (fontBitmap != null && !fontBitmap.isRecycled())
        {
			canvas.drawBitmap(fontBitmap, 0, 0, null);
		}
		highlighter.getPicture().draw(canvas);
	}

	private void drawHand(Canvas canvas)
    {
		// Handles appear only once a selection has been completed or injected through
		// setSelection.
		if (!selectionDone)
			return;
		highlighter.drawHand(canvas);

	}

	private void drawPicture(Canvas canvas)
    {
		highlighter.drawPicture(canvas);

	}

	/**
	 * Each handle box is twice the icon size, centred on its end, and counts only if showFlag
	 * enables that end. Grabbing the start returns hand_top with the end as anchor; grabbing the
	 * end returns hand_bottom with the start as anchor.
	 */
	private TouchTarget hitTest(int x, int y)
    {
		if (selection == null)
			return TouchTarget.out;
		
		startHandleRect.left = selection.mPoint1.x - handleBounds.right;
		startHandleRect.right = selection.mPoint1.x + handleBounds.right;
		startHandleRect.top = selection.mPoint1.y - handleBounds.bottom;
		startHandleRect.bottom = selection.mPoint1.y + handleBounds.bottom;

		endHandleRect.left = selection.mPoint2.x - handleBounds.right;
		endHandleRect.right = selection.mPoint2.x + handleBounds.right;
		endHandleRect.top = selection.mPoint2.y - handleBounds.bottom;
		endHandleRect.bottom = selection.mPoint2.y + handleBounds.bottom;

		// 判断是否在起始区域
		boolean hitStart = false;
		boolean hitEnd = false;
		
		if(startHandleRect.contains(x, y) && (showFlag&1)==1){
			hitStart = true;
		}
		
		if(endHandleRect.contains(x, y) && (showFlag&2)==2){
			hitEnd = true;
		}
		
		// Overlapping boxes: the nearer end is taken. If the touch is closer to mPoint2, mPoint1
		// becomes the anchor and the end is dragged.
		if (hitStart && hitEnd)
        {
			// 比较触摸点到两端的距离
			float dLeft = TwoPointF.getDistanceOf(x, y, selection.mPoint1.x, selection.mPoint1.y);
			float dRight = TwoPointF.getDistanceOf(x, y, selection.mPoint2.x, selection.mPoint2.y);
			if (dLeft > dRight) {
				dragPoint.set(selection.mPoint1.x,selection.mPoint1.y);
				return TouchTarget.hand_bottom;
			} else {
				dragPoint.set(selection.mPoint2.x,selection.mPoint2.y);
				return TouchTarget.hand_top;
			}
			
		} else if(hitStart && !hitEnd){
			dragPoint.set(selection.mPoint2.x,selection.mPoint2.y);
			return TouchTarget.hand_top;
		}else if(!hitStart && hitEnd){
			dragPoint.set(selection.mPoint1.x,selection.mPoint1.y);
			return TouchTarget.hand_bottom;
		}
		
		
		return TouchTarget.out;
	}

	/**
	 * Acts only while touchDown is still false, i.e. before an ACTION_DOWN has set it. It switches
	 * to rect mode and hit-tests at mPoint2, so the first drag normally moves the end with the
	 * start fixed.
	 */
	private void initTouchTarget(){
		if (!touchDown && selection != null)
		{
			highlighter.setSelectMode(HighLighter.SelectMode.rect);
			touchTarget = hitTest((int)selection.mPoint2.x, (int)selection.mPoint2.y);
			touchDown = true;
			selectionDone = true;
		}
	}

	/**
	 * Each tick repaints to animate the indicator. Ticks continue every 10 ms while inHandle is
	 * set and no turn is pending. touchX and touchY are captured when the loop starts and reused
	 * for the highlight after each turn.
	 */
	private void scheduleAutoTurn(final float touchX, final float touchY) {
        turnActive = true;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                invalidate();
                if (nextSide) {
                    if (!reader.hasNextPageThisChap()){
                        turnPending = true;
                        turnActive = false;
                        return;
                    }
                } else {
                    if (!reader.hasPrevPageThisChap()){
                        turnPending = true;
                        turnActive = false;
                        return;
                    }
                }

                // The first turn waits 800 ms. After one turn the wait is 1100 ms, matching the
                // delayed indicator.
                if (inHandle && (System.currentTimeMillis() - pressStartTime) > turnDelay + (Math.abs(pageTurnCount) < 2 && Math.abs(pageTurnCount) != 0 ? fastTurnDelay : 0)){
                    if (turnPage(nextSide,touchX, touchY)){
                        // Clearing inHandle ends this loop, and the next move still inside the
                        // area restarts it through checkTurnArea with a fresh timer.
                        inHandle = false;
                        pressStartTime = System.currentTimeMillis();
                    }else {
                        turnPending = true;
                        turnActive = false;
                    }
                }
                if (inHandle && !turnPending){
                    scheduleAutoTurn(touchX, touchY);
                }
            }
        };
        handler.postDelayed(runnable,10);
	}

	/**
	 * The prev area is checked first. Entering an area starts the timer and loop only once;
	 * staying inside just refreshes the side. Leaving both areas clears inHandle and turnPending
	 * so a later entry can start again.
	 */
	private void checkTurnArea(float x, float y){

		if (prevArea != null && prevArea.contains(x, y) && !disabled){
		    if (!inHandle){
                pressStartTime = System.currentTimeMillis();
                scheduleAutoTurn(x, y);
            }
            inHandle = true;
			nextSide = false;
		}else if (nextArea != null && nextArea.contains(x, y) && !disabled){
		    if (!inHandle){
                pressStartTime = System.currentTimeMillis();
                scheduleAutoTurn(x, y);
            }
            inHandle = true;
			nextSide = true;
		}else{
			inHandle = false;
			turnPending = false;
		}
	}

	/**
	 * Outcomes: a touch that grabbed nothing sends 2001 with the mode ordinal. A tap in line mode
	 * switches to rect, highlights at the touch point and sends 2000. Rect mode sends 2000. A
	 * moved line drag with no completed selection sends 2001. A moved line drag with selectionDone
	 * set sends nothing.
	 */
	private void finishSelection() {
		if (highlighter == null)
			return;
		
		HighLighter.SelectMode selectMode = highlighter.getSelectMode();
		if (touchTarget == TouchTarget.out) {
			Message msg = handler.obtainMessage();
			msg.what = 2001;
            msg.arg1 = selectMode.ordinal();
			handler.sendMessage(msg);
		} else if (!moved && selectMode == HighLighter.SelectMode.line) {// 点击文字
		    PointF point = highlighter.getTouchPointF();
			highlighter.setSelectMode(HighLighter.SelectMode.rect);
            highlightAt(point.x,point.y);
			sendSelectionMessage();
			selectionDone = true;
		}else if(selectMode == HighLighter.SelectMode.rect){
			sendSelectionMessage();
			selectionDone = true;
		}else if(selectMode == HighLighter.SelectMode.line && selectionDone == false){
			Message msg = handler.obtainMessage();
			msg.what = 2001;
            msg.arg1 = selectMode.ordinal();
			handler.sendMessage(msg);
		}

        // Clearing these stops any running auto-turn loop at its next tick.
        inHandle = false;
        turnPending = false;
	}

	/**
	 * Every target, including out, is checked against the turn areas afterwards.
	 */
	private void onDragSelection(int x, int y, TouchTarget touchTarget){
		
		TwoPointF sel = new TwoPointF();
		HighLighter.SelectMode selectMode = highlighter.getSelectMode();
		switch (touchTarget) {
		case out:
			
			break;
		case line:
			if (selection == null){
				break;
			}
			sel.mPoint1 = highlighter.getTouchPointF();
			sel.mPoint2 = new PointF(x, y);
			// Example with minGap 30 px and topInset 0: a 20 px wiggle does nothing in pointMode.
			// Passing 30 px marks the gesture as moved, and every later move extends the
			// highlight.
			if (!moved && sel.getDistance() > (minGap+topInset)) {
				moved = true;
				handDragging = true;
				highlightSelection(sel, false);
			} else if (!pointMode || moved) {
				handDragging = true;
				highlightSelection(sel, false);
			}

			break;
		case hand_top:
			handDragging = true;
			// The anchor is the fixed end from hitTest and the finger is the moving end. The rect
			// flag follows the current select mode.
			sel.mPoint1 = dragPoint;
			sel.mPoint2 = new PointF(x, y);
			
			highlightSelection(sel, selectMode==HighLighter.SelectMode.rect);
			break;
		case hand_bottom:
			handDragging = true;
			sel.mPoint1 = dragPoint;
			sel.mPoint2 = new PointF(x, y);
			highlightSelection(sel, selectMode==HighLighter.SelectMode.rect);
			break;
		default:
			break;
		}
		checkTurnArea(x, y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
    {
		// The view always consumes the touch so it receives the whole gesture.
		handleTouchEvent(event);
		super.onTouchEvent(event);
		return true;
	}

	private void handleTouchEvent(MotionEvent event) {
		  int x = (int) event.getX();
		  int y = (int) event.getY();

          // Obtained once on first touch and fed every event afterwards.
          if (velocityTracker == null){
              velocityTracker = VelocityTracker.obtain();
          }
          velocityTracker.addMovement(event);
          
		  int action = event.getAction() & MotionEvent.ACTION_MASK;
		    final int pointerCount = event.getPointerCount();

           switch (action)
           {
               //      只有第一个点按下时走这里
               case MotionEvent.ACTION_DOWN:
                   // Sent before hit-testing on every first finger down.
                   handler.sendEmptyMessage(2003);
                   // check selection target
                   touchTarget = hitTest(x, y);
                   touchDown = true;
                   break;
               //            当前所有手指抬起，走这里
               case MotionEvent.ACTION_CANCEL:
               case MotionEvent.ACTION_UP:
                   LOG.E("LOG","ACTION_UP:"+event.getActionIndex());
                   touchPoint.x = 0;
                   touchPoint.y = 0;
                   active = false;
                   finishSelection();
                   invalidate();
                   // multiPointer is cleared only when at most one pointer is reported on release.
                   if (pointerCount <= 1)
                   {
                       multiPointer = false;
                       LOG.E("LOG","not multiPointer");
                   }

                   handDragging = false;
                   inHandle = false;

                   break;
               case MotionEvent.ACTION_MOVE:
                   initTouchTarget();
                   touchPoint.x = x;
                   // Example with an icon height of 60: dragging hand_top puts the loupe 30 px
                   // below the finger, and any other target puts it 30 px above.
                   if (y < maxTouchY && y > handleHeight){
                       if (TouchTarget.hand_top == touchTarget) {
                           touchPoint.y = y + (handleBounds.bottom >> 1);
                       } else {
                           touchPoint.y = y - (handleBounds.bottom >> 1);
                       }
                   }

                   onDragSelection(x, y, touchTarget);

                   invalidate();
                   break;
           }
	}

    /**
     * Example for next turns: 0→1 returns true; 1→2 returns false and shows the limit toast; a
     * third call changes nothing and still returns false. showFlag becomes 2 (or 1 for prev), so
     * later drags move only one end through highlightTo.
     */
    private boolean turnPage(boolean turnNext,float touchX,float touchY){
        cancelPendingMessages();

        HighLighter.SelectMode selectMode = highlighter.getSelectMode();

        if (turnNext){
            int show = showFlag;
            if (pageTurnCount < maxTurnCount){
                showFlag = 2;
                // The highlight is extended to the touch point only if the reader actually moved
                // to the next page. The count rises either way.
                if (reader.onHighlightNextPage()){
                    reader.highlightTo(touchX,touchY,selectMode == HighLighter.SelectMode.rect);
                }
                pageTurnCount++;
            }
        }else{
            int show = showFlag;
            if (pageTurnCount > -maxTurnCount){
                showFlag = 1;
                if (reader.onHighlightPrevPage()){
                    reader.highlightTo(touchX,touchY,selectMode == HighLighter.SelectMode.rect);
                }
                pageTurnCount--;
            }
        }
        if (Math.abs(pageTurnCount) < maxTurnCount){
            return true;
        }else{
            APP.showToast("选择内容达到限制");
        }

        return false;
    }

    /**
     * 点划线
     * @param x
     * @param y
     */
    private boolean highlightPoint(float x, float y){
        cancelPendingMessages();
        return reader.highlightPoint(x, y);
    }


    /**
     * 划线
     * @param sel
     */
    private boolean highlightSelection(TwoPointF sel, boolean rectSelectMode){
        cancelPendingMessages();
        boolean ret = false;
		// Values 1 or 2 extend from the current selection to the finger. Value 3 rebuilds the
		// selection from both points. Any other value leaves it unchanged and returns false.
		switch(showFlag){
		case 0x01:
		case 0x02:
			ret = reader.highlightTo(sel.mPoint2.x, sel.mPoint2.y,rectSelectMode);
			break;
		case 0x03:
			ret = reader.highlightRect(sel.mPoint1.x, sel.mPoint1.y, sel.mPoint2.x, sel.mPoint2.y,rectSelectMode);
			break;
		}
        return ret;
    }

    /**
     * 划段
     * @param x
     * @param y
     */
    private boolean highlightSection(float x, float y){
        cancelPendingMessages();
        return reader.highlightSect(x, y);
    }

    /**
     * pointMode is true after init, so the section path runs only if pointMode is changed later.
     */
    private void highlightAt(float x, float y)
	{
        if (!pointMode)
        {
            highlightSection(x, y);
        }
        else
        {
            highlightPoint(x, y);
        }
    }

    private void sendSelectionMessage()
	{
        Message msg = handler.obtainMessage();

        msg.what = 2000;
        // Prefers the injected selection, falls back to the highlighter's points, and sends a null
        // obj when neither exists.
        if (selection != null)
		{
            msg.obj = selection;
        }
		else if (highlighter != null)
		{
            msg.obj = highlighter.getTwoPointF();
        }
		handler.sendMessage(msg);
	}


    /**
     * Every reader highlight call runs this first, removing queued 7007 messages; it is a no-op
     * without a handler.
     */
    private void cancelPendingMessages(){
        if (handler != null){
            handler.removeMessages(7007);
        }
    }


	/**
	 * out: nothing grabbed. line: free drag from the highlighter's touch point. hand_top: the
	 * start moves with the end fixed. hand_bottom: the end moves with the start fixed.
	 */
	public enum TouchTarget {out,line,hand_top,hand_bottom}
}
