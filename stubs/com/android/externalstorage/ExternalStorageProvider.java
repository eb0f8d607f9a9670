// Stand-in for the system's document storage (com.android.externalstorage's provider): a small
// DocumentsProvider over one local folder. A document id is the path below that folder ("" is the folder).
package com.android.externalstorage;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] DEFAULT_ROOT_PROJECTION = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    private final File root;

    /**
     * The system's provider has no constructor like this: it finds the storage volumes itself and
     * serves each one as its own root.
     */
    public ExternalStorageProvider(File root) {
        this.root = root;
    }

    /** The ProviderInfo that the system gives this provider (exported, granting, behind MANAGE_DOCUMENTS). */
    public static ProviderInfo providerInfo() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return info;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    public File getFileForDocId(String documentId) throws FileNotFoundException {
        File file = documentId.isEmpty() ? root : new File(root, documentId);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    /**
     * The system's provider puts the root id in front of each document id, so its ids look like
     * "primary:Download/a.txt", and the root itself is "primary:". Here the id is the bare path,
     * and the root is "".
     */
    public String getDocIdForFile(File file) {
        String rootPath = root.getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(rootPath)) {
            return "";
        }
        return path.substring(rootPath.length() + 1);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        // Only two root flags are set here, while the system's primary root also advertises
        // others, such as FLAG_LOCAL_ONLY and FLAG_SUPPORTS_SEARCH.
        result.newRow().add(Root.COLUMN_ROOT_ID, "primary")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, "Internal storage")
                .add(Root.COLUMN_DOCUMENT_ID, "");
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = getFileForDocId(documentId);
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        includeFile(result, file);
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        File[] children = getFileForDocId(parentDocumentId).listFiles();
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                includeFile(result, child);
            }
        }
        return result;
    }

    private void includeFile(MatrixCursor result, File file) {
        // Every file is flagged as writable, deletable and renamable here, whatever its
        // permissions. The system's provider sets these flags, and FLAG_DIR_SUPPORTS_CREATE, only
        // for files it can write.
        int flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        if (file.isDirectory()) {
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        }
        result.newRow().add(Document.COLUMN_DOCUMENT_ID, getDocIdForFile(file))
                .add(Document.COLUMN_MIME_TYPE, getTypeForFile(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
    }

    private static String getTypeForFile(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
        return getTypeForFile(getFileForDocId(documentId));
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForDocId(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return parentDocumentId.isEmpty() || documentId.equals(parentDocumentId)
                || documentId.startsWith(parentDocumentId + "/");
    }

    /** A name that is taken gets " (1)", " (2)" ... before its extension, as the system's storage does. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = getFileForDocId(parentDocumentId);
        String base = displayName;
        String extension = "";
        int dot = displayName.lastIndexOf('.');
        // The MIME type only decides between a file and a folder here. The system's storage also
        // adds an extension that matches the type when the name has none, so "notes" with
        // text/plain becomes "notes.txt".
        if (!Document.MIME_TYPE_DIR.equals(mimeType) && dot > 0) {
            base = displayName.substring(0, dot);
            extension = displayName.substring(dot);
        }
        File file = new File(parent, displayName);
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, base + " (" + n + ")" + extension);
        }
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!made) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        return getDocIdForFile(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = getFileForDocId(documentId);
        File target = new File(file.getParentFile(), displayName);
        if (target.exists() || !file.renameTo(target)) {
            throw new IllegalStateException("Failed to rename to " + target);
        }
        return getDocIdForFile(target);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = getFileForDocId(documentId);
        if (!deleteTree(file)) {
            throw new IllegalStateException("Failed to delete " + file);
        }
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }
}
