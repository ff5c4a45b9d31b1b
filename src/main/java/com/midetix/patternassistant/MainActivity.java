package com.midetix.patternassistant;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge. Registered any later,
    // FileShare is unknown to the web page.
    registerPlugin(FileSharePlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // consumeIncoming reads the activity's intent, so the new one replaces it before the web page
    // is told that files are waiting.
    setIntent(intent);
    FileSharePlugin.notifyIncomingIntent();
  }
}
