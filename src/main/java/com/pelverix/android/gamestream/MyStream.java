/*
 * Stream fetched through fetchOwnStream, with post creation added. Like GeneralStream, it is a
 * single instance registered with the EventBus, purged on sign-out and exit, and reloaded on a
 * profile change.
 */
package com.pelverix.android.gamestream;

import de.greenrobot.event.EventBus;

import com.pelverix.android.events.ExitActions;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.events.SignOutEvent;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import java.io.File;

public final class MyStream extends StreamBase {

	public interface PostCallback {

		void onSuccess();

		void onFailure();
	}

	private static MyStream instance = null;

	private MyStream() {
		EventBus.getDefault().register(this);
	}

	/**
	 * Lazily creates the single instance; the second null check inside the class lock stops two
	 * racing first calls from building two.
	 */
	public static MyStream getInstance() {
		if (instance == null) {
			synchronized (MyStream.class) {
				if (instance == null) {
					instance = new MyStream();
				}
			}
		}
		return instance;
	}

	/**
	 * callback may be null; when present it is answered after the refreshes are requested.
	 */
	public void createPost(String caption, File imageFile, final PostCallback callback) {

		WebServiceProvider.getInstance().addPost(caption, imageFile, new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse response) {
				NPLog.d("Post sent successfuly");
				
				// Refresh after adding post
				getInstance().refresh();
				// refresh only marks each stream stale and asks its listeners to reload; neither
				// call fetches by itself.
				GeneralStream.getInstance().refresh();

				if(callback !=null){
					callback.onSuccess();
				}
			}

			@Override
			public void onFailure(Throwable e, String message, Integer statusCode) {
				NPLog.e("Failed to create post: " + e);

				if(callback !=null){
					callback.onFailure();
				}
			}
		});
	}

	@Override
	protected void fetch(FetchTrigger trigger, final TimeWindow window, String cursor) {
		
		WebServiceProvider.getInstance().fetchOwnStream(trigger, window, cursor , new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse response) {
				onResponse(window, response);
			}

			@Override
			public void onFailure(Throwable e, String message, Integer statusCode) {
				onFetchError(window, e);
			}
		});
	}

	public void onEvent(SignOutEvent e) {
		NPLog.d("Sign out - purging my stream");
		reset();		
		clear();
	}
	
	public void onEvent(ExitActions e) {
		NPLog.d("Leaving Nextpeer - purging my stream");
		reset();	
		clear();
		// The exit callback runs only after the stream is purged.
		e.getCallback().onComplete();
	}
	
	public void onEvent(ProfileChangedEvent e) {
		NPLog.d("Profile changed - refetching my stream");
		reset();
		
		// Items are kept, so the previous list stays visible until the present reply replaces it.
		loadPresent(FetchTrigger.AUTOMATIC, null);
	}
}
