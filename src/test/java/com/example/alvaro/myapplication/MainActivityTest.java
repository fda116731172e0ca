/*
 * Robolectric tests of the fingerprint registration screen, run against the local backend that
 * ScreenTest starts, with a USB sensor attached or not before each start. The activity looks for
 * the device while it is being set up, so UsbSensor.attach must come before start. The helpers
 * read the private sgfplib, autoOn, player and image fields by reflection, so renaming those
 * fields breaks these tests. After each action, await pumps the main looper until the backend's
 * answers reach the screen.
 */
package com.example.alvaro.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.alvaro.myapplication.stubs.SchoolBackend;
import com.example.alvaro.myapplication.stubs.SignIn;
import com.example.alvaro.myapplication.stubs.UsbSensor;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import SecuGen.FDxSDKPro.JSGFPLib;
import SecuGen.FDxSDKPro.SGAutoOnEventNotifier;
import SecuGen.FDxSDKPro.SGFingerInfo;

public class MainActivityTest extends ScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Spinner routes;
    private RecyclerView students;
    private TextView message;

    private void start() {
        // setup runs create, start, postCreate, resume and visible, so the screen is showing when
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        routes = activity.findViewById(R.id.spnRoute);
        students = activity.findViewById(R.id.listStudent);
        message = activity.findViewById(R.id.lblMessage);
    }

    private void startWithSensor() throws InterruptedException {
        // The second argument says whether USB permission is granted, as
        // sensorWithoutPermissionOpensOncePermitted shows.
        UsbSensor.attach(JSGFPLib.VENDOR_ID, true);
        start();
        // Four rows is the All route's student count, so this waits for the first list load.
        await(() -> students.getChildCount() == 4);
    }

    private JSGFPLib sensor() {
        return ReflectionHelpers.getField(activity, "sgfplib");
    }

    private SGAutoOnEventNotifier notifier() {
        return ReflectionHelpers.getField(activity, "autoOn");
    }

    private void clickStudent(int position) {
        // Child index equals adapter position here only because every row fits on screen.
        students.getChildAt(position).performClick();
    }

    @Test
    public void routesOfTheUsersSchoolFollowAll() throws Exception {
        start();
        // The spinner gets its adapter only once the routes arrive, so its presence marks the
        // load.
        await(() -> routes.getAdapter() != null);

        // Three items: the All entry with id "-1", then the two routes of the signed-in school.
        assertEquals(3, routes.getCount());
        assertEquals("All", ((Route) routes.getItemAtPosition(0)).getRoute());
        assertEquals("-1", ((Route) routes.getItemAtPosition(0)).getIdRoute());
        assertEquals("North", ((Route) routes.getItemAtPosition(1)).getRoute());
        assertEquals("South", ((Route) routes.getItemAtPosition(2)).getRoute());
    }

    @Test
    public void noRoutesWithoutUserAndToastWhenServerFails() throws Exception {
        // With no user, no routes are asked for; the sleep and idle give any request time to land
        // before asserting that none did.
        Utils.userLogged = null;
        start();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(routes.getAdapter());

        // With the server stopped, the request cannot connect; SignIn.fromSettings restores the
        // user cleared above.
        backend.stop();
        SignIn.fromSettings();
        start();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        assertNull(routes.getAdapter());

        // A server that answers with an error status is a failure too.
        ShadowToast.reset();
        // Assigning the field lets the shared teardown stop this new server.
        backend = new SchoolBackend();
        // This path is under the server's prefix but matches no call, so every request gets a 404.
        Utils.URL_BASE = backend.url() + "missing/";
        start();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        assertNull(routes.getAdapter());
    }

    @Test
    public void choosingARouteListsItsStudents() throws Exception {
        start();
        await(() -> students.getChildCount() == 4);
        assertEquals(Arrays.asList("Ana Ruiz", "Luis Gomez", "Marta Diaz", "Pablo Sanz"), names(students));

        // Position 2 is South, whose only student is Marta Diaz.
        routes.setSelection(2);
        await(() -> students.getChildCount() == 1);
        assertEquals(Arrays.asList("Marta Diaz"), names(students));
    }

    @Test
    public void permittedSensorOpensWithItsImageSize() throws Exception {
        startWithSensor();

        assertTrue(sensor().isOpen());
        assertEquals(300, (int) ReflectionHelpers.getField(activity, "mImageWidth"));
        assertEquals(400, (int) ReflectionHelpers.getField(activity, "mImageHeight"));
        assertEquals(400, ((byte[]) ReflectionHelpers.getField(activity, "mRegisterTemplate")).length);
        // A supported, permitted sensor opens without a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sensorMissingOrUnsupportedShowsItsDialog() throws Exception {
        start();
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing attached, the not-found dialog appears during setup, and its OK button
        // finishes the activity.
        assertTrue(shadowOf(notFound).getMessage().toString().startsWith("SecuGen fingerprint sensor not found"));
        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);

        // An unknown vendor id gives a different dialog, whose OK only dismisses it and leaves the
        // screen running.
        UsbSensor.attach(0x1234, true);
        start();
        AlertDialog unsupported = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The attached fingerprint device is not supported on Android", shadowOf(unsupported).getMessage().toString());
        unsupported.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's dismissal goes through a posted message, so the looper must run before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unsupported.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sensorWithoutPermissionOpensOncePermitted() {
        UsbSensor.attach(JSGFPLib.VENDOR_ID, false);
        start();
        assertFalse(sensor().isOpen());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        UsbSensor.attach(JSGFPLib.VENDOR_ID, true);
        // Pause then resume makes the activity try the sensor again, now with permission.
        controller.pause().resume();
        assertTrue(sensor().isOpen());
    }

    @Test
    public void pickingAStudentArmsTheSensorAndPickingAgainDisarms() throws Exception {
        startWithSensor();

        clickStudent(1);
        // The adapter's pick is final, so a pick installs a new adapter; the wait lets its rows
        // lay out before they are read.
        await(() -> students.getChildCount() == 4);
        assertEquals(activity.getString(R.string.ready_to_scan), message.getText().toString());
        // Picking starts the auto-on notifier so that a finger on the sensor is detected.
        assertTrue(notifier().isStarted());
        assertTrue(students.getChildAt(1).getBackground() instanceof ColorDrawable);
        assertEquals(activity.getColor(R.color.selected_student), ((ColorDrawable) students.getChildAt(1).getBackground()).getColor());
        // Every unpicked row is set to 0, which is transparent.
        assertEquals(0, ((ColorDrawable) students.getChildAt(0).getBackground()).getColor());

        // Clicking the picked row again clears the pick.
        clickStudent(1);
        await(() -> students.getChildCount() == 4);
        assertEquals(activity.getString(R.string.select_route_and_student), message.getText().toString());
        assertFalse(notifier().isStarted());
        assertEquals(0, ((ColorDrawable) students.getChildAt(1).getBackground()).getColor());

        // Another route clears the pick, so the sensor is disarmed too.
        clickStudent(0);
        // clickStudent(0) arms the sensor first, so the check below shows that the route change
        // disarmed it.
        routes.setSelection(2);
        await(() -> students.getChildCount() == 1);
        assertFalse(notifier().isStarted());
    }

    @Test
    public void fingerOnArmedSensorRegistersItsTemplate() throws Exception {
        startWithSensor();
        // Patterned bytes sized 300 by 400, like the sensor's image, so the comparison below is
        // not between blank buffers.
        byte[] image = new byte[300 * 400];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7 + i / 300);
        }
        clickStudent(0);
        // The armed notifier reacts to the finger; the activity captures it and uploads for the
        // picked student, row 0, idstudent 11.
        JSGFPLib.layFinger(image);
        await(() -> backend.fingerprints.containsKey(11));
        await(() -> message.getText().toString().equals(activity.getString(R.string.select_route_and_student)));

        byte[] template = new byte[400];
        // Builds the expected template with the same library call on the same image.
        new JSGFPLib(null).CreateTemplate(new SGFingerInfo(), image, template);
        // The stored field is decoded twice: first as a JSON string, then that string as a JSON
        // byte array.
        byte[] uploaded = new Gson().fromJson(new Gson().fromJson(backend.fingerprints.get(11), String.class), byte[].class);
        // The upload is the whole 300 * 400 = 120000-byte buffer, and its first 400 bytes are the
        // template.
        assertEquals(300 * 400, uploaded.length);
        assertArrayEquals(template, Arrays.copyOf(uploaded, 400));
        // After a registration, the success sound plays and the notifier stops until the next
        // pick.
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(activity, "player")).wasResourcePlayed(R.raw.correct_sync));
        assertFalse(notifier().isStarted());

        // An error status is a failed upload, not a registration.
        Utils.URL_BASE = backend.url() + "missing/";
        // The calls keep the base URL they were built with, so the service must be rebuilt after
        // changing it.
        ServiceGenerator.getInstance().createService(activity);
        // No new finger is laid; the image laid above is still present, so arming alone leads to
        // an upload, which gets a 404.
        clickStudent(1);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With the server stopped, the upload cannot connect, and the message returns to its idle
        // text after the failure.
        backend.stop();
        clickStudent(0);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.select_route_and_student), message.getText().toString());
    }

    @Test
    public void pauseStopsAndClosesTheSensorAndBackIsIgnored() throws Exception {
        startWithSensor();
        clickStudent(0);
        assertTrue(notifier().isStarted());

        // Pausing must both stop the notifier and close the sensor.
        controller.pause();
        assertFalse(notifier().isStarted());
        assertFalse(sensor().isOpen());

        controller.resume();
        // Back does not finish this screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
