package com.prirovio.launcher.core;

import com.prirovio.core.Platform;
import com.prirovio.launcher.core.internal.Mobile;

import java.util.ArrayList;
import java.util.List;

/** The registry of connected devices. */
public class LauncherCore {

	private static final List<Mobile> fMobiles = new ArrayList<>();

	/** A copy, so callers may add and remove while they walk it. */
	public static synchronized List<Mobile> getMobileList() {
		return new ArrayList<>(fMobiles);
	}

	public static synchronized void addMobile(Mobile mobile) {
		fMobiles.add(mobile);
	}

	public static synchronized void removeMobile(String uuid, Platform platform) {
		fMobiles.removeIf(m -> m.getPlatform() == platform && m.getUuid().equals(uuid));
	}
}
