// Stand-in for the system's document picker (DocumentsUI): it turns a picker request and the files or
// folder the user chose into the result Intent the real picker sends back, with the same Uris and grants.
package com.android.documentsui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import com.android.externalstorage.ExternalStorageProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class DocumentsPicker {
    private DocumentsPicker() {}

    /**
     * For ACTION_OPEN_DOCUMENT: the chosen files (one as data, several as ClipData); for
     * ACTION_OPEN_DOCUMENT_TREE: the chosen folder as a tree Uri; for ACTION_CREATE_DOCUMENT: a new
     * document named by EXTRA_TITLE in the chosen folder.
     */
    public static Intent answer(Intent request, ExternalStorageProvider storage, List<File> chosen)
            throws FileNotFoundException {
        String authority = ExternalStorageProvider.AUTHORITY;
        Intent result = new Intent();
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        // An empty chosen list throws IndexOutOfBoundsException here, while the real picker, when
        // nothing is chosen, returns a cancelled result with no data.
        String action = request.getAction();
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            result.setData(DocumentsContract.buildTreeDocumentUri(authority, storage.getDocIdForFile(chosen.get(0))));
            flags |= Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            String parentId = storage.getDocIdForFile(chosen.get(0));
            String type = request.getType() != null ? request.getType() : "application/octet-stream";
            String title = request.getStringExtra(Intent.EXTRA_TITLE);
            String documentId = storage.createDocument(parentId, type, title != null ? title : "untitled");
            result.setData(DocumentsContract.buildDocumentUri(authority, documentId));
        } else {
            Uri first = DocumentsContract.buildDocumentUri(authority, storage.getDocIdForFile(chosen.get(0)));
            if (chosen.size() == 1) {
                result.setData(first);
            } else {
                ClipData clipData = new ClipData(null, new String[] {"*/*"}, new ClipData.Item(first));
                for (File file : chosen.subList(1, chosen.size())) {
                    clipData.addItem(new ClipData.Item(
                            DocumentsContract.buildDocumentUri(authority, storage.getDocIdForFile(file))));
                }
                result.setClipData(clipData);
            }
        }
        result.addFlags(flags);
        return result;
    }
}
