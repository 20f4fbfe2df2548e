package com.telvinix.flurry;

import android.content.Context;

import java.util.List;

// SKELETON: to be written for real (issue 3)
public class Connector {
	public Connector(Context context) { }
	public List<FlurryReward> getRewards(String apiAccessCode, String apiKey, String udid) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
