/*
 * Follows a moment from a game to the server. Nextpeer is initialised with a screenshot taker that
 * always returns a red 8×8 bitmap. The player plays a random tournament game and finishes it,
 * which queues one moment file in MomentsShareQueue. That file is passed to ShareMomentsDialog,
 * and its share button is clicked. The test then waits until the server's newest post belongs to
 * this player and carries the file's exact bytes, and until the dialog has removed itself.
 */
package com.pelverix.android.ui.moments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerConfiguration;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.model.FinishReason;
import com.pelverix.android.tournament.TournamentGame;
import com.pelverix.android.tournament.TournamentInfo;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.dialog.BackgroundProvider;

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

@RunWith(RobolectricTestRunner.class)
public class ShareMomentsDialogTest
{
	@Test
	public void aMomentQueuedInAGameAndSharedArrivesOnTheServerWithItsImage() throws Exception
	{
		final StandInServer server = StandIn.start();
		// The game's screenshots: a red image.
		final Bitmap screenshot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		screenshot.eraseColor(Color.RED);
		// The handler hands back the same bitmap synchronously through done and never reports a
		// screenshot in progress, so every capture in the game yields the red image.
		final NextpeerScreenshotTaker taker = (context, statusBar, callback) -> callback.completed(new NextpeerScreenshotTaker.ScreenshotHandler()
		{
			@Override
			public void takeScreenshot(ScreenshotCallback done)
			{
				done.done(screenshot);
			}

			@Override
			public boolean isTakingScreenshot()
			{
				return false;
			}

			@Override
			public void destroy()
			{
			}
		});
		Nextpeer.initialize(new NextpeerConfiguration(RuntimeEnvironment.getApplication(), "test-game-key", null).setScreenshotTaker(taker));
		// The server's game key is set from DeviceInfo only after Nextpeer.initialize, and
		// registerSession runs only after the key is set.
		server.state.gameKey = DeviceInfo.getInstance().getApiSecret();
		LocalizedStrings.initialize(RuntimeEnvironment.getApplication());
		BackgroundProvider.initialize(RuntimeEnvironment.getApplication());
		StandIn.registerSession();
		StandIn.signUp();

		// A game of a random tournament; when the player's game ends, its moment is queued.
		TournamentManager.init();
		MomentsShareQueue.initialize(RuntimeEnvironment.getApplication());
		final TournamentManager manager = TournamentManager.getInstance();
		final AtomicReference<List<TournamentInfo>> tournaments = new AtomicReference<List<TournamentInfo>>();
		manager.fetchTournaments(list -> tournaments.set(list));
		assertTrue(StandIn.await(() -> tournaments.get() != null));
		manager.connect(new TournamentGame(tournaments.get().get(0), TournamentGame.TournamentType.Random, null, null));
		// No TournamentListener is attached here, so the start is detected by polling
		// isInTournament.
		assertTrue(StandIn.await(() -> manager.isInTournament()));
		manager.setFinishReason(FinishReason.Finished);
		final MomentsShareQueue queue = MomentsShareQueue.getInstance();
		// One finished game queues exactly one moment.
		assertTrue(StandIn.await(() -> queue.size() == 1));
		manager.disconnect();
		// The head file is kept for the byte comparison, and the dialog gets its own copy of the
		// pending list.
		final File moment = queue.getPending().peek();
		final ArrayList<File> moments = new ArrayList<File>(queue.getPending());

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final ShareMomentsDialog dialog = new ShareMomentsDialog();
		dialog.show(activity.getSupportFragmentManager(), "NPDialogFragmnetShareMoments", moments);
		ShadowLooper.idleMainLooper();
		dialog.getView().findViewById(R.id.np__share_moments_share_button).performClick();

		final String me = ClientConfig.getInstance().getUserId();
		// The check waits until the newest post exists and belongs to this player, so a post from
		// anyone else cannot satisfy it.
		assertTrue(StandIn.await(() -> !server.state.postsNewestFirst().isEmpty() && server.state.postsNewestFirst().get(0).userId.equals(me)));
		// The uploaded screenshot must match the queued file's bytes exactly.
		assertArrayEquals(Files.readAllBytes(moment.toPath()), server.state.postsNewestFirst().get(0).screenshot);
		// After sharing, the dialog removes itself, so isAdded turns false.
		assertTrue(StandIn.await(() -> !dialog.isAdded()));
	}
}
