/*
 * Names the app's string, drawable and string-array resources and reads them back by resource name
 * from the running package. checkResource walks the three name lists, resolves each name through
 * Resources.getIdentifier and logs its value, and throws on the first missing one. The getters
 * resolve a name the same way on every call, with no caching.
 */
package jp.valdefen.app.activity;

import android.content.Context;

import java.util.ArrayList;

import jp.valdefen.libs.logger.Logger;

/**
 * App 側のリソースを定義するクラス
 */
public class AppResource
{
	// 参照が必要な String Resource のIDを指定
	public static final String RES_APP_SCHEME = "valdefen_app_scheme";
	public static final String RES_APP_SCHEME_HOST = "valdefen_app_scheme_host";
	
	
	/**
	 * Double-brace initialisation builds an anonymous ArrayList subclass; the lists are public and
	 * mutable, and checkResource reads whatever they hold when it runs.
	 */
	public static ArrayList<String> stringResIdList = new ArrayList<String>() {
		{
			add(RES_APP_SCHEME);
			add(RES_APP_SCHEME_HOST);	
			add("url_terms");
		}
	};
	
	// 参照が必要な Drawable Resource のIDを指定
	public static ArrayList<String> drawableResIdList = new ArrayList<String>() {
		{
		}
	};
	
	// 参照が必要な String Array Resource のIDを指定
	public static ArrayList<String> stringArrayResIdList = new ArrayList<String>() {
		{
		}
	};	
	
	// 定義したリソースのチェック、ログ表示
	public static void checkResource(Context context) throws RuntimeException
	{
		Logger.eLog("AppResource", "--- Check Start ----");
		for (String resId : AppResource.stringResIdList)
		{
			// ID を取得する
			int id = context.getResources().getIdentifier(resId, "string", context.getPackageName());
			// getIdentifier returns 0 when no resource of that name and type exists in the
			// package, so 0 is the not-found signal in every loop.
			if (id != 0)
			{
				// String リソースが取得できる
				Logger.eLog("AppResource", "R.string." + resId + " = " + context.getResources().getString(id));
			}
			else
			{
				// The first missing name throws and ends the check, so later names are neither
				// checked nor logged.
				throw new RuntimeException("Resource Not Found: R.string." + resId + ", in "+ context.getPackageName() + ". Check valdefen.aar");
			}
		}
		for (String resId : AppResource.drawableResIdList)
		{
			// ID を取得する
			int id = context.getResources().getIdentifier(resId, "drawable", context.getPackageName());
			if (id != 0)
			{
				// Drawable リソースが取得できる
				Logger.eLog("AppResource", "R.drawable." + resId + " = " + id);
			}
			else
			{
				throw new RuntimeException("Resource Not Found: R.drawable." + resId + ", in "+ context.getPackageName() + ". Check valdefen.aar");
			}
		}
		for (String resId : AppResource.stringArrayResIdList)
		{
			// ID を取得する
			int id = context.getResources().getIdentifier(resId, "array", context.getPackageName());
			if (id != 0)
			{
				// String Array リソースが取得できる
				String[] stringArray = context.getResources().getStringArray(id);
				// index only numbers the log lines, e.g. a two-item array logs [0] and [1].
				int index = 0;
				for(String value : stringArray)
				{
					Logger.eLog("AppResource", "R.array." + resId + "[" + index + "] = " + value);
					index++;
				}
			}
			else
			{
				throw new RuntimeException("Resource Not Found: R.array." + resId + ", in "+ context.getPackageName() + ". Check valdefen.aar");
			}
		}
		Logger.eLog("AppResource", "--- Check End OK ----");
	}
	
	public static String getAppScheme(Context context)
	{
		return getString(RES_APP_SCHEME, context);
	}
	
	public static String getAppSchemeHost(Context context)
	{
		return getString(RES_APP_SCHEME_HOST, context);
	}
	
	public static int getArrayResourceId(String key, Context context)
	{
		return context.getResources().getIdentifier(key, "array", context.getPackageName());
	}
	
	public static int getDrawableResourceId(String key, Context context)
	{
		return context.getResources().getIdentifier(key, "drawable", context.getPackageName());
	}
	
	/**
	 * An unknown key resolves to id 0, for which Resources.getString throws
	 * Resources.NotFoundException; checkResource is what ensures the scheme keys exist.
	 */
	public static String getString(String key, Context context)
	{
		return context.getResources().getString(getStringResourceId(key, context));
	}
	
	public static String[] getStringArray(String key, Context context)
	{
		return context.getResources().getStringArray(getArrayResourceId(key, context));
	}
	
	public static int getStringResourceId(String key, Context context)
	{
		return context.getResources().getIdentifier(key, "string", context.getPackageName());
	}
}
