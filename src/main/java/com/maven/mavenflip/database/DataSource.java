/*
 * Keeps the app's state in one SQLite file: publications and editions from the catalogue, the page
 * list, index and page texts of each stored edition, and favourites. Reads go through query, which
 * binds every argument as text, and through issues and publishes, which turn rows into model
 * objects. An edition is matched by its ed when the catalogue is saved and by its local dbId
 * everywhere else. The page and idx rows and downloadStatus hang off that dbId: savePages writes
 * the rows, deletePages removes them, and setDownloadStatus marks an edition as stored (100) or
 * not stored (0).
 */
package com.maven.mavenflip.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.maven.mavenflip.model.Favorite;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.IssueIndex;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.PageText;
import com.maven.mavenflip.model.Publish;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database: the catalogue synced from the content service, the pages, indexes and
 * texts of downloaded editions, and the favourites.
 */
public class DataSource extends SQLiteOpenHelper {

    /**
     * Shared head of every edition read; the caller's clause is appended after the trailing space.
     * The inner join returns only editions whose idPublish names a stored publish row. The column
     * order here is the index order that issues reads.
     */
    private static final String ISSUE_SELECT = "SELECT i.dbId, i.id, i.ed, p.cd, i.titulo, i.data, i.capaedicao, i.linkshare,"
            + " i.idPublish, i.downloadStatus FROM issue i JOIN publish p ON p.dbId = i.idPublish ";

    public DataSource(Context context, String name) {
        // Schema version 1; the tables are built by onCreate when the database file is first
        // created.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // cd is unique, which lets savePublish find a publication again by its code after an
        // update or an insert.
        db.execSQL("CREATE TABLE publish (dbId INTEGER PRIMARY KEY AUTOINCREMENT, cd TEXT UNIQUE, titulo TEXT)");
        // ed is unique and is the key that saveIssue matches on. downloadStatus starts at 0 on
        // insert and is changed only by setDownloadStatus.
        db.execSQL("CREATE TABLE issue (dbId INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, ed TEXT UNIQUE, titulo TEXT,"
                + " data INTEGER, capaedicao TEXT, linkshare TEXT, idPublish INTEGER, downloadStatus INTEGER DEFAULT 0)");
        // position holds the page's index in the list given to savePages, so ordering by it gives
        // back that list's order.
        db.execSQL("CREATE TABLE page (issueDbId INTEGER, position INTEGER, pageId INTEGER, image TEXT, textURL TEXT)");
        // Texts are keyed by pageId alone, with no edition column, so savePageText replaces any
        // existing row for the same page.
        db.execSQL("CREATE TABLE pageText (pageId INTEGER PRIMARY KEY, textContent TEXT)");
        db.execSQL("CREATE TABLE idx (issueDbId INTEGER, position INTEGER, title TEXT, pageId INTEGER)");
        // A pageId of -1 marks a favourite of the whole edition; the two-argument isFavorite and
        // deleteFavorite pass -1.
        db.execSQL("CREATE TABLE favorite (cd TEXT, ed TEXT, pageId INTEGER, image TEXT, data INTEGER, titulo TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each argument is turned into text with String.valueOf before binding, so 5 binds as "5" and
     * null binds as the text "null". SQLite converts such text to a number when it is compared
     * with an INTEGER column.
     */
    private Cursor query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return getReadableDatabase().rawQuery(sql, values);
    }

    /**
     * Builds one Issue per row of ISSUE_SELECT plus where, reading columns by position; pages and
     * indexes keep their empty defaults. No match gives an empty list, not null.
     */
    private List<Issue> issues(String where, Object... args) {
        List<Issue> list = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor c = query(ISSUE_SELECT + where, args)) {
            while (c.moveToNext()) {
                Issue issue = new Issue();
                issue.setDbId(c.getInt(0));
                issue.setId(c.getString(1));
                issue.setEd(c.getString(2));
                issue.setCd(c.getString(3));
                issue.setTitulo(c.getString(4));
                issue.setData(c.getLong(5));
                issue.setCapaedicao(c.getString(6));
                issue.setLinkshare(c.getString(7));
                issue.setIdPublish(c.getInt(8));
                issue.setDownloadStatus(c.getInt(9));
                list.add(issue);
            }
        }
        return list;
    }

    /**
     * Returns the first match, or null when no joined edition has that ed; ed is unique, so at
     * most one row comes back.
     */
    public Issue getIssueByEd(String ed) {
        List<Issue> list = issues("WHERE i.ed = ?", ed);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Issue> getAllIssue() {
        return issues("ORDER BY i.data DESC");
    }

    public List<Issue> getIssuesByPublish(int publishDbId) {
        return issues("WHERE i.idPublish = ? ORDER BY i.data DESC", publishDbId);
    }

    /**
     * 100 is the status that the downloader writes once every page is stored.
     */
    public List<Issue> getDownloadedIssues() {
        return issues("WHERE i.downloadStatus = 100 ORDER BY i.data DESC");
    }

    /**
     * Same pattern as issues, for the publish table alone.
     */
    private List<Publish> publishes(String where, Object... args) {
        List<Publish> list = new ArrayList<>();
        try (Cursor c = query("SELECT dbId, cd, titulo FROM publish " + where, args)) {
            while (c.moveToNext()) {
                list.add(new Publish(c.getInt(0), c.getString(1), c.getString(2)));
            }
        }
        return list;
    }

    public Publish getPublish(int dbId) {
        List<Publish> list = publishes("WHERE dbId = ?", dbId);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Publish> getAllPublish() {
        return publishes("ORDER BY titulo");
    }

    /**
     * descending reverses the stored order: pages saved as A, B, C come back as C, B, A. An
     * unknown issueDbId gives an empty list.
     */
    public List<Page> getAllPage(int issueDbId, boolean descending) {
        List<Page> list = new ArrayList<>();
        try (Cursor c = query("SELECT pageId, image, textURL FROM page WHERE issueDbId = ? ORDER BY position"
                + (descending ? " DESC" : ""), issueDbId)) {
            while (c.moveToNext()) {
                list.add(new Page(c.getInt(0), c.getString(1), c.getString(2)));
            }
        }
        return list;
    }

    public List<IssueIndex> getAllIndex(int issueDbId) {
        List<IssueIndex> list = new ArrayList<>();
        try (Cursor c = query("SELECT title, pageId FROM idx WHERE issueDbId = ? ORDER BY position", issueDbId)) {
            while (c.moveToNext()) {
                list.add(new IssueIndex(c.getString(0), c.getInt(1)));
            }
        }
        return list;
    }

    /**
     * Never returns null: a page with no stored text gives a PageText whose textContent is null.
     */
    public PageText getPageText(int pageId) {
        try (Cursor c = query("SELECT textContent FROM pageText WHERE pageId = ?", pageId)) {
            return new PageText(c.moveToFirst() ? c.getString(0) : null);
        }
    }

    public boolean isFavorite(String cd, String ed) {
        return isFavorite(cd, ed, -1);
    }

    /**
     * Any matching row makes this true; only existence is tested.
     */
    public boolean isFavorite(String cd, String ed, int pageId) {
        try (Cursor c = query("SELECT 1 FROM favorite WHERE cd = ? AND ed = ? AND pageId = ?", cd, ed, pageId)) {
            return c.moveToFirst();
        }
    }

    public void deleteFavorite(String cd, String ed) {
        deleteFavorite(cd, ed, -1);
    }

    /**
     * Removes every matching row, including repeats.
     */
    public void deleteFavorite(String cd, String ed, int pageId) {
        getWritableDatabase().delete("favorite", "cd = ? AND ed = ? AND pageId = ?", new String[]{cd, ed, String.valueOf(pageId)});
    }

    /**
     * Always adds a row. The favorite table has no unique key, so inserting the same cd, ed and
     * pageId twice stores two rows.
     */
    public void insertFavorite(String cd, String ed, int pageId, String image, long data, String titulo) {
        ContentValues v = new ContentValues();
        v.put("cd", cd);
        v.put("ed", ed);
        v.put("pageId", pageId);
        v.put("image", image);
        v.put("data", data);
        v.put("titulo", titulo);
        getWritableDatabase().insert("favorite", null, v);
    }

    public List<Favorite> getAllFavorite() {
        List<Favorite> list = new ArrayList<>();
        // Newest data first; within the same data, lower pageIds come first, so an edition
        // favourite (-1) comes before that edition's page favourites.
        try (Cursor c = query("SELECT cd, ed, pageId, image, data, titulo FROM favorite ORDER BY data DESC, pageId")) {
            while (c.moveToNext()) {
                list.add(new Favorite(c.getString(0), c.getString(1), c.getInt(2), c.getString(3), c.getLong(4), c.getString(5)));
            }
        }
        return list;
    }

    /**
     * Update-or-insert keyed on cd: update returns the number of changed rows, and a row is
     * inserted only when that number is 0. The dbId is then read back by cd, so the same id comes
     * back whether the publication was new or already stored.
     */
    public int savePublish(String cd, String titulo) {
        ContentValues v = new ContentValues();
        v.put("cd", cd);
        v.put("titulo", titulo);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update("publish", v, "cd = ?", new String[]{cd}) == 0) {
            db.insert("publish", null, v);
        }
        try (Cursor c = query("SELECT dbId FROM publish WHERE cd = ?", cd)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Inserts the edition or updates the stored one with the same ed, keeping its download status.
     */
    public void saveIssue(Issue issue) {
        // downloadStatus is not among these values, so an update leaves the stored value as it is
        // and an insert takes the column default of 0.
        ContentValues v = new ContentValues();
        v.put("id", issue.getId());
        v.put("ed", issue.getEd());
        v.put("titulo", issue.getTitulo());
        v.put("data", issue.getData());
        v.put("capaedicao", issue.getCapaedicao());
        v.put("linkshare", issue.getLinkshare());
        v.put("idPublish", issue.getIdPublish());
        SQLiteDatabase db = getWritableDatabase();
        if (db.update("issue", v, "ed = ?", new String[]{issue.getEd()}) == 0) {
            db.insert("issue", null, v);
        }
        // Writes the row's dbId back into the caller's Issue. The lookup joins publish, so
        // idPublish must name a stored publish row, or getIssueByEd returns null and this line
        // throws.
        issue.setDbId(getIssueByEd(issue.getEd()).getDbId());
    }

    /**
     * Only appends rows; existing page and idx rows for the issue are removed by deletePages, not
     * here.
     */
    public void savePages(int issueDbId, List<Page> pages, List<IssueIndex> indexes) {
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < pages.size(); i++) {
            ContentValues v = new ContentValues();
            v.put("issueDbId", issueDbId);
            // The list index becomes position, which getAllPage and getAllIndex sort by.
            v.put("position", i);
            v.put("pageId", pages.get(i).getPageId());
            v.put("image", pages.get(i).getImage());
            v.put("textURL", pages.get(i).getTextURL());
            db.insert("page", null, v);
        }
        for (int i = 0; i < indexes.size(); i++) {
            ContentValues v = new ContentValues();
            v.put("issueDbId", issueDbId);
            v.put("position", i);
            v.put("title", indexes.get(i).getTitle());
            v.put("pageId", indexes.get(i).getPageId());
            db.insert("idx", null, v);
        }
    }

    public void savePageText(int pageId, String text) {
        ContentValues v = new ContentValues();
        v.put("pageId", pageId);
        v.put("textContent", text);
        // CONFLICT_REPLACE on the pageId key turns this into an upsert: a second save for page 7
        // overwrites its text.
        getWritableDatabase().insertWithOnConflict("pageText", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Matches on the local dbId; an unknown id changes no row and raises no error.
     */
    public void setDownloadStatus(int issueDbId, int status) {
        ContentValues v = new ContentValues();
        v.put("downloadStatus", status);
        getWritableDatabase().update("issue", v, "dbId = ?", new String[]{String.valueOf(issueDbId)});
    }

    public void deletePages(int issueDbId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(issueDbId)};
        // pageText must go first, because its subquery finds the edition's pageIds in page, which
        // the next line empties.
        db.delete("pageText", "pageId IN (SELECT pageId FROM page WHERE issueDbId = ?)", args);
        db.delete("page", "issueDbId = ?", args);
        db.delete("idx", "issueDbId = ?", args);
    }
}
