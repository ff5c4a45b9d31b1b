// Stand-in for Capacitor's @PluginMethod (the Capacitor runtime cannot be had here): marks the
// plugin methods that a call from the web page may reach through Bridge.callPluginMethod.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
