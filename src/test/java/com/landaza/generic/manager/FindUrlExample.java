package com.landaza.generic.manager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: an app asks for the url of -Dkey (serverUrl unless given), before and after the DNS refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class FindUrlExample {

    @Test
    public void findUrl() throws InterruptedException {
        final String urlKey = System.getProperty("key", DnsManager.SERVER_URL);
        GetUrlCallback printer = new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                System.out.println(urlKey + ": " + url);
            }

            @Override
            public void onError(String message, int code) {
                System.out.println(urlKey + ": error " + code + ": " + message);
            }
        };
        for (int call = 0; call < 2; call++) {
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), urlKey, printer);
            // the DNS refresh answers on the main thread
            for (int i = 0; i < 60; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }
}
