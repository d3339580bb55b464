package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Called once the dns records have been read
 */

public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> dnsRecords);
}
