package com.pelverix.android.ui.tournaments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.NextpeerConfiguration;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.NextpeerTournamentEndData;
import com.pelverix.android.NextpeerTournamentStartData;
import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.cache.CacheInitializer;
import com.pelverix.android.challenges.ChallengeManager;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.dialog.BackgroundProvider;
import com.pelverix.android.ui.invite.InviteDialogs;
import com.pelverix.android.ui.main.MainTab;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TournamentLoadingFragmentTest
{
	@Test
	public void randomPlayFromTheChallengesTabReachesTheTournamentStart() throws Exception
	{
		final Context context = RuntimeEnvironment.getApplication();
		StandIn.start().state.gameKey = DeviceInfo.getInstance().getApiSecret();
		Nextpeer.initialize(new NextpeerConfiguration(context, "test-game-key", new NextpeerListener()
		{
			@Override
			public void onTournamentStart(NextpeerTournamentStartData data)
			{
			}

			@Override
			public void onTournamentEnd(NextpeerTournamentEndData data)
			{
			}
		}));
		LocalizedStrings.initialize(context);
		SessionManager.init();
		ImageLoader.initialize(context);
		ProfileManager.init();
		TournamentManager.init();
		CacheInitializer.init();
		ChallengeManager.init();
		BackgroundProvider.initialize(context);
		final AtomicReference<Boolean> done = new AtomicReference<Boolean>();
		SessionManager.getInstance().addRegistrationListener(success -> done.set(success));
		assertTrue(StandIn.await(() -> done.get() != null) && done.get());
		done.set(null);
		ProfileManager.getInstance().refresh(true, new ProfileManager.ProfileCallback()
		{
			@Override
			public void onSuccess()
			{
				done.set(true);
			}

			@Override
			public void onFailure()
			{
				done.set(false);
			}
		});
		assertTrue(StandIn.await(() -> done.get() != null) && done.get());

		// The dashboard on its challenges tab: random play in the third tournament (async; the
		// leaderboard test counts the first one's players) opens the loading screen, which hands
		// over to the game when the room starts.
		final NextpeerActivity activity = Robolectric.buildActivity(NextpeerActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.np__view_pager)).setCurrentItem(MainTab.tabIndex(MainTab.TAB_CHALLENGES));
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.np__challenges_play_button).performClick();
		assertTrue(StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag(InviteDialogs.LOADING_TAG) != null));
		assertTrue(StandIn.await(() -> activity.isFinishing()));
		assertTrue(TournamentManager.getInstance().isInTournament());
		TournamentManager.getInstance().disconnect();
	}
}
