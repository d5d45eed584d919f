/*
 * EOSSDK.loginState holds it; a failed LaunchURL leaves it at NONE.
 */
package com.evrivel.mobile.eossdk;

/**
 * Where the login that LaunchURL started stands; cancel and complete are reported only while it is
 * IN_PROGRESS.
 */
enum LoginState {
	NONE,
	IN_PROGRESS,
	CANCELED,
	COMPLETED
}
