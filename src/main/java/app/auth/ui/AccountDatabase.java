package app.auth.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The accounts, in the SQLite table "accounts": name, Base32 secret, type (the OtpType's name),
 * HOTP counter and TOTP period in seconds. An account is found by its name.
 */
public final class AccountDatabase {
    public final SQLiteDatabase database;

    public AccountDatabase(Context context) {
        database = context.openOrCreateDatabase("accounts.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS accounts (_id INTEGER PRIMARY KEY,"
                + " name TEXT NOT NULL, secret TEXT NOT NULL, type TEXT NOT NULL,"
                + " counter INTEGER DEFAULT 0, period INTEGER DEFAULT 30)");
    }

    /** The whole WHERE clause for the account's row, the name escaped as an SQL literal. */
    public static String getWhereClause(String name) {
        return "name = " + DatabaseUtils.sqlEscapeString(name);
    }

    /** The column's value for the account, as text; null when there is no such account. */
    private String get(String name, String column) {
        Cursor cursor = database.query("accounts", new String[] {column}, "name = ?",
                new String[] {name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public String getSecret(String name) {
        return get(name, "secret");
    }

    /** The type as stored (an OtpType's name): what a rename carries over beside the secret. */
    public String getTypeName(String name) {
        return get(name, "type");
    }

    /** The counter as text: what a rename carries over beside the secret and type. */
    public String getCounterText(String name) {
        return get(name, "counter");
    }

    public OtpType getType(String name) {
        return OtpType.valueOf(getTypeName(name));
    }

    public Integer getCounter(String name) {
        return Integer.valueOf(getCounterText(name));
    }

    public boolean hasAccount(String name) {
        return DatabaseUtils.queryNumEntries(database, "accounts", "name = ?", new String[] {name}) > 0;
    }

    /** Adds the names of all accounts, oldest first. */
    public void loadAccounts(ArrayList<String> names) {
        Cursor cursor = database.query("accounts", new String[] {"name"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the account: the row named originalName (name when originalName is null) is rewritten
     * under name, or a row is added when there is none. A null period keeps the stored one (30 for
     * a new row). Says whether a row was written.
     */
    public boolean save(String name, String secret, String originalName, OtpType type,
                        Integer counter, Integer period) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("secret", secret);
        values.put("type", type.name());
        values.put("counter", counter);
        if (period != null) {
            values.put("period", period);
        }
        String[] args = {originalName != null ? originalName : name};
        return database.update("accounts", values, "name = ?", args) > 0
                || database.insert("accounts", null, values) != -1;
    }

    /**
     * The account's code now: TOTP at the current time step of its period; HOTP at the next
     * counter when next is set (the counter is stored first), otherwise null.
     */
    public String getCode(String name, boolean next) throws OtpGenerationException {
        long counter;
        if (getType(name) == OtpType.TOTP) {
            counter = System.currentTimeMillis() / 1000L / Long.parseLong(get(name, "period"));
        } else if (next) {
            database.execSQL("UPDATE accounts SET counter = counter + 1 WHERE name = ?", new Object[] {name});
            counter = getCounter(name);
        } else {
            return null;
        }
        return OtpParams.generate(getSecret(name), counter);
    }

    /** The countdown's time step: the period of the first account, 30 s when there is none. */
    public TimeStep getTimeStep() {
        Cursor cursor = database.rawQuery("SELECT period FROM accounts ORDER BY _id LIMIT 1", null);
        try {
            return new TimeStep(cursor.moveToFirst() ? cursor.getLong(0) : 30L);
        } finally {
            cursor.close();
        }
    }
}
