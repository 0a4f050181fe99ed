package com.torbedor.iReader.JNI.ui;

/**
 * Key and touch codes handed to the reading engine. The engine reads them by ordinal, so the
 * order of each enum is its code.
 */
public class JNIEnum {

	public enum KeyAction {
		KeyAction_Unknow, KeyAction_Down, KeyAction_Up
	}

	public enum KeyCode {
		KeyCode_Unknow, Keycode_Back, KeyCode_Menu, KeyCode_Search, KeyCode_Volume_Up, KeyCode_Volume_Down
	}

	public enum TouchAction {
		TouchAction_Unknow, TouchAction_Down, TouchAction_Up, TouchAction_Move
	}
}
