/*
 * Builds a horizontal row of weighted buttons, each an inflated frame tagged with its Aliquot,
 * under an optional subject line that shows a title and a value. One of the build methods must run
 * first, because it creates body. Every lookup and enable or disable method walks body's children
 * and matches them by the tag's mAliquotId. Each frame holds the label TextView at child 0 and a
 * tip TextView at child 1, which buildChild fills. Clicks on a frame pass the view and its Aliquot
 * to mListenerAliquot, and long clicks go to mLongClickListener, which subclasses may set.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.listener.ListenerAliquot;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/** 多个等分按钮*/
public class Line_Aliquots extends ABSPluginView {
	public Line_Aliquots(Context context) {
		this(context, null);
	}

	public Line_Aliquots(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Horizontal margin in pixels, used only by the single-Aliquot build and applied to the label
	 * inside the frame; zero leaves the layout's own margins.
	 */
	public int space;
	/**
	 * Gates disableAliquot and disableAliquot_EX: while false, which init sets, neither of them
	 * changes any button's enabled state.
	 */
	public boolean disabled;
	public LinearLayout body;
	/**
	 * Read only by buildSubject, so setGoneValue must run before a build to hide the value text.
	 */
	public boolean valueGone;
	public TextView valueView;
	public String subjectText;
	public TextView subjectView;
	public OnLongClickListener mLongClickListener;
	public ListenerAliquot mListenerAliquot;
	/**
	 * One listener shared by every button; each frame's tag is set before this listener is
	 * attached, so the cast finds its Aliquot. Clicks are dropped while no ListenerAliquot is set.
	 */
	public OnClickListener aliquotClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListenerAliquot != null) {
				mListenerAliquot.onAliquot(v, (Aliquot) v.getTag());
			}
		}
	};

	@Override
	public void init(Context context, AttributeSet attrs, int defStyle) {
		super.init(context, attrs, defStyle);
		// Colors and subject text are overwritten only when the attribute is present, so a missing
		// one keeps its existing value; a color of 0 later means leave the text color unchanged.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.plugin_attr);
		if (a.hasValue(R.styleable.plugin_attr_paSubjectColor)) {
			mSubjectColor = a.getColor(R.styleable.plugin_attr_paSubjectColor, 0);
		}
		if (a.hasValue(R.styleable.plugin_attr_paValueColor)) {
			mValueColor = a.getColor(R.styleable.plugin_attr_paValueColor, 0);
		}
		if (a.hasValue(R.styleable.plugin_attr_paSubject)) {
			subjectText = a.getString(R.styleable.plugin_attr_paSubject);
		}
		a.recycle();
		setDisable(false);
	}

	/** 隐藏指定项的提示 */
	public void disableVisibility_New(int aliquotId) {
		// Child 1 of each frame is the tip TextView; only the first frame with a matching id is
		// changed, and an unknown id changes nothing.
		int size = body.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout frameLayout = (FrameLayout) body.getChildAt(i);
			Aliquot aliquot = (Aliquot) frameLayout.getTag();
			if (aliquot.mAliquotId == aliquotId) {
				frameLayout.getChildAt(1).setVisibility(View.GONE);
				break;
			}
		}
	}

	/** 显示指定项的提示 */
	public void enableVisibility_New(int aliquotId) {
		int size = body.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout frameLayout = (FrameLayout) body.getChildAt(i);
			Aliquot aliquot = (Aliquot) frameLayout.getTag();
			if (aliquot.mAliquotId == aliquotId) {
				frameLayout.getChildAt(1).setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	

	/**只启用指定项,其余禁用*/
	public void enableAliquot_EX(int aliquotId) {
		int size = body.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout frameLayout = (FrameLayout) body.getChildAt(i);
			Aliquot aliquot = (Aliquot) frameLayout.getTag();
			// Every frame is visited: the match is enabled and all others disabled, e.g. ids 1, 2,
			// 3 with aliquotId 2 leaves only button 2 clickable. The isEnabled check skips
			// redundant setEnabled calls.
			boolean enabled = (aliquot.mAliquotId == aliquotId);
			if (frameLayout.isEnabled() != enabled) {
				frameLayout.setEnabled(enabled);
			}
		}
	}

	/**
	 * Enables only the first matching frame and leaves every other frame as it is.
	 */
	public void enableAliquot(int aliquotId) {
		int size = body.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout frameLayout = (FrameLayout) body.getChildAt(i);
			Aliquot aliquot = (Aliquot) frameLayout.getTag();
			if (aliquot.mAliquotId == aliquotId) {
				frameLayout.setEnabled(true);
				break;
			}
		}
	}
	
	/**
	 * 恢复所有项
	 */
	public void enableAliquot_ALL() {
		int size = body.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout frameLayout = (FrameLayout) body.getChildAt(i);
			if(!frameLayout.isEnabled()){
				frameLayout.setEnabled(true);
			}
		}
	}

	/**
	 * Does nothing unless setDisable(true) was called; otherwise it disables the first frame whose
	 * id matches.
	 */
	public void disableAliquot(int aliquotId) {
		int size = body.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout frameLayout = (FrameLayout) body.getChildAt(i);
			Aliquot aliquot = (Aliquot) frameLayout.getTag();
			if (aliquot.mAliquotId == aliquotId && disabled) {
				frameLayout.setEnabled(false);
				break;
			}
		}
	}
	public void disableAliquot_EX(int aliquotId) {
		int size = body.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout frameLayout = (FrameLayout) body.getChildAt(i);
			Aliquot aliquot = (Aliquot) frameLayout.getTag();
			// Inverse of enableAliquot_EX: the matching frame is disabled and every other frame is
			// enabled, but only while disabled is true.
			boolean disable = (aliquot.mAliquotId != aliquotId);
			if (frameLayout.isEnabled() != disable && disabled) {
				frameLayout.setEnabled(disable);
			}
		}
	}

	public void setDisable(boolean disabled) {
		this.disabled = disabled;
	}

	public void setGoneValue() {
		valueGone = true;
	}

	private void buildSubject() {
		// Inflated with a null parent, so the layout's root layout attributes are not applied; the
		// params below supply width, gravity and the 10dp vertical margins.
		LinearLayout subjectBody = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_default_box_subject, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		subjectBody.setOrientation(HORIZONTAL);
		subjectView = (TextView) subjectBody.findViewById(R.id._plugin_subject);
		valueView = (TextView) subjectBody.findViewById(R.id._plugin_subject_value);
		params.topMargin = dpToPx(10);
		params.bottomMargin = dpToPx(10);
		subjectView.setText(subjectText);
		if (valueGone) {
			valueView.setVisibility(View.GONE);
		}
		addView(subjectBody, params);
		// A subject color tints both texts, and a value color, applied after it, overrides it on
		// the value text only; with both set, the title takes the subject color and the value
		// takes the value color.
		if (mSubjectColor != 0) {
			subjectView.setTextColor(mSubjectColor);
			valueView.setTextColor(mSubjectColor);
		}
		if (mValueColor != 0) {
			valueView.setTextColor(mValueColor);
		}
	}

	public void buildChild(FrameLayout frameLayout) {
		Aliquot aliquot = (Aliquot) (frameLayout.getTag());
		// Relies on the frame layout's child order: 0 is the label and 1 is the tip.
		TextView tvData = (TextView) frameLayout.getChildAt(0);
		TextView tvTip = (TextView) frameLayout.getChildAt(1);

		tvData.setText(aliquot.mContent);

		// A size of -1 and a color of 0 act as not set, so the label keeps the size and color from
		// the inflated layout.
		if (aliquot.mTextSize != -1) {
			tvData.setTextSize(aliquot.mTextSize);
		}

		if (aliquot.mAliquotColor != 0) {
			tvData.setTextColor(aliquot.mAliquotColor);
		}

		applyRightDrawable(tvData, aliquot);

		/**底部提示文字*/
		if (!TextUtils.isEmpty(aliquot.mTipContent)) {
			tvTip.setVisibility(View.VISIBLE);
			tvTip.setText(aliquot.mTipContent);
		}

		/**底部提示背景*/
		if (aliquot.mTipBackgroundId != 0) {
			tvTip.setVisibility(View.VISIBLE);
			tvTip.setBackgroundResource(aliquot.mTipBackgroundId);
		}

		// Set unconditionally, so an mBackgroundId of 0 removes any background the inflated layout
		// gave the frame.
		frameLayout.setBackgroundResource(aliquot.mBackgroundId);
		frameLayout.setOnClickListener(aliquotClickListener);
		// mLongClickListener may be null, which leaves the frame without a long-click action.
		frameLayout.setOnLongClickListener(mLongClickListener);
	}

	/**需要设置右侧Drawable*/
	@SuppressLint("RtlHardcoded")
	private void applyRightDrawable(TextView tvData, Aliquot aliquot) {
		int drawable = aliquot.mSrcRightDrawableId;
		if (drawable != 0) {
			Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), drawable);
			Drawable d = new BitmapDrawable(bitmap);
			// setCompoundDrawables draws only drawables that have bounds, so the bitmap's own size
			// is used as the bounds.
			d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// mGravity picks the side of the label for the image. Any other value, such as CENTER,
			// uses the resource as the label's background instead, and the loaded bitmap goes
			// unused.
			switch (aliquot.mGravity) {
			case Gravity.LEFT: {
				tvData.setCompoundDrawables(d, null, null, null);
			}
				break;
			case Gravity.TOP: {
				tvData.setCompoundDrawables(null, d, null, null);
			}
				break;
			case Gravity.RIGHT: {
				tvData.setCompoundDrawables(null, null, d, null);
			}
				break;
			case Gravity.BOTTOM: {
				tvData.setCompoundDrawables(null, null, null, d);
			}
				break;
			default:
				tvData.setBackgroundResource(drawable);
				break;
			}

		}
	}

	
	/**加入文字*/
	public void build(Aliquot aliquot, boolean rightObj, int layout_gravity) {
		// A null Aliquot builds nothing and leaves body unchanged.
		if (aliquot == null) {
			return;
		}

		setOrientation(VERTICAL);
		if (!TextUtils.isEmpty(subjectText)) {
			/**主题*/
			buildSubject();
		}

		// Each build appends a new subject and body to this view, so calling build twice stacks
		// two rows while body points only at the newest one.
		body = new LinearLayout(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		addView(body, params);

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.weight = 1;
		params1.gravity = layout_gravity;

		FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);

		frameLayout.setTag(aliquot);
		body.addView(frameLayout, params1);
		TextView textView = ((TextView) frameLayout.getChildAt(0));
		// space and layout_gravity are applied to the label only when space is non-zero; with
		// space 0 the label keeps the layout's own gravity too.
		if (space != 0) {
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) textView.getLayoutParams();
			layout.leftMargin = layout.rightMargin = space;
			layout.gravity = layout_gravity;
		}
		// rightObj shows only the image, as the label's background, and skips buildChild, so no
		// text, tip or long-click listener is set.
		if (rightObj) {
			textView.setBackgroundResource(aliquot.mSrcRightDrawableId);
			frameLayout.setBackgroundResource(aliquot.mBackgroundId);
			frameLayout.setOnClickListener(aliquotClickListener);
		} else {
			buildChild(frameLayout);
		}
	}
	
	public void build(ArrayList<Aliquot> aliquots, boolean rightObj) {
		// A null list and an empty list both return before anything is added.
		if ((aliquots == null ? 0 : aliquots.size()) <= 0) {
			return;
		}

		setOrientation(VERTICAL);
		if (!TextUtils.isEmpty(subjectText)) {
			/**主题*/
			buildSubject();
		}

		body = new LinearLayout(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(body, params);

		// One params instance is shared by every button, with weight 1 and 5dp side margins, so
		// the row splits its width equally.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.weight = 1;
		params1.gravity = Gravity.CENTER;
		params1.leftMargin = dpToPx(5);
		params1.rightMargin = dpToPx(5);
		for (int i = 0; i < aliquots.size(); i++) {
			Aliquot aliquot = aliquots.get(i);
			FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);

			frameLayout.setTag(aliquot);
			body.addView(frameLayout, params1);
			if (rightObj) {
				frameLayout.getChildAt(0).setBackgroundResource(aliquot.mSrcRightDrawableId);
				frameLayout.setBackgroundResource(aliquot.mBackgroundId);
				frameLayout.setOnClickListener(aliquotClickListener);
			} else {
				buildChild(frameLayout);
			}
		}
	}
	
	public void build(ArrayList<Aliquot> aliquots) {
		int size = aliquots == null ? 0 : aliquots.size();
		if (size <= 0) {
			return;
		}
		setOrientation(VERTICAL);
		if (!TextUtils.isEmpty(subjectText)) {
			/**主题*/
			buildSubject();
		}

		body = new LinearLayout(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(body, params);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		params1.weight = 1;
		params1.gravity = Gravity.CENTER;
		// Set explicitly here; the rightObj build leaves body at LinearLayout's default horizontal
		// orientation.
		body.setOrientation(HORIZONTAL);
		for (int i = 0; i < size; i++) {
			Aliquot aliquot = aliquots.get(i);
			FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);
			frameLayout.setTag(aliquot);
			body.addView(frameLayout, params1);
			// params1 is shared by all buttons, so the 17dp left margin set through it applies to
			// every button of a seek row, not just this one.
			if(this instanceof Line_Aliquots_Seek){
				LayoutParams params2 = (LayoutParams) frameLayout.getLayoutParams();
				params2.leftMargin = Util.dipToPixel(getContext(), 17);
				frameLayout.setLayoutParams(params2);
			}
			buildChild(frameLayout);
		}

	}
	
	
	/**
	 * Weight given to the second button in buildForFont, against weight 1 for the others, so its
	 * share of the row differs from theirs.
	 */
	private static final float BIG_WIDTH_STYLE_AFTER =1.3f;
	public void buildForFont(ArrayList<Aliquot> aliquots) {
		int size = aliquots == null ? 0 : aliquots.size();
		if (size <= 0) {
			return;
		}

		setOrientation(VERTICAL);
		if (!TextUtils.isEmpty(subjectText)) {
			/**主题*/
			buildSubject();
		}

		body = new LinearLayout(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(body, params);

		for (int i = 0; i < size; i++) {
			Aliquot aliquot = aliquots.get(i);
			FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_frame_button, null);

			frameLayout.setTag(aliquot);
			// A new params object for each button, since weights differ: index 1 gets
			// BIG_WIDTH_STYLE_AFTER and all others get 1. With a single item, every weight is 1.
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (i == 1) {
				params1.weight = BIG_WIDTH_STYLE_AFTER;
			}else{
				params1.weight = 1;
			}
			params1.gravity = Gravity.CENTER;
			body.setOrientation(HORIZONTAL);
			body.addView(frameLayout, params1);
			// Re-applies the existing params unchanged; unlike build(list), no extra margin is
			// added here.
			if(this instanceof Line_Aliquots_Seek){
				LayoutParams params2 = (LayoutParams) frameLayout.getLayoutParams();
				frameLayout.setLayoutParams(params2);
			}
			buildChild(frameLayout);
		}

	}
	/**
	 * Returns the first Aliquot whose id matches, or null when none does; body must already exist.
	 */
	public Aliquot getAliquot(int id) {
		int size = body.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout frameLayout = (FrameLayout) body.getChildAt(i);
			Aliquot aliquot = (Aliquot) frameLayout.getTag();
			if (aliquot.mAliquotId == id) {
				return aliquot;
			}
		}
		return null;
	}
	public void setShowValue(String value) {
		// valueView exists only after buildSubject, which needs a non-empty subject, so without a
		// subject the value is dropped.
		if (valueView != null) {
			valueView.setText(value);
		}
	}
	
	public void setListenerAliquot(ListenerAliquot listenerAliquot) {
		mListenerAliquot = listenerAliquot;
	}
	public LinearLayout getBody() {
		return body;
	}
	public void setSpace(int space) {
		this.space = space;
	}


	/**
	 * Empty override, so calls to it have no effect on this view.
	 */
	@Override
	public void setSubjectColor(int subjectColor) {
	}
}
