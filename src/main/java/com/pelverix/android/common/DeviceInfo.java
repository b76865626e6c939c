/*
 * Collects the device, app and SDK facts sent to the web service into one process-wide instance.
 * setup reads them once from the Android APIs, and getInstance hands out that instance, which
 * stays null until setup has run. Most values are fixed at setup time. The model, manufacturer and
 * OS version are read from Build on every call, and the platform, SDK type, plugin type and build
 * number are constants.
 */
package com.pelverix.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * What the web service is told about the device, the app and the SDK, read once from the Android
 * APIs in {@link #setup(Context, String)}.
 */
public final class DeviceInfo
{
	private static final String PLATFORM = "android";
	private static final String SDK_TYPE = "native";
	private static final String PLUGIN_TYPE = "none";
	/** The SDK's build number (version 2.0.4). */
	private static final int BUILD = 204;

	private static DeviceInfo instance = null;

	private final String apiSecret;
	private final String locale;
	private final String version;
	private final String identifier;
	private final String store;
	private final String carrierName;
	private final String mobileCountryCode;
	private final String mobileNetworkCode;
	private final float pixelDensity;
	private final int pixelWidth;
	private final int pixelHeight;
	private final String androidId;

	/**
	 * @param gameKey the game's key, which is also the API secret that signs the apiToken.
	 */
	public static void setup(Context context, String gameKey)
	{
		// Each call builds a fresh instance and replaces the old one, so every value reflects the
		// context and key of the last call.
		instance = new DeviceInfo(context, gameKey);
	}

	public static DeviceInfo getInstance()
	{
		return instance;
	}

	private DeviceInfo(Context context, String gameKey)
	{
		this.apiSecret = gameKey;
		// Uses the Locale.toString form, for example en_US.
		this.locale = Locale.getDefault().toString();
		this.identifier = context.getPackageName();

		final PackageManager packageManager = context.getPackageManager();
		String versionName = null;
		try
		{
			final PackageInfo packageInfo = packageManager.getPackageInfo(this.identifier, 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The app's own package is always found; the version then stays unknown.
		}
		this.version = versionName;
		this.store = packageManager.getInstallerPackageName(this.identifier);

		final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony service, the carrier name, country code and network code all stay
		// null.
		final String operator = telephony == null ? null : telephony.getNetworkOperator();
		this.carrierName = telephony == null ? null : telephony.getNetworkOperatorName();
		// The operator is the MCC (3 digits) followed by the MNC (2 or 3 digits).
		final boolean hasOperator = operator != null && operator.length() > 3;
		this.mobileCountryCode = hasOperator ? operator.substring(0, 3) : null;
		this.mobileNetworkCode = hasOperator ? operator.substring(3) : null;

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// density is the scale factor over the 160 dpi baseline, so it is 2.0 on a 320 dpi screen.
		// Width and height are in physical pixels.
		this.pixelDensity = metrics.density;
		this.pixelWidth = metrics.widthPixels;
		this.pixelHeight = metrics.heightPixels;

		this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPlatform()
	{
		return PLATFORM;
	}

	public static String getSdkType()
	{
		return SDK_TYPE;
	}

	/**
	 * This is an instance method, unlike getPlatform and getSdkType, though it also returns a
	 * constant.
	 */
	public String getPluginType()
	{
		return PLUGIN_TYPE;
	}

	public int getBuild()
	{
		return BUILD;
	}

	public String getApiSecret()
	{
		return apiSecret;
	}

	public String getLocale()
	{
		return locale;
	}

	public String getVersion()
	{
		return version;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	/**
	 * @return the package that installed the app (the store), or null when it was side-loaded.
	 */
	public String getStore()
	{
		return store;
	}

	public String getCarrierName()
	{
		return carrierName;
	}

	public String getMobileCountryCode()
	{
		return mobileCountryCode;
	}

	public String getMobileNetworkCode()
	{
		return mobileNetworkCode;
	}

	public String getModel()
	{
		return Build.MODEL;
	}

	public String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public float getPixelDensity()
	{
		return pixelDensity;
	}

	public int getPixelWidth()
	{
		return pixelWidth;
	}

	public int getPixelHeight()
	{
		return pixelHeight;
	}

	public String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public String getAndroidId()
	{
		return androidId;
	}

	/**
	 * Android no longer hands the MAC address, the serial number or the SIM number to apps, so
	 * these are null and the requests leave them out.
	 */
	public String getMacAddress()
	{
		return null;
	}

	public String getSerialId()
	{
		return null;
	}

	public String getSimNumber()
	{
		return null;
	}
}
