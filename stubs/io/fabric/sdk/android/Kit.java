/*
 * Stand-in for Fabric (not served by a public registry). See README.md, "Stand-ins".
 */
package io.fabric.sdk.android;

/** A kit that Fabric starts. */
public abstract class Kit {
}
