/*
 * Serves a temporary directory as a documents provider for Robolectric tests, under the authority
 * of the system's external-storage provider. insert must run first: it sets the static directory
 * and provider, then registers Front, which hands each resolver request to that provider. Document
 * ids and files convert both ways through file and id, and add turns each file into a cursor row.
 * The state is static and shared by both classes, and each insert call replaces it.
 */
package jp.co.selrolix.moraroid.activity.download;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The device's part for the app's document-tree storage: a documents provider over a directory, as the
 * system's storage provider serves a removable card, and the folder the user picks in the system's picker.
 * Document ids are "card:" and the path under the directory.
 */
public class DeviceDocuments extends DocumentsProvider {

    /**
     * Both providers are registered under this authority in insert, and the tree URI it returns
     * carries it too.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * The default columns, used when a caller passes a null projection.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    /**
     * These fields are static so that Front, which Robolectric builds as a separate instance,
     * reaches the same directory and provider; both stay null until insert runs.
     */
    private static File card;
    private static DeviceDocuments provider;

    /**
     * What the resolver reaches: Robolectric's resolver asks a provider in the query form documents providers
     * refuse, so this front hands each request to the documents provider in the form it takes.
     */
    public static class Front extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Selection, its arguments and the sort order are dropped; the Bundle form of
            // DocumentsProvider.query picks queryDocument or queryChildDocuments from the URI's
            // path.
            return provider.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            // DocumentsContract's create, rename, move and delete calls arrive here, and
            // DocumentsProvider.call dispatches them to the overrides below.
            return provider.call(authority, method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return provider.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return provider.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes reach the documents provider only through call, so the plain insert, delete
            // and update paths are refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    /** Puts the card (the directory) in the device; returns the tree URI the picker gives for its folder. */
    public static Uri insert(File directory, String folder) {
        card = directory;
        // The folder is created so that the tree's root document exists when queryDocument looks
        // it up; mkdirs does nothing if the folder is already there.
        new File(card, folder).mkdirs();
        // DocumentsProvider.attachInfo throws unless the provider is exported, grants URI
        // permissions and requires MANAGE_DOCUMENTS for both reading and writing.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        provider = Robolectric.buildContentProvider(DeviceDocuments.class).create(info).get();
        Robolectric.buildContentProvider(Front.class).create(info); // answers for the authority from now on
        // For the folder "Music", the tree's document id is "card:Music".
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "card:" + folder);
    }

    private static File file(String id) {
        // The id "card:Music/a.m4a" maps to card/Music/a.m4a; an id shorter than the
        // five-character prefix makes substring throw.
        return new File(card, id.substring("card:".length()));
    }

    private static String id(File f) {
        // This is the inverse of file: card/Music/a.m4a gives "card:Music/a.m4a", with the path
        // separators of the platform.
        return "card:" + card.toPath().relativize(f.toPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The cursor has columns but no roots at all.
        return new MatrixCursor(projection != null ? projection : new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File f = file(documentId);
        // A missing file raises an error here instead of producing a row of zeros for an absent
        // document.
        if (!f.exists()) {
            throw new FileNotFoundException(documentId);
        }
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        add(c, f);
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        // listFiles returns null when the parent is not a readable directory, which gives an empty
        // cursor; the sort order is ignored, and rows come in listFiles order.
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            for (File f : children) {
                add(c, f);
            }
        }
        return c;
    }

    private static void add(MatrixCursor c, File f) {
        // Every document is offered for writing, deleting, renaming and moving; only directories
        // are also offered for creating children.
        int flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | Document.FLAG_SUPPORTS_MOVE | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
        MatrixCursor.RowBuilder row = c.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : mimeType(f.getName()))
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    /** The type by the name's extension, as a device's storage provider reports it. */
    private static String mimeType(String name) {
        // "01-x.flac" is looked up as "flac"; a name with no dot gives lastIndexOf -1, plus one is
        // 0, so the whole name is looked up.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // parseMode turns modes such as "r", "w", "rw" or "wt" into open flags.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File f = new File(file(parentDocumentId), displayName);
        try {
            // Both calls return false when the name is already taken, so an existing name fails
            // here instead of getting a new, unique name.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) {
                throw new FileNotFoundException("exists: " + f);
            }
        } catch (IOException e) {
            // The IOException is wrapped because this method may throw only FileNotFoundException.
            throw new FileNotFoundException(e.toString());
        }
        return id(f);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        // The document keeps its parent: renaming "card:Music/a" to "b" returns "card:Music/b".
        File to = new File(file(documentId).getParentFile(), displayName);
        if (!file(documentId).renameTo(to)) {
            throw new FileNotFoundException(documentId);
        }
        return id(to);
    }

    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId)
            throws FileNotFoundException {
        // The file keeps its name and moves under the target parent's directory.
        File to = new File(file(targetParentDocumentId), file(sourceDocumentId).getName());
        if (!file(sourceDocumentId).renameTo(to)) {
            throw new FileNotFoundException(sourceDocumentId);
        }
        return id(to);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
    }

    private static void delete(File f) {
        // Children are deleted first, depth first, because File.delete removes a directory only
        // when it is empty.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // The parent "card:Music" gives the prefix "card:Music/", so "card:Music/a/b" counts as a
        // child, while "card:Musical" and the parent itself do not.
        return documentId.startsWith(parentDocumentId.endsWith("/") ? parentDocumentId : parentDocumentId + "/");
    }
}
