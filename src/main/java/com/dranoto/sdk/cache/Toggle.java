/*
 * Holds an enabled flag that subclasses set through setEnabled.
 */
package com.dranoto.sdk.cache;

public class Toggle {

	private boolean enabled;

	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
