/*
 * Wraps the Twitter Kit SDK so callers can initialize it, log in and out, and read the session
 * token, mostly reporting results through listener callbacks rather than return values. initialize
 * must succeed before login or onActivityResult, because both use the auth client it creates.
 * login either authorizes directly or goes through a SnsLoginFragment that starts the
 * authorization and forwards the activity result back here. Login state, token and secret are all
 * read from the SDK's active session, which a successful login sets and logout clears.
 */
package jp.valdefen.cup.twitter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import jp.valdefen.cup.core.OnActivityResultListener
import jp.valdefen.cup.core.OnGetAccessTokenListener
import jp.valdefen.cup.core.OnInitializeListener
import jp.valdefen.cup.core.OnIsLoginListener
import jp.valdefen.cup.core.OnLoginListener
import jp.valdefen.cup.core.OnLogoutListener
import jp.valdefen.cup.core.OnSnsLogin
import jp.valdefen.cup.core.SnsLoginFragment

@Keep
class TwitterClient() {

    /**
     * Assigned only in initialize, so calling login or onActivityResult before a successful
     * initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var authClient: TwitterAuthClient

    /**
     * Turns the SDK's session callback into a boolean result, storing the new session as active
     * first so isLogin, getAccessToken and getSecret see it.
     */
    inner class LoginCallbackBridge(private val listener: OnLoginListener) : Callback<TwitterSession>() {
        override fun success(result: Result<TwitterSession>) {
            TwitterCore.getInstance().sessionManager.setActiveSession(result.data)
            listener.onLogin(true)
        }

        override fun failure(e: TwitterException) {
            listener.onLogin(false)
        }
    }

    companion object {
        const val TAG = "CupTwitterClient"
    }

    @Keep
    fun initialize(context: Context, consumerKey: String, consumerSecret: String, debug: Boolean, listener: OnInitializeListener) {
        // Any exception while building the config or initializing reports false and leaves
        // authClient unassigned.
        try {
            // With debug false the logger only passes ASSERT level, so the SDK's ordinary log
            // output is dropped.
            val logger = if (debug) {
                DefaultLogger(Log.INFO)
            } else {
                DefaultLogger(Log.ASSERT)
            }
            val auth = TwitterAuthConfig(consumerKey, consumerSecret)
            val config = TwitterConfig.Builder(context)
                .logger(logger)
                .twitterAuthConfig(auth)
                .debug(debug)
                .build()

            Twitter.initialize(config)

            authClient = TwitterAuthClient()

            listener.onInitialize(true)
        }
        catch (e: Exception) {
            listener.onInitialize(false)
        }
    }

    @Keep
    fun getAccessToken(listener: OnGetAccessTokenListener) {

        val session = TwitterCore.getInstance().sessionManager?.activeSession
        // Reports an empty string when there is no session or token, so callers test for emptiness
        // rather than null.
        val token = session?.authToken?.token ?: ""
        listener.onGetAccessToken(token)
    }

    @Keep
    fun getSecret(): String {

        val session = TwitterCore.getInstance().sessionManager?.activeSession
        return session?.authToken?.secret ?: ""
    }

    @Keep
    fun isLogin(listener: OnIsLoginListener) {

        val session = TwitterCore.getInstance().sessionManager.activeSession
        // Only checks that a stored token exists; the token is not checked against the server.
        listener.onIsLogin(session?.authToken != null)
    }

    @Keep
    fun login(activity: Activity, listener: OnLoginListener, useFragment: Boolean) {

        val session = TwitterCore.getInstance().sessionManager.activeSession

        // An existing session reports success at once, without showing any login UI.
        if (session?.authToken != null) {
            listener.onLogin(true)
        } else {
            if (useFragment) {
                var fragment: SnsLoginFragment?
                try {
                    fragment = SnsLoginFragment.findFragment(activity, TAG)
                }
                catch (e: Exception) {
                    // A failed fragment lookup reports failure and stops, without starting
                    // authorization.
                    listener.onLogin(false)
                    return
                }
                // A found fragment is already attached, so authorization starts right away; a new
                // one is only added under TAG, and this method does not call its login itself.
                val isFound = fragment != null
                if (fragment == null) {
                    fragment = SnsLoginFragment()
                }
                // Both callbacks are reassigned on every call, so a reused fragment reports to
                // this call's listener.
                fragment.mOnSnsLogin = object : OnSnsLogin {
                    override fun login() {
                        authClient.authorize(activity, LoginCallbackBridge(listener))
                    }
                }
                fragment.mOnActivityResultListener = object : OnActivityResultListener {
                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                        this@TwitterClient.onActivityResult(requestCode, resultCode, data)
                        // The fragment removes itself after forwarding the result, so the next
                        // fragment login creates a fresh one.
                        fragment!!.removeFragment(activity as FragmentActivity, TAG)
                    }
                }
                if (isFound) {
                    fragment.mOnSnsLogin?.login()
                }
                else {
                    fragment.addFragment(activity as FragmentActivity, TAG)
                }
            } else {
                // On this path the activity's onActivityResult must be forwarded to this class, or
                // the callback never fires.
                authClient.authorize(activity, LoginCallbackBridge(listener))
            }
        }
    }

    @Keep
    fun logout(listener: OnLogoutListener) {

        try {
            TwitterCore.getInstance().sessionManager.clearActiveSession()
            listener.onLogout(true)
        }
        catch (e: Exception) {
            listener.onLogout(false)
        }
    }

    @Keep
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Results with other request codes are ignored, so this can be called from a shared
        // onActivityResult.
        if (requestCode == authClient.requestCode) {
            authClient.onActivityResult(requestCode, resultCode, data)
        }
    }
}
