/*
 * Pushes remotely configured game balance values into native code. updateFromGcm reads each value
 * from the GcmLib preference store by a string key and parses it as an int or a float. If the key
 * is absent, the matching entry of a built-in default table is used. Each value then goes to a
 * native setter by item id. Before that, it compares the stored version against the installed
 * versionCode and flags a newer one to native code. getIntForKey and setIntForKey give direct,
 * string-backed access to the same store for other integer values.
 */
package com.bravador.dinhunter.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bravador.gcmlib.GcmLib;

public class BalanceEditor {
	
	private static final String VERSION_KEY = 			"version";

	private static final String TAG = 					"BalanceEditor";
	
	private static final int DEFAULT_POINTS = 			50;
	private static final int SMALL_PACK_POINTS = 		200;
	private static final int LARGE_PACK_POINTS = 		500;
	private static final int SMALL_PACK_RESUPPLIES = 	10;
	private static final int LARGE_PACK_RESUPPLIES = 	60;
	private static final int SMALL_PACK_RELOCATES = 	30;
	private static final int LARGE_PACK_RELOCATES = 	120;
	
	/**
	 * The key, default and index tables for each item kind are parallel arrays: entry i of each
	 * describes the same item, so all must keep the same length and order when an item is added or
	 * moved.
	 */
	private static final String [] areaPriceKeys = {
												   	"delphaeus_price", "ciskin_price", "vengar_price", 
												   	"manya_price", "ravan_price", "ravaren_price", "nibelung_price"
												   };

	private static final int [] areaIndexes = { 0, 1, 2, 3, 4, 5, 6 };

	private static final String [] dinoPriceKeys = {
												   	"parasaur_price", "ankylo_price", "stego_price", "amarga_price", 
												   	"pachy_price", "allo_price", "ovi_price", "chasmo_price", "velo_price", 
												   	"troodon_price", "spino_price", "utah_price", "cerato_price", "trex_price"
												   };

	private static final String [] dinoRewardKeys = {
													"parasaur_reward", "ankylo_reward", "stego_reward", "amarga_reward", 
												   	"pachy_reward", "allo_reward", "ovi_reward", "chasmo_reward", "velo_reward", 
												   	"troodon_reward", "spino_reward", "utah_reward", "cerato_reward", "trex_reward"
												   };

	/**
	 * Maps a dino's position in the key and default tables to the id the native setters expect;
	 * the order differs, so position 3 (amarga_price, default 30, reward 10) is sent as id 10 and
	 * position 4 (pachy) as id 9.
	 */
	private static final int [] dinoIndexes = { 0, 1, 2, 10, 9, 3, 11, 4, 5, 12, 6, 13, 7, 8 };

	private static final String [] weaponPriceKeys = {
													"pistol_price", "shotgun_price", "dbsgun_price",
													"xbow_price", "rifle_price", "sniper_price"
												   };

	private static final String [] weaponPowerKeys = {
													"pistol_power", "shotgun_power", "dbsgun_power",
													"xbow_power", "rifle_power", "sniper_power"
												   };

	private static final String [] weaponPrecisionKeys = {
													"pistol_precision", "shotgun_precision", "dbsgun_precision",
													"xbow_precision", "rifle_precision", "sniper_precision"
												   };

	private static final String [] weaponLoudnessKeys = {
													"pistol_loudness", "shotgun_loudness", "dbsgun_loudness",
													"xbow_loudness", "rifle_loudness", "sniper_loudness"
												   };

	private static final String [] weaponRateKeys = {
													"pistol_rate", "shotgun_rate", "dbsgun_rate",
													"xbow_rate", "rifle_rate", "sniper_rate"
												   };

	private static final int [] weaponIndexes = { 0, 1, 2, 3, 4, 5 };

	// default prices for all stuff in case we can't find them in GCM
	private static final int [] defaultAreaPrices = { 0, 50, 100, 300, 350, 150, 500 };
	private static final int [] defaultDinoPrices = { 20, 15, 15, 30, 15, 100, 100, 75, 180, 180, 250, 350, 400, 500 };
	private static final int [] defaultDinoRewards = { 10, 5, 5, 10, 5, 15, 15, 12, 18, 18, 25, 35, 40, 50 };
	private static final int [] defaultWeaponPrices = { 20, 100, 200, 150, 250, 300 };
	/**
	 * Weapon stats are parsed with Float.parseFloat, so a stored value such as "2.5" is accepted
	 * for them, while prices go through Integer.parseInt and need whole numbers.
	 */
	private static final float [] defaultWeaponPower = { 2, 1, 1, 4, 3, 5 };
	private static final float [] defaultWeaponPrecision = { 2, 4, 4, 2, 2, 2 };
	private static final float [] defaultWeaponLoudness = { 1, 3, 3, 0, 2, 4 };
	private static final float [] defaultWeaponRate = { 3, 1, 3, 1, 2, 1 };
	
	/**
	 * Runs the version check first, then areas, dinos and weapons; a stored value that does not
	 * parse as a number throws NumberFormatException and stops the remaining steps.
	 */
	public static void updateFromGcm(Context context, String json)
	{
		GcmLib gcmLib = GcmLib.getInstance();
		checkVersion(context, gcmLib);
		setAreasParams(gcmLib);
		setDinosParams(gcmLib);
		setWeaponsParams(gcmLib);
	}
	
	private static void checkVersion(Context context, GcmLib gcmLib)
	{
		// Stays 0 if the package lookup fails, so any stored version above 0 then counts as newer.
		int curVersion = 0;
		
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			curVersion = info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// The installed version is passed as the default, so with no stored version key
		// availVersion equals curVersion and no notice is raised.
		int availVersion = Integer.parseInt(gcmLib.getPreference(VERSION_KEY, String.valueOf(curVersion)));

		Log.d(TAG, "****** CURRENT VER " + curVersion + " ******");
		Log.d(TAG, "****** AVAILABLE VER " + availVersion + " ******");
		
		if (availVersion > curVersion)
		{
			notifyOnNewVersion(context);
		}
	}
	
	private static void setAreasParams(GcmLib gcmLib)
	{
		int price;
		for (int i = 0; i < areaIndexes.length; i++)
		{
			// E.g. with no "ciskin_price" stored, i = 1 reads the default "50" and native area 1
			// gets price 50.
			price = Integer.parseInt(gcmLib.getPreference(areaPriceKeys[i], String.valueOf(defaultAreaPrices[i])));
			setAreaPrice(areaIndexes[i], price);
		}
	}
	
	private static void setDinosParams(GcmLib gcmLib)
	{
		int price, reward;
		for (int i = 0; i < dinoIndexes.length; i++)
		{
			// Price and reward are read independently, so either can come from the store while the
			// other falls back to its default.
			price = Integer.parseInt(gcmLib.getPreference(dinoPriceKeys[i], String.valueOf(defaultDinoPrices[i])));
			reward = Integer.parseInt(gcmLib.getPreference(dinoRewardKeys[i], String.valueOf(defaultDinoRewards[i])));
			setDinoParams(dinoIndexes[i], price, reward);
		}
	}
	
	private static void setWeaponsParams(GcmLib gcmLib)
	{
		int price;
		float power, precision, loudness, rate;
		for (int i = 0; i < weaponIndexes.length; i++)
		{
			price = Integer.parseInt(gcmLib.getPreference(weaponPriceKeys[i], String.valueOf(defaultWeaponPrices[i])));
			power = Float.parseFloat(gcmLib.getPreference(weaponPowerKeys[i], String.valueOf(defaultWeaponPower[i])));
			precision = Float.parseFloat(gcmLib.getPreference(weaponPrecisionKeys[i], String.valueOf(defaultWeaponPrecision[i])));
			loudness = Float.parseFloat(gcmLib.getPreference(weaponLoudnessKeys[i], String.valueOf(defaultWeaponLoudness[i])));
			rate = Float.parseFloat(gcmLib.getPreference(weaponRateKeys[i], String.valueOf(defaultWeaponRate[i])));
			
			// Price and stats for one weapon go through two native calls with the same id; e.g. i
			// = 3 with nothing stored sends price 150, then power 4, precision 2, loudness 0, rate
			// 1.
			setWeaponPrice(weaponIndexes[i], price);
			setWeaponParams(weaponIndexes[i], power, precision, loudness, rate);
		}
	}
	
	private static void notifyOnNewVersion(Context context)
	{
		setNewVersionAvailable();
	}
	
	//////// Player points ////////////
	public static int getIntForKey(String key, int defaultVal)
	{
		GcmLib gcmLib = GcmLib.getInstance();
		// Values are stored as strings, so the default is turned into text and the result parsed
		// back; a stored non-numeric string throws NumberFormatException.
		return Integer.parseInt(gcmLib.getPreference(key, String.valueOf(defaultVal)));
	}

	public static void setIntForKey(String key, int value)
	{
		GcmLib gcmLib = GcmLib.getInstance();
		// Writes the decimal text of the value, the same form that getIntForKey and the balance
		// readers parse.
		gcmLib.setPreference(key, String.valueOf(value));		
	}
	
	//////// C++ stuff ////////////

	public static native void setNewVersionAvailable();
	/**
	 * Receives ids taken from the index tables above together with the already parsed values.
	 */
	public static native void setAreaPrice(int area, int price);
	public static native void setDinoParams(int id, int price, int reward);
	public static native void setWeaponParams(int id, float power, float precision, float loudness, float rate);
	public static native void setWeaponPrice(int id, int price);
}
