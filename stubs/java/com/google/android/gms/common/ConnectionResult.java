// Stand-in for Play services' ConnectionResult, because Play services (the app) is not here. Only a
// parameter type: the stand-in GoogleApiClient always connects, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult
{
}
