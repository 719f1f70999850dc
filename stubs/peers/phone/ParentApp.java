/*
 * Stands in for the parent app (package com.miko.parent) on the phone: its package, whose data folder
 * holds the program's settings and files, and its notification provider (authority "com.miko"), which
 * the program tells its status by querying it with {package, app name, status} as the projection.
 * The provider keeps each query it gets.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ParentApp extends ContentProvider {
    /** Each query: the uri's path, then the projection. */
    public static final List<List<String>> queries = Collections.synchronizedList(new ArrayList<List<String>>());

    /** Installs the parent app's package (its data folder beside the program's) and its provider, with no queries yet. */
    public static void install() {
        PackageInfo parent = new PackageInfo();
        parent.packageName = "com.miko.parent";
        parent.applicationInfo = new ApplicationInfo();
        parent.applicationInfo.packageName = parent.packageName;
        parent.applicationInfo.dataDir = RuntimeEnvironment.getApplication().getDataDir().getParent() + "/com.miko.parent";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(parent);
        queries.clear();
        Robolectric.setupContentProvider(ParentApp.class, "com.miko");
    }

    /** The status each query told (the projection's third string). */
    public static List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        synchronized (queries) {
            for (List<String> q : queries) statuses.add(q.get(3));
        }
        return statuses;
    }

    public boolean onCreate() { return true; }
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> q = new ArrayList<>(Arrays.asList(projection));
        q.add(0, uri.getPath());
        queries.add(q);
        return null;
    }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String selection, String[] args) { return 0; }
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
