/*
 * Checks that GooglePlayGamesWrapper.initialize logs through Logger under tag UE and hands the
 * context it was given to PlayGamesSdk.initialize.
 */
package com.evrivel.unreal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.games.PlayGamesSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesWrapperTest {

	@Test
	public void initializeLogsAndHandsTheContextToPlayGames() {
		Context context = RuntimeEnvironment.getApplication();
		GooglePlayGamesWrapper.initialize(context);
		assertTrue(ShadowLog.getLogsForTag("UE").stream().anyMatch(l -> l.msg.equals("GooglePlayGamesWrapper: Initializing")));
		// The stub has no getter, so its private static field is read by reflection; the very same
		// context object must have arrived.
		assertSame(context, ReflectionHelpers.getStaticField(PlayGamesSdk.class, "context"));
	}
}
