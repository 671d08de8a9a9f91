/*
 * The home-screen activity: on creation it shows the layout, keeps the workspace view, hands
 * itself to the all-apps handle, fills the application's shared model from the favorites, then
 * binds the update service. The connection registers this package with its label, version code and
 * data directory, sets the alarm and unbinds itself, so the binding lasts for that one callback
 * only.
 */
package com.mibedex.tinylauncher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.mibedex.updateservice.UpdateService;

/**
 * The home screen.
 */
public class Launcher extends Activity {
    private static final String TAG = "Launcher";

    private Workspace mWorkspace;

    /**
     * Registers this package with the update service, sets its hourly alarm, and unbinds.
     */
    private final ServiceConnection mUpdateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final UpdateService service = ((UpdateService.LocalBinder) binder).getService();
            // getPackageInfo is evaluated before register is called, so when the package isn't
            // found register is skipped, but the alarm below is still set.
            try {
                service.register(getPackageName(), getString(R.string.application_name),
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionCode,
                        getApplicationInfo().dataDir);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "No package info", e);
            }
            service.setAlarm();
            unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);

        mWorkspace = (Workspace) findViewById(R.id.workspace);
        ((HandleView) findViewById(R.id.all_apps_button)).setLauncher(this);

        final LauncherApplication app = (LauncherApplication) getApplication();
        // The model reaches the provider through the application, which the provider fills in from
        // its own onCreate.
        app.getModel().loadWorkspace(app);

        bindService(new Intent(this, UpdateService.class), mUpdateServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    Workspace getWorkspace() {
        return mWorkspace;
    }
}
