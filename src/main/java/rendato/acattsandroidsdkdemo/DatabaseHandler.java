/*
 * Keeps a list of words in a one-column SQLite table named profanity_filter inside the database
 * "miko". insertWords fills it, isTableEmpty counts its rows and wordExist looks up one word by
 * exact match. Each call opens the database through the helper, which runs onCreate on first use
 * and onUpgrade when DATABASE_NO rises.
 */
package rendato.acattsandroidsdkdemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the next open call onUpgrade,
     * which discards every stored word.
     */
    private static final int DATABASE_NO = 8;
    private static final String DATABASE_NAME = "miko";
    private static final String WORDS_COLUMN = "words_column";

    private static final String TABLE_WORDS = "profanity_filter";

    public static String TAG = "DatabaseHandler";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_NO);
        Log.e(TAG, "creating database :" + DATABASE_NAME);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column has no key or unique constraint, so the same word can be stored more than
        // once.
        db.execSQL("CREATE TABLE " + TABLE_WORDS + " (" + WORDS_COLUMN + " TEXT)");
        Log.e(TAG, "creating table :" + TABLE_WORDS);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS);
        Log.e(TAG, "dropping table :" + TABLE_WORDS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Inserts one row per list entry; a failed insert is only logged and the loop goes on, so the
     * table can end up holding part of the list. The database is closed after the last entry.
     */
    public void insertWords(ArrayList<String> words) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (String word : words) {
            ContentValues values = new ContentValues();
            values.put(WORDS_COLUMN, word);
            if (db.insert(TABLE_WORDS, null, values) == -1)
                Log.e(TAG, "some error has occured while insert");
        }
        db.close();
    }

    /**
     * Returns true when the table has no rows. The cursor is closed once the count is read.
     */
    public boolean isTableEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor mcursor = db.rawQuery("SELECT count(*) FROM " + TABLE_WORDS, null);
        mcursor.moveToFirst();
        int count = mcursor.getInt(0);
        mcursor.close();
        Log.e(TAG, "count of words:" + count);

        if (count <= 0) return true;
        else return false;
    }

    public boolean wordExist(String word) {
        boolean isWordExist = true;
        // A word equal to the column name, in any letter case, is reported as present without
        // querying the table.
        if (!word.equalsIgnoreCase(WORDS_COLUMN)) {
            SQLiteDatabase db = this.getWritableDatabase();
            // The word is bound as a parameter and compared with "=", which SQLite evaluates
            // case-sensitively for TEXT under its default collation.
            String query = "Select * from " + TABLE_WORDS + " where " + WORDS_COLUMN + " = ? ;";
            Cursor cursor = db.rawQuery(query, new String[]{word});
            if (cursor.getCount() > 0) {
                isWordExist = true;
                cursor.close();
            } else {
                isWordExist = false;
                cursor.close();
            }
        }
        return isWordExist;
    }

}
