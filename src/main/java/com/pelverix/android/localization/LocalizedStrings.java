/*
 * Maps the keys held in string resources to the texts shown on screen. The texts come from the
 * server and are kept in a private SharedPreferences file between runs. initialize builds the
 * single instance, loads the kept texts at once, then asks the server only for what changed since
 * the kept cache time and merges the reply in. localize may run on any thread while that reply
 * arrives, because the map is replaced as a whole rather than changed. The class also builds the
 * sorted country list and fetches city suggestions.
 */
package com.pelverix.android.localization;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The texts the UI shows. Every visible string resource holds a key; the texts for the keys are
 * the client strings the server sends (misc/get-client-strings), kept with their cache time
 * between runs and brought up to date by initialize. A key with no text yet is shown as it is.
 */
public final class LocalizedStrings
{
	private static final String PREFS_NAME = "np__client_strings";
	private static final String KEY_CLIENT_STRINGS = "clientStrings";

	private static LocalizedStrings instance = null;

	/**
	 * This map is never changed in place. load swaps in a new map, and volatile makes the swap
	 * visible to threads calling localize.
	 */
	private volatile Map<String, String> strings = new HashMap<String, String>();
	private SharedPreferences preferences;
	/**
	 * Built on first use by getCountries and kept for the life of the instance.
	 */
	private Map<String, Country> countries = null;

	/**
	 * The reply of misc/get-client-strings, and the kept strings: the server's cache time and the
	 * texts by key.
	 */
	static final class ClientStrings
	{
		String cacheTime;
		Map<String, String> strings;
	}

	/**
	 * The reply of misc/get-city: the names of the cities that start with the prefix.
	 */
	static final class CityList
	{
		List<String> cities;
	}

	public interface SuggestionListener
	{
		void onSuggestions(List<String> suggestions);
	}

	/**
	 * Loads the kept client strings and asks the server for the ones they lack, in the device's
	 * language. Needs WebServiceProvider.
	 */
	public static void initialize(Context context)
	{
		// Each call replaces the instance and starts a new fetch. Before the first call,
		// getInstance warns and returns null.
		instance = new LocalizedStrings();
		instance.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Only the language part is sent, for example "en" for en_US.
		instance.load(context.getResources().getConfiguration().locale.getLanguage());
	}

	public static LocalizedStrings getInstance()
	{
		if (instance == null)
		{
			NPLog.warnToConsoleInAnyCase("Tried to access " + LocalizedStrings.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	private void load(String language)
	{
		// On a first run, the "{}" default gives a ClientStrings with both fields null. The
		// strings then stay empty and the cache time sent is "0".
		final ClientStrings kept = new Gson().fromJson(preferences.getString(KEY_CLIENT_STRINGS, "{}"), ClientStrings.class);
		if (kept.strings != null)
		{
			strings = kept.strings;
		}
		WebServiceProvider.getInstance().fetchClientStrings(kept.cacheTime == null ? "0" : kept.cacheTime, language, new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				try
				{
					final ClientStrings reply = response.parse(ClientStrings.class);
					if (reply != null && reply.strings != null)
					{
						// The reply holds only the strings the kept ones lack.
						final Map<String, String> all = new HashMap<String, String>(strings);
						all.putAll(reply.strings);
						// Storing the merged map in the reply makes the kept JSON hold every text
						// together with the reply's cache time, which the next run sends.
						reply.strings = all;
						strings = all;
						preferences.edit().putString(KEY_CLIENT_STRINGS, new Gson().toJson(reply)).apply();
					}
				}
				catch (ResponseParseException e)
				{
					NPLog.e("Failed to read the client strings - " + e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				NPLog.e("Failed to fetch the client strings - " + message);
			}
		});
	}

	/**
	 * @return the text for the key, or the key itself when the server sent none.
	 */
	public String localize(String key)
	{
		final String text = strings.get(key);
		return (text == null) ? key : text;
	}

	/**
	 * @return every country by its lower-case code, ordered by name.
	 */
	public synchronized Map<String, Country> getCountries()
	{
		if (countries == null)
		{
			final List<Country> list = new ArrayList<Country>();
			for (final String code : Locale.getISOCountries())
			{
				// Keys are lower-cased codes, for example "de" for DE. Names are in the device's
				// default locale.
				list.add(new Country(code.toLowerCase(Locale.US), new Locale("", code).getDisplayCountry()));
			}
			Collections.sort(list, new Comparator<Country>()
			{
				@Override
				public int compare(Country a, Country b)
				{
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			// A LinkedHashMap keeps the sorted name order when the map is iterated.
			countries = new LinkedHashMap<String, Country>();
			for (final Country country : list)
			{
				countries.put(country.getCode(), country);
			}
		}
		return countries;
	}

	/**
	 * Asks the server for the cities of the country that start with the prefix. The listener gets
	 * an empty list when there are none or the request failed.
	 */
	public void fetchCitySuggestions(String countryCode, String prefix, final SuggestionListener listener)
	{
		WebServiceProvider.getInstance().fetchCities(countryCode, prefix, new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				List<String> cities = null;
				try
				{
					final CityList reply = response.parse(CityList.class);
					cities = (reply == null) ? null : reply.cities;
				}
				catch (ResponseParseException e)
				{
					NPLog.e("Failed to read the city suggestions - " + e.getMessage());
				}
				// The listener is called exactly once per request with a non-null list, even when
				// the reply can't be read.
				listener.onSuggestions(cities == null ? new ArrayList<String>() : cities);
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				NPLog.e("Failed to fetch the city suggestions - " + message);
				listener.onSuggestions(new ArrayList<String>());
			}
		});
	}
}
