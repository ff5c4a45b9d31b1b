package com.midetix.patternassistant;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's ContentResolver hands a query to a provider in the legacy five-argument form,
 * which DocumentsProvider refuses; the system hands it the Bundle form, and so does this.
 */
@Implements(DocumentsProvider.class)
public class DocumentsQueryShadow {
  @RealObject private DocumentsProvider provider;

  @Implementation
  protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // A null Bundle asks for no selection, sort or paging. The selection, its arguments and the
    // sort order passed in here are dropped.
    return provider.query(uri, projection, (Bundle) null, null);
  }
}
