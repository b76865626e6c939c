package com.pelverix.android.ui.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.ui.auth.Avatar;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AvatarSelectDialogTest
{
	@Test
	public void showsTheServersAvatarsAndHandsBackTheTappedOne() throws Exception
	{
		StandIn.startSession();

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final AtomicReference<Avatar> chosen = new AtomicReference<Avatar>();
		final AvatarSelectDialog dialog = new AvatarSelectDialog();
		dialog.setListener(avatar -> chosen.set(avatar));
		dialog.show(activity.getSupportFragmentManager(), "avatars");
		ShadowLooper.idleMainLooper();

		final GridView grid = (GridView) dialog.getView().findViewById(R.id.np__credentials_select_avatar_gridView);
		assertTrue(StandIn.await(() -> grid.getChildCount() == 4));
		// Each avatar shows its own picture: four colours, no two alike.
		final Set<Integer> colours = new HashSet<Integer>();
		assertTrue(StandIn.await(() -> {
			// Volley hands the loaded images over 100 ms apart on the main looper's clock.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			for (int i = 0; i < 4; i++)
			{
				final Drawable picture = ((ImageView) grid.getChildAt(i).findViewById(R.id.np__credentials_signup_select_avatar_picture)).getDrawable();
				if (picture instanceof BitmapDrawable)
				{
					colours.add(((BitmapDrawable) picture).getBitmap().getPixel(32, 32));
				}
			}
			return colours.size() == 4;
		}));
		grid.getChildAt(1).findViewById(R.id.np__credentials_signup_select_avatar_picture).performClick();
		dialog.getView().findViewById(R.id.np__credentials_select_avatar_profile_done_button).performClick();
		assertEquals("2", chosen.get().getId());
		assertTrue(chosen.get().getImageUrl().endsWith("avatars/2.png"));
	}
}
