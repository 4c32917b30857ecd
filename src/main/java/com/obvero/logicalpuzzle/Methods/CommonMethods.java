/*
 * Static helpers for the app: connectivity checks, Google Play services availability, number and
 * byte conversions, whole-file loading, a network interface's hardware address and the current
 * date, plus endpoint constants. isInternetAvailable builds on isOnline and tries a time-limited
 * name lookup only once an active network exists. SharedPrefMan reads BASE_URL as its default base
 * URL.
 */
package com.obvero.logicalpuzzle.Methods;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CommonMethods {

    public static String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Request code passed to the Play services error dialog, so the activity's result callback
     * sees 100 when that dialog returns.
     */
    private static final int ACTION_PLAY_SERVICES_DIALOG = 100;

    public static final String ALERT_ACTION = "com.obvero.logicalpuzzle.alertDialog";

    public static String BASE_URL = "http://203.0.113.10/puzzler/public/index.php/";
    public static String BASE_URL_OLD = "http://legacy-api.example/php/puzzler/public/";
    public static String PUZZLE_DOWNLOAD_URL = "download_data";
    public static String WEB_REGISTER_URL = "register/";
    public static String DOWNLOAD_TOURNAMENT_RESULT = "download_data_current/";
    public static String DOWNLOAD_TOURNAMENT_RESULT_BOTTOM = "download_data_prev/";
    public static String SUBMIT_FEEDBACK = "submit_feedback/";
    public static String USER_PUZZLES = "insert/submit_data_user_puzzle/";
    public static String SUBMIT_TOURNAMENT_SCORE = "submit_data_tournament/";
    public static String DOWNLOAD_TOURNAMENT_PUZZLE = "download_data_tournament/";

    /**
     * True only when an active network exists and a fixed host name resolves within 3 seconds; a
     * failed lookup, a timeout or an interruption all give false.
     */
    public static boolean isInternetAvailable(final Context context) {
        boolean IsAv = false;
        final boolean IsOnline = isOnline(context);
        if (IsOnline) {
            InetAddress inetAddress = null;
            ExecutorService exec = Executors.newSingleThreadExecutor();
            try {
                // The lookup runs on its own thread so the wait can be bounded by result.get below
                // rather than by the resolver.
                Future<InetAddress> result = exec.submit(new Callable<InetAddress>() {
                    @Override
                    public InetAddress call() {
                        InetAddress ip = null;
                        try {
                            // An unresolvable name is swallowed here and comes back as a null
                            // address, which ends as false.
                            ip = InetAddress.getByName("google.com");
                        } catch (UnknownHostException e) {
                        }
                        return ip;
                    }
                });
                // After 3000 ms this throws TimeoutException; the catch below leaves inetAddress
                // null, so a slow resolver means false.
                inetAddress = result.get(3000, TimeUnit.MILLISECONDS);
                result.cancel(true);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
            } finally {
                // Interrupts a lookup that is still running and ends the worker thread on every
                // path, the timeout included.
                exec.shutdownNow();
            }
            IsAv = inetAddress != null && !inetAddress.equals("");
        }
        return IsAv;
    }

    /**
     * Checks only the active network, not whether any host is reachable; getActiveNetworkInfo is
     * null with no network, and a network that is still connecting already counts.
     */
    public static boolean isOnline(final Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * A recoverable error opens Play services' own resolution dialog and any other error shows a
     * short toast; both return false, while success shows nothing.
     */
    public static boolean isGooglePlayInstalled(Activity context) {
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(availability)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(availability, context, ACTION_PLAY_SERVICES_DIALOG);
                dialog.show();
            } else {
                Toast.makeText(context.getApplicationContext(), "Google Play Service is not installed", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    public static boolean isGooglePlayInstalled(Context context) {
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return availability == ConnectionResult.SUCCESS;
    }

    // A typed answer as a number. Text that is not one, such as a lone "." or "-", gives NaN,
    // which equals no answer.
    public static float parseAnswer(String text) {
        try {
            // parseFloat trims surrounding whitespace, so " 2.5 " gives 2.5; a null text throws
            // NullPointerException, which this catch does not handle.
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Two uppercase hex digits per byte with no separator, so {0x0A, (byte) 0xFF} gives "0AFF"; an
     * empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {

        final StringBuilder result = new StringBuilder();
        String letter;

        for (int i = 0; i < bytes.length; i++) {
            // The mask maps a negative byte into 0 to 255, so (byte) 0xFF gives 255 and not
            // "ffffffff"; values below 16 then get a padding "0".
            int value = bytes[i] & 0xff;
            if (value < 16)
                result.append("0");
            letter = Integer.toHexString(value);
            result.append(letter.toUpperCase());
        }
        return result.toString();
    }

    public static byte[] getUTF8Bytes(String str) {
        try {
            // Returns null rather than throwing if the charset is refused, so callers must check
            // for null.
            return str.getBytes("UTF-8");
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks. A file that starts with the UTF-8 byte
     * order mark is decoded as UTF-8 without those three bytes, and any other file with the
     * platform default charset. Errors from opening or reading reach the caller.
     */
    public static String loadFileAsString(final String filename) throws IOException {
        final int BUFLEN = 1024;
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(filename), BUFLEN);
        try {
            ByteArrayOutputStream baos;
            baos = new ByteArrayOutputStream(BUFLEN);
            byte[] bytes = new byte[BUFLEN];
            int isUTF8 = 0;
            int readBytes;
            int totalBytes = 0;
            while ((readBytes = is.read(bytes)) != -1) {
                // we need to figure out if this is UTF8 or not
                // if it is UTF8, we have to skip the UTF8 BOM marker
                if (totalBytes == 0 && bytes[0] == (byte) 0xef && bytes[1] == (byte) 0xbb && bytes[2] == (byte) 0xbf) {
                    // A 10-byte file that begins with the mark writes 7 bytes here and sets the
                    // flag that picks UTF-8 decoding below.
                    isUTF8 = 1;
                    baos.write(bytes, 3, readBytes - 3); // drop the BOM marker
                } else {
                    baos.write(bytes, 0, readBytes);
                }
                totalBytes += readBytes;
            }

            return isUTF8 != 0 ? new String(baos.toByteArray(), "UTF-8") : new String(baos.toByteArray());
        } finally {
            // always close the stream
            try {
                is.close();
            } catch (final Exception ignore) {
            }
        }
    }

    /**
     * Hardware address of the interface whose name matches ignoring case, or of the first
     * interface listed when interfaceName is null, as colon-separated uppercase hex pairs: bytes
     * 0x0A, 0xFF give "0A:FF".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (final NetworkInterface network : interfaces) {
                if (interfaceName != null) {
                    if (!network.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                final byte[] address = network.getHardwareAddress();
                // The first matching interface decides: one without a hardware address returns ""
                // rather than trying later ones.
                if (address == null) return "";
                final StringBuilder sb = new StringBuilder();
                final int addrSize = address.length;
                for (int i = 0; i < addrSize; i++) {
                    sb.append(String.format("%02X:", address[i]));
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            }
        } catch (final Exception ignore) {
        }
        return "";
    }

    /**
     * Today's date in the device's time zone, as a two-digit day and month and a four-digit year
     * joined by dashes.
     */
    public static String getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(cal.getTime());
    }

    /**
     * Turns the two-character sequence backslash-n into a real newline, and a backslash followed
     * by a quote into a plain quote.
     */
    public static String getFormattedString(String msg) {
        return msg.replaceAll("\\\\n", "\\\n").replaceAll("\\'", "'").replaceAll("\\\\'", "\\'");
    }
}
