package com.landaza.generic.interfaces;

/**
 * Final answer of DnsManager.findUrlFromDns
 */

public interface GetUrlCallback {

    void onUrlFound(String url);

    /**
     * @param code -1 when there is no network, -2 when the url is missing from the dns records
     */
    void onError(String message, int code);
}
