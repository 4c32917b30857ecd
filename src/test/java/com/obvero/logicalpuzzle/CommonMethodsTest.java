/*
 * Robolectric unit tests for the static helpers in CommonMethods and RealPathUtil. One test checks
 * the text, byte, date, file and MAC-address helpers against independently computed values.
 * Another checks the connectivity checks before and after TestSupport.goOffline. A third drives
 * isGooglePlayInstalled through three availability results via ShadowGooglePlayServicesUtil, which
 * the @Before method resets. The last installs MediaStoreStandIn under the media store authority
 * so the path resolvers can be checked without real media.
 */
package com.obvero.logicalpuzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.google.android.gms.common.ConnectionResult;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.RealPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonMethodsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetPlayServices() {
        // Reset before each test because availability is a static field shared across the run;
        // without this, a SUCCESS set by one test would carry into the next.
        ShadowGooglePlayServicesUtil.availability = ConnectionResult.SERVICE_INVALID;
    }

    @Test
    public void textAndByteHelpers() throws Exception {
        // The input holds literal backslash-n and backslash-quote pairs, which become a newline
        // and a plain quote. Bare quotes pass through unchanged.
        assertEquals("Line one\nIt's 'here'", CommonMethods.getFormattedString("Line one\\nIt\\'s 'here'"));
        // Each byte becomes two upper-case hex digits with a leading zero: 0 gives 00, 15 gives 0F
        // and 0xab gives AB.
        assertEquals("000FAB", CommonMethods.bytesToHex(new byte[]{0, 15, (byte) 0xab}));
        // é takes two bytes in UTF-8, 0xC3 and 0xA9, after the single byte for a.
        assertArrayEquals(new byte[]{'a', (byte) 0xc3, (byte) 0xa9}, CommonMethods.getUTF8Bytes("a\u00e9"));
        // Both sides format the current date in day-month-year form; they could differ only if the
        // two calls straddle midnight.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), CommonMethods.getCurrentDate());

        File file = File.createTempFile("text", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These three bytes are the UTF-8 byte order mark. The helper must drop it so the
            // result equals the text alone.
            out.write(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf});
            out.write("caf\u00e9".getBytes("UTF-8"));
        }
        assertEquals("caf\u00e9", CommonMethods.loadFileAsString(file.getPath()));
        // Rewriting the file without the mark checks that plain text is returned unchanged.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("plain".getBytes("UTF-8"));
        }
        assertEquals("plain", CommonMethods.loadFileAsString(file.getPath()));
        file.delete();

        // An unknown interface name gives the empty string rather than an exception.
        assertEquals("", CommonMethods.getMACAddress("no-such-interface"));
        // Each interface with a six-byte hardware address must match the colon-separated
        // upper-case hex form. Interfaces without one are skipped, so on some hosts the loop
        // checks nothing.
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = network.getHardwareAddress();
            if (address != null && address.length == 6) {
                assertEquals(String.format("%02X:%02X:%02X:%02X:%02X:%02X", address[0], address[1],
                        address[2], address[3], address[4], address[5]), CommonMethods.getMACAddress(network.getName()));
            }
        }
    }

    @Test
    public void connectivityChecksFollowTheNetwork() {
        // Robolectric starts with a connected network, and goOffline must change what both checks
        // report.
        assertTrue(CommonMethods.isOnline(context));
        assertTrue(CommonMethods.isInternetAvailable(context));
        TestSupport.goOffline();
        assertFalse(CommonMethods.isOnline(context));
        assertFalse(CommonMethods.isInternetAvailable(context));
    }

    @Test
    public void playServicesChecks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Under SERVICE_INVALID both forms return false, and the activity form also leaves a
        // dialog showing.
        assertFalse(CommonMethods.isGooglePlayInstalled(context));
        assertFalse(CommonMethods.isGooglePlayInstalled(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // INTERNAL_ERROR leads to a toast posted to the main looper, so the looper is idled before
        // the toast is read.
        ShadowGooglePlayServicesUtil.availability = ConnectionResult.INTERNAL_ERROR;
        assertFalse(CommonMethods.isGooglePlayInstalled(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google Play Service is not installed", ShadowToast.getTextOfLatestToast());
        // SUCCESS makes both forms return true.
        ShadowGooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        assertTrue(CommonMethods.isGooglePlayInstalled(context));
        assertTrue(CommonMethods.isGooglePlayInstalled(activity));
    }

    /** Stands in for the host's media store: each image's path is made from its id. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Document URIs pass the id through selectionArgs, while direct media URIs carry it as
            // the last path segment. Either way the single row is /sdcard/Pictures/<id>.jpg.
            String id = selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/sdcard/Pictures/" + id + ".jpg"});
            return cursor;
        }

        /**
         * Only query is used by these tests; the other members return fixed values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void realPathOfContentUris() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The document id image:42 must be resolved through the part after the colon, giving
        // 42.jpg.
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
        assertEquals("/sdcard/Pictures/42.jpg", RealPathUtil.getRealPathFromURI_API19(context, document));
        Uri media = Uri.parse("content://media/external/images/media/7");
        assertEquals("/sdcard/Pictures/7.jpg", RealPathUtil.getRealPathFromURI_API19(context, media));
        // The same media URI goes through each resolver, and all three must give the same path.
        assertEquals("/sdcard/Pictures/7.jpg", RealPathUtil.getRealPathFromURI_API11to18(context, media));
        assertEquals("/sdcard/Pictures/7.jpg", RealPathUtil.getRealPathFromURI_BelowAPI11(context, media));
    }
}
