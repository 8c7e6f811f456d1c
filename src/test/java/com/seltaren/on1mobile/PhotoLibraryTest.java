/*
 * Checks how AndroidPhotoLibraryService publishes files to the media store and removes them, and
 * how Utils names and copies content from a document URI. Robolectric's shadow resolver records
 * inserts, updates and deletes and hands out registered output streams, so each test reads back
 * the row's values and the bytes written. Documents serves names, types and files from a static
 * map, PublishedBefore answers any query with row 7, and RefusingGallery makes gallery inserts
 * fail. The below-Q test swaps SDK_INT to reach the legacy path and restores it afterwards.
 */
package com.seltaren.on1mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Photo export and removal, import from a content URI. */
@RunWith(RobolectricTestRunner.class)
public class PhotoLibraryTest {
    /**
     * Content of every file the tests create, compared against what reaches each stream.
     */
    static final byte[] BYTES = { 1, 2, 3, 4, 5 };
    Context mContext;
    /**
     * Shadow of the app's resolver; its insert, update and delete records are what most assertions
     * read.
     */
    ShadowContentResolver mResolver;

    @Before
    public void startApp() {
        // Each test starts from a set-up activity; the Utils calls below take no Context of their
        // own.
        Robolectric.buildActivity(MBActivity.class).setup();
        mContext = RuntimeEnvironment.getApplication();
        mResolver = shadowOf(mContext.getContentResolver());
    }

    File file(String name) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        // Writes BYTES under the given name, replacing any earlier file of that name.
        Files.write(file.toPath(), BYTES);
        return file;
    }

    /** The media store's part: the row it inserts and the stream it writes it with. */
    ByteArrayOutputStream mediaRow(Uri collection, int row) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The shadow resolver numbers rows in insert order starting at 1, as the row numbers
        // passed in below assume.
        mResolver.registerOutputStream(Uri.withAppendedPath(collection, String.valueOf(row)), out);
        return out;
    }

    @Test
    public void exportPublishesToPicturesAndRemovalDeletes() throws Exception {
        ByteArrayOutputStream written = mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        Uri uri = AndroidPhotoLibraryService.insertFile(mContext, file("photo.jpg").getPath(), "image/jpeg", false);
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), uri);
        assertArrayEquals(BYTES, written.toByteArray());
        // The first insert carries the name, type and Pictures folder, with IS_PENDING 1 to keep
        // the row hidden while bytes are written. The update after the write clears it to 0.
        ContentValues values = mResolver.getInsertStatements().get(0).getContentValues();
        assertEquals("photo.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals((Integer) 1, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(uri, mResolver.getUpdateStatements().get(0).getUri());
        assertEquals((Integer) 0, mResolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        Uri other = AndroidPhotoLibraryService.insertFile(mContext, file("other.jpg").getPath(), "image/jpeg", false);
        // removeFile takes only the URI, while removeFiles takes a Context and a list; the deletes
        // are recorded in call order.
        AndroidPhotoLibraryService.removeFile(uri);
        AndroidPhotoLibraryService.removeFiles(mContext, new ArrayList<>(Arrays.asList(other)));
        assertEquals(Arrays.asList(uri, other), mResolver.getDeletedUris());
    }

    @Test
    public void nonImagesAndMediaFilesGoToDownloadsAndAnEmptyTypeIsRefused() throws Exception {
        ByteArrayOutputStream pdf = mediaRow(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream media = mediaRow(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2);
        assertEquals(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"),
                AndroidPhotoLibraryService.insertFile(mContext, file("a.pdf").getPath(), "application/pdf", false));
        assertEquals(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2"),
                AndroidPhotoLibraryService.insertFile(mContext, file("b.jpg").getPath(), "image/jpeg", true));
        assertArrayEquals(BYTES, pdf.toByteArray());
        assertArrayEquals(BYTES, media.toByteArray());
        assertEquals(Environment.DIRECTORY_DOWNLOADS,
                mResolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // An empty MIME type gives null before any insert, so the count stays at the two above.
        assertNull(AndroidPhotoLibraryService.insertFile(mContext, file("c.jpg").getPath(), "", false));
        assertEquals(2, mResolver.getInsertStatements().size());
    }

    /** A document provider of the host's: names, types and content by path. */
    public static class Documents extends ContentProvider {
        /**
         * Keyed by the URI path, "/" plus the path given to add. Each entry holds name, type and
         * content file path; a null path means the document cannot be opened.
         */
        static final Map<String, String[]> sDocuments = new HashMap<>();

        static Uri add(String path, String name, String type, File content) {
            sDocuments.put("/" + path, new String[] { name, type, content == null ? null : content.getPath() });
            return Uri.parse("content://test.documents/" + path);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Looks up by the URI path, so only paths passed to add resolve.
         */
        @Override public String getType(Uri uri) { return sDocuments.get(uri.getPath())[1]; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns a single DISPLAY_NAME row, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { sDocuments.get(uri.getPath())[0] });
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String path = sDocuments.get(uri.getPath())[2];
            // A document added without content fails to open, which is how the failed copy below
            // is produced.
            if (path == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The media store below Q, with row 7 for the path that a file was published to before. */
    public static class PublishedBefore extends Documents {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query, whatever its selection, finds row 7. The test then checks that the new
            // bytes are written into that row.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
            cursor.addRow(new Object[] { 7 });
            return cursor;
        }
    }

    /** A gallery below Q that refuses the photo. */
    @Implements(MediaStore.Images.Media.class)
    public static class RefusingGallery {
        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
            // A null result is how insertImage reports failure, and insertFile passes it on as
            // null.
            return null;
        }
    }

    @Test
    @Config(shadows = RefusingGallery.class)
    public void belowQAFailedGalleryInsertGivesNullAndARepublishedFileGetsItsNewBytes() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // P is below Q, which selects the legacy media store path. The real level is put back in
        // finally so a failing assert does not leave it changed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertNull(AndroidPhotoLibraryService.insertFile(mContext, file("photo.jpg").getPath(), "image/jpeg", false));

            Uri files = MediaStore.Files.getContentUri("external");
            // Registered under the media store authority so that lookups on the legacy path reach
            // PublishedBefore.
            Robolectric.setupContentProvider(PublishedBefore.class, MediaStore.AUTHORITY);
            // Row 7 is the one PublishedBefore reports, so this stream catches the rewrite.
            ByteArrayOutputStream written = mediaRow(files, 7);
            assertEquals(Uri.withAppendedPath(files, "7"),
                    AndroidPhotoLibraryService.insertFile(mContext, file("a.pdf").getPath(), "application/pdf", false));
            assertArrayEquals(BYTES, written.toByteArray());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void importCopiesTheContentAndNamesItByItsType() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        // Maps image/jpeg back to jpg, which the naming logic needs in order to swap extensions.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        Uri photo = Documents.add("1", "photo.heic", "image/jpeg", file("src.bin"));

        // Worked case: the display name photo.heic with type image/jpeg becomes photo.jpg, the
        // type's extension replacing the name's.
        assertEquals("photo.jpg", Utils.getUriFileName(photo));
        File dst = new File(mContext.getCacheDir(), "imported");
        assertTrue(Utils.copyUriContentToFile(photo, dst.getPath()));
        assertArrayEquals(BYTES, Files.readAllBytes(dst.toPath()));
        // Document 2 has no content, so openFile throws and the copy reports false rather than
        // throwing.
        assertFalse(Utils.copyUriContentToFile(Documents.add("2", "gone.jpg", "image/jpeg", null), dst.getPath()));
    }

    @Test
    public void fileNameKeepsItsExtensionUnlessTheTypeNamesAnother() {
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        // Cases in order: octet-stream maps to no extension, so photo.heic stays. raw has no
        // extension to replace, and the leading dot of .hidden is not taken as one. Only the last
        // extension of a.b.png is swapped. A file URI keeps its last path segment as is, case
        // included.
        List<String> names = Arrays.asList(
                Utils.getUriFileName(Documents.add("3", "photo.heic", "application/octet-stream", null)),
                Utils.getUriFileName(Documents.add("4", "raw", "image/jpeg", null)),
                Utils.getUriFileName(Documents.add("5", ".hidden", "image/jpeg", null)),
                Utils.getUriFileName(Documents.add("6", "a.b.png", "image/jpeg", null)),
                Utils.getUriFileName(Uri.parse("file:///sdcard/DCIM/IMG_1.HEIC")));
        assertEquals(Arrays.asList("photo.heic", "raw", ".hidden", "a.b.jpg", "IMG_1.HEIC"), names);
    }
}
