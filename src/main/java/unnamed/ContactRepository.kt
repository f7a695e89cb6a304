/*
 * Keeps Profile records (server, extension, an encrypted pin and a flag column) in one SQLite
 * table, through a single shared SQLiteOpenHelper. Writes go through insertOrUpdateProfiles, which
 * turns each profile into ContentValues, encrypting a plain pin with PasswordCryptor when no
 * encrypted pin exists yet, and replaces conflicting rows inside one transaction. Reads map cursor
 * rows with fullMapper, which decodes the stored base64 pin and leaves the plain pin empty.
 * Upgrading from version 1 reads the old rows with simpleMapper, recreates the table and writes
 * the rows back so their plain pins get encrypted. Database work runs inside synchronized(lock),
 * so calls from different threads on this instance do not interleave.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import unnamed.SparseArraysKt.isMainThread

/**
 * The constructor is private, so getInstance is the only way to obtain one; it opens the database
 * named by db at version DB_VERSION.
 */
class ContactRepository private constructor(context: Context, db: String = "scheduleInfo") : SQLiteOpenHelper(context, db, null, DB_VERSION) {
    private val cryptor = PasswordCryptor.create(context)
    /**
     * Shared by the insert, delete and read methods, so only one of them touches the database at a
     * time.
     */
    private val lock = Any()

    companion object {
        // Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; onUpgrade
        // acts only on versions below 2.
        const val DB_VERSION = 2
        private var instance: ContactRepository? = null

        // Synchronized on the companion, so two threads cannot each build a helper, and only the
        // application context is kept by the singleton.
        @Synchronized
        fun getInstance(context: Context): ContactRepository {
            if (instance == null) {
                instance = ContactRepository(context.applicationContext)
            }
            return instance!!
        }

        // Reads rows of the version 1 table, which still holds the plain pin
        private val simpleMapper: (Cursor) -> Profile = { cursor ->
            Profile(
                cursor.getString(cursor.getColumnIndex("server")),
                cursor.getString(cursor.getColumnIndex("extension")),
                cursor.getString(cursor.getColumnIndex("pin")) ?: "",
                cursor.getInt(cursor.getColumnIndex("id"))
            )
        }

        // Maps rows of the current schema: the plain pin stays empty, from_qr_code gives true only
        // when it holds 1, and a NULL pin_encrypted stays null instead of being passed to
        // decodeBase64.
        private val fullMapper: (Cursor) -> Profile = { cursor ->
            Profile(
                cursor.getString(cursor.getColumnIndex("server")),
                cursor.getString(cursor.getColumnIndex("extension")),
                "",
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getInt(cursor.getColumnIndex("from_qr_code")) == 1,
                cursor.getString(cursor.getColumnIndex("pin_encrypted"))?.decodeBase64()
            )
        }

        // Sorts by server, then by extension, using case-sensitive String.compareTo; ("a","2")
        // comes before ("b","1"), and ("a","1") before ("a","2").
        private val serverOrder = Comparator<Profile> { a, b ->
            val serverOrder = a.server.compareTo(b.server)
            if (serverOrder != 0) {
                return@Comparator serverOrder
            }
            a.extension.compareTo(b.extension)
        }

        // Highest id first: with a.id 3 and b.id 7 the result is 7 - 3 = 4, so 3 sorts after 7.
        private val idDescOrder = Comparator<Profile> { a, b ->
            return@Comparator (b.id - a.id)
        }

    }

    /**
     * Touching writableDatabase opens the file at once, so onCreate or onUpgrade run while
     * getInstance builds the instance rather than on the first query.
     */
    init {
        writableDatabase
    }

    /**
     * Dropping first means a call from onUpgrade always ends with an empty table in the current
     * schema; UNIQUE(server, extension) makes a second row with the same pair conflict, which
     * CONFLICT_REPLACE in insertOrUpdateProfiles resolves by replacing the older row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val dropTable = "DROP TABLE IF EXISTS profiles"
        db.execSQL(dropTable)
        val createTable = "CREATE TABLE IF NOT EXISTS profiles " +
                "( id INTEGER PRIMARY KEY, server TEXT, extension TEXT, pin_encrypted TEXT, from_qr_code INTEGER DEFAULT 0, is_default INTEGER DEFAULT 0, UNIQUE(\"server\",\"extension\") );"

        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.info("onUpgrade oldVersion:$oldVersion, newVersion:$newVersion, mainThread:" + isMainThread())
        // Only the first matching branch runs: version 0 is only dropped and recreated, version 1
        // is migrated, and version 2 or above is left alone.
        when {
            oldVersion < 1 -> {
                val dropTable = "DROP TABLE IF EXISTS profiles"
                db.execSQL(dropTable)
                onCreate(db)
            }

            oldVersion < 2 -> {
                // Keep the old rows, recreate the table and write them back with an encrypted pin
                val currentProfiles = dumpVersion(db, oldVersion)

                // Clears any leftover profiles_old so the rename below has a free name.
                val dropTable = "DROP TABLE IF EXISTS profiles_old"
                db.execSQL(dropTable)
                // A failed rename is only logged; onCreate then drops profiles, but the rows are
                // already in currentProfiles.
                try {
                    val alterExitingExtensions = "ALTER TABLE profiles RENAME TO profiles_old;"
                    db.execSQL(alterExitingExtensions)
                } catch (e: Exception) {
                    Logger.error("error executing ALTER TABLE profiles RENAME TO profiles_old;, error:$e")
                }
                onCreate(db)
                // Either way the upgrade's own db is passed, so insertOrUpdateProfiles neither
                // opens nor closes a connection here; the dumped rows carry a plain pin and no
                // encrypted pin, so toContentValues encrypts each one.
                if (isMainThread()) {
                    insertOrUpdateProfiles(currentProfiles, db)
                } else {
                    insertOrUpdateProfiles(currentProfiles, db)
                }
            }
        }
    }

    /**
     * Returns at once; the profiles in the list are encrypted in place on a background thread,
     * then onFinish runs on the UI thread with the same list and its full size, not the number
     * encrypted.
     */
    fun encryptPendingProfiles(profiles: List<Profile>, cryptor: PasswordCryptor, onFinish: ((List<Profile>, Int) -> Unit)?) {
        profiles.doAsync {
            for (currentProfile in profiles) {
                if (currentProfile.needsEncryption()) {
                    currentProfile.encryptPin(cryptor)
                }
            }
            uiThread {
                onFinish?.invoke(profiles, profiles.size)
            }
        }
    }

    /**
     * If any profile needs encryption the whole list is encrypted off the main thread and the
     * insert plus onFinish run later in the UI-thread callback; otherwise both run now on the
     * caller's thread, and onFinish receives the number of rows written.
     */
    fun addOrUpdateProfiles(profiles: List<Profile>, db: SQLiteDatabase? = null, onFinish: ((List<Profile>, Int) -> Unit)? = null) {
        if (profiles.any { it.needsEncryption() }) {
            encryptPendingProfiles(profiles, cryptor) { encryptedProfiles, size ->
                Logger.info("addOrUpdateProfilesAsync onFinished, size: $size")
                val inserted = insertOrUpdateProfiles(encryptedProfiles, db)
                onFinish?.invoke(encryptedProfiles, inserted)
            }
        } else {
            val inserted = insertOrUpdateProfiles(profiles, db)
            onFinish?.invoke(profiles, inserted)
        }
    }

    /**
     * Writes all profiles in one transaction that is marked successful only when every profile was
     * written; otherwise it ends unmarked, so the writes are rolled back, while the returned count
     * and the ids set on the profiles still reflect what each insert reported.
     */
    @JvmOverloads
    fun insertOrUpdateProfiles(profiles: List<Profile>, db: SQLiteDatabase? = null): Int {
        synchronized(lock) {
            Logger.info("addOrUpdateProfiles trying to add size:" + profiles.size)
            // Only a connection opened here is closed afterwards; a db passed in, such as the one
            // in onUpgrade, stays open.
            val closeDb = db == null
            val database = db ?: this.writableDatabase
            database.beginTransaction()
            var inserted = 0
            try {
                // One ContentValues is reused for every profile; toContentValues clears it each
                // time.
                val contentValues = ContentValues()
                for (it in profiles) {
                    try {
                        val newInsertion = toContentValues(it, contentValues)
                        // On a conflict with an existing id or server/extension pair the old row
                        // is replaced by a new one, and the profile takes the rowid the insert
                        // returns.
                        val result: Long = newInsertion.let { source ->
                            database.insertWithOnConflict("profiles", null, source, SQLiteDatabase.CONFLICT_REPLACE)
                        }
                        val newInsert: Int = result.toInt()
                        // Android's insert returns -1 on failure, so a negative value is logged
                        // and not counted.
                        if (newInsert < 0) {
                            Logger.error("Error inserting new profile into, result:$result ")
                        } else {
                            it.id = newInsert
                            inserted++
                            Logger.info("profile insert or update success, id:$newInsert $it")
                        }
                        // The dirty flag is cleared after each attempt, whether the insert
                        // succeeded or not.
                        if (it.isDirty) {
                            it.isDirty = false
                        }
                    } catch (e: Throwable) {
                        Logger.error("error addOrUpdateProfiles add profile:$it error:$e")
                    }
                }
                if (inserted != profiles.size) {
                    Logger.error("not all addOrUpdateProfiles operation succeeded, expect:" + profiles.size + " vs actual:" + inserted)
                }
                if (inserted == profiles.size) {
                    database.setTransactionSuccessful()
                }
            } catch (e: Throwable) {
                Logger.error("error addOrUpdateProfiles: $e")
            } finally {
                // Ending in finally closes the transaction even when something above threw.
                database.endTransaction()
                if (closeDb) {
                    database.close()
                }
            }
            Logger.info("addOrUpdateProfiles finished, should add/update size:${profiles.size}, actual:$inserted")
            return inserted
        }
    }

    /**
     * Does not delete the row: it rewrites it through insertOrUpdateProfiles, matched by id or by
     * server and extension, and returns true only when exactly one row was written; a null profile
     * returns true without touching the database.
     */
    @JvmOverloads
    fun removeProfileFromDb(profile: Profile?, keepPin: Boolean, db: SQLiteDatabase? = null): Boolean {
        if (profile == null) {
            Logger.warn("trying to remove a null logincredential object from the database? you crazy?")
            return true
        }
        // With both pins cleared, toContentValues stores NULL in pin_encrypted.
        if (keepPin == false) {
            profile.pin = ""
            profile.encryptedPin = null
        }
        return insertOrUpdateProfiles(listOf(profile), db) == 1
    }

    /**
     * Deletes by id, placed straight into the where clause, and returns true when at least one row
     * went; an error is logged and gives false.
     */
    fun deleteProfile(lc: Profile): Boolean {
        synchronized(lock) {
            val db = this.writableDatabase
            var removed = 0
            try {
                removed += db.delete("profiles", "id= ${lc.id}", null)
            } catch (e: Throwable) {
                Logger.error("deleteFromProfiles error: $e, removed:$removed")
            } finally {
                db.close()
            }
            return removed > 0
        }
    }

    /**
     * Deletes every id in one statement inside a transaction, committed only if the deleted count
     * equals the list size; the count is returned either way, so ids 2, 5 and 9 with 9 absent
     * delete 2 rows, roll back and return 2.
     */
    fun deleteProfiles(lcs: List<Profile>): Int {
        synchronized(lock) {
            val db = this.writableDatabase
            var removed = 0
            var ids = ""
            try {
                // Builds a list such as "2, 5, 9" for the IN clause.
                ids = TextUtils.join(", ", lcs.map { lc -> "${lc.id}" })
                db.beginTransaction()
                removed += db.delete("profiles", "id IN ($ids)", null)
                if (removed == lcs.size) {
                    Logger.info("deleteFromProfiles success $ids removedCount: $removed")
                    db.setTransactionSuccessful()
                } else {
                    Logger.info("deleteFromProfiles failed $ids removedCount: $removed")
                }
            } catch (e: Throwable) {
                Logger.error("deleteFromProfiles error: $e, removed:$removed")
            } finally {
                db.endTransaction()
            }
            db.close()
            return removed
        }
    }

    /**
     * Reads every row with fullMapper and sorts by comparator when one is given; a failing query
     * is logged and gives an empty list, while rows that fail to map are skipped inside
     * cursorToProfiles.
     */
    fun allProfiles(db: SQLiteDatabase? = null, comparator: Comparator<Profile>? = null): ArrayList<Profile> {
        synchronized(lock) {
            val all = ArrayList<Profile>()
            val closeDb = db == null
            val database = db ?: this.readableDatabase

            var cursor: Cursor? = null
            try {
                cursor = database.rawQuery("SELECT *  FROM profiles", null)
                all.addAll(cursorToProfiles(cursor, fullMapper))
            } catch (e: Exception) {
                Logger.error("error allProfiles, $e \ncurrent instance: $this, stackTrace \n" + AppUtils.stackTraceToString(Thread.currentThread().stackTrace))
            } finally {
                cursor?.close()
                if (closeDb) {
                    database.close()
                }
            }
            // Sorting happens after the cursor is closed, on the in-memory list.
            comparator?.let {

                all.sortWith(comparator)
            }
            Logger.info("allProfiles result size:${all.size}")
            return all
        }
    }

    /**
     * Matches server and extension exactly; the UNIQUE constraint allows at most one row, so the
     * first result or null is returned, and an exception from the query is not caught here.
     */
    fun findProfile(server: String, extension: String): Profile? {
        synchronized(lock) {
            var result: Profile? = null
            val closeDb = this.readableDatabase == null
            val db = this.readableDatabase
            val cursor = db.query(
                true,
                "profiles",
                arrayOf("*"),
                "server = ? AND extension = ?",
                arrayOf(server, extension),
                null,
                null,
                null,
                null
            )
            val foundProfiles = cursorToProfiles(cursor, fullMapper)
            cursor.close()
            if (closeDb) {
                this.readableDatabase.close()
            }
            if (foundProfiles.isNotEmpty()) {
                result = foundProfiles[0]
            }
            return result
        }
    }

    @JvmOverloads
    fun allProfilesByServer(db: SQLiteDatabase? = null): ArrayList<Profile> {
        // Example: ("b","1"), ("a","2"), ("a","1") come back as ("a","1"), ("a","2"), ("b","1").
        return allProfiles(db, serverOrder)
    }

    @JvmOverloads
    fun allProfilesByIdDesc(db: SQLiteDatabase? = null): ArrayList<Profile> {
        return allProfiles(db, idDescOrder)
    }

    /**
     * is_default is always 1, and id is sent only when it is not -1, so a new profile gets its
     * rowid from SQLite.
     */
    private fun toContentValues(profile: Profile, values: ContentValues): ContentValues {
        values.clear()
        values.put("is_default", 1)

        if (profile.id != -1) {
            values.put("id", profile.id)
        }

        values.put("server", profile.server)
        values.put("extension", profile.extension)
        // A profile is encrypted here only when it has no encrypted pin and a non-empty plain pin.
        // Otherwise its encrypted pin (NULL when it has none) is stored as it is.
        if (profile.encryptedPin == null && profile.pin.isNullOrEmpty().not()) {
            if (isMainThread()) {
                Logger.warn("none encrypted data detected, encrypting on main thread, this could result in stutter UI")
            }
            // The result is kept on the profile, so later calls skip encryption for it.
            profile.encryptedPin = cryptor.encryptData(profile.pin.toByteArray())
        }
        // Stored as base64 text, which fullMapper decodes on read; a null encrypted pin stores
        // NULL.
        values.put("pin_encrypted", profile.encryptedPin?.encodeBase64())
        // The from_qr_code column receives the profile's enabled value.
        values.put("from_qr_code", profile.enabled)
        Logger.info("getting ContentValues from profile:$profile, result:$values")

        return values
    }


    private fun columnExists(db: SQLiteDatabase, column: String, table: String = "profiles"): Boolean {
        val cursor = db.rawQuery("PRAGMA table_info($table)", null)
        if (cursor != null) {
            cursor.use {
                while (cursor.moveToNext()) {
                    if (column.equals(cursor.getString(cursor.getColumnIndex("name")), true)) {
                        return true
                    }
                }
            }
        }
        return false
    }


    /**
     * Walks every row from the first; a row whose transform throws or yields null is logged and
     * skipped, so one bad row does not lose the rest, and an empty cursor gives an empty list.
     */
    private fun cursorToProfiles(cursor: Cursor, transform: (Cursor) -> Profile): List<Profile> {
        val profileList = ArrayList<Profile>()
        if (cursor.moveToFirst()) {
            do {

                val result = runCatching {
                    transform(cursor)
                }.getOrElse {
                    Logger.error("Error cursorToProfileList transform(cursor): $it")
                    null
                }

                if (result == null) {
                    Logger.error("Error cursorToProfileList unable to transform cursor to LoginCredentials")
                } else {
                    profileList.add(result)
                }

            } while (cursor.moveToNext())
        }
        return profileList
    }

    // The column is looked up in the profiles table, whatever table is dumped
    private fun dumpTable(db: SQLiteDatabase, table: String, orderColumn: String = "id"): List<Profile> {
        var cursor: Cursor? = null
        // Without the id column nothing is read, so the upgrade recreates the table with no old
        // rows; otherwise rows are written back in ascending id order.
        return if (columnExists(db, orderColumn)) {
            try {
                cursor = db.rawQuery("SELECT *  FROM " + table + " order by " + orderColumn + " ASC;", null)
                cursorToProfiles(cursor, simpleMapper)
            } catch (e: Exception) {
                Logger.error("version1Dump error:$e")
                emptyList()
            } finally {
                cursor?.close()
            }
        } else {
            Logger.error("Unable to version1Dump, Column $orderColumn does not exist")
            emptyList()
        }
    }

    private fun dumpVersion(db: SQLiteDatabase, version: Int, table: String = "profiles"): List<Profile> {
        // onUpgrade reaches this only with version 1; any version other than 0 or 1 yields an
        // empty list.
        val resultList = when (version) {
            0, 1 -> dumpTable(db, table)
            else -> emptyList()
        }
        Logger.info("finished dumping current data, version:$version, size:${resultList.size}")
        return resultList
    }

    // The names the Java callers use
    fun getAllProfiles(): ArrayList<Profile> = allProfiles()

    fun getAllProfilesByIdDesc(): ArrayList<Profile> = allProfilesByIdDesc()

    fun removeProfile(profile: Profile?, keepPin: Boolean): Boolean = removeProfileFromDb(profile, keepPin)

    /**
     * Passes no onFinish, so when encryption is needed the rows are written later on the UI
     * thread, after this call has returned.
     */
    fun saveProfiles(profiles: List<Profile>) = addOrUpdateProfiles(profiles)

}
