package com.cyvivel.cds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import com.cyvivel.cdsserver.CyvivelCDSServerManager;
import com.getcapacitor.MessageHandler;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // Registers a WebView package with a version name before the activity is built, so setup
        // finds a current WebView package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsWithThePluginInFullScreen() {
        assertNotNull(activity.getBridge().getPlugin("CyvivelCdsServer"));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void getIpAddressResolvesTheWifiAddress() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The options are empty because the address comes from the shadow WifiManager's connection
        // info set just above.
        call("1", "getIpAddress", "{}");
        assertTrue(result("\"callbackId\":\"1\"").contains("\"ipAddress\":\"192.0.2.7\""));
    }

    @Test
    public void serverDeliversClientLinesAndSendsResponses() throws Exception {
        call("1", "startServer", "{}");
        // The result for this client line arrives on callback 1, which startServer left open.
        send("{\"client\":1}");
        assertTrue(result("\"client\":1").contains("\"success\":true"));
        // A client that connects and closes without sending a line must not stop the server from
        // delivering later lines.
        new Socket("127.0.0.1", 9002).close();
        send("not json");
        assertTrue(result("SERVER_ERROR").contains("\"errorMessage\""));
        // The socket is kept because the sendResponse test below expects the reply on the most
        // recent client.
        Socket last = send("{\"client\":2}");
        result("\"client\":2");
        // A second startServer while the server is running is answered with an ERROR message on
        // its own callback.
        call("2", "startServer", "{}");
        assertTrue(result("\"callbackId\":\"2\"").contains("\"message\":\"ERROR\""));

        call("3", "sendResponse", "{\"answer\":42}");
        assertEquals("{\"answer\":42}", new BufferedReader(new InputStreamReader(last.getInputStream())).readLine());
        assertTrue(result("\"callbackId\":\"3\"").contains("\"success\":true"));

        // Stopping the server directly reports SERVER_ERROR to script. After that, startServer
        // works again and new lines arrive under callback 4.
        CyvivelCDSServerManager.getInstance().stopServer();
        result("SERVER_ERROR");
        call("4", "startServer", "{}");
        send("{\"client\":3}");
        assertTrue(result("\"client\":3").contains("\"callbackId\":\"4\""));
    }

    private void call(String callbackId, String method, String options) {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"CyvivelCdsServer\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
    }

    private String result(String part) throws InterruptedException {
        // Up to 500 rounds of idle plus 10 ms sleep, about five seconds. Only the latest evaluated
        // script is checked, so a match replaced by later script before a check is missed.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(part)) {
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result with " + part);
    }

    private static Socket send(String line) throws Exception {
        // Retries on ConnectException because the listener may not be accepting yet. With i from 0
        // to 100 that is 101 attempts before the exception is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket client = new Socket("127.0.0.1", 9002);
                // Autoflush sends the line at once. The socket stays open so the caller can read
                // the reply.
                new PrintWriter(client.getOutputStream(), true).println(line);
                return client;
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
    }
}
