/*
 * Checks SessionManager and ProfileManager against a StandInServer on which setUp has already
 * registered an anonymous session. Registration alone gives user and device ids without a login,
 * while signUp and signIn by email log the user in. A profile update goes through the server and
 * returns the stored fields. Outcome is both an AuthCallback and a ProfileCallback, and its await
 * clears the result, so one instance serves several calls in a row.
 */
package com.pelverix.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelverix.android.StandIn;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.util.DateFormatter;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	private StandInServer server;

	/** Records the outcome of an AuthCallback or a ProfileCallback. */
	static final class Outcome implements SessionManager.AuthCallback, ProfileManager.ProfileCallback
	{
		/**
		 * Holds "ok", "failed: " plus a message from AuthCallback, or plain "failed" from
		 * ProfileCallback's onFailure with no arguments.
		 */
		final AtomicReference<String> result = new AtomicReference<String>();

		@Override
		public void onSuccess()
		{
			result.set("ok");
		}

		@Override
		public void onFailure(String message)
		{
			result.set("failed: " + message);
		}

		@Override
		public void onFailure()
		{
			result.set("failed");
		}

		String await() throws InterruptedException
		{
			assertTrue("no callback", StandIn.await(() -> result.get() != null));
			// Resetting to null makes the next await wait for a new callback instead of returning
			// the old result.
			return result.getAndSet(null);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		server = StandIn.start();
		// ProfileManager is set up before the session is registered.
		ProfileManager.init();
		StandIn.registerSession();
	}

	@Test
	public void registrationGivesASessionThatLaterCallsCarry() throws Exception
	{
		final String userId = ClientConfig.getInstance().getUserId();
		assertNotNull(ClientConfig.getInstance().getDeviceId());
		// The registered session alone does not count as logged in; only signUp or signIn makes
		// isLoggedIn true.
		assertFalse(SessionManager.isLoggedIn());

		final Outcome outcome = new Outcome();
		// The profile fetch carries the registered session, so the profile it returns belongs to
		// that user id.
		ProfileManager.getInstance().refresh(false, outcome);
		assertEquals("ok", outcome.await());
		assertEquals(userId, ProfileManager.getInstance().getCurrentProfile().profileData.userId);
	}

	@Test
	public void signUpThenSignInWithTheSameEmail() throws Exception
	{
		final SessionManager session = SessionManager.getInstance();
		final Outcome outcome = new Outcome();
		session.signUp("ann@example.com", "secret", outcome);
		assertEquals("ok", outcome.await());
		assertTrue(SessionManager.isLoggedIn());
		final String userId = ClientConfig.getInstance().getUserId();

		session.signOut();
		// Polls until the session is inactive before checking the login state.
		assertTrue(StandIn.await(() -> !session.isActive()));
		assertFalse(SessionManager.isLoggedIn());

		session.signIn("ann@example.com", "wrong", outcome);
		// A wrong password reports the server's message, and the user stays logged out until the
		// correct sign-in.
		assertEquals("failed: Wrong email or password", outcome.await());
		session.signIn("ann@example.com", "secret", outcome);
		assertEquals("ok", outcome.await());
		assertTrue(SessionManager.isLoggedIn());
		// Signing in again resumes the same user id that signUp created.
		assertEquals(userId, ClientConfig.getInstance().getUserId());
	}

	@Test
	public void updatedProfileComesBackFromUserMe() throws Exception
	{
		final Outcome outcome = new Outcome();
		ProfileManager.getInstance().refresh(false, outcome);
		assertEquals("ok", outcome.await());
		final NPUserProfile.ProfileData data = ProfileManager.getInstance().getCurrentProfile().profileData;
		data.name = "Ann";
		// The birthday is parsed here and formatted back below, so the date must survive the round
		// trip unchanged.
		data.birthday = DateFormatter.parse("1990-05-17");
		data.gender = NPUserProfile.NPUserGender.FEMALE;
		final File picture = File.createTempFile("avatar", ".jpg");
		// A three-byte picture; the server must store exactly 3 bytes as the custom avatar.
		Files.write(picture.toPath(), new byte[] {1, 2, 3});

		final AtomicReference<NPUserProfile.ProfileData> updated = new AtomicReference<NPUserProfile.ProfileData>();
		ProfileManager.getInstance().updateProfile(data, picture, null, new ProfileManager.UpdateCallback()
		{
			@Override
			public void onSuccess(NPUserProfile.ProfileData profile)
			{
				updated.set(profile);
			}

			@Override
			public void onFailure()
			{
			}
		});
		assertTrue(StandIn.await(() -> updated.get() != null));
		assertEquals("Ann", updated.get().name);
		assertEquals("1990-05-17", DateFormatter.format(updated.get().birthday));
		assertEquals(NPUserProfile.NPUserGender.FEMALE, updated.get().gender);
		assertEquals(3, server.state.profiles.get(data.userId).customAvatar.length);
		// The returned image URL must match the one the server now holds for the user.
		assertEquals(server.state.users.get(data.userId).imageUrl, updated.get().imageUrl);
	}
}
