package com.torbedor.iReader.JNI.controler;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.torbedor.iReader.JNI.UICore;

/**
 * The view the engine shows the book's pages in. It draws whatever page the engine has current;
 * the engine invalidates it when that changes.
 */
public class MainView extends View {

	public UICore mCore;

	public MainView(Context context, UICore core) {
		super(context);
		mCore = core;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mCore.drawPage(canvas);
	}
}
