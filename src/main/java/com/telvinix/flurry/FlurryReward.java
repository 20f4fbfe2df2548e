package com.telvinix.flurry;

// SKELETON: to be written for real (issue 3)
public class FlurryReward {
	public long getInstallTime() { throw new UnsupportedOperationException("TODO"); }
}
