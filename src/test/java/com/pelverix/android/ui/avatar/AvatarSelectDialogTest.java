/*
 * Tests AvatarSelectDialog against a StandIn session. A first show uses an API URL with no server
 * behind it, so its fetch fails; pressing Done then hands back nothing. A second show fetches the
 * four avatars from the server. The test polls until each grid row holds a distinct loaded bitmap,
 * then taps one. Through border it checks that only that avatar's row keeps the selection colour,
 * even in a recycled view. Finally Done returns the tapped avatar's id and image URL to the
 * listener.
 */
package com.pelverix.android.ui.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.ui.auth.Avatar;
import com.pelverix.android.ui.dialog.MessageDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AvatarSelectDialogTest
{
	/**
	 * Reads the private borderPaint field of the row's NPCircularImageView by reflection and
	 * returns its colour. The test uses the colour to tell a selected row (dark blue) from an
	 * unselected one (white).
	 */
	private static int border(View row) throws Exception
	{
		final Field paint = NPCircularImageView.class.getDeclaredField("borderPaint");
		paint.setAccessible(true);
		return ((Paint) paint.get(row.findViewById(R.id.np__credentials_signup_select_avatar_picture))).getColor();
	}

	@Test
	public void showsTheServersAvatarsAndHandsBackTheTappedOne() throws Exception
	{
		final StandInServer server = StandIn.startSession();

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final AtomicReference<Avatar> chosen = new AtomicReference<Avatar>();
		final AvatarSelectDialog dialog = new AvatarSelectDialog();
		dialog.setListener(avatar -> chosen.set(avatar));
		// The first fetch fails, as nothing listens on port 1; Done then only dismisses, and shown
		// again, the dialog fetches again.
		System.setProperty("pelverix.api.url", "http://127.0.0.1:1/");
		dialog.show(activity.getSupportFragmentManager(), "avatars");
		ShadowLooper.idleMainLooper();
		// The URL is restored only after the first show has idled, so that first fetch already
		// went to the unreachable URL and every later request reaches the server.
		System.setProperty("pelverix.api.url", server.baseUrl());
		assertTrue(StandIn.await(() -> !(ShadowDialog.getLatestDialog() instanceof MessageDialog)));
		dialog.getView().findViewById(R.id.np__credentials_select_avatar_profile_done_button).performClick();
		ShadowLooper.idleMainLooper();
		// With no avatar tapped, Done never calls the listener, so chosen stays null.
		assertNull(chosen.get());
		dialog.show(activity.getSupportFragmentManager(), "avatars");
		ShadowLooper.idleMainLooper();

		final GridView grid = (GridView) dialog.getView().findViewById(R.id.np__credentials_select_avatar_gridView);
		// The grid has a child for each of the server's four avatars.
		assertTrue(StandIn.await(() -> grid.getChildCount() == 4));
		// Each avatar shows its own picture: four colours, no two alike.
		final Set<Integer> colours = new HashSet<Integer>();
		assertTrue(StandIn.await(() -> {
			// Volley hands the loaded images over 100 ms apart on the main looper's clock.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			for (int i = 0; i < 4; i++)
			{
				final Drawable picture = ((ImageView) grid.getChildAt(i).findViewById(R.id.np__credentials_signup_select_avatar_picture)).getDrawable();
				// Rows whose image is not yet a BitmapDrawable are skipped, so a placeholder never
				// adds a colour.
				if (picture instanceof BitmapDrawable)
				{
					colours.add(((BitmapDrawable) picture).getBitmap().getPixel(32, 32));
				}
			}
			return colours.size() == 4;
		}));
		// The row at position 1 is tapped.
		final View tapped = grid.getChildAt(1);
		tapped.findViewById(R.id.np__credentials_signup_select_avatar_picture).performClick();
		// Recycled for another avatar, the tapped view loses the selection's border; the tapped
		// avatar's new view has it.
		assertEquals(activity.getResources().getColor(R.color.np__white), border(grid.getAdapter().getView(2, tapped, grid)));
		assertEquals(activity.getResources().getColor(R.color.np__palette_dark_blue), border(grid.getAdapter().getView(1, null, grid)));
		dialog.getView().findViewById(R.id.np__credentials_select_avatar_profile_done_button).performClick();
		// The tap on position 1 hands back the avatar whose id is "2" and whose image URL ends in
		// avatars/2.png.
		assertEquals("2", chosen.get().getId());
		assertTrue(chosen.get().getImageUrl().endsWith("avatars/2.png"));
	}
}
