/*
 * Checks ImageUtility's file and MediaStore helpers: copying into a picture folder, media
 * scanning, the fixed directory getters, and saving into MediaStore. MediaStore saves go through
 * Media, a small content provider registered under the "media" authority. Media keeps inserted
 * rows in a list, serves row files from the cache directory and records every cursor it returns.
 * This lets the test read what ImageUtility wrote and check that it closed its queries.
 */
package jp.valdefen.imageutility;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilityTest {
	/**
	 * Rows are addressed by a 1-based id: insert appends and returns an id equal to the new list
	 * size, and row() maps id n back to index n - 1.
	 */
	public static class Media extends ContentProvider {
		List<ContentValues> rows = new ArrayList<>();
		List<Cursor> cursors = new ArrayList<>();
		public boolean onCreate() { return true; }
		/**
		 * The values are copied so later changes by the caller do not alter the stored row.
		 */
		public Uri insert(Uri u, ContentValues v) { rows.add(new ContentValues(v)); return ContentUris.withAppendedId(u, rows.size()); }
		/**
		 * Update merges the new values into the row, so the row shows the last value written for
		 * each column.
		 */
		public int update(Uri u, ContentValues v, String s, String[] a) { row(u).putAll(v); return 1; }
		/**
		 * Delete empties the row but keeps its slot, so later ids stay valid and a deleted row
		 * shows up with size 0.
		 */
		public int delete(Uri u, String s, String[] a) { row(u).clear(); return 1; }
		public String getType(Uri u) { return null; }
		ContentValues row(Uri u) { return rows.get((int) ContentUris.parseId(u) - 1); }
		File file(Uri u) { return new File(getContext().getCacheDir(), "row" + u.getLastPathSegment()); }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			cursors.add(c);
			// Only the first projected column is returned; an id past the end gives an empty
			// cursor, while a deleted row still gives one row with a null value.
			if (ContentUris.parseId(u) <= rows.size()) c.addRow(new Object[] {row(u).get(p[0])});
			return c;
		}
		/**
		 * Each row's data is a cache file named "row" plus the id, opened in the mode the caller
		 * asks for.
		 */
		public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(m));
		}
	}

	Activity a = Robolectric.buildActivity(Activity.class).get();
	List<String> got = new ArrayList<>();
	ImageUtility.OnImageRegisterListener l = (ok, uri) -> got.add(ok + " " + uri);
	File src;

	@Before public void setUp() throws Exception {
		src = new File(a.getFilesDir(), "p.png");
		Files.write(src.toPath(), new byte[] {1, 2, 3});
	}

	@Test public void savesToPhotoLibraryAndScans() throws Exception {
		String dir = ImageUtility.getPictureDirectory();
		// The copy keeps the source name, so p.png lands directly in the public Pictures directory
		// with the same three bytes.
		ImageUtility.saveToPhotoLibrary(a, src.getPath(), dir, l);
		File n = new File(dir, "p.png");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(n.toPath()));
		ImageUtility.mediaScan(a, "d/v.mp4", l);
		// The scanner is told about both paths, with MIME types worked out from their extensions.
		assertEquals(Set.of(n.getPath(), "d/v.mp4"), ShadowMediaScannerConnection.getSavedPaths());
		assertEquals(Set.of("image/png", "video/mp4"), ShadowMediaScannerConnection.getSavedMimeTypes());
		assertTrue(dir.endsWith("/Pictures") && ImageUtility.getDCIMDirectory().endsWith("/DCIM"));
		assertTrue(ImageUtility.getAppPictureDirectory(a).endsWith("/jp.valdefen.app/Pictures"));
		assertTrue(ImageUtility.getAppDCIMDirectory(a).endsWith("/jp.valdefen.app/DCIM"));
		// A bare extension and a name without an extension both give no MIME type.
		assertNull(ImageUtility.getMimeType(".png"));
		assertNull(ImageUtility.getMimeType("photo"));
	}

	@Test public void photoLibraryRefusesSameFileMissingFolderAndSource() {
		// Copying into the file's own folder, into a folder that does not exist, or from a source
		// that does not exist each reports false with a null URI and leaves the source at 3 bytes.
		ImageUtility.saveToPhotoLibrary(a, src.getPath(), src.getParent(), l);
		ImageUtility.saveToPhotoLibrary(a, src.getPath(), src.getPath() + "/x/y", l);
		ImageUtility.saveToPhotoLibrary(a, src.getPath() + "q", a.getCacheDir().getPath(), l);
		assertEquals("[false null, false null, false null]", got.toString());
		assertEquals(3, src.length());
	}

	@Test public void savesToMediaStoreAndChecksRows() throws Exception {
		Media m = Robolectric.setupContentProvider(Media.class, "media");
		ImageUtility.saveToMediaStore(a, src.getPath(), "Pictures/G", l);
		String u = "content://media/external_primary/images/media/";
		ContentValues v = m.rows.get(0);
		// The row must name the file and hold its type, its size of 3, the relative path, and
		// IS_PENDING at 0 once the save is done.
		assertEquals("p.png image/png 3 Pictures/G 0", v.get(MediaColumns.DISPLAY_NAME) + " " + v.get(MediaColumns.MIME_TYPE) + " "
				+ v.get(MediaColumns.SIZE) + " " + v.get(MediaColumns.RELATIVE_PATH) + " " + v.get(MediaColumns.IS_PENDING));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(m.file(Uri.parse(u + 1)).toPath()));
		File t = new File(a.getFilesDir(), "t.txt");
		Files.write(t.toPath(), new byte[] {4});
		// A text file is still saved, as row 2; a missing source inserts row 3, reports false with
		// an empty URI and deletes that row again, leaving it empty.
		ImageUtility.saveToMediaStore(a, t.getPath(), "G", l);
		ImageUtility.saveToMediaStore(a, t.getPath() + ".png", "G", l);
		assertEquals("[true " + u + "1, true " + u + "2, false ]", got.toString());
		assertEquals(0, m.rows.get(2).size());
		// Row 1 counts as existing; row 2 does not, and id 9 lies beyond the rows and gets an
		// empty cursor.
		assertTrue(ImageUtility.existsUri(a, u + 1));
		assertFalse(ImageUtility.existsUri(a, u + 2));
		assertFalse(ImageUtility.existsUri(a, u + 9));
		// Every cursor the provider handed out must have been closed by ImageUtility.
		for (Cursor c : m.cursors) assertTrue(c.isClosed());
	}
}
