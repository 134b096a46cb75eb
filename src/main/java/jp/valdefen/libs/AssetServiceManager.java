/*
 * Acts as a headless Fragment that binds its activity to AssetService and carries a text string
 * into the binding intent. GetAsset adds the fragment under TAG on the first call, and attaching
 * it triggers onAttach, which binds. Later calls find the existing fragment and bind it again
 * directly. The connection and mBound are static, so every instance shares them, and onStop
 * unbinds only while mBound is set.
 */
package jp.valdefen.libs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AssetServiceManager extends Fragment {

    public static final String TAG = "AssetServiceManager";

    /**
     * Static, so every fragment instance binds and unbinds through this one connection object, and
     * unbindService in onStop matches whichever bindService used it.
     */
    public static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBound = true;
            Log.e("AssetService", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    public static boolean mBound = false;

    public String text;

    private void bindAssetService() {

        Log.e("AssetService", "bindAssetService");

        Intent intent = new Intent(getActivity(), AssetService.class);
        intent.putExtra("asset", this.text);
        // The object is created only for what its constructor does, and no reference to it is
        // kept.
        new AssetInfo(getActivity().getApplicationContext());

        // Counted as bound from the request on, so a stop before the connection arrives unbinds.
        mBound = getActivity().bindService(intent, getServiceCon(), Context.BIND_AUTO_CREATE);
    }

    /**
     * Always returns 0. An activity that is not a FragmentActivity gets no fragment and no
     * binding, and on the first call the text is stored before the commit so onAttach can put it
     * in the intent.
     */
    public static int GetAsset(Activity activity, String text) {

        if (activity instanceof FragmentActivity) {
            final FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
            final Fragment fragment = fm.findFragmentByTag(AssetServiceManager.TAG);

            Log.e("AssetService", "GetAsset1");

            if (fragment == null) {
                Log.e("AssetService", "GetAsset2");
                final AssetServiceManager manager = new AssetServiceManager();
                manager.text = text;
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(manager, AssetServiceManager.TAG);
                transaction.commit();
            }
            else if (fragment instanceof AssetServiceManager) {
                Log.e("AssetService", "GetAsset3");
                ((AssetServiceManager) fragment).bindAssetService();
            }
        }

        return 0;
    }

    public ServiceConnection getServiceCon() {
        return mServiceConnection;
    }

    @Override
    public void onAttach(Context context) {
        Log.e("AssetService", "onAttach");
        super.onAttach(context);
        bindAssetService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The flag is also cleared by onServiceDisconnected, so a service that has already dropped
        // the connection is not unbound a second time here.
        if (mBound) {
            getActivity().unbindService(mServiceConnection);
            mBound = false;
        }
    }

}
