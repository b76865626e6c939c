/*
 * Keeps one copy of the signed-in user's profile and the last settings reply, and reads other
 * users' profiles without keeping them. refresh chains two requests, user/me and then
 * user/settings, and stores a new profile only when the first reply parses. updateProfile sends
 * user/update and then forces a refresh, so the caller gets the server's version. A stale flag or
 * a null profile makes the next refresh go to the server; SessionManager sets them through
 * invalidate and clearProfile.
 */
package com.pelverix.android.profile;

import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.auth.Avatar;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * Holds the current user's profile, read from user/me and user/settings, and changes it through
 * user/update. Other users' profiles are read from user/query.
 */
public final class ProfileManager
{
	/**
	 * Stays null until init, which is why SessionManager checks for null before invalidating or
	 * clearing.
	 */
	private static ProfileManager instance = null;

	private NPUserProfile profile = null;
	/** Set when the held profile may be out of date; the next refresh then reads it again. */
	private boolean stale = false;
	/** Kept when the profile is cleared, for the screenshot code that runs during a game. */
	private NPUserProfile.Settings settings = new NPUserProfile.Settings();

	public interface ProfileCallback
	{
		void onSuccess();

		void onFailure();
	}

	public interface LoadCallback
	{
		void onProfileLoaded(NPUserProfile.ProfileData profile);

		void onFailure();
	}

	public interface UpdateCallback
	{
		void onSuccess(NPUserProfile.ProfileData profile);

		void onFailure();
	}

	/**
	 * Each call makes a new manager, so the held profile, the stale flag and the kept settings all
	 * start over.
	 */
	public static void init()
	{
		instance = new ProfileManager();
	}

	/**
	 * @return the manager, or null before init.
	 */
	public static ProfileManager getInstance()
	{
		return instance;
	}

	/**
	 * @return the current user's profile, or null until refresh has read it (and after
	 *         clearProfile).
	 */
	public NPUserProfile getCurrentProfile()
	{
		return profile;
	}

	public NPUserProfile.Settings getSettings()
	{
		return settings;
	}

	/**
	 * Drops the profile; getCurrentProfile returns null until the next refresh.
	 */
	public void clearProfile()
	{
		profile = null;
	}

	/**
	 * Keeps the profile for reading, but the next refresh reads it from the server again.
	 */
	public void invalidate()
	{
		stale = true;
	}

	/**
	 * Reads the profile and the settings unless a current one is held and force is false. The
	 * callback is always called, at once when the held profile is used.
	 */
	public void refresh(boolean force, final ProfileCallback callback)
	{
		// The network is skipped only when all three hold: a profile exists, the caller doesn't
		// force, and nothing invalidated it.
		if (profile != null && !force && !stale)
		{
			callback.onSuccess();
			return;
		}
		WebServiceProvider.getInstance().fetchCurrentUser(new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				final NPUserProfile.ProfileData data = response.parseOrNull(NPUserProfile.ProfileData.class);
				// A missing or unparsable user leaves the held profile and settings as they were,
				// and user/settings is not requested.
				if (data == null)
				{
					callback.onFailure();
					return;
				}
				WebServiceProvider.getInstance().fetchUserSettings(new ResponseCallback()
				{
					@Override
					public void onSuccess(ApiResponse response)
					{
						final NPUserProfile.Settings fetched = response.parseOrNull(NPUserProfile.Settings.class);
						// When the settings reply can't be parsed, the previous settings are kept
						// (the defaults on first use), and the refresh still succeeds.
						if (fetched != null)
						{
							settings = fetched;
						}
						// The profile and the manager share this Settings object, so getSettings
						// and profile.settings agree until the next refresh.
						profile = new NPUserProfile(data, settings);
						stale = false;
						callback.onSuccess();
					}

					@Override
					public void onFailure(Throwable error, String message, Integer errorCode)
					{
						NPLog.e("Failed to fetch the user settings - " + message);
						// A settings failure fails the whole refresh even though the user data was
						// read; profile and stale stay unchanged.
						callback.onFailure();
					}
				});
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				NPLog.e("Failed to fetch the current user - " + message);
				callback.onFailure();
			}
		});
	}

	/**
	 * Reads another user's profile.
	 */
	public void loadProfile(String userId, final LoadCallback callback)
	{
		WebServiceProvider.getInstance().queryUser(userId, new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				final NPUserProfile.ProfileData data = response.parseOrNull(NPUserProfile.ProfileData.class);
				if (data == null)
				{
					callback.onFailure();
				}
				else
				{
					callback.onProfileLoaded(data);
				}
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				NPLog.e("Failed to fetch the profile of " + userId + " - " + message);
				callback.onFailure();
			}
		});
	}

	/**
	 * Sends the profile's values, with the picture file as the upload when there is one, or else
	 * the chosen avatar's id. Then reads the profile again and hands back its data.
	 */
	public void updateProfile(NPUserProfile.ProfileData data, File avatarFile, Avatar avatar, final UpdateCallback callback)
	{
		// A null gender is sent as UNKNOWN, that is 0; otherwise MALE sends 1 and FEMALE sends 2.
		final int gender = (data.gender == null) ? NPUserProfile.NPUserGender.UNKNOWN.getValue() : data.gender.getValue();
		final String avatarId = (avatar == null) ? null : avatar.getId();
		WebServiceProvider.getInstance().updateUser(data.name, data.motto, data.birthday, gender, data.city, data.countryCode, avatarFile, avatarId, new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				// The refresh is forced, so a profile held from before the update is never handed
				// back. Success here means profile was just set, so profile.profileData below is
				// the fresh one.
				refresh(true, new ProfileCallback()
				{
					@Override
					public void onSuccess()
					{
						// Listeners hear of the change before the caller's callback runs.
						EventBus.getDefault().post(new ProfileChangedEvent());
						callback.onSuccess(profile.profileData);
					}

					@Override
					public void onFailure()
					{
						// The update did reach the server even when this re-read fails.
						callback.onFailure();
					}
				});
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				NPLog.e("Failed to update the profile - " + message);
				callback.onFailure();
			}
		});
	}
}
