/*
 * Tests DnsManager's url lookups against a local dnsmasq process that starts once for the class
 * and is configured by stubs/dnsmasq.conf. Before each test, DnsManager's static singleton and
 * cache are reset by reflection. Tests then ask for a key through find. Where the answer comes
 * from a DNS query, awaitDns pumps the Robolectric main looper until the callback has stored a url
 * or an error code.
 */
package com.landaza.generic.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DnsManager's jobs, against the DNS stand-in stubs/dnsmasq.conf
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private static Process dnsServer;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * What the callback got
     */
    private static class Answer implements GetUrlCallback {
        String url;
        String message;
        /**
         * Integer rather than int, so null means onError has not been called yet, even when a real
         * code is 0.
         */
        Integer code;

        @Override
        public void onUrlFound(String url) {
            this.url = url;
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // -k keeps dnsmasq in the foreground, so destroy() in stopDnsServer ends the server
        // itself; inheritIO shows its output in the test log.
        dnsServer = new ProcessBuilder("dnsmasq", "-k", "-C", "stubs/dnsmasq.conf").inheritIO().start();
        // The property holds host:port, so a scheme is added to let URI split it into host and
        // port.
        URI server = URI.create("dns://" + System.getProperty("dns.server"));
        // Tries a TCP connect up to 50 times, 100 ms apart, for about 5 seconds; if none succeeds,
        // the loop just ends and the tests run anyway.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.getHost(), server.getPort()));
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() throws Exception {
        dnsServer.destroy();
        dnsServer.waitFor();
    }

    /**
     * The cache is static: each test starts from the built-in defaults.
     */
    @Before
    public void resetInstance() throws Exception {
        // getDeclaredField throws NoSuchFieldException if these names stop matching DnsManager's
        // static fields.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    private Answer find(String urlKey) {
        Answer answer = new Answer();
        DnsManager.getInstance().findUrlFromDns(context, urlKey, answer);
        return answer;
    }

    private static Answer awaitDns(Answer answer) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds; it stops as soon as either callback has
        // fired.
        for (int i = 0; i < 200 && answer.url == null && answer.code == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        return answer;
    }

    @Test
    public void defaultUrlAnswersAtOnce() {
        // Checked without awaitDns, so this passes only if the callback runs before findUrlFromDns
        // returns.
        assertEquals("http://www.customer.example/gestion/api/v1.1", find(DnsManager.SERVER_API_URL_ANONYMOUS).url);
    }

    @Test
    public void dnsUrlAnswersAndReplacesCache() throws Exception {
        assertEquals("http://dns.customer.example/news.php", awaitDns(find("newsUrl")).url);
        // Not awaited, so this relies on the cache the first lookup filled.
        assertEquals("http://dns.customer.example/", find(DnsManager.SERVER_URL).url);
    }

    @Test
    public void missingUrlReportsKeyWhenConnected() throws Exception {
        for (String urlKey : new String[]{"nobodysUrl", "helpUrl"}) {
            Answer answer = awaitDns(find(urlKey));
            assertEquals(Integer.valueOf(-2), answer.code);
            assertTrue(answer.message, answer.message.contains(urlKey) && answer.message.contains("urls.config.example"));
        }
    }

    @Test
    public void missingUrlReportsNoInternetWhenOffline() throws Exception {
        // With no active network, NetworkUtils.isConnected returns false, so the -1 path is taken.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Answer answer = awaitDns(find("nobodysUrl"));
        assertEquals(Integer.valueOf(-1), answer.code);
        assertEquals(context.getString(R.string.networking_noInternet_message), answer.message);
    }
}
