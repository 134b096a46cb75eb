/*
 * Wraps the Facebook Android SDK login flow behind listener callbacks that report each outcome as
 * a boolean or a token string. initialize must run before login, logout or onActivityResult, since
 * it sets the lateinit login and callback managers they use. login reuses an active access token
 * by refreshing it and otherwise starts a read-permission login, either directly on the activity
 * or through a SnsLoginFragment whose activity result is forwarded back into this class. Token
 * checks turn the SDK's asynchronous refresh callbacks into listener calls.
 */
package jp.valdefen.cup.facebook

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import jp.valdefen.cup.core.OnActivityResultListener
import jp.valdefen.cup.core.OnGetAccessTokenListener
import jp.valdefen.cup.core.OnInitializeListener
import jp.valdefen.cup.core.OnIsLoginListener
import jp.valdefen.cup.core.OnLoginListener
import jp.valdefen.cup.core.OnLogoutListener
import jp.valdefen.cup.core.OnSnsLogin
import jp.valdefen.cup.core.SnsLoginFragment

@Keep
class FacebookClient {

    /**
     * Set by initialize; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var callbackManager: CallbackManager
    private lateinit var loginManager: LoginManager

    /**
     * Maps the SDK's three login outcomes to a boolean: success reports true, while both cancel
     * and error report false.
     */
    private class LoginCallback(private val listener: OnLoginListener) : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult?) {
            listener.onLogin(true)
        }

        override fun onCancel() {
            listener.onLogin(false)
        }

        override fun onError(e: FacebookException?) {
            listener.onLogin(false)
        }

    }

    // Callback when GetAccessToken was called.
    private class AccessTokenCallback(private val listener: OnGetAccessTokenListener) : AccessToken.AccessTokenRefreshCallback {
        override fun OnTokenRefreshed(token: AccessToken?) {
            // A null token is reported as an empty string, the same value a failed refresh gives,
            // so the listener cannot tell these cases apart.
            val tokenString = token?.token ?: ""
            listener.onGetAccessToken(tokenString)
        }

        override fun OnTokenRefreshFailed(exception: FacebookException?) {
            listener.onGetAccessToken("")
        }
    }

    // Callback when IsLogin was called.
    private class IsLoginCallback(private val listener: OnIsLoginListener) : AccessToken.AccessTokenRefreshCallback {
        override fun OnTokenRefreshed(token: AccessToken?) {
            listener.onIsLogin(true)
        }

        override fun OnTokenRefreshFailed(exception: FacebookException?) {
            listener.onIsLogin(false)
        }
    }

    private fun loginWithFragment(activity: Activity,
                                  listener: OnLoginListener,
                                  useFragment: Boolean) {
        // The callback is registered on each call before login starts; LoginCallback only hears
        // the result once onActivityResult passes it to callbackManager.
        loginManager.registerCallback(callbackManager, LoginCallback(listener))
        if (useFragment) {
            val existingFragment = try {
                // Try to find the fragment with the TAG.
                // If the fragment can not be found, create new fragment and add it.
                SnsLoginFragment.findFragment(activity, TAG)
            } catch (exception: Exception) {
                // Any failure while looking up the fragment ends this attempt with false instead
                // of throwing.
                listener.onLogin(false)
                return
            }
            val newFragment = existingFragment == null
            val fragment = existingFragment ?: SnsLoginFragment()

            // Login is started from the fragment, so the SDK's activity result comes back to that
            // fragment.
            fragment.mOnSnsLogin = object : OnSnsLogin {
                override fun login() {
                    loginManager.logInWithReadPermissions(fragment, emptyList())
                }
            }
            fragment.mOnActivityResultListener = object : OnActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    // The result is passed to callbackManager first, then removeFragment is called
                    // with the same TAG used to add the fragment.
                    this@FacebookClient.onActivityResult(requestCode, resultCode, data)
                    fragment.removeFragment(activity as FragmentActivity, TAG)
                }
            }

            if (newFragment) {
                fragment.addFragment(activity as FragmentActivity, TAG)
            } else {
                // The fragment is already attached, so start the login directly.
                fragment.mOnSnsLogin?.login()
            }
        } else {
            // Without a fragment, the host activity has to forward its results to onActivityResult
            // so callbackManager sees them.
            loginManager.logInWithReadPermissions(activity, emptyList())
        }
    }

    @Keep
    fun initialize(context: Context,
                   applicationId: String,
                   listener: OnInitializeListener) {
        try {
            // Setup runs only while the SDK is not initialized, so repeated calls skip it.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.setApplicationId(applicationId)
                FacebookSdk.sdkInitialize(context)
            }
            // The managers are reassigned even when the SDK was already initialized, so each call
            // creates a fresh CallbackManager.
            loginManager = LoginManager.getInstance()
            callbackManager = CallbackManager.Factory.create()
            listener.onInitialize(true)
        } catch (exception: Exception) {
            // An exception during setup is reported as false rather than propagated.
            listener.onInitialize(false)
        }
    }

    @Keep
    fun isLogin(listener: OnIsLoginListener) {
        // An inactive token answers false at once; an active one counts as logged in only if the
        // refresh succeeds.
        if (!AccessToken.isCurrentAccessTokenActive()) return listener.onIsLogin(false)
        AccessToken.refreshCurrentAccessTokenAsync(IsLoginCallback(listener))
    }

    @Keep
    fun login(activity: Activity,
              listener: OnLoginListener,
              useFragment: Boolean) {
        if (!FacebookSdk.isInitialized()) return listener.onLogin(false)
        // With an active token whose refresh succeeds, onLogin(true) fires without any UI; a
        // failed refresh or an inactive token starts a new login.
        when (AccessToken.isCurrentAccessTokenActive()) {
            true -> AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                override fun OnTokenRefreshed(token: AccessToken?) {
                    listener.onLogin(true)
                }

                override fun OnTokenRefreshFailed(exception: FacebookException?) {
                    loginWithFragment(activity, listener, useFragment)
                }
            })
            false -> loginWithFragment(activity, listener, useFragment)
        }
    }

    @Keep
    fun logout(listener: OnLogoutListener) {
        // If logOut throws, onLogout(false) is reported; otherwise onLogout(true).
        val succeeded = try {
            loginManager.logOut()
            true
        } catch (exception: Exception) {
            false
        }
        listener.onLogout(succeeded)
    }

    @Keep
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Logins started directly on the activity depend on the host calling this; fragment-based
        // logins call it themselves.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    @Keep
    fun getAccessToken(listener: OnGetAccessTokenListener) {
        // Unlike isLogin, this makes no active-token check first, and a failed refresh yields an
        // empty string.
        AccessToken.refreshCurrentAccessTokenAsync(AccessTokenCallback(listener))
    }

    @Keep
    companion object {
        /**
         * The tag under which SnsLoginFragment is looked up, added and removed.
         */
        const val TAG: String = "CupFacebookClient"
    }

}
