/*
 * Resolves named service URLs for the app by answering from a static map, seeded with built-in
 * defaults when the singleton is first created, while always refreshing that map from a background
 * TXT lookup of a fixed host. DnsSpotifyAsyncTask fetches the TXT records off the main thread,
 * retrying on empty results, and parses each into a key and value. Its map reaches
 * findUrlFromDns's RefreshDnsCallback, which merges the records into the shared map when the
 * requested key has a value, and reports to the caller only if no cached answer was given first.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Application's DnsManager
 */

public class DnsManager {
    private static DnsManager instance;
    /**
     * Shared by all callers for the life of the process; entries are only added or overwritten,
     * never removed.
     */
    private static Map<String, String> cache = new HashMap<>();

    private static final int retryCount = 10;

    /**
     * Defaults are seeded only when the instance is first created, so DNS values merged later
     * overwrite them rather than the reverse.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    private DnsManager() {
    }


    /**
     * Find url from dnsRecords
     *
     * @param context  application context
     * @param urlKey   MY_ACCOUNT_URL , FORGET_PASSWORD_URL ,
     *                 MEY_CLUB_URL ,ACCOUNT_CREATION_URL
     *                 ,SERVER_API_URL , SERVER_URL ,SERVER_API_URL_ANONYMOUS
     * @param callback final callback dnsRecord not found
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {

        // Captured once: with a cached value the caller is answered now and the refresh below only
        // updates the cache, so the callback is invoked once per call either way.
        final boolean finalCompletionCalled = cache.get(urlKey) != null;

        if (finalCompletionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {

            @Override
            public void onRefreshFinished(Map<String, String> dnsRecords) {
                // A key mapped to an empty value counts as missing, and in that case the whole
                // reply is discarded, including values for other keys.
                if (dnsRecords.containsKey(urlKey) && !TextUtils.isEmpty(dnsRecords.get(urlKey))) {
                    updateCache(dnsRecords);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dnsRecords.get(urlKey));
                    }
                } else {
                    if (!finalCompletionCalled) {
                        // Error code -1 means no connectivity; -2 means the device was connected
                        // but the key was absent or empty.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "urls.config.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };

        DnsSpotifyAsyncTask dnsSpotifyAsyncTask = new DnsSpotifyAsyncTask(refreshDnsCallback);
        //noinspection unchecked
        Pair pair = new Pair(context, "urls.config.example");
        dnsSpotifyAsyncTask.execute(pair);
    }


    /**
     * Static, so it holds no implicit reference to DnsManager; the parsed map comes back through
     * the callback.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            this.mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // Returned empty, never null, when the host is null or no record arrives, so the
            // callback then sees the requested key as missing.
            Map<String, String> resultMap = new HashMap<>();
            String hostname = params[0].second;

            if (hostname == null) {
                return resultMap;
            }

            List<String> results = lookupForTXT(params[0].first, hostname, retryCount);

            if (results == null) {
                return resultMap;
            }

            for (String oRecord : results) {
                // results will be surrounded by opening and closing quote, e.g:  "hello | æåÆÅ | this is a valid result"
                oRecord = oRecord.replace("\"", "");
                String[] records = oRecord.split("\\|");
                if (records.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + oRecord);
                    // Skip this format
                    continue;
                }
                if (records.length < 2) {
                    // A record without a separator keeps its key but gets an empty value, which
                    // findUrlFromDns treats as not found.
                    resultMap.put(records[0], "");
                } else {
                    // A later record with the same key overwrites an earlier one.
                    resultMap.put(records[0], records[1]);
                }
            }

            return resultMap;
        }


        @Override
        protected void onPostExecute(Map<String, String> dnsRecords) {
            super.onPostExecute(dnsRecords);
            // onPostExecute runs on the main thread, so both callbacks are invoked there.
            mRefreshDnsCallback.onRefreshFinished(dnsRecords);
        }

        private List<String> lookupForTXT(Context context,String hostname, int retryTime) {
            Log.i("DNS", "performLookup for " + hostname);
            // Host names of three characters or fewer return null without querying, which
            // doInBackground turns into an empty map.
            if (hostname.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            List<String> resultList = new ArrayList<>();
            Record[] records;
            // A fresh cache per attempt, cleared afterwards, means a retry never reuses an earlier
            // answer.
            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(hostname, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                simpleResolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);
                // run gives null when nothing is found, leaving resultList empty.
                records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        resultList.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e1) {
                Log.i("DNS", "TextParseException: " + e1.toString());
            } catch (UnknownHostException e1) {
                Log.i("DNS", "Resolver not found: " + e1.toString());
            } catch (Exception e1) {
                // Failures are only logged, so an exception and an empty answer are handled alike
                // and both lead to a retry.
                Log.i("DNS", "UnknownException: " + e1.getMessage());
            }
            cache.clearCache();
            // retryTime counts down: starting from retryCount 10, calls run with 10, 9 … 0, and
            // the call at 0 returns its list even if empty, so at most 11 queries run on the
            // background thread.
            if (resultList.isEmpty() && retryTime > 0) {
                return lookupForTXT(context, hostname, --retryTime);
            }
            return resultList;
        }
    }


    /**
     * Each key gets its built-in URL, added only when that URL is non-empty, so a cached answer
     * exists before any DNS reply.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> dnsRecords = new HashMap<>();


        if (!TextUtils.isEmpty("http://www.customer.example/login_site.php#creation?webViewMode=1")) {
            dnsRecords.put(ACCOUNT_CREATION_URL, "http://www.customer.example/login_site.php#creation?webViewMode=1");
        }

        if (!TextUtils.isEmpty("http://www.customer.example/gestion/api/v1")) {
            dnsRecords.put(SERVER_API_URL, "http://www.customer.example/gestion/api/v1");
        }

        if (!TextUtils.isEmpty("http://www.customer.example/")) {
            dnsRecords.put(SERVER_URL, "http://www.customer.example/");
        }

        if (!TextUtils.isEmpty("http://www.customer.example/gestion/api/v1.1")) {
            dnsRecords.put(SERVER_API_URL_ANONYMOUS, "http://www.customer.example/gestion/api/v1.1");
        }

        if (!TextUtils.isEmpty("http://www.customer.example/oublie_login.php?webViewMode=1")) {
            dnsRecords.put(FORGET_PASSWORD_URL, "http://www.customer.example/oublie_login.php?webViewMode=1");
        }

        if (!TextUtils.isEmpty("http://www.customer.example/meyclub_autoconnect.php")) {
            dnsRecords.put(MEY_CLUB_URL, "http://www.customer.example/meyclub_autoconnect.php");
        }

        if (!TextUtils.isEmpty("http://www.customer.example/page.php?id=-200")) {
            dnsRecords.put(MY_ACCOUNT_URL, "http://www.customer.example/page.php?id=-200");
        }

        updateCache(dnsRecords);
    }


    /**
     * putAll replaces values for keys in the reply and leaves every other key as it was.
     */
    private static void updateCache(Map<String, String> map) {
        cache.putAll(map);
    }

}
