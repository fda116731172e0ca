package com.example.alvaro.myapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.example.alvaro.myapplication.stubs.SchoolBackend;
import com.example.alvaro.myapplication.stubs.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import SecuGen.FDxSDKPro.JSGFPLib;

/**
 * The screens' runs: the backend replacement on a free loopback port, Utils.URL_BASE pointed at it
 * and the staff member signed in through the stand-in, as the larger program would; the screen is
 * tall enough to show every student of the "All" route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public abstract class ScreenTest {
    protected SchoolBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new SchoolBackend();
        Utils.URL_BASE = backend.url();
        SignIn.fromSettings();
    }

    @After
    public void stopBackend() {
        backend.stop();
        JSGFPLib.layFinger(null);
    }

    /** Runs the main looper until the condition holds, while the backend answers on its own threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The names that the list's rows show. */
    protected static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }
}
