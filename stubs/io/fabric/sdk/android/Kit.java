// Stand-in for Fabric (io.fabric.sdk.android), not the real SDK: a kit Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
