/*
 * Wraps LINE SDK login behind listener callbacks. initialize builds a LineApiClient on a new
 * thread and stores it. Afterwards isLogin, login, logout, getAccessToken and getProfile each run
 * their SDK calls on a fresh thread and answer their listener from that thread; while the client
 * is still null, they answer with a failure value at once. The interactive login finishes outside
 * this class: the returned intent result must reach onActivityResult, either forwarded by the host
 * activity or by SnsLoginFragment, before mOnLoginListener hears the outcome. LINE_CHANNEL_ID and
 * REQUEST_CODE live in the companion, so every instance shares them.
 */
package jp.valdefen.cup.line

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import com.linecorp.linesdk.LineApiResponse
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.auth.LineLoginResult
import jp.valdefen.cup.core.OnActivityResultListener
import jp.valdefen.cup.core.OnGetAccessTokenListener
import jp.valdefen.cup.core.OnInitializeListener
import jp.valdefen.cup.core.OnIsLoginListener
import jp.valdefen.cup.core.OnLoginListener
import jp.valdefen.cup.core.OnLogoutListener
import jp.valdefen.cup.core.OnSnsLogin
import jp.valdefen.cup.core.SnsLoginFragment

@Keep
class LineClient {

    @Keep
    companion object {
        const val TAG = "CupLineClient"
        /**
         * Assigned by initialize and read only when LoginTask builds the login intent; as a
         * lateinit, reading it before any initialize call throws.
         */
        lateinit var LINE_CHANNEL_ID: String
        /**
         * Stays 3938 until initialize replaces it; onActivityResult ignores any result whose
         * request code differs from the current value.
         */
        var REQUEST_CODE = 3938
    }


    /**
     * Null until InitializeTask builds it successfully; every public method treats null as "not
     * ready" and reports failure without starting a thread.
     */
    var lineApiClient: LineApiClient? = null
    /**
     * Set only when LoginTask falls through to the interactive screen, so onActivityResult can
     * answer the caller; each later interactive login overwrites it.
     */
    var mOnLoginListener: OnLoginListener? = null


    /**
     * Plain holder handed to OnGetProfileListener. Every failure path passes a fresh instance, so
     * callers see empty strings rather than null for the three non-null fields.
     */
    @Keep
    class LineProfile {
        var displayName: String = "";
        var userId: String = "";
        var pictureURL: String = ""
        var statusMessage: String? = "";
    }

    @Keep
    fun initialize(context: Context, clientId: String, requestCode: Int, listener: OnInitializeListener) {
        Log.d(TAG, "initialize Start. channel id : ${clientId}")
        LINE_CHANNEL_ID = clientId
        REQUEST_CODE = requestCode
        // Returns before the client exists; the outcome arrives later through
        // listener.onInitialize on the worker thread.
        Thread(InitializeTask(context, clientId, listener)).start()
    }

    inner class InitializeTask(
            val context: Context,
            val clientId: String,
            val listener: OnInitializeListener) : Runnable {
        override fun run() {
            Log.d(TAG, "Run ValdefenLinePlugin init.")
            try {
                // Any exception while building reports false and leaves lineApiClient unchanged,
                // which is still null on a first call.
                val apiClientBuilder: LineApiClientBuilder =
                        LineApiClientBuilder(context, clientId);
                lineApiClient = apiClientBuilder.build();
                listener.onInitialize(true)
            } catch (ex: Exception) {
                listener.onInitialize(false)
            }
        }
    }

    @Keep
    fun isLogin(listener: OnIsLoginListener) {
        // No token check is possible without a client, so false is reported synchronously on the
        // caller's thread.
        if (lineApiClient != null) {
            Thread(IsLoginTask(listener)).start()
        } else {
            listener.onIsLogin(false)
        }
    }

    inner class IsLoginTask(val listener: OnIsLoginListener) : Runnable {
        override fun run() {
            // notice : コールバックは一度メインスレッドに戻しておいた方が良い.
            listener.onIsLogin(lineApiClient!!.verifyToken().isSuccess)
        }
    }

    @Keep
    fun login(activity: Activity, listener: OnLoginListener, useSnsFragment: Boolean = false) {
        if (lineApiClient != null) {
            Thread(LoginTask(activity, listener, useSnsFragment)).start()
        } else {
            listener.onLogin(false)
        }
    }

    inner class LoginTask(
            val activity: Activity,
            val listener: OnLoginListener,
            val useSnsFragment: Boolean) : Runnable {
        override fun run() {
            // ログインしてみる.
            val currentToken = lineApiClient!!.currentAccessToken;
            // The login screen is skipped only when currentToken.isSuccess holds and then either res_verify
            // or res_refresh_token succeeds.
            if (
            // notice : LINEアプリ側でログイン成功状態が取れている場合は
            // 再ログイン表示を行わない。
            currentToken.isSuccess) {
                // A stored token is checked with the server first; if that fails, a refresh is
                // tried before any login screen is shown.
                val res_verify = lineApiClient!!.verifyToken()
                if (res_verify.isSuccess) {
                    listener.onLogin(true)
                    return;
                }
                // 既にログイン済みの場合

                val res_refresh_token = lineApiClient!!.refreshAccessToken()
                if (res_refresh_token.isSuccess) {
                    listener.onLogin(true)
                    return;
                }
            }

            // The silent-success returns above never reach this line, so only the interactive path
            // depends on onActivityResult.
            mOnLoginListener = listener

            // 未ログイン状態の場合
            val appContext: Context = activity.applicationContext
            val requestBuilder = LineAuthenticationParams.Builder();
            requestBuilder.scopes(listOf(Scope.PROFILE));
            val loginIntent: Intent;
            // API 19 and above may log in through the LINE app; API 18 and below use the browser only.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                loginIntent =
                        LineLoginApi.getLoginIntent(appContext, LINE_CHANNEL_ID, requestBuilder.build());
            } else {
                loginIntent =
                        LineLoginApi.getLoginIntentWithoutLineAppAuth(appContext, LINE_CHANNEL_ID, requestBuilder.build());
            }

            // With the fragment path, the result arrives through the fragment's own
            // activity-result callback rather than the host activity's.
            if (useSnsFragment == true) {
                var reuseFragment = false;
                var fragment: SnsLoginFragment?
                try {
                    // Any exception from the lookup ends the login with false before any intent is
                    // launched.
                    fragment = SnsLoginFragment.findFragment(activity, TAG)
                }
                catch (ex : Exception) {
                    // not support.
                    listener.onLogin(false);
                    return
                }
                reuseFragment = (fragment != null);
                if (fragment == null) {
                    fragment = SnsLoginFragment()
                }
                // Both callbacks are assigned before the branch below, so they are in place
                // whether the fragment is reused or newly added.
                fragment.mOnSnsLogin = object : OnSnsLogin {
                    override fun login() {
                        fragment.startActivityForResult(loginIntent, REQUEST_CODE);
                    }
                }
                fragment.mOnActivityResultListener = object : OnActivityResultListener {
                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                        this@LineClient.onActivityResult(requestCode, resultCode, data);

                        // The fragment is removed under the same TAG it was looked up and added
                        // with, after the login result has been delivered.
                        fragment.removeFragment(activity as FragmentActivity, TAG);
                    }
                }

                // A fragment found under TAG is already attached, so the login is started
                // directly; a new one is only added here.
                if (reuseFragment) {
                    fragment.mOnSnsLogin?.login();
                } else {
                    fragment.addFragment(activity as FragmentActivity, TAG);
                }
            } else {
                // Here the host activity must forward its result to onActivityResult for
                // mOnLoginListener to be called.
                activity.startActivityForResult(loginIntent, REQUEST_CODE);
            }
        }
    }

    @Keep
    fun logout(listener: OnLogoutListener) {
        if (lineApiClient != null) {
            Thread(LogoutTask(listener)).start()
        } else {
            listener.onLogout(false)
        }
    }

    inner class LogoutTask(val listener: OnLogoutListener) : Runnable {
        override fun run() {
            // Any exception from the SDK logout is reported as false, the same as an unsuccessful
            // response.
            try {
                val res = lineApiClient!!.logout();
                listener.onLogout(res.isSuccess)
            } catch (ex: Exception) {
                listener.onLogout(false)
            }
        }
    }

    @Keep
    fun getAccessToken(listener: OnGetAccessTokenListener) {
        if (lineApiClient != null) {
            Thread(GetAccessTokenTask(listener)).start()
        } else {
            // An empty string is the "no token" answer, the same value GetAccessTokenTask gives
            // when verify and refresh both fail.
            listener.onGetAccessToken("")
        }
    }

    inner class GetAccessTokenTask(val listener: OnGetAccessTokenListener) : Runnable {
        override fun run() {
            // The token is read only after verify or refresh succeeds. For example, an expired
            // token fails verify, a successful refresh updates the current token, and its new
            // string is returned; if the refresh fails, "" is returned.
            val res_verify = lineApiClient!!.verifyToken();
            var accessToken = "";
            if (res_verify.isSuccess == false) {
                val res_refresh_token = lineApiClient!!.refreshAccessToken();
                if (res_refresh_token.isSuccess) {
                    accessToken = lineApiClient?.currentAccessToken?.responseData?.tokenString ?: ""
                }
            } else {
                accessToken = lineApiClient?.currentAccessToken?.responseData?.tokenString ?: ""
            }
            listener.onGetAccessToken(accessToken)
        }
    }

    @Keep
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results with other request codes are ignored, so a host can forward every result here.
        if (requestCode == REQUEST_CODE) {
            val result: LineLoginResult = LineLoginApi.getLoginResultFromIntent(intent);
            // Only SUCCESS gives true; every listed error code and any other code give false. If
            // mOnLoginListener is null, nothing is reported.
            when (result.responseCode) {
                LineApiResponseCode.SUCCESS -> run {
                    mOnLoginListener?.onLogin(true)
                }
                LineApiResponseCode.CANCEL -> run {
                    mOnLoginListener?.onLogin(false)
                }
                LineApiResponseCode.AUTHENTICATION_AGENT_ERROR -> run {
                    mOnLoginListener?.onLogin(false)
                }
                LineApiResponseCode.SERVER_ERROR -> run {
                    mOnLoginListener?.onLogin(false)
                }
                LineApiResponseCode.NETWORK_ERROR -> run {
                    mOnLoginListener?.onLogin(false)
                }
                LineApiResponseCode.INTERNAL_ERROR -> run {
                    mOnLoginListener?.onLogin(false)
                }
                else ->
                    run {
                        // default.
                        mOnLoginListener?.onLogin(false)
                    }
            }
        }
    }

    /**
     * Without a client, an empty LineProfile is delivered synchronously instead of starting a
     * thread.
     */
    fun getProfile(listener: OnGetProfileListener) {
        if (lineApiClient != null) {
            Thread(GetProfileTask(listener)).start()
        } else {
            listener.onGetProfile(LineProfile())
        }
    }

    inner class GetProfileTask(var listener: OnGetProfileListener?) : Runnable {
        override fun run() {
            try {
                // The SDK profile request runs on this worker thread, and its result type is the
                // SDK's own LineProfile, which is copied into the nested holder class.
                var ret: LineApiResponse<com.linecorp.linesdk.LineProfile> = lineApiClient!!.profile;
                if (ret.isSuccess) {
                    val profile = LineProfile();
                    profile.displayName = ret.responseData.displayName
                    // A null picture value becomes "". statusMessage keeps whatever the SDK returns,
                    // which may be null.
                    profile.pictureURL = ret.responseData.pictureUrl?.toString() ?: "";
                    profile.userId = ret.responseData.userId;
                    profile.statusMessage = ret.responseData.statusMessage;

                    listener?.onGetProfile(profile)
                } else {
                    // A failed request reports a profile with empty fields, as an exception does.
                    listener?.onGetProfile(LineProfile())
                }
            } catch (ex: Exception) {
                // The caller gets an empty profile first; the stack trace is printed after that
                // callback returns.
                listener?.onGetProfile(LineProfile())
                ex.printStackTrace()
            }

        }
    }

}
