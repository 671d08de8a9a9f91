package com.mibedex.tinylauncher;

import android.app.Activity;
import android.os.Bundle;

/**
 * The home screen.
 */
public class Launcher extends Activity {
    private Workspace mWorkspace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);

        mWorkspace = (Workspace) findViewById(R.id.workspace);
        ((HandleView) findViewById(R.id.all_apps_button)).setLauncher(this);

        final LauncherApplication app = (LauncherApplication) getApplication();
        app.getModel().loadWorkspace(app);
    }

    Workspace getWorkspace() {
        return mWorkspace;
    }
}
