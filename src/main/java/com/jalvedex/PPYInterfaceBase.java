package com.jalvedex;

import android.content.Context;
import android.content.Intent;

import com.jalvedex.si.ReflectionUtils;

/**
 * Default no-op implementation. At class load it is replaced by com.jalvedex.PPYInterface when that
 * subclass exists, and callers always go through getInstance.
 */
public class PPYInterfaceBase implements PPYKeepClass{
	private static PPYInterfaceBase instance = (PPYInterfaceBase) ReflectionUtils.newSubClassInstance("com.jalvedex.PPYInterface", "com.jalvedex.PPYInterfaceBase");
	
	public static PPYInterfaceBase getInstance() {
		return instance;
	}
	
	public boolean gameOnback() {
		return false;
	}
	public boolean isGameOn() {
		return false;
	}
	
	public void makesurePapayaInit() {
	}
	public void notifyCanvasActivityConnectionLost() {
	}
	public void quitPotpActivity() {
	}
	public void resumeGame() {
	}
	public void sendAppia(Context context, Intent intent) {
	}
	public void sendThirdReceive(Context context, Intent intent) {
	}
	public void tryHideCheckin(Context context) {
	}
}
