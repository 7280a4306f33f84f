package com.evvobex.common;

import com.squareup.otto.Bus;

/**
 * Holds the one Otto bus the app posts its API results on.
 */
public final class BusProvider {
	private static final Bus BUS = new Bus();

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}
}
