package com.obvero.logicalpuzzle;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the Play services app, which this host lacks; tests set what it answers. */
@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {

    public static int availability = ConnectionResult.SERVICE_INVALID;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
