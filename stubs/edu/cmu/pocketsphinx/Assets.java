/*
 * Stand-in for the recognizer library's asset copier. It copies the app's recognizer assets,
 * the folder "sync" of the app's assets, to the app's external files and returns that copy.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {
    private static final String SYNC_DIR = "sync";

    private final AssetManager mAssets;
    private final File mExternalDir;

    public Assets(Context context) throws IOException {
        File appDir = context.getExternalFilesDir(null);
        if (appDir == null) {
            throw new IOException("external storage is not available");
        }
        mAssets = context.getAssets();
        mExternalDir = new File(appDir, SYNC_DIR);
    }

    public File syncAssets() throws IOException {
        if (copy(SYNC_DIR, mExternalDir) == 0) {
            throw new IOException("no recognizer assets in " + SYNC_DIR);
        }
        return mExternalDir;
    }

    /** Copies an asset file or folder; returns the number of files copied. */
    private int copy(String asset, File target) throws IOException {
        String[] children = mAssets.list(asset);
        if (children != null && children.length > 0) {
            int copied = 0;
            for (String child : children) {
                copied += copy(asset + "/" + child, new File(target, child));
            }
            return copied;
        }
        File folder = target.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        try (InputStream in = mAssets.open(asset); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return 1;
    }
}
