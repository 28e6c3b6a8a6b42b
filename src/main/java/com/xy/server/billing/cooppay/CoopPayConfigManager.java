package com.xy.server.billing.cooppay;

/**
 * Reload hook for coop-pay settings. No coop-pay setting is read, so there is nothing to load.
 */
public class CoopPayConfigManager {
	public static CoopPayConfigManager instance;

	public CoopPayConfigManager() {
		// instance refers to the most recently constructed manager.
		instance = this;
	}

	/**
	 * Has no effect.
	 */
	public void checkLoadConfig() {
	}
}
