/*
 * Checks the all-apps handle in an opened launcher: moving focus up leads to the workspace, moving
 * focus down stays on the handle, and its content description is the button label string.
 */
package com.mibedex.tinylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandleViewTest {
    @Test
    public void handleFallsBackToWorkspaceAndShowsItsLabel() {
        Launcher launcher = Device.openLauncher();
        HandleView handle = (HandleView) launcher.findViewById(R.id.all_apps_button);

        assertSame(launcher.getWorkspace(), handle.focusSearch(View.FOCUS_UP));
        assertSame(handle, handle.focusSearch(View.FOCUS_DOWN));
        assertEquals(launcher.getString(R.string.all_apps_button_label), handle.getContentDescription());
    }
}
