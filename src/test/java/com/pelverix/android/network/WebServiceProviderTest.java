/*
 * Sends WebServiceProvider requests to a StandInServer and checks that each reply reaches the
 * right ResponseCallback method: a parsed success, a failure with a message and a code, or an
 * authorization failure. Recorder keeps whatever arrives in one AtomicReference, and await polls
 * until it is set. The upload test points the API URL at a second server through a system property
 * and restores it in finally, so later tests use setUp's server again.
 */
package com.pelverix.android.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelverix.android.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceProviderTest
{
	/**
	 * The shape replies are parsed into, matched by field name; only these two fields are read.
	 */
	static final class Registration
	{
		String userId;
		String sessionToken;
	}

	/** Records which callback method ran and with what. */
	static final class Recorder extends ResponseCallback
	{
		/**
		 * Holds a Registration, a ResponseParseException, or a "failure …" or "unauthorized …"
		 * string with the message and code joined by spaces.
		 */
		final AtomicReference<Object> result = new AtomicReference<Object>();

		@Override
		public void onSuccess(ApiResponse response)
		{
			try
			{
				// Every success is parsed as a Registration, the upload reply included; a parse
				// error is stored rather than thrown, so await still returns.
				result.set(response.parse(Registration.class));
			}
			catch (ResponseParseException e)
			{
				result.set(e);
			}
		}

		@Override
		public void onFailure(Throwable error, String message, Integer errorCode)
		{
			result.set("failure " + message + " " + errorCode);
		}

		@Override
		public void onAuthorizationFailure(Throwable error, String message, Integer errorCode)
		{
			result.set("unauthorized " + message + " " + errorCode);
		}
	}

	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		server = StandIn.start();
	}

	private Object await(Recorder recorder) throws InterruptedException
	{
		assertTrue("no callback", StandIn.await(() -> recorder.result.get() != null));
		return recorder.result.get();
	}

	@Test
	public void replyReachesOnSuccessParsed() throws Exception
	{
		final Recorder recorder = new Recorder();
		WebServiceProvider.getInstance().registerUser(recorder);

		final Registration reply = (Registration) await(recorder);
		assertNotNull(reply.sessionToken);
		// The token in the reply must match the one the server stored for that user.
		assertEquals(reply.sessionToken, server.state.users.get(reply.userId).sessionToken);
	}

	@Test
	public void errorReplyReachesOnFailureWithMessageAndCode() throws Exception
	{
		final Recorder recorder = new Recorder();
		WebServiceProvider.getInstance().fetchCities(null, "Ber", recorder);
		// A null country with the prefix "Ber" comes back through onFailure with the server's
		// message and code 1100.
		assertEquals("failure A country is required 1100", await(recorder));
	}

	@Test
	public void unauthorizedReachesOnAuthorizationFailure() throws Exception
	{
		final Recorder recorder = new Recorder();
		// No session yet: the launch log needs one.
		WebServiceProvider.getInstance().logLaunch(recorder);
		// A 401 goes to onAuthorizationFailure, not to onFailure.
		assertEquals("unauthorized Not authorized 401", await(recorder));
	}

	@Test
	public void uploadArrivesWithItsFilePart() throws Exception
	{
		final StandInServer uploads = StandInServer.start();
		final AtomicReference<StandInServer.Call> received = new AtomicReference<StandInServer.Call>();
		// The handler only records the call and returns null; the reply must still parse as a
		// Registration, as the assertion below expects.
		uploads.route("stream/post/add", call -> {
			received.set(call);
			return null;
		});
		final File screenshot = File.createTempFile("shot", ".png");
		// The bytes include values above 0x7f, a zero, CR and LF, so any change to the file part
		// while it is sent would show in the comparison.
		final byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff, '\r', '\n'};
		Files.write(screenshot.toPath(), bytes);
		// Set before addPost, so this request goes to the uploads server.
		System.setProperty("pelverix.api.url", uploads.baseUrl());
		try
		{
			final Recorder recorder = new Recorder();
			WebServiceProvider.getInstance().addPost("hello", screenshot, recorder);
			assertTrue(await(recorder) instanceof Registration);
			assertArrayEquals(bytes, received.get().files.get("screenshot"));
			assertEquals("hello", received.get().str("text"));
		}
		finally
		{
			System.setProperty("pelverix.api.url", server.baseUrl());
			uploads.stop();
		}
	}

	@Test
	public void anAdIdGoesOnlyWithItsOwnRequest() throws Exception
	{
		final AtomicReference<JSONObject> sent = new AtomicReference<JSONObject>();
		// The consumer captures the JSON that would be sent; a received id goes under
		// ads.googleAdId.
		new AdIdCallable(WebServiceProvider.getInstance(), null, json -> sent.set(json)).onAdIdReceived("ad-1");
		assertEquals("ad-1", sent.get().getJSONObject("ads").getString("googleAdId"));
		// A new callable with an empty id sends no googleAdId key, so nothing carries over from
		// the first request.
		new AdIdCallable(WebServiceProvider.getInstance(), null, json -> sent.set(json)).onAdIdReceived("");
		assertFalse(sent.get().getJSONObject("ads").has("googleAdId"));
	}
}
