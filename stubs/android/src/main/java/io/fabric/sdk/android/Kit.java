// Stand-in for the Fabric SDK's Kit, written for this project.
package io.fabric.sdk.android;

public abstract class Kit {
}
