/*
 * Android entry activity; all behaviour comes from Capacitor's BridgeActivity superclass.
 */
package com.cyvivel.cds;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
