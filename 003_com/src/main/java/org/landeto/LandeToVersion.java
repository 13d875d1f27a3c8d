/*
 * Declares a contract for reporting an integer version, naming a fixed implementation class.
 */
package org.landeto;

public interface LandeToVersion {
    String versionImplClassName = "org.landeto.VersionImpl";

    int getVersion();
}
