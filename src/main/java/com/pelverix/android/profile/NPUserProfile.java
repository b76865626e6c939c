/*
 * Gathers the current user's profile in one object: the user's data read by Gson, the settings
 * reply and the options for compressing an avatar before upload. ProfileManager builds it only
 * after both the user/me and user/settings replies have arrived, and passes in the Settings object
 * it keeps itself, so both refer to the same instance. The nested types are plain holders with
 * public fields, and their field initializers give the values used when nothing sets them.
 */
package com.pelverix.android.profile;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The current user's profile: the user's data as user/me gives it, the settings user/settings
 * gives, and how avatar images are saved before upload.
 */
public final class NPUserProfile
{
	public final ProfileData profileData;
	public final Settings settings;
	/**
	 * Always a new object with quality 90 and the JPEG format; the profile replies never set it.
	 */
	public final ProfileOptions avatarSource = new ProfileOptions();

	NPUserProfile(ProfileData profileData, Settings settings)
	{
		this.profileData = profileData;
		this.settings = settings;
	}

	/**
	 * A user's data, read by Gson from user/me and user/query under these field names; birthday
	 * is "yyyy-MM-dd" and gender its number.
	 */
	public static final class ProfileData
	{
		public String userId;
		public String name;
		public String userName;
		public String nextpeerId;
		public String motto;
		public String countryCode;
		public String city;
		public NPUserGender gender;
		public Date birthday;
		public String imageUrl;
		public String staticImageUrl;
		public int rank;
		/**
		 * This is an Integer, unlike rank, so a reply without a level leaves it null rather than
		 * 0.
		 */
		public Integer level;
		public int buddiesCount;
	}

	/** The numbers user/update sends and the profile replies carry. */
	public enum NPUserGender
	{
		/**
		 * Gson matches these names against the reply's value, so a gender of 2, whether sent as a
		 * number or a string, reads as FEMALE.
		 */
		@SerializedName("0") UNKNOWN(0),
		@SerializedName("1") MALE(1),
		@SerializedName("2") FEMALE(2),
		@SerializedName("3") UNSPECIFIED(3);

		private final int value;

		NPUserGender(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/** The reply of user/settings. Parts it leaves out keep these defaults. */
	public static final class Settings
	{
		public LevelSettings levelSettings = new LevelSettings();
		public ScreenshotSettings screenshot = new ScreenshotSettings();
	}

	public static final class LevelSettings
	{
		/** 1 shows the player's level. */
		public int displayMode = 0;
	}

	public static final class ScreenshotSettings
	{
		/** Nonzero lets screenshots use the KHR image path. */
		public int khrImageFlag = 0;
	}

	/** How a picked or taken avatar image is compressed before it is uploaded. */
	public static final class ProfileOptions
	{
		public int quality = 90;

		public Bitmap.CompressFormat getFormat()
		{
			return Bitmap.CompressFormat.JPEG;
		}
	}

	/** A reason for reporting a player: user/flag sends its code; text is shown. */
	public static final class ReportReason
	{
		public final int code;
		public final String text;

		public ReportReason(int code, String text)
		{
			this.code = code;
			this.text = text;
		}
	}
}
