/*
 * Callers set mOnSnsLogin and mOnActivityResultListener on a new fragment before adding it under a
 * tag, because attaching runs the login hook at once and later results go to the listener. The tag
 * ties the helpers together: findFragment and removeFragment look the fragment up by the same tag
 * that addFragment used.
 */
package jp.valdefen.cup.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Headless fragment that starts an SNS login once it is attached, so that the login screen's
 * result comes back through the fragment instead of the activity.
 */
@Keep
public class SnsLoginFragment extends Fragment {
    public OnSnsLogin mOnSnsLogin;
    public OnActivityResultListener mOnActivityResultListener;

    /**
     * Returns null when no fragment is kept under the tag. Throws for an activity that is not a
     * FragmentActivity, since such an activity cannot hold this fragment.
     */
    public static SnsLoginFragment findFragment(Activity activity, String tag) {
        if (!(activity instanceof FragmentActivity)) {
            throw new IllegalArgumentException("Not a FragmentActivity: " + activity);
        }
        return (SnsLoginFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void addFragment(FragmentActivity activity, String tag) {
        // commit() schedules the transaction rather than running it, so onAttach, and with it the
        // login, happens later on the main thread.
        activity.getSupportFragmentManager().beginTransaction().add(this, tag).commit();
    }

    public void removeFragment(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        // Removing is a no-op when no fragment holds the tag, so calling it twice is harmless.
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a hook the fragment attaches and starts nothing.
        if (mOnSnsLogin != null) {
            mOnSnsLogin.login();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mOnActivityResultListener != null) {
            mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
