// Stand-in for Capacitor's JSArray (the Capacitor runtime cannot be had here): a JSON array
// passed between the web page and a plugin.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
