// Stand-in for Fabric's Kit base class, because Fabric is not served here (see Fabric).
package io.fabric.sdk.android;

public abstract class Kit
{
}
