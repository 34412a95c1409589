/*
 * Stand-in for the Android system under Robolectric, for the tests and the start: Robolectric does
 * not create a bound service itself, so this grants the manifest's install-time permissions, creates
 * BTService and hands its binder to bindService, then creates and resumes the manifest's launcher
 * activity with MyApplication already running.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zennobex.dk206_library.Ble.BTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AppHost {
    private AppHost() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BTService service = Robolectric.buildService(BTService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTService.class), service.onBind(new Intent(app, BTService.class)));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(launch.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
