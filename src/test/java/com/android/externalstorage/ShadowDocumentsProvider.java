// Stand-in for the query form the device's ContentResolver sends to a DocumentsProvider: a Robolectric shadow.
package com.android.externalstorage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's ContentResolver calls a provider's pre-Android-O query(uri, projection, selection,
 * args, sortOrder), which DocumentsProvider refuses; on a device the resolver sends the Bundle form.
 * This sends the Bundle form, as the device does (registered in robolectric.properties).
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    /**
     * Robolectric injects the provider being shadowed, so query reaches its real Bundle form.
     */
    @RealObject
    private DocumentsProvider realProvider;

    /**
     * Robolectric routes every call of the five-argument query to this method instead of the
     * provider's own.
     */
    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Bundle queryArgs = new Bundle();
        if (sortOrder != null) {
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        }
        // The last argument is the CancellationSignal, null here, so the query can't be cancelled.
        return realProvider.query(uri, projection, queryArgs, null);
    }
}
