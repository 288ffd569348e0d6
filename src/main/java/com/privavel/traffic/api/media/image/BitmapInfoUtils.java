/*
 * Reads the EXIF orientation tag of an image file and translates it either into a direction name
 * or into a clockwise rotation in degrees. Both methods open the file with ExifInterface and fall
 * back to their default, "up" or 0, when the file cannot be read or has no orientation tag.
 */
package com.privavel.traffic.api.media.image;

import android.media.ExifInterface;

import java.io.IOException;

public class BitmapInfoUtils {
    /**
     * Maps rotations to "right", "down" and "left" and flips to names with a "-mirrored" suffix;
     * normal, undefined and any unlisted value keep "up".
     */
    public static String getExifOrientation(String filepath){
        String exif="up";
        ExifInterface newExif = null;
        try {
            // An IOException leaves newExif null, which the next check turns into the default.
            newExif = new ExifInterface(filepath);
        } catch (IOException e) {
        }
        if(newExif == null)
            return exif;

        // The -1 default matches no case, so a missing tag leaves the starting value.
        int orientation = newExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                exif = "right";
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                exif = "down";
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                exif = "left";
                break;

            case ExifInterface.ORIENTATION_NORMAL:
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                exif = "up-mirrored";
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                exif = "down-mirrored";
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                exif = "left-mirrored";
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                exif = "right-mirrored";
                break;
        }
        return exif;
    }

    /**
     * Only the three pure rotations give a non-zero result; for example, ORIENTATION_ROTATE_270
     * gives 270. Every flip, including transpose and transverse, gives 0.
     */
    public static int getExifOrientationValue(String filepath){
        int exifRotation = 0;
        ExifInterface newExif = null;
        try {
            // An IOException leaves newExif null, so the method returns 0.
            newExif = new ExifInterface(filepath);
        } catch (IOException e) {
        }
        if(newExif == null)
            return exifRotation;

        int orientation = newExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    exifRotation = 0;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    exifRotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    exifRotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    exifRotation = 270;
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                    exifRotation = 0;
                    break;

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    exifRotation = 0;
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    exifRotation = 0;
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE:
                    exifRotation = 0;
                    break;

                case ExifInterface.ORIENTATION_TRANSVERSE:
                    exifRotation = 0;
                    break;
            }

        return exifRotation;
    }
}
