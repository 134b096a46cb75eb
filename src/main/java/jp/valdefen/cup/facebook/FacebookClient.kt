package jp.valdefen.cup.facebook

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity

import c.c.a_2
import c.c.c0.n
import c.c.c0.p
import c.c.e_2
import c.c.f_2
import c.c.h_2

import com.facebook.FacebookException

import f.b.b_2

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
     * Set only by initialize. Calls made before a successful initialize throw on first use.
     */
    private lateinit var callbackManager: e_2
    private lateinit var loginManager: n

    /**
     * Cancel and error both report false, so the listener cannot tell them apart.
     */
    private class LoginCallback(private val listener: OnLoginListener) : f_2<p> {
        override fun onSuccess(result: p?) {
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
    private class AccessTokenCallback(private val listener: OnGetAccessTokenListener) : a_2.b_2 {
        override fun OnTokenRefreshed(token: a_2?) {
            // A null token and a failed refresh both report an empty string.
            val tokenString = token?.i() ?: ""
            listener.onGetAccessToken(tokenString)
        }

        override fun OnTokenRefreshFailed(exception: FacebookException?) {
            listener.onGetAccessToken("")
        }
    }

    // Callback when IsLogin was called.
    private class IsLoginCallback(private val listener: OnIsLoginListener) : a_2.b_2 {
        override fun OnTokenRefreshed(token: a_2?) {
            listener.onIsLogin(true)
        }

        override fun OnTokenRefreshFailed(exception: FacebookException?) {
            listener.onIsLogin(false)
        }
    }

    private fun loginWithFragment(activity: Activity,
                                  listener: OnLoginListener,
                                  useFragment: Boolean) {
        // A new callback is registered on every login, before either path starts the flow.
        loginManager.a(callbackManager, LoginCallback(listener))
        if (useFragment) {
            val existingFragment = try {
                // Try to find the fragment with the TAG.
                // If the fragment can not be found, create new fragment and add it.
                SnsLoginFragment.findFragment(activity, TAG)
            } catch (exception: Exception) {
                // If the lookup fails, report failure and start no login.
                listener.onLogin(false)
                return
            }
            val newFragment = existingFragment == null
            val fragment = existingFragment ?: SnsLoginFragment()

            fragment.mOnSnsLogin = object : OnSnsLogin {
                override fun login() {
                    // Started from the fragment so its result comes back through the fragment.
                    loginManager.a(fragment, b_2.a())
                }
            }
            fragment.mOnActivityResultListener = object : OnActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    this@FacebookClient.onActivityResult(requestCode, resultCode, data)
                    // Detach after forwarding, so the next login finds no fragment and adds a
                    // fresh one.
                    fragment.removeFragment(activity as FragmentActivity, TAG)
                }
            }

            if (newFragment) {
                // With useFragment, activity must be a FragmentActivity or this cast throws.
                fragment.addFragment(activity as FragmentActivity, TAG)
            } else {
                // The fragment is already attached, so start the login directly.
                fragment.mOnSnsLogin?.login()
            }
        } else {
            loginManager.b(activity, b_2.a())
        }
    }

    @Keep
    fun initialize(context: Context,
                   applicationId: String,
                   listener: OnInitializeListener) {
        try {
            // Setup runs only while h_2.v() is false, so repeated calls skip it.
            if (!h_2.v()) {
                h_2.a(applicationId)
                h_2.c(context)
            }
            loginManager = n.b()
            callbackManager = e_2.a_2.a()
            listener.onInitialize(true)
        } catch (exception: Exception) {
            // On failure the lateinit fields may stay unset.
            listener.onInitialize(false)
        }
    }

    @Keep
    fun isLogin(listener: OnIsLoginListener) {
        if (!a_2.p()) return listener.onIsLogin(false)
        a_2.a(IsLoginCallback(listener))
    }

    @Keep
    fun login(activity: Activity,
              listener: OnLoginListener,
              useFragment: Boolean) {
        // Same check initialize uses; without that setup, report failure at once.
        if (!h_2.v()) return listener.onLogin(false)
        when (a_2.p()) {
            true -> a_2.a(object : a_2.b_2 {
                override fun OnTokenRefreshed(token: a_2?) {
                    listener.onLogin(true)
                }

                override fun OnTokenRefreshFailed(exception: FacebookException?) {
                    // A failed refresh falls back to the interactive login instead of failing.
                    loginWithFragment(activity, listener, useFragment)
                }
            })
            false -> loginWithFragment(activity, listener, useFragment)
        }
    }

    @Keep
    fun logout(listener: OnLogoutListener) {
        val succeeded = try {
            loginManager.a()
            true
        } catch (exception: Exception) {
            false
        }
        listener.onLogout(succeeded)
    }

    @Keep
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    @Keep
    fun getAccessToken(listener: OnGetAccessTokenListener) {
        a_2.a(AccessTokenCallback(listener))
    }

    @Keep
    companion object {
        /**
         * One tag for find, add and remove keeps a single login fragment per activity.
         */
        const val TAG: String = "CupFacebookClient"
    }

}
