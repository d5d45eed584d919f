/*
 * Numeric result codes that LaunchURL and PrewarmURL return to native code; changing a number
 * changes what native callers receive.
 */
package com.evrivel.mobile.eossdk;

enum LaunchUrlResult {
	SUCCESS(0),
	INVALID_URL(1),
	RESOLVE_ACTIVITY_EXCEPTION(2),
	ACTIVITY_NOT_FOUND_EXCEPTION(3),
	CUSTOM_TAB_EXCEPTION(4),
	PREWARM_EXCEPTION(5),
	GENERIC_EXCEPTION(6);

	private final int value;
	LaunchUrlResult(int v) {
		this.value = v;
	}
	/**
	 * Returns an int that the long-returning methods widen without change.
	 */
	public int Value() {
		return value;
	}
}
