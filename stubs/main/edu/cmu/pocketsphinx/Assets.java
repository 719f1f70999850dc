// Stand-in for pocketsphinx-android's asset helper (edu.cmu.pocketsphinx.Assets), with the members its
// caller recognizer.KeywordSpotter uses: syncAssets() copies the app's "sync" assets into its files folder
// and returns that folder.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {
	private final AssetManager assets;
	private final File folder;

	public Assets(Context context) {
		assets = context.getAssets();
		folder = new File(context.getFilesDir(), "sync");
	}

	public File syncAssets() throws IOException {
		copy("sync", folder);
		return folder;
	}

	private void copy(String path, File to) throws IOException {
		String[] names = assets.list(path);
		if (names != null && names.length > 0) {
			to.mkdirs();
			for (String name : names) {
				copy(path + "/" + name, new File(to, name));
			}
			return;
		}
		if (path.equals("sync")) {
			to.mkdirs();
			return;
		}
		try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
}
