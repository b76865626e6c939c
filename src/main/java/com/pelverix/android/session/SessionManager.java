/*
 * Tracks whether the client has a session and whether an account owns it, and runs the steps that
 * create, change and drop it. Registration reports the device and stores the deviceId and flags
 * from the reply. It then registers a guest only when ClientConfig holds no userId and token, and
 * every listener queued meanwhile hears the same result. Sign-up and sign-in store the new session
 * and record its userId as the account's in private preferences, which isLoggedIn compares
 * against; sign-out clears both and tells ProfileManager and event subscribers.
 */
package com.pelverix.android.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.events.SessionStateChangedEvent;
import com.pelverix.android.events.SignOutEvent;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The user's session with the web service. Registration (device/awake, then user/register on a
 * first run) gives a guest a session; signing up or in turns it into an account's session;
 * signing out drops it. The deviceId, userId and sessionToken are kept in ClientConfig.
 */
public final class SessionManager
{
	/**
	 * A private preferences file that holds only the account userId; the session itself lives in
	 * ClientConfig.
	 */
	private static final String PREFS_NAME = "np__session";
	/** The userId of the account the session belongs to; a guest's userId is not stored. */
	private static final String KEY_ACCOUNT_USER_ID = "accountUserId";

	private static SessionManager instance = null;

	/**
	 * Listeners waiting for a result; registrationEnded empties the list each time a registration
	 * finishes.
	 */
	private final List<RegistrationListener> registrationListeners = new ArrayList<RegistrationListener>();
	/**
	 * registering keeps a second registration from starting while one runs; registered records
	 * whether the last one succeeded, and sign-in or sign-up also sets it.
	 */
	private boolean registering = false;
	private boolean registered = false;
	private String accountUserId = null;
	/**
	 * Until a device/awake reply arrives, this default leaves push and static images off and the
	 * blacklist null.
	 */
	private Awake awake = new Awake();

	public interface RegistrationListener
	{
		void onRegistrationCompleted(boolean success);
	}

	public interface AuthCallback
	{
		void onSuccess();

		/** @param message the server's message, or null. */
		void onFailure(String message);
	}

	public interface ResetCallback
	{
		void onSuccess();

		/** @param message the server's message, or null. */
		void onFailure(String message);
	}

	/**
	 * The reply of device/awake: the device's id and how this device is served.
	 */
	static final class Awake
	{
		String deviceId;
		boolean pushEnabled;
		boolean staticImageEnabled;
		/** A regular expression of GL renderers whose screenshots fail; null for the built-in one. */
		String glRendererBlacklist;
	}

	/**
	 * The reply of user/register, login/signup and login/signin.
	 */
	static final class SessionReply
	{
		String userId;
		String sessionToken;
	}

	/**
	 * Starts registration. Needs ClientConfig, AppContextHolder and WebServiceProvider.
	 */
	public static synchronized void init()
	{
		instance = new SessionManager();
		// Unlike getInstance, init always replaces the manager and starts registration at once.
		instance.register();
	}

	public static synchronized SessionManager getInstance()
	{
		if (instance == null)
		{
			// The manager is created without registering; addRegistrationListener starts
			// registration later if needed.
			instance = new SessionManager();
		}
		return instance;
	}

	private SessionManager()
	{
		readState();
	}

	/**
	 * Reads the stored session state again.
	 */
	public static void load()
	{
		getInstance().readState();
	}

	/**
	 * @return whether the user signed up or signed in, rather than being a guest.
	 */
	public static boolean isLoggedIn()
	{
		final SessionManager manager = getInstance();
		// isActive is checked first, so getUserId is non-empty here. A guest's stored account id
		// is null, so the comparison is false for guests.
		return manager.isActive() && ClientConfig.getInstance().getUserId().equals(manager.accountUserId);
	}

	/**
	 * @return whether the client holds a session, which every request then carries.
	 */
	public boolean isActive()
	{
		final ClientConfig config = ClientConfig.getInstance();
		// Both the userId and the token must be non-empty, and a null ClientConfig counts as no
		// session.
		return config != null && !TextUtils.isEmpty(config.getUserId()) && !TextUtils.isEmpty(config.getSessionToken());
	}

	public boolean isPushEnabled()
	{
		return awake.pushEnabled;
	}

	public boolean isStaticImageEnabled()
	{
		return awake.staticImageEnabled;
	}

	public String getGlRendererBlacklist()
	{
		return awake.glRendererBlacklist;
	}

	/**
	 * Calls the listener when registration has ended: at once when it succeeded already.
	 * Otherwise the listener waits for the registration in progress, or for a new one, which is
	 * started when none is (before init, after a failed one, after sign-out).
	 */
	public void addRegistrationListener(RegistrationListener listener)
	{
		// registered alone isn't enough; the session must also still be held in ClientConfig.
		if (registered && isActive())
		{
			listener.onRegistrationCompleted(true);
			return;
		}
		registrationListeners.add(listener);
		if (!registering)
		{
			register();
		}
	}

	private void register()
	{
		registering = true;
		WebServiceProvider.getInstance().sendDeviceAwake(new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				// An unparsable reply keeps the previous Awake values, but registration goes on.
				final Awake reply = response.parseOrNull(Awake.class);
				if (reply != null)
				{
					awake = reply;
					// An empty deviceId leaves the stored one in place.
					if (!TextUtils.isEmpty(reply.deviceId))
					{
						ClientConfig.getInstance().setDeviceId(reply.deviceId);
					}
				}
				// A stored session is used again; only a first run registers a new guest.
				if (isActive())
				{
					registrationEnded(true);
					return;
				}
				WebServiceProvider.getInstance().registerUser(new ResponseCallback()
				{
					@Override
					public void onSuccess(ApiResponse response)
					{
						// A reply without a userId or token counts as a failed registration.
						registrationEnded(startSession(response, false));
					}

					@Override
					public void onFailure(Throwable error, String message, Integer errorCode)
					{
						NPLog.e("Failed to register the user - " + message);
						registrationEnded(false);
					}
				});
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				NPLog.e("Failed to report the device - " + message);
				registrationEnded(false);
			}
		});
	}

	private void registrationEnded(boolean success)
	{
		// The flags are updated before listeners run, so a listener that calls
		// addRegistrationListener sees this result. After a failure, that call starts a new
		// registration.
		registering = false;
		registered = success;
		if (success)
		{
			EventBus.getDefault().post(new SessionStateChangedEvent());
		}
		// The list is copied and cleared first, so listeners added during these callbacks wait for
		// the next registration instead of changing the list while it is iterated.
		final List<RegistrationListener> listeners = new ArrayList<RegistrationListener>(registrationListeners);
		registrationListeners.clear();
		for (final RegistrationListener listener : listeners)
		{
			listener.onRegistrationCompleted(success);
		}
	}

	/**
	 * Turns the session into a new account's (login/signup).
	 */
	public void signUp(String email, String password, final AuthCallback callback)
	{
		WebServiceProvider.getInstance().signUp(email, password, new AuthResponse(callback));
	}

	/**
	 * Turns the session into the account's with this email and password (login/signin).
	 */
	public void signIn(String email, String password, final AuthCallback callback)
	{
		WebServiceProvider.getInstance().signIn(email, password, new AuthResponse(callback));
	}

	/**
	 * Ends the session on the server (login/signout), then drops it here whatever the reply, and
	 * tells the holders of the user's data. The next launch registers a new guest.
	 */
	public void signOut()
	{
		WebServiceProvider.getInstance().signOut(new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				dropSession();
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				NPLog.e("Failed to sign out on the server - " + message);
				dropSession();
			}
		});
	}

	/**
	 * Asks the server to send the account's owner a password reset (login/reset).
	 */
	public void resetPassword(String email, final ResetCallback callback)
	{
		WebServiceProvider.getInstance().requestPasswordReset(email, new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				callback.onSuccess();
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				callback.onFailure(message);
			}
		});
	}

	private final class AuthResponse extends ResponseCallback
	{
		private final AuthCallback callback;

		AuthResponse(AuthCallback callback)
		{
			this.callback = callback;
		}

		@Override
		public void onSuccess(ApiResponse response)
		{
			if (startSession(response, true))
			{
				// A session from sign-in or sign-up counts as registered, so later listeners are
				// answered at once.
				registered = true;
				if (ProfileManager.getInstance() != null)
				{
					// The profile stays readable but is read again on the next refresh, since it
					// belonged to the previous session's user.
					ProfileManager.getInstance().invalidate();
				}
				EventBus.getDefault().post(new SessionStateChangedEvent());
				EventBus.getDefault().post(new ProfileChangedEvent());
				callback.onSuccess();
			}
			else
			{
				// The server accepted the request but gave no usable session, so the caller gets a
				// null message.
				callback.onFailure(null);
			}
		}

		@Override
		public void onFailure(Throwable error, String message, Integer errorCode)
		{
			callback.onFailure(message);
		}
	}

	/**
	 * Keeps the session of a reply. Returns false when the reply has none.
	 */
	private boolean startSession(ApiResponse response, boolean account)
	{
		final SessionReply reply = response.parseOrNull(SessionReply.class);
		// All three checks must pass before anything is written, so a bad reply leaves the old
		// session intact.
		if (reply == null || TextUtils.isEmpty(reply.userId) || TextUtils.isEmpty(reply.sessionToken))
		{
			return false;
		}
		ClientConfig.getInstance().setUserId(reply.userId);
		ClientConfig.getInstance().setSessionToken(reply.sessionToken);
		// A guest session stores null, which marks that no account owns it.
		setAccountUserId(account ? reply.userId : null);
		return true;
	}

	private void dropSession()
	{
		ClientConfig.getInstance().setUserId(null);
		ClientConfig.getInstance().setSessionToken(null);
		setAccountUserId(null);
		// Cleared so that the next addRegistrationListener starts a new registration rather than
		// answering at once.
		registered = false;
		if (ProfileManager.getInstance() != null)
		{
			ProfileManager.getInstance().clearProfile();
		}
		EventBus.getDefault().post(new SessionStateChangedEvent());
		EventBus.getDefault().post(new SignOutEvent());
	}

	private void readState()
	{
		final SharedPreferences preferences = preferences();
		// Before an app context is available, the account id is taken as none.
		accountUserId = (preferences == null) ? null : preferences.getString(KEY_ACCOUNT_USER_ID, null);
	}

	private void setAccountUserId(String userId)
	{
		accountUserId = userId;
		final SharedPreferences preferences = preferences();
		if (preferences != null)
		{
			preferences.edit().putString(KEY_ACCOUNT_USER_ID, userId).apply();
		}
	}

	private static SharedPreferences preferences()
	{
		final AppContextHolder holder = AppContextHolder.getInstance();
		// Null until AppContextHolder has an instance; callers then skip reading and writing.
		return (holder == null) ? null : holder.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
