// Stand-in for Crashlytics (crash reporting kit), because its build is not served here and it
// reports to Fabric's servers. A plain kit that Fabric.with keeps.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * An empty body: it records and uploads no crashes, unlike the real Crashlytics kit.
 */
public class Crashlytics extends Kit
{
}
