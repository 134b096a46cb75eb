/*
 * Runs Sign in with Apple in a WebView laid over the activity's content and returns the ID token
 * through a listener. login checks its arguments and builds the login URL, then the URL-taking
 * login records that URL's host as returnHost, keeps the listener and loads the page in a hidden
 * WebView. As pages load, the WebView is shown on the Apple ID host, hidden on returnHost, and
 * other hosts are handed to an external browser. postMessage from the page, the Back key and
 * main-frame load errors each remove the WebView, report a result code, and clear the listener and
 * returnHost that one login shares.
 */
package jp.valdefen.siwa

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.annotation.Keep

import java.util.UUID

@Keep
class SiwaClient(private val mActivity: Activity) {

    private var mWebView: WebView? = null
    /**
     * Host of the login URL; pages on it are loaded but kept hidden, and it is cleared when the
     * flow ends.
     */
    private var returnHost: String? = null
    /**
     * Cleared right after reporting, so whichever ending path runs later finds no listener and
     * reports nothing.
     */
    private var mOnLoginListener: OnLoginListener? = null

    @Keep
    fun login(app_id: String?, domain: String?, user_id: String?, listener: OnLoginListener?) {

        // An empty or null id becomes "guestUser" followed by a random UUID; the UUID's hex digits
        // and hyphens still pass REGEX_USER_ID.
        val userId = if (user_id.isNullOrEmpty()) {
            "guestUser" + UUID.randomUUID().toString()
        } else {
            user_id
        }

        // Null and empty values are rejected first, so isMatch below only receives non-null
        // strings.
        if (app_id.isNullOrEmpty() || domain.isNullOrEmpty()) {
            listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
        }
        else if (!isMatch(app_id, REGEX_APP_ID) || !isMatch(domain, REGEX_DOMAIN) || !isMatch(userId, REGEX_USER_ID)) {
            listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
        }
        else {
            val timestamp: Long = System.currentTimeMillis()
            val url = "https://$domain/app/v1/$app_id/login/$userId?t=$timestamp"
            login(url, listener)
        }
    }

    @Keep
    fun login(url: String, listener: OnLoginListener?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            listener?.onLogin(RESULT_NOT_SUPPORTED_OS_VERSION, "")
        }
        else {
            val uri = Uri.parse(url)
            // Uri.host drops any port, so domain "example.com:8443" gives returnHost
            // "example.com".
            returnHost = uri.host
            mOnLoginListener = listener

            // createWebView posts to the UI thread again, but runOnUiThread runs at once when
            // already on it, so mWebView is set before this null check.
            mActivity.runOnUiThread {
                createWebView()
                if (mWebView != null) {
                    mWebView!!.loadUrl(url)
                }
                else {
                    cancelSIWA(RESULT_ERROR_UNKNOWN)
                }
            }
        }
    }

    private fun isMatch(target: String?, pattern: String): Boolean {
        val r = pattern.toRegex()
        return r.matches(target as CharSequence)
    }

    /**
     * Ends the flow with an empty token; the WebView is torn down on the UI thread, but the
     * listener is called on the calling thread.
     */
    private fun cancelSIWA(resultCode: Int) {
        returnHost = null
        mActivity.runOnUiThread {
            if (mWebView?.parent != null) {
                (mWebView?.parent as ViewGroup).removeView(mWebView)
            }
            mWebView?.stopLoading()
            mWebView?.visibility = View.GONE
            mWebView = null
        }
        mOnLoginListener?.onLogin(resultCode, "")
        mOnLoginListener = null
    }

    inner class JSInterface {
        @Keep
        @JavascriptInterface
        fun postMessage(id_token: String) {
            returnHost = null

            mActivity.runOnUiThread {
                if (mWebView?.parent != null) {
                    (mWebView?.parent as ViewGroup).removeView(mWebView)
                }
                mWebView?.stopLoading()
                mWebView?.visibility = View.GONE
                mWebView = null

                // On the UI thread, like Back and load errors, so only one of them reports.
                val resultCode = if (id_token.isEmpty()) RESULT_ERROR_LOGIN else RESULT_SUCCESS
                mOnLoginListener?.onLogin(resultCode, id_token)
                mOnLoginListener = null
            }
        }
    }

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled", "ViewConstructor")
    private fun createWebView() {
        mActivity.runOnUiThread {
            mWebView = WebView(mActivity.applicationContext)
            if (mWebView == null) {
                return@runOnUiThread
            }
            // Starts hidden and is shown only once a page on the Apple ID host loads.
            mWebView!!.visibility = View.GONE
            mWebView!!.isFocusableInTouchMode = true
            mWebView!!.settings.javaScriptEnabled = true
            // Injects JSInterface into the page under JAVASCRIPT_INTERFACE_NAME, which is how the
            // return page hands back the token.
            mWebView!!.addJavascriptInterface(JSInterface(), JAVASCRIPT_INTERFACE_NAME)
            // Keys reach onKeyEvent while the WebView has focus, which showWebView gives it.
            mWebView!!.setOnKeyListener { _: View?, _: Int, event: KeyEvent? ->
                onKeyEvent(event)
            }

            mWebView!!.webViewClient = SiwaWebViewClient()

            // 画面全体にwebViewを表示.
            mActivity
                .findViewById<View>(android.R.id.content)
                .let { it as ViewGroup }
                .getChildAt(0)
                .let { it as ViewGroup }
                .addView(mWebView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.NO_GRAVITY
                    )
                )

        }
    }

    private fun showWebView(isShow: Boolean) {
        mActivity.runOnUiThread {
            if (isShow) {
                mWebView?.visibility = View.VISIBLE
                mWebView?.requestFocus()
                // Raises the WebView above its siblings in the content view's first child, where
                // it was added full size.
                mWebView?.bringToFront()
            } else {
                mWebView?.visibility = View.GONE
            }
        }
    }

    /** KeyEventの処理   */
    private fun onKeyEvent(event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSIWA(RESULT_CANCEL)
        }
        // Returning true consumes every key, not just Back, so no key reaches the page.
        return true
    }

    /**
     * WebViewのClient.
     */
    inner class SiwaWebViewClient : WebViewClient() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
            val uri = request?.url
            return interceptUrl(webView, uri)
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val uri = Uri.parse(url)
            return interceptUrl(view, uri)
        }

        /**
         * loadUrl does not pass through shouldOverrideUrlLoading, so the first page's visibility
         * is set here when it finishes.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val uri = Uri.parse(url)
            val loginUrlHost = uri.host

            if (loginUrlHost == returnHost) {
                showWebView(false)
            }
            else if (APPLE_ID_DOMAIN == loginUrlHost) {
                showWebView(true)
            }
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e(TAG, "onReceivedError:errorCode:" + errorCode)
            // This older overload reports any error, with no main-frame check, and ends the login.
            cancelSIWA(RESULT_ERROR_LOGIN)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e(TAG, "onReceivedError:error:$error")
            // Only the page itself failing ends the login, not one of its images or scripts.
            if (request?.isForMainFrame != false) {
                // A null request makes isForMainFrame null, which also passes this check and ends
                // the login.
                cancelSIWA(RESULT_ERROR_LOGIN)
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            return onKeyEvent(event)
        }

        /** URLをチェックし、表示するか終了/外部ブラウザを使用するか決める */
        fun interceptUrl(webView: WebView?, uri: Uri?): Boolean {
            val host = uri?.host
            // Returning false lets the WebView load the page itself; the Apple ID host is checked
            // first and shown.
            if (host == APPLE_ID_DOMAIN) {
                showWebView(true)
                return false
            }
            if (host == returnHost) {
                showWebView(false)
                return false
            }

            // それ以外の場合は外部ブラウザ表示.
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // The WebView was built on the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                webView?.context?.startActivity(intent)
            } catch (e: Exception) {
                // 例外を出力するのみ.
                e.printStackTrace()
            }

            // True stops the WebView from navigating, so the login page stays loaded while the
            // link opens externally.
            return true
        }
    }

    private companion object {
        private const val APPLE_ID_DOMAIN = "appleid.apple.com"
        private const val TAG = "SiwaClient"

        /**
         * Accepts letters, digits, hyphens and dots; the hyphen after the range 0-9 is literal.
         */
        private const val REGEX_APP_ID = "^[a-zA-Z0-9-.]+$"
        /**
         * Each dot-ended label is 2 to 62 characters starting with a letter or digit, and the last
         * label is letters only, with an optional :port, so "login.example.com:8443" matches.
         */
        private const val REGEX_DOMAIN = "^([A-Za-z0-9][A-Za-z0-9-]{1,61}\\.)+[A-Za-z]+(:[0-9]+)?$"
        private const val REGEX_USER_ID = "^[a-zA-Z0-9-]+$"

        /**
         * The page must call postMessage on an object with this name, or the login never ends with
         * a token.
         */
        private const val JAVASCRIPT_INTERFACE_NAME = "siwainterface"

        // @SIWAResultCode.
        /** 成功 */
        private const val RESULT_SUCCESS = 0
        /** キャンセルされたときに返される. */
        private const val RESULT_CANCEL = 1
        /** 引数が不正なとき */
        private const val RESULT_INVALID_ARGUMENT = 2
        /** SIWAにてエラーが発生したとき */
        private const val RESULT_ERROR_LOGIN = 3
        /** 未定義のエラー時に返される. */
        private const val RESULT_ERROR_UNKNOWN = 99
        /** OSバージョンが4.4未満のとき */
        private const val RESULT_NOT_SUPPORTED_OS_VERSION = 5
    }
}
