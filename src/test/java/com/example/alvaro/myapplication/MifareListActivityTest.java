/*
 * Robolectric tests of the card screen, which lists students by route like the fingerprint screen
 * but works with Mifare Classic cards. start reports the NFC feature, passes the write flag in the
 * intent and waits for the list. holdCard delivers a tech-discovered intent whose tag has a fixed
 * UID and whose blocks come from ShadowMifareClassic.card, so each test sets the card before
 * holding it. The stored code depends on the signed-in school: the default school stores the UID
 * and school 7 stores sector one's content. In write mode, the picked student's code is written
 * onto the card instead.
 */
package com.example.alvaro.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.alvaro.myapplication.stubs.ShadowMifareClassic;
import com.example.alvaro.myapplication.stubs.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MifareListActivityTest extends ScreenTest {
    /**
     * As uppercase hex with no separators, this reads 04A13F7B, the value the default school
     * registers.
     */
    private static final byte[] UID = {0x04, (byte) 0xA1, 0x3F, 0x7B};
    private static final byte[] UNKNOWN_KEY = {1, 2, 3, 4, 5, 6};

    private ActivityController<MifareListActivity> controller;
    private MifareListActivity activity;
    private RecyclerView students;
    private TextView message;

    private void start(boolean write) throws InterruptedException {
        // Reports the NFC feature, so the device seems to have NFC when the activity asks for its
        // adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The write extra chooses between reading a card's content for registration and writing
        // the student's code onto it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MifareListActivity.class).putExtra("write", write);
        controller = Robolectric.buildActivity(MifareListActivity.class, intent).setup();
        activity = controller.get();
        students = activity.findViewById(R.id.listStudent);
        message = activity.findViewById(R.id.lblMessage);
        // Rows appear only after the backend answers.
        await(() -> students.getChildCount() > 0);
    }

    private void tap(int position) throws InterruptedException {
        students.getChildAt(position).performClick();
        // A tap installs a new adapter, so this waits for its rows again.
        await(() -> students.getChildCount() > 0);
    }

    private void holdCard() {
        // Delivered as a new intent to the running activity, as foreground dispatch would deliver
        // it.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowMifareClassic.tag(UID)));
    }

    private String nfcShown(int position) {
        return ((TextView) students.getChildAt(position).findViewById(R.id.txtNfc)).getText().toString();
    }

    private boolean soundPlayed() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "player")).wasResourcePlayed(R.raw.correct_sync);
    }

    private void awaitToast(String text) throws InterruptedException {
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routesAndStudentsLoad() throws Exception {
        start(false);
        Spinner routes = activity.findViewById(R.id.spnRoute);
        assertEquals(3, routes.getCount());
        assertEquals("All", ((Route) routes.getItemAtPosition(0)).getRoute());
        assertEquals(Arrays.asList("Ana Ruiz", "Luis Gomez", "Marta Diaz", "Pablo Sanz"), names(students));
        // Row 3, Pablo Sanz, already has a card code in the backend data.
        assertEquals("DC001194", nfcShown(3));

        // Position 1 is North, which has two students.
        routes.setSelection(1);
        await(() -> students.getChildCount() == 2);
        assertEquals(Arrays.asList("Ana Ruiz", "Luis Gomez"), names(students));

        // A server that answers with an error status is a failure.
        Utils.URL_BASE = backend.url() + "missing/";
        // A fresh activity, because routes load only when one starts; the first activity only
        // supplies the expected string.
        Robolectric.buildActivity(MifareListActivity.class).setup();
        awaitToast(activity.getString(R.string.error_server));
    }

    @Test
    public void pickingAStudentEnablesCardDispatchAndPickingAgainClears() throws Exception {
        start(false);
        tap(2);
        assertEquals(activity.getString(R.string.ready_to_scan), message.getText().toString());
        assertEquals(activity.getColor(R.color.selected_student), ((ColorDrawable) students.getChildAt(2).getBackground()).getColor());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Picking enables foreground dispatch for this activity, filtered to Mifare Classic.
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        assertEquals(MifareClassic.class.getName(), shadowOf(adapter).getTechLists()[0][0]);

        tap(2);
        assertEquals(activity.getString(R.string.select_route_and_student), message.getText().toString());
        assertEquals(0, ((ColorDrawable) students.getChildAt(2).getBackground()).getColor());

        // With the pick cleared a card registers for no one, and the row can be picked again.
        holdCard();
        // Nothing should change, so nothing can be awaited; the sleep and idle give any request
        // time to land.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 2 is idstudent 13, whose code stays empty.
        assertEquals("", backend.student(13).get("nfc").getAsString());
        tap(2);
        assertEquals(activity.getString(R.string.ready_to_scan), message.getText().toString());
    }

    @Test
    public void schoolOfUidCardsRegistersTheTagUid() throws Exception {
        ShadowMifareClassic.card = ShadowMifareClassic.newCard(MifareClassic.KEY_DEFAULT, MifareClassic.KEY_DEFAULT);
        start(false);
        tap(1);
        holdCard();
        // The UID bytes as uppercase hex; the row shows the code once the backend accepts it.
        await(() -> "04A13F7B".equals(nfcShown(1)));
        assertEquals("04A13F7B", backend.student(12).get("nfc").getAsString());
        assertTrue(soundPlayed());
    }

    @Test
    public void otherSchoolsRegisterTheCodeInSectorOne() throws Exception {
        // Signs in as school 7 through a system property, which is cleared at once so that later
        // sign-ins keep the default school.
        System.setProperty("signin.school", "7");
        SignIn.fromSettings();
        System.clearProperty("signin.school");
        byte[][] card = ShadowMifareClassic.newCard(MifareClassic.KEY_DEFAULT, UNKNOWN_KEY);
        // Blocks 4 and 5 are the first two blocks of sector one; each holds 16 bytes, so the
        // longer text is cut at 16 characters.
        card[4] = Arrays.copyOf("STUDENT-CODE-0000000001".getBytes(StandardCharsets.US_ASCII), 16);
        card[5] = Arrays.copyOf("0000000001".getBytes(StandardCharsets.US_ASCII), 16);
        ShadowMifareClassic.card = card;
        start(false);
        tap(0);
        holdCard();
        // The expected code is all three data blocks of sector one as one 48-character string:
        // "STUDENT-CODE-000", then the ten digits and six NULs, then 16 NULs for the empty block
        // 6.
        String code = "STUDENT-CODE-000" + "0000000001\0\0\0\0\0\0" + new String(new char[16]);
        await(() -> code.equals(backend.student(11).get("nfc").getAsString()));
        await(() -> code.equals(nfcShown(0)));
        assertTrue(soundPlayed());

        // With the two keys the other way round, the read fails and a toast says so.
        ShadowMifareClassic.card = ShadowMifareClassic.newCard(UNKNOWN_KEY, MifareClassic.KEY_DEFAULT);
        tap(1);
        holdCard();
        awaitToast("Authentication Failed");
    }

    @Test
    public void writeModeWritesTheStudentsCode() throws Exception {
        // A card with the NFC Forum key first and the default key second, which the write succeeds
        // on.
        ShadowMifareClassic.card = ShadowMifareClassic.newCard(MifareClassic.KEY_NFC_FORUM, MifareClassic.KEY_DEFAULT);
        start(true);
        tap(3);
        holdCard();
        awaitToast("Correct writing");
        // The picked student's code, DC001194 for row 3, is written to block 4 zero-padded to 16
        // bytes, and blocks 5 and 6 are zeroed.
        assertArrayEquals(Arrays.copyOf("DC001194".getBytes(StandardCharsets.US_ASCII), 16), ShadowMifareClassic.card[4]);
        assertArrayEquals(new byte[16], ShadowMifareClassic.card[5]);
        assertArrayEquals(new byte[16], ShadowMifareClassic.card[6]);
        // A successful write clears the pick.
        assertEquals(activity.getString(R.string.select_route_and_student), message.getText().toString());
        assertTrue(soundPlayed());
        // A further card, with no student picked, is left alone.
        holdCard();

        // With both keys set to UNKNOWN_KEY, writing fails authentication.
        ShadowMifareClassic.card = ShadowMifareClassic.newCard(UNKNOWN_KEY, UNKNOWN_KEY);
        tap(3);
        holdCard();
        awaitToast("Authentication Failed");

        // With no card data at all, the result is the generic error toast.
        ShadowMifareClassic.card = null;
        holdCard();
        awaitToast("Error");
    }
}
