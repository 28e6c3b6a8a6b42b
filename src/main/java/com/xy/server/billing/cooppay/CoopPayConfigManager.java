package com.xy.server.billing.cooppay;

/**
 * Reload hook for coop-pay settings. No source reads such a setting, so there is nothing to load.
 */
public class CoopPayConfigManager {
	public static CoopPayConfigManager instance;

	public CoopPayConfigManager() {
		instance = this;
	}

	public void checkLoadConfig() {
	}
}
