/*
 * Shared stream that fetches the general feed for StreamBase and adds liking and install-detail
 * lookups for single posts. The one instance registers with the EventBus when created. Sign-out
 * and exit events cancel its pending loads and empty it. A profile change cancels them and loads
 * the present window again.
 */
package com.pelverix.android.gamestream;

import de.greenrobot.event.EventBus;

import android.text.TextUtils;

import com.pelverix.android.events.ExitActions;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.events.SignOutEvent;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;

public final class GeneralStream extends StreamBase {
	
	public interface LikeCallback {
		
	}
	
	/**
	 * Answered once per fetchInstallDetails call: onDetails when the reply has a non-empty
	 * directUrl, otherwise onFailure.
	 */
	public interface InstallDetailsCallback{
		void onDetails(String gameUrl,String directUrl);
		void onFailure();
	}

	private static GeneralStream instance = null;
	
	private GeneralStream() {
		EventBus.getDefault().register(this);
	}

	public static GeneralStream getInstance() {
		if (instance == null) {
			synchronized (GeneralStream.class) {
				if (instance == null) {
					instance = new GeneralStream();
				} 
			}
		}
		return instance;
	}

	/**
	 * The post is updated only after the server answers; a failure is only logged and leaves the
	 * post as it was.
	 */
	public void likePost(final PostItem post, final boolean liked) {
		
		WebServiceProvider.getInstance().likePost(post.getId(), liked , new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse response) {
				NPLog.d("Post like sent successfuly");
				
				// Missing fields fall back: with liked true and a reply lacking both keys, the
				// post becomes liked with 0 likes.
				boolean isLiked = response.getInt("isLiked", liked ? 1 : 0) != 0;
				int likesCount =  response.getInt("likesCount", 0);
				post.updateLike(isLiked, likesCount);
			}

			@Override
			public void onFailure(Throwable e, String message, Integer statusCode) {
				NPLog.e("Failed to send like post: " + e);
			
			}
		});
		
	}
	
	public void fetchInstallDetails(final PostItem post, final InstallDetailsCallback callback) {
		
		WebServiceProvider.getInstance().fetchInstallDetails(post.getType(),post.getId(), new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse response) {
				NPLog.d("getPostInstallDetails sent successfuly");
				
				if(callback!=null){
					String gameUrl = response.getString("storeGameId", null);
					String directUrl = response.getString("directUrl", null);
					
					// gameUrl may be null, but a null or empty directUrl turns the reply into a
					// failure.
					if(TextUtils.isEmpty(directUrl)){
						NPLog.e("get-install-details did not return directUrl");
						callback.onFailure();
						return;
					}
					callback.onDetails(gameUrl, directUrl);
				}
			}

			@Override
			public void onFailure(Throwable e, String message, Integer statusCode) {
				NPLog.e("Failed to send getPostInstallDetails");
				if(callback!=null){
					callback.onFailure();
				}
			}
		});
		
	}

	@Override
	protected void fetch(FetchTrigger trigger, final TimeWindow window, String cursor) {
		
		// The window is captured so the reply or failure lands in the same window's state in
		// StreamBase.
		WebServiceProvider.getInstance().fetchStream(trigger, window, cursor , new ResponseCallback() {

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
		NPLog.d("Sign out - purging general stream");
		reset();	
		clear();
	}
	
	public void onEvent(ExitActions e) {
		NPLog.d("Leaving Nextpeer - purging general stream");
		reset();	
		clear();
		// Called after the stream is emptied, so whoever waits on the exit sees it already purged.
		e.getCallback().onComplete();
	}
	
	public void onEvent(ProfileChangedEvent e) {
		NPLog.d("Profile changed - refetching general stream");
		// Items are not cleared, so the old list stays until the new present reply replaces it.
		reset();
		
		loadPresent(FetchTrigger.AUTOMATIC,  null);
	}
}
