/*
 * Stand-in for androidx.core.content.FileProvider (androidx is not served by the registries here).
 * A working ContentProvider that shares files under the roots named in the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data (<cache-path>, <files-path>) as
 * content://<authority>/<name>/<relative path> URIs, and serves them read-only.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META = "android.support.FILE_PROVIDER_PATHS";
    private String authority;

    @Override public boolean onCreate() { return true; }

    /**
     * Unlike androidx, which throws SecurityException when the provider is exported or does not
     * grant URI permissions, this stub checks neither.
     */
    @Override public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info != null) authority = info.authority.split(";")[0];
    }

    /** The share URI of a file under one of the provider's roots. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try { path = file.getCanonicalPath(); } catch (IOException e) { throw new IllegalArgumentException("Failed to resolve " + file, e); }
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> e : roots(context, authority).entrySet()) {
            String root = e.getValue().getPath();
            if ((path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/"))
                    && (best == null || root.length() > best.getValue().getPath().length())) best = e;
        }
        if (best == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        String root = best.getValue().getPath();
        String rel = path.substring(root.endsWith("/") ? root.length() : Math.min(path.length(), root.length() + 1));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + "/" + Uri.encode(rel, "/")).build();
    }

    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        try (XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META)) {
            if (in == null) throw new IllegalArgumentException("Missing " + META + " meta-data");
            for (int t = in.next(); t != XmlResourceParser.END_DOCUMENT; t = in.next()) {
                if (t != XmlResourceParser.START_TAG) continue;
                // Only these two tags make roots; androidx also reads external-path,
                // external-files-path and external-cache-path, which this stub skips.
                File base = "cache-path".equals(in.getName()) ? context.getCacheDir()
                        : "files-path".equals(in.getName()) ? context.getFilesDir() : null;
                if (base == null) continue;
                String p = in.getAttributeValue(null, "path");
                roots.put(in.getAttributeValue(null, "name"), new File(base, p == null ? "." : p).getCanonicalFile());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META, e);
        }
        return roots;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String enc = uri.getEncodedPath();
        int slash = enc.indexOf('/', 1);
        if (slash < 0) throw new FileNotFoundException(uri.toString());
        File root = roots(getContext(), authority).get(Uri.decode(enc.substring(1, slash)));
        // androidx throws IllegalArgumentException for an unknown root; this stub throws
        // FileNotFoundException, which query turns into null and delete into 0.
        if (root == null) throw new FileNotFoundException("Unable to find configured root for " + uri);
        try {
            File f = new File(root, Uri.decode(enc.substring(slash + 1))).getCanonicalFile();
            if (!f.getPath().startsWith(root.getPath())) throw new SecurityException("Resolved path jumped beyond configured root");
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File f;
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // Unknown projection columns stay in the cursor with null values, where androidx drops
        // them.
        String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment(), ext = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only; androidx maps r, w, wa, rw and
        // rwt to their file modes.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("No external updates"); }
    @Override public int delete(Uri uri, String selection, String[] args) {
        try { return fileFor(uri).delete() ? 1 : 0; } catch (FileNotFoundException e) { return 0; }
    }
}
