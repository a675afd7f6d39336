// Stand-in for Play services' Api token (e.g. LocationServices.API), because Play services (the
// app) is not here.
package com.google.android.gms.common.api;

public final class Api
{
}
