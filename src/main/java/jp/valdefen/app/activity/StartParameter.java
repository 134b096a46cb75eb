/*
 * Process-wide singleton that inspects each intent the start activity passes in. For ACTION_VIEW
 * intents whose URI scheme equals the app scheme read from resources, it may save one allowed
 * query key/value into the package's SharedPreferences, and it records the URI's path and query
 * under the scheme name. An optional class found by name can then examine the intent itself.
 * initialize must run before setIntent, since it sets the scheme names, preferences and custom
 * checker, and it does its work only once.
 */
package jp.valdefen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.libs.logger.Logger;

/**
 * 起動時も含めたStartActivityのonNewIntent関数内でのIntentを分析して
 * その扱いを担うクラス
 */
public class StartParameter {

	/**
	 * Implemented by the class named CUSTOM_SCHEME_CHECKER, which needs an accessible no-argument
	 * constructor.
	 */
	public interface ICustomActionChecker {
		void checkCustomAction(Context context, Intent intent);
	}

	/** 独自スキーマ解析クラス名 */
	public static final String CUSTOM_SCHEME_CHECKER = "jp.valdefen.app.activity.CustomActionChecker";

	/** PlayerPrefsに対する KEY 指定用のQueryKeyのKEY */
	public static final String SCHEME_PLAYER_PREFS_KEY_FOR_KEY = "k";
	/** PlayerPrefsに対するVALUE指定用のQueryKeyのKEY */
	public static final String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE = "v";
	/** PlayerPrefsへの保存を指定するScheme */
	public String targetSchemeName;
	/** PlayerPrefsへの保存を指定するScheme の Host指定 */
	public String targetSchemeHostName;

	public SharedPreferences packagePrefs;

	/** PlayerPrefs保存用キーリスト */
	public static final List<String> SCHEME_ALLOWED_PREFS_KEY_LIST;

	static {
		List<String> prefsKeyList = new ArrayList<String>();
		prefsKeyList.add("lt");
		// Only "lt" may be written through a link, and the list cannot be changed at runtime.
		SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList(prefsKeyList);
	}

	public ICustomActionChecker customChecker;

	public boolean isInitialized = false;

	// ##############################################################################
	//	Internal Parameter Support Functions
	// ##############################################################################

	/**
	 * Intentが デフォルトでクライアントが処理するschemeかどうかを判定して
	 * schemeが一致した場合は独自Paramとして保持する
	 */
	private void checkDefaultScheme(Uri aViewAction) {

		String aScheme = aViewAction.getScheme();
		// 独自のschemeかどうかを判定
		if (TextUtils.equals(aScheme, targetSchemeName)) {
			// 独自スキーマのみ保存する

			String aQuery = aViewAction.getQuery();
			String aPath = aViewAction.getPath();

			// クエリ・パスが無ければ
			// 保存しない
			if (aQuery == null && aPath == null)
				return;

			if (aPath == null)
				aPath = "";

			if (aQuery != null)
				aPath += "?" + aQuery;

			// 独自スキーマパラメータを保存
			Logger.iLog(Const.LIBRARY_TAG, "Add StartParam: " + aScheme + " Value: " + aPath);
			// Each new matching link overwrites the value stored for the scheme key.
			addParam(aScheme, aPath);
		}
	}

	/**
	 * 特定スキーマを経由して呼び出された時に、スキーマクエリに指定された
	 * キーと値を元にPlayerPrefsへの保存を行う
	 */
	private void checkSavePrefs(Uri aViewAction) {
		String aScheme = aViewAction.getScheme();
		String aHost = aViewAction.getHost();

		// Saving needs both configured names and a host; a URI without a host never saves.
		if (TextUtils.isEmpty(targetSchemeName) ||
				TextUtils.isEmpty(targetSchemeHostName) ||
				TextUtils.isEmpty(aHost)) {
			return;
		}

		if (!TextUtils.equals(aScheme, targetSchemeName)) {
			return;
		}

		// Suffix match, so host "a.example.com" passes when the configured host is "example.com".
		if (!aHost.endsWith(targetSchemeHostName)) {
			return;
		}

		// e.g. ?k=lt&v=5 saves "5" under key "lt"; an empty or missing k or v saves nothing.
		String aQueryKey = aViewAction.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_KEY);
		String aQueryValue = aViewAction.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_VALUE);

		if (TextUtils.isEmpty(aQueryKey) || TextUtils.isEmpty(aQueryValue)) {
			return;
		}

		if (!SCHEME_ALLOWED_PREFS_KEY_LIST.contains(aQueryKey)) {
			return;
		}

		Logger.iLog(Const.LIBRARY_TAG,
				"Save To Prefs Key: " + aQueryKey + " Value: " + aQueryValue);
		// クエリに指定されたKey=Valueでパッケージ保存する
		SharedPreferences.Editor aEditor = packagePrefs.edit();
		aEditor.putString(aQueryKey, aQueryValue);
		// apply writes asynchronously and reports no failure.
		aEditor.apply();
	}

	/**
	 * アプリ独自の処理でScheme起動されたIntentであるかを判別する
	 */
	private void checkViewAction(Intent aIntent) {
		String aAction = aIntent.getAction();
		if (!TextUtils.equals(aAction, Intent.ACTION_VIEW))
			return;

		Uri aViewAction = aIntent.getData();
		if (aViewAction == null)
			return;

		// Preferences are saved before the start parameter is recorded; neither step depends on
		// the other.
		checkSavePrefs(aViewAction);
		checkDefaultScheme(aViewAction);
	}

	// ##############################################################################
	//	Members
	// ##############################################################################

	public static final StartParameter instance = new StartParameter();

	public static StartParameter getInstance() {
		return instance;
	}

	/** スキームにより渡されたパラメータ */
	public Map<String, String> startParams = new HashMap<String, String>();

	public void addParam(String aKey, String aStartParam) {
		Logger.iLog(Const.LIBRARY_TAG,
				"Add StartParam: " + aKey + " Value: " + aStartParam);
		startParams.put(aKey, aStartParam);
	}

	public void clear() {
		startParams.clear();
		Logger.iLog(Const.LIBRARY_TAG, "Clear StartParam");
	}

	public String getDefaultSchemeParam() {
		return getStartParam(targetSchemeName);
	}

	/**
	 * Returns "" rather than null for an empty key or one not found, so callers never receive
	 * null.
	 */
	public String getStartParam(String aKey) {
		String aResult = "";
		if (!TextUtils.isEmpty(aKey)) {
			aResult = startParams.get(aKey);

			if (aResult == null) {
				aResult = "";
				Logger.iLog(Const.LIBRARY_TAG, "Not Found Key: " + aKey);
			}
		}

		Logger.iLog(Const.LIBRARY_TAG, "Get Param Key: " + aKey + " Value: " + aResult);

		return aResult;
	}

	public void initialize(Context aContext) {
		// Later calls return at once, so a different context or changed resources have no effect
		// after the first run.
		if (isInitialized == true)
			return;

		targetSchemeName = AppResource.getAppScheme(aContext);
		targetSchemeHostName = AppResource.getAppSchemeHost(aContext);
		packagePrefs = aContext.getSharedPreferences(aContext.getPackageName(), Context.MODE_PRIVATE);

		// リフレクションを用いて独自のSchemeチェッカーを生成してみる
		try {
			Class<?> clazz = Class.forName(CUSTOM_SCHEME_CHECKER);
			// A class that exists but is not an ICustomActionChecker or cannot be built falls into
			// the generic catch, leaving customChecker null while isInitialized still becomes
			// true.
			customChecker = (ICustomActionChecker) clazz.getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			// クラスが見つからない場合は無視してOKとする
			Logger.iLog(Const.LIBRARY_TAG, "Not Found CustomSchemeChecker");
		} catch (Exception e) {
			e.printStackTrace();
		}

		isInitialized = true;
	}

	// PlayerPrefsのロードを行う
	public String loadPlayerPrefs(String aKey) {
		if (packagePrefs == null) {
			return "";
		}

		// Returns "" before initialize has set packagePrefs, and the string "false" when the key
		// is absent.
		return packagePrefs.getString(aKey, "false");
	}

	public void remove(String aKey) {
		if (TextUtils.isEmpty(aKey))
			return;

		startParams.remove(aKey);

		Logger.iLog(Const.LIBRARY_TAG, "Remove Start Param: " + aKey);
	}

	public void setIntent(Context aContext, Intent aIntent) {
		if (aIntent == null)
			return;

		checkViewAction(aIntent);

		// The custom checker sees every non-null intent, whatever its action, after the built-in
		// checks.
		if (customChecker != null) {
			customChecker.checkCustomAction(aContext, aIntent);
		}
	}
}
