/*
 * Extracts a zip archive into a target folder, writing one entry at a time. Any entry whose path
 * would resolve outside that folder is skipped. Errors are logged and never thrown, so a failed
 * run can leave a partial extraction.
 */
package com.boot.download;

import com.rendato.arya.comm.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private String _zipFile;
    private String _location;

    /**
     * Creates the target folder right away. Entry names are appended to the location without a
     * separator, so the location should end with one.
     */
    public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        _dirChecker("");
    }

    /**
     * Example: location "/d/out/" with dir "img/" checks "/d/out/img/"; mkdirs also creates any
     * missing parent folders.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. Example: location
     * "/d/out" with entry "../x" resolves to "/d/x", which is outside and gets skipped. The
     * separator on the prefix stops "/d/outside" from matching "/d/out".
     */
    private boolean _isInsideLocation(String name) throws IOException {
        String base = new File(_location).getCanonicalPath();
        String target = new File(_location + name).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public void unzip() {
        try (FileInputStream fin = new FileInputStream(_zipFile);
             ZipInputStream zin = new ZipInputStream(fin)) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                if (!_isInsideLocation(ze.getName())) {
                    Log.e("Decompress", "Skipping entry outside target folder: " + ze.getName());
                    zin.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    // An archive need not hold an entry for each folder of its files.
                    new File(_location + ze.getName()).getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(_location + ze.getName());
                    try {
                        // Copies byte by byte until read() returns -1 at the end of the current
                        // entry.
                        for (int c = zin.read(); c != -1; c = zin.read()) {
                            fout.write(c);
                        }

                        zin.closeEntry();
                    } finally {
                        fout.close();
                    }
                }

            }
        } catch (Exception e) {
            // Any failure ends extraction at that entry; the entries written before it stay on
            // disk.
            Log.e("Decompress", "unzip" + e.getMessage());
        }

    }
}
