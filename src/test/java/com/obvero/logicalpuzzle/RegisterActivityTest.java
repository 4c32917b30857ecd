package com.obvero.logicalpuzzle;

import static com.obvero.logicalpuzzle.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private final SharedPrefMan prefs = new SharedPrefMan(RuntimeEnvironment.getApplication());

    @Before
    public void playServices() {
        ShadowGooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
    }

    private RegisterActivity start() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    @Test
    public void newDeviceGetsTokenRegistersWithServerAndOpensMain() throws Exception {
        TestSupport.server();
        RegisterActivity a = start();
        waitFor(a::isFinishing);
        assertFalse(prefs.getGCMToken().isEmpty());
        assertTrue(prefs.getIsRegistered());
        assertTrue(prefs.getUserId().matches("\\d+"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredCountsVisitErrorReplyClosesOfflineOffersRetry() throws Exception {
        prefs.setIsRegistered(true);
        assertTrue(start().isFinishing());
        assertEquals(1, prefs.getTotalVisit());

        prefs.setIsRegistered(false);
        prefs.setBaseUrl(TestSupport.server().baseUrl() + "nowhere/");
        RegisterActivity a = start();
        waitFor(a::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error has occurred"));
        assertFalse(prefs.getIsRegistered());
        assertNull(shadowOf(a).getNextStartedActivity());

        TestSupport.goOffline();
        RegisterActivity offline = start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please check your internet"));
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // May be later
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyBaseUrlReportsTheErrorOnceWithoutACrash() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            prefs.setBaseUrl(""); // "register/" alone is no URL
            RegisterActivity a = start();
            waitFor(a::isFinishing);
            TestSupport.waitForTasks();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(crash.get());
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void withoutPlayServicesDialogMarksRegisteredAndWebRegistrationStillRuns() throws Exception {
        ShadowGooglePlayServicesUtil.availability = ConnectionResult.SERVICE_INVALID;
        TestSupport.server();
        RegisterActivity a = start();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("Google play services is not installed"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getIsRegistered());
        assertTrue(a.isFinishing());
        // No token to send: the server still hands out a new user id.
        waitFor(() -> prefs.getUserId().matches("\\d+"));
        assertTrue(prefs.getIsRegistered());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
