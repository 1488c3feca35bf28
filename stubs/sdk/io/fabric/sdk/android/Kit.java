package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (io.fabric.sdk.android, not served by the registry): the supertype of
 * what Fabric.Builder.kits() takes. A kit is started by Fabric.with().
 */
public abstract class Kit {
	protected void onStart() {
	}
}
