/*
 * Listens to TournamentManager once initialized: a game start deletes the kept image files and
 * empties the queue, and the current player finishing starts a screenshot. The screenshot is
 * copied in the callback, saved as a JPEG in the cache directory by a background task, queued, and
 * announced on the default EventBus with the queue itself as the event. The queue is thread-safe
 * because that background task adds files while other threads read or clear it.
 */
package com.pelverix.android.ui.moments;

import android.content.Context;
import android.graphics.Bitmap;

import bolts.Task;
import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.dialog.ImageSaver;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The moments of the last game: when the current player's game ends, a screenshot is taken through
 * Nextpeer.getScreenshotTaker() and kept as an image file in the cache directory. They wait here
 * for the results screen, which offers them in ShareMomentsDialog, until the next game starts and
 * replaces them.
 */
public final class MomentsShareQueue
{
	private static MomentsShareQueue instance = null;

	private final Context context;
	/**
	 * Files in the order they were saved; getPending hands out this live queue, not a copy.
	 */
	private final Queue<File> pending = new ConcurrentLinkedQueue<File>();

	private final TournamentListener tournamentListener = new TournamentListener()
	{
		@Override
		public void onTournamentStart(int randomSeed)
		{
			// Removing while iterating is allowed on this queue: its iterator is weakly consistent
			// and does not throw.
			for (File moment : pending)
			{
				pending.remove(moment);
				// The file is deleted from disk too, so a moment's image lasts only until the next
				// game starts.
				moment.delete();
			}
		}

		@Override
		public void onCurrentPlayerFinished()
		{
			takeMoment();
		}
	};

	private MomentsShareQueue(Context context)
	{
		this.context = context;
	}

	/**
	 * Needs TournamentManager initialized.
	 */
	public static void initialize(Context context)
	{
		if (instance != null)
		{
			return;
		}
		instance = new MomentsShareQueue(context);
		// Registered once, with the first instance; the listener is never removed.
		TournamentManager.getInstance().addListener(instance.tournamentListener);
	}

	/**
	 * @return the queue, or null before initialize.
	 */
	public static MomentsShareQueue getInstance()
	{
		return instance;
	}

	public int size()
	{
		return pending.size();
	}

	/**
	 * @return the image files of the moments, oldest first.
	 */
	public Queue<File> getPending()
	{
		return pending;
	}

	private void takeMoment()
	{
		final NextpeerScreenshotTaker taker = Nextpeer.getScreenshotTaker();
		// With no taker set, this game end leaves no moment.
		if (taker == null)
		{
			return;
		}
		// The game is on screen: the default taker reads this flag as "in game" and waits for its
		// GL surface.
		taker.createHandler(context, true, new NextpeerScreenshotTaker.ScreenshotCreateHandlerCallback()
		{
			@Override
			public void completed(final NextpeerScreenshotTaker.ScreenshotHandler handler)
			{
				handler.takeScreenshot(new NextpeerScreenshotTaker.ScreenshotHandler.ScreenshotCallback()
				{
					@Override
					public void done(Bitmap screenshot)
					{
						if (screenshot == null)
						{
							NPLog.e("No screenshot for the moment");
							return;
						}
						// A copy, since a view's drawing cache may be rebuilt once this returns.
						final Bitmap image = screenshot.copy(Bitmap.Config.ARGB_8888, false);
						Task.callInBackground(new Callable<Void>()
						{
							@Override
							public Void call()
							{
								// Named after the save time in milliseconds and placed in the
								// app's cache directory.
								final File file = new File(context.getCacheDir(), "np__moment_" + System.currentTimeMillis() + ".jpg");
								// JPEG at quality 90; a failed save queues nothing and posts no
								// event.
								if (ImageSaver.save(image, Bitmap.CompressFormat.JPEG, 90, file))
								{
									pending.add(file);
									// The results screen may be open already; it shows the moment on this event.
									de.greenrobot.event.EventBus.getDefault().post(MomentsShareQueue.this);
								}
								return null;
							}
						});
					}
				});
			}
		});
	}
}
