/*
 * Converts a raw-filter white balance, given as color temperature and tint, into an XYZ white
 * point, and reads or copies Android content URIs. ONTempTintToXYZ turns temperature into mired
 * and interpolates CIE 1960 u, v in a mired-keyed table. It then shifts that point along the
 * blended isotemperature direction by the scaled tint and converts it to xy and to XYZ with Y = 1.
 * Both URI helpers take a ContentResolver from MBApplication's context and give up when none
 * exists.
 */
package com.seltaren.on1mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /***************** Temperature and Tint Math for Raw filters ********************/

    // Scale applied to the tint value
    private static double ONRAW_TINTSCALE = -3000;

    // Used for calculating tint in ONTempTintToXYZ
    private static final RUVT TempTable[] = {
            new RUVT(   0, 0.18006, 0.26352, -0.24341 ),
            new RUVT(  10, 0.18066, 0.26589, -0.25479 ),
            new RUVT(  20, 0.18133, 0.26846, -0.26876 ),
            new RUVT(  30, 0.18208, 0.27119, -0.28539 ),
            new RUVT(  40, 0.18293, 0.27407, -0.30470 ),
            new RUVT(  50, 0.18388, 0.27709, -0.32675 ),
            new RUVT(  60, 0.18494, 0.28021, -0.35156 ),
            new RUVT(  70, 0.18611, 0.28342, -0.37915 ),
            new RUVT(  80, 0.18740, 0.28668, -0.40955 ),
            new RUVT(  90, 0.18880, 0.28997, -0.44278 ),
            new RUVT( 100, 0.19032, 0.29326, -0.47888 ),
            new RUVT( 125, 0.19462, 0.30141, -0.58204 ),
            new RUVT( 150, 0.19962, 0.30921, -0.70471 ),
            new RUVT( 175, 0.20525, 0.31647, -0.84901 ),
            new RUVT( 200, 0.21142, 0.32312, -1.01820 ),
            new RUVT( 225, 0.21807, 0.32909, -1.21680 ),
            new RUVT( 250, 0.22511, 0.33439, -1.45120 ),
            new RUVT( 275, 0.23247, 0.33904, -1.72980 ),
            new RUVT( 300, 0.24010, 0.34308, -2.06370 ),
            new RUVT( 325, 0.24702, 0.34655, -2.46810 ),
            new RUVT( 350, 0.25591, 0.34951, -2.96410 ),
            new RUVT( 375, 0.26400, 0.35200, -3.58140 ),
            new RUVT( 400, 0.27218, 0.35407, -4.36330 ),
            new RUVT( 425, 0.28039, 0.35577, -5.37620 ),
            new RUVT( 450, 0.28863, 0.35714, -6.72620 ),
            new RUVT( 475, 0.29685, 0.35823, -8.59550 ),
            new RUVT( 500, 0.30505, 0.35907, -11.32400 ),
            new RUVT( 525, 0.31320, 0.35968, -15.62800 ),
            new RUVT( 550, 0.32129, 0.36011, -23.32500 ),
            new RUVT( 575, 0.32931, 0.36038, -40.77000 ),
            new RUVT( 600, 0.33724, 0.36051, -116.45000 ),
    };

    /**
     * Mired past the last row stays on the last segment with f below 0, so results there are
     * extrapolated.
     */
    public static double[] ONTempTintToXYZ(double temp, double tint) {
        double retXYZ[] = new double[3];

        /* Correlated color temperature to cie 1931, 2 degree observer */
        double mired;
        double u,v, uprime, vprime, denom, Xr, Yr, Zr;
        double f;
        // At 5000 K mired is 200; the loop stops at index 14 (rows 200 and 225), so f = (225 -
        // 200)/25 = 1 and u, v are row 14's 0.21142, 0.32312.
        int index = 0;

        /* Convert Kelvin Temp to reciprocal megakelvin (mired is also used) */
        mired = (1000000.0/temp);

        // Divides by -3000, so tint 30 becomes a shift of -0.01 in u, v units and the sign is
        // reversed.
        tint = 1.0/ONRAW_TINTSCALE * tint;

        /* Find the table segment; we clip at the last one */
        while((index < 29) && !(mired < TempTable[index+1].r))
            index++;

        /* Interpolate linearly */
        f = (TempTable[index + 1].r - mired) /
                (TempTable[index + 1].r - TempTable[index].r );
        /* Find relative X, Y, Z */
        u = TempTable[index].u * f + TempTable[index + 1].u * (1.0 - f);
        v = TempTable[index].v * f + TempTable[index + 1].v * (1.0 - f);

        // u and v are the chromaticity coordinates on the 1960 CIE color space;
        // the slopes of the isotemperature lines give the tint direction
        double tDiffer1 = TempTable[index].t;
        double tDiffer2 = TempTable[index + 1].t;

        // Each t is used as the slope of a direction (1, t), normalized here; row 14's t of
        // -1.0182 gives about 0.7007 and -0.7135.
        double len1 = Math.sqrt(tDiffer1*tDiffer1 + 1.0);
        double len2 = Math.sqrt(tDiffer2*tDiffer2 + 1.0);

        double sinDiffer1 = 1.0/ len1;
        double sinDiffer2 = 1.0/ len2;

        double cosDiffer1 = tDiffer1 / len1;
        double cosDiffer2 = tDiffer2 / len2;

        // Blended with weight f like u and v; the blend can be shorter than 1, so magnitude
        // renormalizes it.
        double uDer = sinDiffer1 * f + sinDiffer2 * (1.0 - f);
        double uPDer = cosDiffer1 * f + cosDiffer2 * (1.0 - f);

        double magnitude = Math.sqrt(uDer * uDer + uPDer * uPDer);

        uprime = u;
        vprime = v;

        // apply tint correction
        uprime += uDer/magnitude * tint;
        // uDer is the u part and uPDer the v part; on row 14, tint 30 moves u by about -0.0070 and
        // v by about +0.0071.
        vprime += uPDer/magnitude * tint;

        // Maps CIE 1960 u, v to 1931 x, y; row 14 without tint gives denom 0.91894, x 0.3451 and y
        // 0.3516, hence X 0.9815 and Z 0.8625 with Y 1.
        denom = uprime - 4.0 * vprime + 2.0;
        double x = (1.5 * uprime) / denom;
        double y = (vprime) / denom;

        Xr = (x * 1.0) / y;
        Yr = 1.0;
        Zr = ((1 - x - y) * 1.0) / y;

        retXYZ[0] = Xr;
        retXYZ[1] = Yr;
        retXYZ[2] = Zr;

        return retXYZ;
    }

    /**
     * Copies 4096-byte chunks until read returns -1; neither stream is closed here, and
     * IOException reaches the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte buffer[] = new byte[0x1000];

        for(int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Non-content URIs give the last path segment, possibly null. Content URIs give null without a
     * resolver, otherwise the display name, keeping the last segment if the query yields no row or
     * column.
     */
    public static String getUriFileName(Uri uri) {
        String fileName;

        uri = uri.normalizeScheme();

        String scheme = uri.getScheme();
        fileName = uri.getLastPathSegment();

        if(scheme != null && scheme.equals("content")) {
            Context ctx = MBApplication.getContext();
            ContentResolver contentResolver = ctx == null ? null : ctx.getContentResolver();

            if( contentResolver == null )
                return null;

            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if(idx != -1) {
                        fileName = cursor.getString(idx);
                        // The extension in the display name may not match the content,
                        // so replace it with the one for the content's MIME type
                        String type = contentResolver.getType(uri);
                        if(type != null && !type.equals("application/octet-stream")) {
                            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                            if(ext != null && fileName != null) {
                                int idot = fileName.lastIndexOf('.');
                                // Swaps the extension only when a dot follows some character:
                                // photo.jpg typed image/png becomes photo.png, while .hidden keeps
                                // its name.
                                if(idot > 0)
                                    fileName = fileName.substring(0, idot + 1) + ext;
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Returns true only if the resolver, input stream, copy and both closes all succeed; each
     * exception is printed and makes the result false.
     */
    public static boolean copyUriContentToFile(Uri uri, String dst) {
        InputStream in = null;
        OutputStream out = null;
        boolean success = true;

        try {
            Context ctx = MBApplication.getContext();
            ContentResolver contentResolver = ctx == null ? null : ctx.getContentResolver();

            if( contentResolver == null )
                return false;

            in = contentResolver.openInputStream(uri);
            // Opened after the input, so dst is untouched if openInputStream throws but is still
            // created when it returns null.
            out = new FileOutputStream(dst);
            if(in != null )
                copyStream(in, out);
            else
                success = false;
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }

        // Close all the stuff
        try {
            if(in != null) in.close();
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }
        try {
            if(out != null) out.close();
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

}
