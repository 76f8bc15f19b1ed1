package com.prirovio.launcher.core.iphone;

/** Status texts; each follows a device name. */
public class Messages {

	public static final String IPhoneLauncher_Connected_PC = " 已连接到电脑";
	public static final String IPhoneLauncher_Existed_PC = " 已从电脑断开";
}
