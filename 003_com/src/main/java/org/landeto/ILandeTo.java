package org.landeto;

/**
 * A rank source of the page rank plug-in, handed out by the LandeToFactory (all of them or one
 * by name).
 */
public interface ILandeTo {

    /**
     * @return the rank of the address, -1 when it is unknown
     */
    int getLandeTo(String url);

    /**
     * Asks for the rank through the proxy given by the settings.
     *
     * @return the rank of the address, -1 when it is unknown
     */
    int getLandeTo(String url, boolean useProxy, String proxyHost, int proxyPort, boolean ntlm,
            String proxyUser, String proxyPassword, boolean proxyEnabled);
}
