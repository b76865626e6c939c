package com.pelverix.android.ui.moments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;

import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.dialog.BackgroundProvider;
import com.pelverix.android.ui.dialog.ImageSaver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;
import server.State;

@RunWith(RobolectricTestRunner.class)
public class ShareMomentsDialogTest
{
	@Test
	public void aSharedMomentArrivesOnTheServerWithItsImage() throws Exception
	{
		final StandInServer server = StandIn.start();
		LocalizedStrings.initialize(RuntimeEnvironment.getApplication());
		BackgroundProvider.initialize(RuntimeEnvironment.getApplication());
		SessionManager.init();
		final AtomicReference<Boolean> registered = new AtomicReference<Boolean>();
		SessionManager.getInstance().addRegistrationListener(success -> registered.set(success));
		assertTrue(StandIn.await(() -> registered.get() != null));
		final AtomicReference<String> signedUp = new AtomicReference<String>();
		SessionManager.getInstance().signUp("moments@example.com", "secret1", new SessionManager.AuthCallback()
		{
			@Override
			public void onSuccess()
			{
				signedUp.set("ok");
			}

			@Override
			public void onFailure(String message)
			{
				signedUp.set(message);
			}
		});
		assertTrue(StandIn.await(() -> signedUp.get() != null));
		assertEquals("ok", signedUp.get());

		// A moment of the last game, as the queue keeps it: an image file.
		final Bitmap screenshot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		screenshot.eraseColor(Color.RED);
		final File moment = new File(RuntimeEnvironment.getApplication().getCacheDir(), "np__moment_1.jpg");
		assertTrue(ImageSaver.save(screenshot, Bitmap.CompressFormat.JPEG, 90, moment));
		final ArrayList<File> moments = new ArrayList<File>();
		moments.add(moment);

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final ShareMomentsDialog dialog = new ShareMomentsDialog();
		dialog.show(activity.getSupportFragmentManager(), "NPDialogFragmnetShareMoments", moments);
		ShadowLooper.idleMainLooper();
		dialog.getView().findViewById(R.id.np__share_moments_share_button).performClick();

		assertTrue(StandIn.await(() -> !server.state.postsNewestFirst().isEmpty()));
		final List<State.Post> posts = server.state.postsNewestFirst();
		assertEquals(1, posts.size());
		assertArrayEquals(Files.readAllBytes(moment.toPath()), posts.get(0).screenshot);
		assertTrue(StandIn.await(() -> !dialog.isAdded()));
	}
}
