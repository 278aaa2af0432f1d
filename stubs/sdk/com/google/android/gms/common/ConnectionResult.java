// Stand-in for Google Play services' ConnectionResult. The app only declares a field of this
// type, so it has no member.
package com.google.android.gms.common;

public class ConnectionResult {
}
