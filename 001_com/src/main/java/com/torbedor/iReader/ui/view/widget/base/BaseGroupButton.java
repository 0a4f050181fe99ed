/*
 * Provides single-choice behaviour for a row of CompoundButton_EX children held in mLayout. A
 * click runs select, which checks the tapped child and unchecks the rest; the click listener then
 * stores the new index in mCurSelectedId and reports its label, index and value to
 * mChangeListener. currValue resolves the selected value from mItemsValue when set, otherwise from
 * mValueNames, otherwise the bare index. setDefaultByIndex and setDefaultByValue change the
 * checked state and index without notifying the listener. mLayout is read directly by every child
 * loop, so it must be set before any of them run.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.thirdplatform.barcode.widget.ThemeRelativeLayout;

import reader.listener.ViewTextListener;

import java.util.LinkedHashMap;

/**
 * 组合按钮基类 <br>
 */
public abstract class BaseGroupButton extends ThemeRelativeLayout  {
	public static final int MSG_SEEK_ONCLIK = 1;
	/** group存放button布局 */
	public LinearLayout mLayout;
	/** 标题名称 */
	public CharSequence[] mValueNames;
	/** 对应返回值 */
	public Object[] mItemsValue;
	/** 按钮变化监听 */
	public ViewTextListener mChangeListener;
	
	/** 组合button，每次点击更新索引 */
	public View.OnClickListener mCompoundButtonOnClickListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			// select returns -1 when v is not a child of mLayout, and clicking the already
			// selected button changes nothing, so the listener only hears real changes.
			int index = select(v);
			if (0 <= index && index != mCurSelectedId) {
				mCurSelectedId = index;
				// 点击变化
				if (mChangeListener != null) {
					// mValueNames is indexed here without a null check, so a group with a listener
					// needs a label for every button.
					mChangeListener.onTextChange(BaseGroupButton.this, mValueNames[mCurSelectedId], index, currValue());
				}
			}
        }
	};
	/** 当前选择项 */
	public int mCurSelectedId;

	/** button 颜色列表 */
	public LinkedHashMap<Integer, Integer> mColorLinkedHashMap = new LinkedHashMap<Integer, Integer>();

	public BaseGroupButton(Context context) {
		super(context);
	}

	public BaseGroupButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseGroupButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    public void setTheme() {
	}

	/**
	 * 获取当前选中值，若为设置进行默认处理
	 */
	public Object currValue() {
		Object value = null;
		if (mItemsValue != null) {
			// With mItemsValue {10, 20} and index 1 this gives 20; with only mValueNames {"A",
			// "B"} it gives "B"; with neither it gives the Integer 1.
			value = mItemsValue[mCurSelectedId];
		} else {
			if (mValueNames == null) {
				value = mCurSelectedId;
			} else {
				value = mValueNames[mCurSelectedId];
			}
		}
		return value;
	}

	/**
	 * 获取当前选中值，若为设置进行默认处理
	 */
	public Object getCurrValue() {
		return currValue();
	}

	/**
	 * 获取选中状态下的当ui显示值
	 */
	public CharSequence getNameValue(int index) {
		if (mValueNames != null && 0 <= index && index < mValueNames.length)
			return mValueNames[index];
		return null;
	}

	
	/**
	 *描述<br>获取当前选中值的索引index
	 */
	public int getSelectedIndex() {
		return mCurSelectedId;
	}

	/*
	 * 重新绘制子view，重新设置按钮文字
	 */
	public void invalidateChild() {
		try {
			int size = mLayout.getChildCount();
			CompoundButton_EX buttonEx;
			for (int i = 0; i < size; i++) {
				buttonEx = (CompoundButton_EX) mLayout.getChildAt(i);
				// Child i takes label i. A child that is not a CompoundButton_EX, or fewer labels
				// than children, throws into the catch and leaves the later children unchanged.
				buttonEx.setText(mValueNames[i]);
				buttonEx.invalidate();
			}
		} catch(Exception e) {
			LOG.I("LOG", "GroupButtonBase invalidateChild error!!!");
		}
	}

	/**
	 * 描述<br>根据索引进行按钮切换
	 * 
	 * @param index
	 */
	public void setDefaultByIndex(int index) {
		// 默认单选
		mCurSelectedId = -1;
		// An index outside the child range leaves every button unchecked and mCurSelectedId at -1.
		CompoundButton_EX compoundButton = null;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			if (i == index) {
				compoundButton.setChecked(true);
				mCurSelectedId = i;
			} else {
				compoundButton.setChecked(false);
			}
		}
	}

	/**
	 * 描述:选择同value值的按钮样式
	 */
	public void setDefaultByValue(Object value) {
		mCurSelectedId = -1;
		CompoundButton_EX compoundButton = null;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			// The match uses value.equals, so value must be non-null once mItemsValue has entries.
			// Equal values on several children check all of them, and mCurSelectedId keeps the
			// last match.
			if (mItemsValue != null && mItemsValue.length > i) {
				if (value.equals(mItemsValue[i])) {
					compoundButton.setChecked(true);
					mCurSelectedId = i;
					continue;
				}
			}
			compoundButton.setChecked(false);
		}
	}

	/**
	 * 描述<br>更新选中背景背景
	 * @param index
	 * @param resId  背景id
	 */
	public void updateBgByIndex(int index,int resId) {
		CompoundButton_EX compoundButton = null;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			if (i == index) {
				// Only the background changes; the checked state and mCurSelectedId stay as they
				// are.
				compoundButton.setBackgroundResourceId(resId);
			} 
		}
	
	}

	/**
	 * 描述:选择同value值的按钮样式
	 */
	public void updateBgByValue(Object value, int resId) {
		CompoundButton_EX compoundButton = null;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			if (mItemsValue != null && mItemsValue.length > i) {
				// Every child whose item value equals value gets resId, not just the first one.
				if (value.equals(mItemsValue[i])) {
					compoundButton.setBackgroundResourceId(resId);
					continue;
				}
			}
		}
	}

	/**
	 * 描述<br>按钮点击相应
	 * 
	 * @param v
	 * @return 选中按钮的索引，未找到返回-1
	 */
	public int select(View v) {
		CompoundButton_EX compoundButton = null;
		int selectedIndex = -1;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			compoundButton = (CompoundButton_EX) mLayout.getChildAt(i);
			// The match is by reference, so only the exact child view that was clicked counts.
			if (v == compoundButton) {
				compoundButton.setChecked(true);
				selectedIndex = i;
			} else {
				compoundButton.setChecked(false);
			}
		}
		return selectedIndex;
	}

	public void setCompoundChangeListener(ViewTextListener l) {
		this.mChangeListener = l;
	}

	/**
	 * @description 该方法提供外部调用
	 */
	public void show(int selectId){
		
	}
	
	/**
	 * 描述：用户将自己的Item值加入到Color顺序列表中
	 * @param value 自己的Item值
	 * @param index 对应颜色的索引
	 */
	public void put(Integer value, int index){
		// A value that is put again keeps its first position in the LinkedHashMap but takes the
		// new index.
		mColorLinkedHashMap.put(value, index);
	}
	
	public void setItemValue(Object[] itemValue){
		mItemsValue = itemValue;
	}
	
}
