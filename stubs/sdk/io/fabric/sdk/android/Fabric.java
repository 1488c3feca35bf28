package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (io.fabric.sdk.android, not served by the registry): Fabric.with() starts
 * the kits that its Builder was given. Only the members that the game's glue calls.
 */
public class Fabric {
	private final Kit[] kits;

	Fabric(Kit[] kits) {
		this.kits = kits;
	}

	public static Fabric with(Fabric fabric) {
		for (Kit kit : fabric.kits)
			kit.onStart();
		return fabric;
	}

	public static class Builder {
		private Kit[] kits = new Kit[0];

		public Builder(Context context) {
			if (context == null)
				throw new IllegalArgumentException("Context must not be null.");
		}

		public Builder kits(Kit... kits) {
			this.kits = kits;
			return this;
		}

		public Fabric build() {
			return new Fabric(kits);
		}
	}
}
