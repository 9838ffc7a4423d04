package com.drasario.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.drasario.WapoApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class for resampling and saving photos.
 */
public class PhotoProcessing {

    /**
     * Method to resample an image and rotate it if necessary to be right way up
     * @param selectedImagePath Path of original image
     * @param outputImageFilename The (unique) filename to call the file
     * @param photoNumber The photo number
     * @param context The application context
     * @return Boolean whether or not file could be resampled and saved
     */
    public static Boolean processPhoto(String selectedImagePath, String outputImageFilename, int photoNumber, Context context)
    {
        Boolean didProcess = false;

        // The maximum size of the image we want to use.
        int widthMax = 1920;
        int heightMax = 2880;

        // Read only the image dimensions first
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions and allocates no pixel memory.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath,bounds);

        // outWidth stays -1 when the file cannot be decoded as an image, e.g. a missing path.
        if (bounds.outWidth != -1) {
            // Calculate the value to sample by
            int widthOriginal = bounds.outWidth;
            int heightOriginal = bounds.outHeight;
            // Sampling is skipped only when both limits hold, and the size uses the larger of the
            // two ratios, rounded up. E.g. 4032 / 1920 gives 3. BitmapFactory treats 0 as 1 and
            // rounds other values down to a power of two.
            boolean withinBounds = widthOriginal <= widthMax && heightOriginal <= heightMax;

            // No sampling if the image is already small enough, otherwise sample by the larger ratio, rounded up
            int inSampleSize = (withinBounds)? 0 : (int) Math.ceil(Math.max((float)widthOriginal / widthMax, (float)heightOriginal / heightMax));

            BitmapFactory.Options options = new BitmapFactory.Options();

            // RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha, which the JPEG output
            // cannot keep anyway.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // Sample while decoding, as decoding the full image first can fail because it is too big
            options.inSampleSize = inSampleSize;

            // Decode the original image and put it into a bitmap
            Bitmap bitmapIn= null;
            try {
                // OutOfMemoryError is an Error, not an Exception. One retry follows a GC, and if
                // that also fails bitmapIn stays null and false is returned.
                bitmapIn = BitmapFactory.decodeFile(selectedImagePath,options);
            }
            catch (OutOfMemoryError ex) {
                // Try clear some memory and try again
                System.gc();
                try {
                    bitmapIn = BitmapFactory.decodeFile(selectedImagePath, options);
                }
                catch (OutOfMemoryError exx) {
                    // Give up on decoding
                    System.gc();
                }
            }

            if (bitmapIn != null) {

                // Rotate the bitmap if necessary
                final int degreesToRotate = degreesToRotate(selectedImagePath);

                // Create a bitmap stream that can be written to the users isolated storage
                ByteArrayOutputStream stream = null;
                byte[] b = null;

                // Orientation comes from the original file's EXIF. The decoded bitmap does not
                // carry it, and the JPEG written here has no EXIF.
                if (degreesToRotate != 0) {
                    final Matrix matrix = new Matrix();
                    // A scale of 1 keeps the size, so only the rotation applies.
                    matrix.postScale(1f, 1f);
                    matrix.postRotate(degreesToRotate);

                    Bitmap bitmapOut = null;
                    try {
                        bitmapOut = Bitmap.createBitmap(bitmapIn, 0, 0, bitmapIn.getWidth(), bitmapIn.getHeight(), matrix, true);
                    }
                    catch (OutOfMemoryError ex) {
                        // Try collect garbage and try again
                        System.gc();
                        try {
                            bitmapOut = Bitmap.createBitmap(bitmapIn, 0, 0, bitmapIn.getWidth(), bitmapIn.getHeight(), matrix, true);
                        }
                        catch (OutOfMemoryError exx) {
                            Log.e("Wapo", "Memory error: " + ex.getLocalizedMessage());
                        }
                    }
                    // Both attempts ran out of memory: nothing to save
                    if (bitmapOut == null) {
                        return didProcess;
                    }

                    stream = new ByteArrayOutputStream();
                    // Compress the image and save it to the bitmap stream.
                    bitmapOut.compress(Bitmap.CompressFormat.JPEG, 85 , stream);
                    //Create a byte array with the compressed data in
                    b = stream.toByteArray();
                }
                else {
                    stream = new ByteArrayOutputStream();
                    // Compress the image and save it to the byte array
                    bitmapIn.compress(Bitmap.CompressFormat.JPEG, 85 , stream);
                    //Create a byte array with the compressed data in
                    b = stream.toByteArray();
                }

                // Write the bytes to file
                try {
                    // MODE_PRIVATE writes to app-internal storage and replaces any file of the
                    // same name, so the name must be unique per photo.
                    try (FileOutputStream fos = context.openFileOutput(outputImageFilename, Context.MODE_PRIVATE)) {
                        fos.write(b);
                        fos.close();
                        didProcess = true;
                    }
                }
                catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "There was a problem saving the file to internal storage");
                    Log.e(WapoApplication.getTag(), ex.getMessage());
                }
            }
        }
        else {
            Log.e(WapoApplication.getTag(), "There was an error getting the image bounds: " + selectedImagePath);
        }

            // Return whether or not process was successful
            return didProcess;
    }

    /**
     * Method to return one of the standard couple of angles to rotate the image in line with the metadata
     * @param imagePath the path of the image that we are trying to set the rotation for.
     * @return One of the standard rotation angles (0, 90, 180, 270)
     */
    private static int degreesToRotate(String imagePath){
        // 0 covers normal orientation, flips, unknown values and unreadable EXIF.
        int rotationAngle = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
                // -1 is only logged, and the angle stays 0.
                case -1:
                    Log.e(WapoApplication.getTag(), "ORIENTATION IS INVALID");
                    break;
            }
        }
        catch (IOException e) {
            Log.e(WapoApplication.getTag(), "ORIENTATION ERROR :-( " + e);
        }
        return rotationAngle;
    }
}
