/*
 * Runs a TCP listener on port 9002 on a background thread and passes the first line from each
 * client, parsed as JSON, to a kept-alive plugin call. startServer binds the socket and loops
 * accepting clients. The writer for the most recent client is stored in a shared field, so
 * sendResponse can write a reply line to that client. stopServer sets the end flag, shuts the
 * executor down and closes the socket, which unblocks accept and ends the loop. A later
 * startServer builds a fresh executor.
 */
package com.cyvivel.cdsserver;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class CyvivelCDSServerManager {
    static CyvivelCDSServerManager instance;
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Volatile because the worker thread's loop reads these fields while stopServer and
     * sendResponse write or use them from the caller's thread.
     */
    private volatile boolean serverEnd = false;
    private volatile ServerSocket server;
    volatile PrintWriter output;

    public static CyvivelCDSServerManager getInstance() {
        if (instance == null) {
            instance = new CyvivelCDSServerManager();
        }
        return instance;
    }

    public void startServer(PluginCall call) {
        // A shut-down executor rejects new tasks, so a new one is created and the end flag is
        // cleared before submitting.
        if (executorService.isShutdown()) {
            executorService = Executors.newCachedThreadPool();
            serverEnd = false;
        }
        executorService.submit(() -> {
            call.setKeepAlive(true);
            try (ServerSocket serverSocket = new ServerSocket()) {
                // Lets the port be bound again right after an earlier listener on it has closed.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(9002));
                server = serverSocket;

                while (!serverEnd && !serverSocket.isClosed()) {
                    try {
                        Socket clientSocket = serverSocket.accept();
                        BufferedReader input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        // Each accepted client replaces this writer, so replies reach only the
                        // latest client, and autoflush sends each println at once.
                        output = new PrintWriter(clientSocket.getOutputStream(), true);

                        // Only one line is read per connection, and a client that closes without
                        // sending anything gives null and is skipped.
                        String message = input.readLine();
                        if (message == null) {
                            continue;
                        }
                        // Because the call is kept alive, the same call resolves once for each
                        // client message.
                        call.resolve(new JSObject(message));
                        Log.i("CLIENT DATA", message);
                    } catch (IOException | JSONException e) {
                        JSObject errorObject = new JSObject();
                        errorObject.put("errorMessage", e.getMessage());
                        call.reject("SERVER_ERROR", errorObject);
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                JSObject errorObject = new JSObject();
                errorObject.put("errorMessage", e.getMessage());
                call.reject("ERROR", errorObject);
                e.printStackTrace();
            }
        });
    }

    public void sendResponse(JSObject data, PluginCall call) {
        if (output != null) {
            output.println(data.toString());
            output.flush();
            call.resolve();
        } else {
            call.reject("No client connected");
        }
    }

    public void stopServer() {
        serverEnd = true;
        executorService.shutdown();
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
