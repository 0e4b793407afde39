/*
 * Capacitor plugin that connects JavaScript to the shared server manager, and switches the host
 * activity to immersive mode when it loads. startServer returns a callback that resolves once for
 * each client message. sendResponse forwards the call's whole data object as one JSON line to the
 * latest client. getIpAddress reports the device's Wi-Fi address as dotted text.
 */
package com.cyvivel.cdsserver;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CyvivelCdsServer")
public class CyvivelCdsServerPlugin extends Plugin {

    @Override
    public void load() {
        super.load();
        new CyvivelCdsServer().enableImmersiveMode(this.getActivity());
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void startServer(PluginCall call) {
        // Set before handing off to the manager, so the call is retained before the background
        // task runs.
        call.setKeepAlive(true);
        CyvivelCDSServerManager.getInstance().startServer(call);
    }

    @PluginMethod
    public void sendResponse(PluginCall call) {
        JSObject data = call.getData();
        CyvivelCDSServerManager.getInstance().sendResponse(data, call);
    }

    @PluginMethod
    public void getIpAddress(PluginCall call) {
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // Convert Java IP address (integer) to string representation
            String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());

            JSObject data = new JSObject();
            data.put("ipAddress", ipAddress);
            call.resolve(data);
        } catch (Exception e) {
            // Any failure in the lookup, such as a missing Wi-Fi service, rejects the call with
            // the exception's message.
            call.reject(e.getMessage());
        }
    }
}
