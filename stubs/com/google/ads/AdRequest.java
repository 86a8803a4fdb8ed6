/*
 * Stand-in for the ad SDK's request: the ad service is not rebuilt here. It only records what
 * the app asks for.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	private final Set<String> testDevices = new HashSet<String>();
	private boolean testing;

	public AdRequest addTestDevice(String device) {
		testDevices.add(device);
		return this;
	}

	public AdRequest setTesting(boolean testing) {
		this.testing = testing;
		return this;
	}
}
