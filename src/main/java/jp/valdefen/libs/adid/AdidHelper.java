/*
 * Sends the device advertising id with a game user id to a server by HTTP POST, at most once per
 * scheduled window. sendAdidWithUid asks canSendAdid, which checks the static mTransState and the
 * stored uid and next send time in SharedPreferences, then runs sendAdidToServer on an AsyncTask.
 * That method builds form fields in setPostData, posts them with postToServer and, on HTTP 200,
 * has saveNextInfo store the uid, a base hour and the next send time. mBuildMode and mTransState
 * are static and shared by all callers; DEBUG mode turns on logging and adds a debug field.
 */
package jp.valdefen.libs.adid;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * AdidHelper sends the advertising id with the user id to the server.
 */
public class AdidHelper {
    /** ログ表示に使用するtag */
    public static final String TAG = "AdidHelper";

    /** Advertising ID取得のOPT-OUT設定(ゲーム/広告会社で機能取得を許諾) */
    public static final int ADID_OPTOUT_ENABLE = 1;
    /** Advertising ID取得のOPT-OUT設定(ゲーム/広告会社で機能取得を非許諾) */
    public static final int ADID_OPTOUT_DISABLE = 2;

    /** 通知送信URL*/
    public static final String SEND_URL = "https://ad-api-log.example/advt/newadid";

    /** 接続タイムアウト時間(ms)*/
    public static final int CONNECT_TIMEOUT = 10000;
    /** 読取タイムアウト時間(ms)*/
    public static final int READ_TIMEOUT = 10000;

    /** uid保存に使用するKEY */
    public static final String PREF_KEY_USER_ID = "VALDEFEN_ADID_USER_ID";
    /** Base時間保存に使用するKEY */
    public static final String PREF_KEY_BASE_HOUR = "VALDEFEN_ADID_BASE_HOUR";
    /** 次回実行時間保存に使用するKEY */
    public static final String PREF_KEY_NEXT_SEND_TIME = "VALDEFEN_ADID_NEXT_SEND_TIME";

    /** OS種別(Android) */
    public static final String OS_TYPE_ANDROID = "Android";
    /** OS種別(FireOS) */
    public static final String OS_TYPE_FIREOS = "FireOS";

    /** ビルドモード(ログ出力有無) */
    public enum BuildMode {
        /** デバッグモード */
        DEBUG,
        /** リリースモード */
        RELEASE,
        /** デフォルト */
        DEFAULT
    }
    /** ビルドモード */
    public static BuildMode mBuildMode = BuildMode.DEFAULT;

    /**
     * Moves from INIT to PREPARE on the caller thread, then to RUNNING on the background thread,
     * and ends in DONE or ERROR. Only PREPARE and RUNNING block a new send; DONE and ERROR let the
     * next call go ahead once the time check passes.
     */
    public enum TransState {
        /** 初期化 */
        INIT,
        /** 準備中 */
        PREPARE,
        /** 実行中 */
        RUNNING,
        /** 完了 */
        DONE,
        /** エラー */
        ERROR,
    }
    public static TransState mTransState = TransState.INIT;

    /**
     * The mode is stored before the first log call, so the debug lines from this call on already
     * follow the new mode.
     */
    public static void sendAdidWithUid(Application app, String uid, BuildMode buildMode) {
        if (buildMode == BuildMode.DEFAULT) {
            throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\n" +
                                               "Please set 3rd parameter (DEBUG or RELEASE).");
        }

        mBuildMode = buildMode;
        debugAdidLog("sendAdidWithUid: uid=" + uid);
        Context context = app.getApplicationContext();
        SharedPreferences prefObj = PreferenceManager.getDefaultSharedPreferences(context);
        if (canSendAdid(prefObj, uid)) {
            // PREPARE is set before the task is queued, so a second call that arrives before the
            // background work starts is refused by canSendAdid.
            mTransState = TransState.PREPARE;
            execAdidAsyncTask(context, uid, prefObj);
        }
    }

    /**
     * Always throws, so callers must pick DEBUG or RELEASE through the three-argument overload.
     */
    public static void sendAdidWithUid(Application app, String uid) {
        throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\n" +
                                           "Please set 3rd parameter (DEBUG or RELEASE).");
    }

    /**
     * 今回の通知送信が可能かを判定します。
     * @param prefObj SharedPreferencesインスタンス
     * @param uid ゲームユーザID
     * @return true:通知送信可, false:通知送信不可（準備中・実行中、または次回実行時間前）
     */
    public static boolean canSendAdid(final SharedPreferences prefObj, final String uid) {
        debugAdidLog("canSendAdid");

        // 準備中 or 実行中の場合、通知送信は不可
        if ((mTransState == TransState.PREPARE) || (mTransState == TransState.RUNNING)) {
            return false;
        }

        /* 時刻判定の為の情報取得 */
        // 保存されているゲームユーザIDの有無判定
        String oldUid = prefObj.getString(PREF_KEY_USER_ID, "");
        // A changed user sends at once, whatever the schedule: stored "A" with uid "B" returns
        // true. A null uid also returns true here, because equals(null) is false.
        if (oldUid.equals("") || (!oldUid.equals(uid))) {
            debugAdidLog("Not found user id or be different.");
            return true;
        }
        // 保存されている次回実行時間の有無判定
        long nextTime = prefObj.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
        // -1 marks a next send time that has never been saved, meaning no send has succeeded yet.
        if (nextTime == -1) {
            debugAdidLog("Not found Next Send Time.");
            return true;
        }

        /* 時刻判定 */
        long nowTime = System.currentTimeMillis();
        debugAdidLog("now=" + nowTime + ", next=" + nextTime);
        // The comparison is inclusive: next=5000 with now=5000 returns true.
        return (nextTime <= nowTime);
    }

    /**
     * ビルドモードがデバッグの場合のみ、Logcatにログ出力します。
     * @param log 出力するログ
     */
    public static void debugAdidLog(final String log) {
        // Only DEBUG logs, so RELEASE and the initial DEFAULT are silent.
        if (mBuildMode == BuildMode.DEBUG) {
            Log.e(TAG, log);
        }
    }

    /**
     * HttpPOST実行用AsyncTaskを実行します。
     *
     * @param context Contextインスタンス
     * @param uid ゲームユーザID
     * @param prefObj SharedPreferencesインスタンス
     */
    public static void execAdidAsyncTask(final Context context, final String uid,
                                          final SharedPreferences prefObj) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... param) {
                // Runs off the main thread, which getAdvertisingIdInfo and the network call in
                // sendAdidToServer both require.
                sendAdidToServer(context, uid, prefObj);
                return null;
            }
        }.execute();
    }

    /**
     * サーバにデータを送信する。
     *
     * @param context コンテキスト
     * @param uid ゲームユーザID
     * @param prefObj SharedPreferencesインスタンス
     */
    public static void sendAdidToServer(final Context context, final String uid,
                                         final SharedPreferences prefObj) {

        // Set on the background thread, so PREPARE lasts only until the task begins.
        mTransState = TransState.RUNNING;

        try {
            long nowTime = System.currentTimeMillis();

            /* サーバ送信データ取得 */
            Map<String, String> postData = setPostData(context, uid, nowTime);
            // setPostData returns null only on the FireOS path, when the settings are missing; no
            // request is sent and no schedule is saved.
            if (postData == null) {
                mTransState = TransState.ERROR;
                return;
            }

            /* サーバへデータ送信 */
            boolean postResult = postToServer(SEND_URL, postData);
            debugAdidLog("Post result: " + postResult);

            /* 送信後処理 */
            // 成功時は、以降の通知送信タイミング判定に使用する情報を保存
            if (postResult) {
                // 各種情報の保存
                saveNextInfo(context, uid, nowTime, prefObj);
                // 送信完了
                mTransState = TransState.DONE;
            } else {
                // 送信失敗
                mTransState = TransState.ERROR;
            }

        } catch (Exception e) {
            // 送信失敗
            mTransState = TransState.ERROR;
        }
    }

    /**
     * OS(Android/FireOS)を判定します。
     *
     * @return 判定結果 true=FireOS / false=Android
     */
    public static boolean isFireOS() {
        // An exact, case-sensitive match on the manufacturer string decides which id source and
        // User-Agent are used.
        return "Amazon".equals(Build.MANUFACTURER);
    }

    /**
     * サーバ送信用データを取得してセットします。
     *
     * @param context コンテキスト
     * @param uid ゲームユーザID
     * @param time 送信時間
     */
    public static Map<String, String> setPostData(final Context context, final String uid,
                                                   final long time) throws Exception {

        Map<String, String> postData = new HashMap<String, String>();

        String osType, adid;
        boolean isLimitAdTracking;

        // OSによって取得内容を分ける
        if (isFireOS()) {
            try {
                ContentResolver resolver = context.getContentResolver();
                // getInt without a default throws SettingNotFoundException when the key is absent;
                // any nonzero value counts as limited tracking.
                int limitedTrackingValue = Settings.Secure.getInt(resolver, "limit_ad_tracking");
                isLimitAdTracking = (limitedTrackingValue != 0);
                adid = Settings.Secure.getString(resolver, "advertising_id");
                osType = OS_TYPE_FIREOS;
            }
            catch (Settings.SettingNotFoundException e) {
                // OSバージョンの問題で取得できない場合があるので個別にキャッチ
                debugAdidLog("OS version no support");
                return null;
            }
        } else {
            // This call blocks, which is why it is reached only from doInBackground.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            isLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
            adid = adInfo.getId();
            osType = OS_TYPE_ANDROID;
        }

        // サーバ送信データ格納
        postData.put("ts", Long.toString((time / 1000)));
        postData.put("bundleid", context.getPackageName());
        postData.put("uid", uid);
        postData.put("os", osType);
        postData.put("adid", adid);
        // Limited tracking maps to 2 and unlimited maps to 1.
        if (isLimitAdTracking) {
            postData.put("optout", Integer.toString(ADID_OPTOUT_DISABLE));
        } else {
            postData.put("optout", Integer.toString(ADID_OPTOUT_ENABLE));
        }

        if (mBuildMode == BuildMode.DEBUG) {
            postData.put("debug", "1");
            debugPostDataLog(postData);
        }
        return postData;
    }

    /**
     * 送信データをLog出力します。
     * @param postData 送信データ
     */
    public static void debugPostDataLog(final Map<String, String> postData) {
        for (String key : postData.keySet()) {
            // HashMap allows a null key, so a null key is skipped rather than printed.
            if (key != null) {
                debugAdidLog("  " + key + " : " + postData.get(key));
            }
        }
    }

    /**
     * サーバ送信を行います。
     *
     * @param urlPath HTTPPOST送信パス
     * @param params 送信parameter Map
     * @return トラッキング送信結果(True:成功、False:失敗)
     */
    public static boolean postToServer(String urlPath, Map<String, String> params) {

        // Stays false unless the response code is exactly 200; any exception also leaves it false.
        boolean result = false;

        URL url = null;
        HttpURLConnection con = null;
        OutputStream os = null;

        try{
            /* HTTPコネクション準備 */
            url = new URL(urlPath);
            con = (HttpURLConnection)url.openConnection();
            // ヘッダの設定
            con.setRequestProperty("User-Agent", isFireOS() ? OS_TYPE_FIREOS : OS_TYPE_ANDROID);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Redirects are not followed, so a 3xx response is not 200 and counts as a failure.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Expect", "");
            // コネクションの設定
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(false);

            /* Data書き込み */
            os = con.getOutputStream();
            // 送信データの設定・送信
            if (params.size() > 0) {
                // Uri.Builder percent-encodes each key and value, so a uid of "a b" is sent as
                // uid=a%20b. Field order follows HashMap iteration, not insertion order.
                Uri.Builder builder = new Uri.Builder();
                for (String key : params.keySet()) {
                    builder.appendQueryParameter(key, params.get(key));
                }
                String query = builder.build().getEncodedQuery();
                os.write(query.getBytes("UTF-8"));
            }
            // With no params the body is empty. Requesting the output stream has already opened
            // the connection, so the connect() that follows has no further effect.
            os.close();

            /* コネクション接続 */
            con.connect();
            int res = con.getResponseCode();
            if (res == HttpURLConnection.HTTP_OK) {
                result = true;
            }

        } catch (Exception e) {
            // 何もしない
        } finally {
            if (con != null) {
                // Runs on success and on every exception path, releasing the connection after each
                // attempt.
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * 送信成功時に、次回通信判定に利用する情報を保存します。
     *
     * @param context コンテキスト
     * @param uid ゲームユーザID
     * @param time 通知送信時刻
     * @param prefObj SharedPreferencesインスタンス
     */
    public static void saveNextInfo(final Context context, final String uid, final long time,
                                     SharedPreferences prefObj) {

        // All changes collect in one editor and are written together by the single commit at the
        // end.
        SharedPreferences.Editor editor = prefObj.edit();

        // 保存されているuidがない、または異なる場合は、uidを保存
        String oldUid = prefObj.getString(PREF_KEY_USER_ID, "");
        if (oldUid.equals("") || (!oldUid.equals(uid))) {
            editor.putString(PREF_KEY_USER_ID, uid);
        }

        // 初回起動時(Base時間未保存時)は、Base時間をランダムで設定
        int hour = prefObj.getInt(PREF_KEY_BASE_HOUR, -1);
        // The base hour is chosen once per install and kept afterwards. The Random is seeded with
        // the send time and picks one of 3, 9, 15 or 21.
        if (hour == -1) {
            debugAdidLog("Not found Base Hour.");
            Random rand = new Random(time);
            final int[] timeArray = {3, 9, 15, 21};
            hour = timeArray[rand.nextInt(timeArray.length)];
            editor.putInt(PREF_KEY_BASE_HOUR, hour);
        }

        // 保存されている次回実行時間がない、または過ぎている場合、次回実行時間を保存
        long nextTime = prefObj.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
        // The schedule moves only when it is missing or due. A send forced by a uid change while
        // the next time is still ahead keeps the old time.
        if ((nextTime == -1) || (nextTime <= time)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.setTimeZone(TimeZone.getDefault());
            // 本日のBase時で次回実行時間を作成
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // 本日のBase時が過ぎている場合、次回実行時間を+1日にする
            if (calendar.getTimeInMillis() <= time) {
                calendar.add(Calendar.DATE, 1);
            }
            // 次回実行時間を保存
            nextTime = calendar.getTimeInMillis();
            editor.putLong(PREF_KEY_NEXT_SEND_TIME, nextTime);
        }

        // 各情報の保存
        editor.commit();
        debugAdidLog("saveNextInfo: uid=" + uid + ", hour=" + hour + ", now=" + time + ", next=" + nextTime + ".");
    }
}
