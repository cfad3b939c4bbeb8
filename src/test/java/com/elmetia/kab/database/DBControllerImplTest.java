/*
 * Checks the DBController of a fresh application with paths that contain an apostrophe and with
 * folder queries. A content id is stored per file path, and a second add for that path replaces
 * it. getSongsIdFromFilePath returns the media ids of the files directly in a folder, leaving out
 * subfolders and sibling folders whose path starts with the same text. Given a single file's path,
 * it returns only that file's id.
 */
package com.elmetia.kab.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elmetia.kab.AppSingletons;
import com.elmetia.kab.host.HostEnv;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBControllerImplTest {
    private DBController mDb;

    @Before
    public void setUp() throws Exception {
        mDb = AppSingletons.fresh().getController().getDBController();
    }

    @After
    public void tearDown() throws Exception {
        AppSingletons.clear();
    }

    @Test
    public void contentIdOfAPathWithAQuoteIsFoundAndReplaced() {
        // The apostrophe is SQL's string quote, so this path would break a query that placed it
        // unescaped in SQL text.
        String path = "/sdcard/kab/Bob's Book/c1.mp3";
        mDb.addContentId(path, "41");
        assertEquals("41", mDb.queryContentId(path));
        // The second add for the same path must replace the id, not add a second row that
        // queryContentId could return instead.
        mDb.addContentId(path, "42");
        assertEquals("42", mDb.queryContentId(path));
    }

    @Test
    public void songIdsOfAFolderAreItsOwnFilesOnly() throws Exception {
        File book = new File(HostEnv.mountStorage(), "kab/Book");
        HostEnv.registerMediaStore();
        File a = file(book, "a.mp3");
        File quoted = file(book, "it's.mp3");
        // Adds sub/b.mp3 one level down and Book2/c.mp3, whose folder path begins with Book's
        // path; a plain prefix match on ".../kab/Book" would wrongly take both.
        file(new File(book, "sub"), "b.mp3");
        file(new File(book.getPath() + "2"), "c.mp3");

        long[] ids = mDb.getSongsIdFromFilePath(book.getPath());
        // Both arrays are sorted because the order of returned ids is not part of the check.
        Arrays.sort(ids);
        long[] expected = { id(a), id(quoted) };
        Arrays.sort(expected);
        assertArrayEquals(expected, ids);
        // A file's own path yields just that file's id.
        assertArrayEquals(new long[] { id(quoted) }, mDb.getSongsIdFromFilePath(quoted.getPath()));
    }

    /**
     * Creates the folder and an empty file. The result of createNewFile is ignored, so an existing
     * file is simply reused.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        return f;
    }

    /**
     * Looks up the media id the database holds for the file's path.
     */
    private long id(File f) {
        return mDb.getSongByPath(f.getPath()).mId;
    }
}
