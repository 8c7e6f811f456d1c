/*
 * Copies a local file into the shared media store, and deletes media-store entries by URI.
 * insertFile picks one of three routes by API level and type. On Q and later it inserts a pending
 * row into the Images or Downloads collection, streams the bytes in, then clears the pending flag.
 * Before Q, images go through insertImage. Other files before Q are looked up by their path under
 * the app's external Downloads directory with getContentUri, and inserted into the generic files
 * collection when no row matches. removeFile and removeFiles share one delete loop.
 */
package com.seltaren.on1mobile;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AndroidPhotoLibraryService {

    /**
     * Finds the media-store row whose DATA column equals the file's absolute path and builds its
     * URI by appending the row id to the external files collection; returns null when no row
     * matches or the query yields no cursor.
     */
    private static Uri getContentUri(Context context, File file)
    {
        String filePath = file.getAbsolutePath();
        Uri collection = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(collection,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                @SuppressLint("Range")
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return Uri.withAppendedPath(collection, String.valueOf(id));
            }
        }
        return null;
    }

    /**
     * Returns the URI of the stored copy, or null when mimeType is empty, the row can't be created
     * or the copy fails. Setting mediaType sends an image to Downloads instead of Pictures: on Q
     * and later, "image/png" with mediaType false lands in Pictures, and with true in Downloads.
     */
    public static Uri insertFile(Context context, String filePath, String mimeType, boolean mediaType)
    {
        Uri res = null;
        File file = new File(filePath);
        String displayName = file.getName();
        boolean isImage = mimeType.startsWith("image");

        ContentResolver contentResolver = context.getContentResolver();
        if (mimeType.length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isImage = isImage && !mediaType;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS);
                // The row is marked pending so it stays hidden while bytes are written. The
                // finally block clears the flag whether or not the copy succeeded, so after a
                // failed copy the row is visible while null is returned.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri collection = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                Uri uri = contentResolver.insert(collection, values);
                if (uri != null) {
                    try (InputStream inputStream = new FileInputStream(file);
                         OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                        Utils.copyStream(inputStream, outputStream);
                        res = uri;
                    } catch (IOException e) {
                        System.out.println("Failed to open the file");
                    } finally {
                        ContentValues value = new ContentValues();
                        value.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        contentResolver.update(uri, value, null, null);
                    }
                }
            } else {
                if(isImage && !mediaType)
                {
                    try {
                        // insertImage returns the new entry as a URI string, or null when the
                        // store did not add it.
                        String insertImage = MediaStore.Images.Media.insertImage(contentResolver, file.getAbsolutePath(), displayName, displayName);
                        if (insertImage != null)
                            res = Uri.parse(insertImage);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Below Q, non-images target the app-specific Downloads directory. An existing
                    // row for that path is reused rather than inserted again, and gets the new bytes.
                    File destination = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getName());
                    res = getContentUri(context, destination);
                    if(res == null)
                    {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, destination.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                        Uri inserted = contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
                        if(inserted != null)
                        {
                            try (FileInputStream inputStream = new FileInputStream(file);
                                 OutputStream outputStream = contentResolver.openOutputStream(inserted)) {
                                Utils.copyStream(inputStream, outputStream);
                                res = inserted;
                            }
                            catch (IOException e)
                            {
                                System.out.println("Failed to open the file");
                            }
                        }
                        else
                            System.out.println("bad");
                    }
                    else
                    {
                        // The matched row already exists, so its content is overwritten in place;
                        // a failed copy resets the result to null.
                        try (FileInputStream inputStream = new FileInputStream(file);
                             OutputStream outputStream = contentResolver.openOutputStream(res)) {
                            Utils.copyStream(inputStream, outputStream);
                        }
                        catch (IOException e)
                        {
                            System.out.println("Failed to open the file");
                            res = null;
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Wraps the single URI in a list and uses the application context, so it can be called without
     * an activity.
     */
    public static void removeFile(Uri uri) {
        ArrayList<Uri> list = new ArrayList<>(1);
        list.add(uri);
        removeFiles(MBApplication.getContext(), list);
    }

    /**
     * Deletes each URI in turn through the given context's resolver; the per-call row counts are
     * not checked, so a URI that matches nothing passes silently.
     */
    public static void removeFiles(Context context, ArrayList<Uri> list) {
        ContentResolver resolver = context.getContentResolver();
        for(Uri entry : list) {
            resolver.delete(entry, null, null);
        }
    }
}
