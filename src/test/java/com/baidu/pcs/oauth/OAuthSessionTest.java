/*
 * Robolectric tests of the OAuth flow: startAuth has the session launch OAuthActivity from a plain
 * activity and creates it from the captured intent. Tests then inspect the browser intent it
 * starts, or deliver redirect intents through newIntent and check the stored token.
 */
package com.baidu.pcs.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OAuthSessionTest {
	/**
	 * JUnit builds a new instance per test, so each test gets a fresh caller and session.
	 */
	private final Activity caller = Robolectric.setupActivity(Activity.class);
	private final OAuthSession session = new OAuthSession(caller);

	private ActivityController<OAuthActivity> startAuth() {
		session.startAuth("KEY");
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(OAuthActivity.class.getName(), started.getComponent().getClassName());
		// Only create() runs, so any browser intent must come from onCreate.
		return Robolectric.buildActivity(OAuthActivity.class, started).create();
	}

	private static Intent redirect(String fragment) {
		// The values travel in the fragment after '#', under the redirect URI the authorize test
		// expects.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("pcs-KEY://pcs.baidu.com/connect#" + fragment));
	}

	@Test
	public void startAuthOpensAuthorizeUrlInBrowser() {
		Intent browse = shadowOf(startAuth().get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		Uri uri = browse.getData();
		assertEquals("/oauth/2.0/authorize", uri.getPath());
		assertEquals("KEY", uri.getQueryParameter("client_id"));
		assertEquals("token", uri.getQueryParameter("response_type"));
		assertEquals(Arrays.asList("pcs-KEY://pcs.baidu.com/connect"), uri.getQueryParameters("redirect_uri"));
	}

	@Test
	public void redirectWithTokenStoresItAndFinishes() {
		ActivityController<OAuthActivity> controller = startAuth();
		// access_token is not the first pair and contains a dot, so parsing must go by name and
		// keep the value whole.
		controller.newIntent(redirect("expires_in=2592000&access_token=T0K.123&session_secret=s"));
		assertEquals("T0K.123", session.getAccessToken());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void redirectWithoutTokenLeavesItNull() {
		ActivityController<OAuthActivity> controller = startAuth();
		controller.newIntent(redirect("error=access_denied&state="));
		assertNull(session.getAccessToken());
		assertFalse(controller.get().isFinishing());
	}
}
