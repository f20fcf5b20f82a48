package com.evdedex.infra.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPMobileLog;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Static helpers that decode, scale, rotate, blur and store images. Files are stored under the app
 * files dir as images/<brandId>/full/ or images/<brandId>/preview/.
 */
public class ImageUtils {

    public static final String TAG = ImageUtils.class.getSimpleName();

    public static final String JPG = "jpg";
    public static final String PNG = "png";
    public static final String SAMSUNG = "samsung";
    private static final float BITMAP_SCALE = 0.4f;
    /**
     * Used as the ScriptIntrinsicBlur radius, which only accepts values in (0, 25].
     */
    private static final float BLUR_RADIUS = 7.5f;
    /**
     * Each folder name ends with "/" so the names can be joined directly, as in "images/" +
     * brandId + "/" + "full/".
     */
    public static String IMAGES_FOLDER = "images/";
    public static String FULL_IMAGE_FOLDER = "full/";
    public static String PREVIEW_IMAGE_FOLDER = "preview/";

    public enum ImageFolderType {
        PREVIEW, FULL
    }

    /**
     * The size log uses integer division, so 2500 bytes logs as "2 kb". Base64.DEFAULT inserts
     * line breaks into the output.
     */
    public static String bitmapToBase64(byte[] bitmapByteArray) {
        // Convert to Base64
        LPMobileLog.d(TAG, "bitmapToBase64: Bitmap size: " + bitmapByteArray.length/1000 + " kb");
        return Base64.encodeToString(bitmapByteArray, Base64.DEFAULT);
    }

    /**
     * This method will convert the base64 to byte array, in case it has a prefix (for example:
     * url: "data:image/png;base64," for preview purpose the prefix will be removed.
     *
     * @param base64
     * @return
     */
    public static byte[] base64ToByteArray(String base64) {
        byte[] decodedString = null;

        if (base64 != null) {
            LPMobileLog.d(TAG, "base64ToByteArray: converting base64 to byte array");
            // The greedy regex strips everything from the first "data" through the last "base64,".
            // For example, "data:image/png;base64,iVBOR..." becomes "iVBOR...". Input without a
            // prefix is decoded as is. Null input returns null.
            decodedString = Base64.decode(base64.replaceFirst("data.*base64,", ""), Base64.DEFAULT);
        }

        return decodedString;
    }

    /**
     * This method will convert a bitmap to Base64 String representation.
     *
     * @param bitmap
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Convert bitmap to byte array
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        LPMobileLog.d(TAG, "bitmapToBase64: Bitmap size: " + byteArray.length/1000 + " kb");

        // Convert to Base64
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * This method will convert a Base64 String representation to Bitmap.
     *
     * @param b64 Base64
     */
    public static Bitmap base64ToBitmap(String b64) {
        // b64 must not be null. decodeByteArray returns null when the bytes are not a decodable
        // image.
        byte[] imageAsBytes = Base64.decode(b64.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * This method will create a bitmap from the uri, scaled down to fit the requested longer side
     * and rotated according to the exif orientation
     */
    public static Bitmap createResizedBitmap(Uri imageUri, int reqLongerSide, int orientation, boolean fromCamera) throws IOException {
        // The square box with centerInside keeps the aspect ratio and fits the longer side. For
        // example, 4000x3000 with reqLongerSide 1600 gives 1600x1200. onlyScaleDown leaves smaller
        // images at their size. Picasso get() is synchronous and must not run on the main thread.
        Bitmap bitmap = Picasso.with(Infra.instance.getApplicationContext()).load(imageUri).resize(reqLongerSide, reqLongerSide).onlyScaleDown().centerInside().get();
        Matrix matrix = new Matrix();
        // orientation is the raw EXIF value. It becomes degrees here, and on Samsung devices it
        // may be forced to 0 for non-camera images.
        matrix.postRotate(ImageUtils.decodeExifOrientation(orientation, fromCamera));
        // Rotating by 90 or 270 swaps width and height in the returned bitmap. filter=true smooths
        // the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * This method will return bitmap from specified url.
     * If the original bitmap size is smaller than 250x250 the original picture will be returned.
     * Otherwise it will return the resized bitmap.
     * If the resized bitmap creation failed it will return the original bitmap.
     *
     * @param context
     * @param url
     * @param width
     * @param height
     */
    public static Bitmap createBitmapFromURL(Context context, String url, int width, int height) {
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(url)) {
            try {
                // Each target side is at least 250. For example, width 100 and height 600 request
                // 250x600. onlyScaleDown keeps images smaller than the target unenlarged.
                bitmap = Picasso.with(context).load(url).resize(Math.max(width, 250), Math.max(height, 250)).onlyScaleDown().get();
            } catch (Exception ex) {
                try {
                    // Fallback: load at the original size when the resized load fails.
                    bitmap = Picasso.with(context).load(url).get();
                } catch (Exception ex2) {
                    // Do nothing
                }
            }
        }

        // Null when url is empty or both loads failed.
        return bitmap;
    }

    /**
     * This method will return blur of the given bitmap
     *
     * @param image
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blur(Context ctx, Bitmap image, final int reqLongerSide) {
        // The longer side becomes reqLongerSide and the other keeps the image's aspect ratio.
        float scale = (float) reqLongerSide / Math.max(image.getWidth(), image.getHeight());
        int width = Math.round(image.getWidth() * scale);
        int height = Math.round(image.getHeight() * scale);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(ctx);
        // U8_4 matches the 4-bytes-per-pixel layout of the bitmaps.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // Without this copy the blurred pixels stay in the allocation and outputBitmap keeps the
        // unblurred copy.
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return outputBitmap;
    }

    /**
     * This method will create a bitmap from the uri, scaled down to the requested dimensions
     */
    public static Bitmap createResizedExactBitmap(Uri imageUri, int reqWidth, int reqHeight) throws IOException {
        // Scales down only. Images already within reqWidth x reqHeight come back at their own
        // size.
        Bitmap bitmap = Picasso.with(Infra.instance.getApplicationContext()).load(imageUri).resize(reqWidth, reqHeight).onlyScaleDown().get();
        return bitmap;
    }

    /**
     * This method will create a bitmap from the uri
     */
    public static Bitmap createBitmap(Uri imageUri) throws IOException {
        return Picasso.with(Infra.instance.getApplicationContext()).load(imageUri).get();
    }

    @NonNull
    private static BitmapFactory.Options getBitmapOptions(String imagePath) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return options;
    }

    @NonNull
    public static Bitmap getBitmap(String imagePath) {
        // imagePath must point to a decodable image. decodeFile returns null otherwise, and
        // getWidth would then throw.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        // Create a scaled copy of the bitmap at its original dimensions.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        return scaledBitmap;
    }

    /**
     * This method will return the rotation of the bitmap obtained from the exif interface when inserting a picture from camera
     *
     * @param imagePath image path uri
     */
    public static int getImageRotation(String imagePath, boolean fromCamera) {
        int rotationDegree = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rotationDegree = decodeExifOrientation(orientation, fromCamera);
        } catch (IOException e) {
            LPMobileLog.i(TAG, "getImageRotation: cannot get exif information on image. Return rotation 0");
        }

        return rotationDegree;
    }

    /**
     * This method will return an absolute path of the file obtained from uri.
     * In case the uri belongs to the app's own file provider, the path is resolved inside the app's files directory.
     * Otherwise the path is queried from the content resolver, falling back to the uri string.
     *
     * @param context
     * @param selectedImageUri
     * @param brandId
     */
    public static String getImagePath(Context context, Uri selectedImageUri, String brandId) {
        String path = null;

        // The uri must have a scheme; getScheme() returning null would throw here.
        if (selectedImageUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // This is the same authority that createImageFileForCamera uses. The uri path is
            // resolved relative to the files dir.
            if (selectedImageUri.getAuthority().equals(Infra.getFileProviderAuthorityPrefix() + context.getApplicationInfo().packageName)) {//this is the app's own file provider authority
                path =  new File(context.getFilesDir(), selectedImageUri.getPath()).getAbsolutePath();
            } else {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // query returns null when no provider answers, and path then stays null.
                Cursor cursor = context.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The DATA column can be missing or empty for non-MediaStore providers, and
                    // the cursor can have no row.
                    if (cursor.moveToFirst() && columnIndex != -1) {
                        path = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    if (TextUtils.isEmpty(path)) {
                        // Fallback returns the uri string, not a file path, so callers must accept
                        // either.
                        path = selectedImageUri.toString();
                    }
                }
            }
        } else if (selectedImageUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            LPMobileLog.d(TAG, "getImagePath: Uri scheme is file. We get the path of the file");
            path = selectedImageUri.getPath();
        } else {
            LPMobileLog.e(TAG, "getImagePath: Unknown scheme. Cannot get image path");
        }

        LPMobileLog.d(TAG, "getImagePath: path = " + path);

        return path;
    }

    /**
     * This method will return the byte array from a specified bitmap.
     *
     * @param bitmapImage
     * @param compression
     * @param imageTypeExtension
     */
    public static byte[] getOutputStreamFromBitmap(Bitmap bitmapImage, int compression, String imageTypeExtension) {
        byte[] bitmapdata = null;
        try {
            LPMobileLog.d(TAG, "getOutputStreamFromBitmap: file extension: " + imageTypeExtension);

            // Any extension other than "png" (case-insensitive) compresses as JPEG.
            // imageTypeExtension must not be null.
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if (imageTypeExtension.toLowerCase().equals(PNG)) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }

            LPMobileLog.d(TAG, "getOutputStreamFromBitmap: compressing bitmap to byte array");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // compression is a 0-100 quality value that only affects JPEG.
            bitmapImage.compress(compressFormat, compression, byteArrayOutputStream);
            bitmapdata = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

        } catch (IOException e) {
            LPMobileLog.w(TAG, "getOutputStreamFromBitmap: " + e.getMessage());
        }

        return bitmapdata;
    }

    /**
     * This method will save bitmap for preview purpose in the app's private images folder
     *
     * @param base64   base64 representation of the image
     * @param brandId
     */
    public static String saveBase64ToDisk(Context context, String base64, String brandId) {
        String imageAbsolutePath = null;

        if (base64 != null) {
            byte[] bitMapData = base64ToByteArray(base64);

            if (bitMapData != null) {
                // A null extension means preview images are always saved with ".jpg", whatever
                // their real format.
                imageAbsolutePath = saveBitmapToDisk(context, bitMapData, brandId, ImageFolderType.PREVIEW, null);
            }
        }

        return imageAbsolutePath;
    }

    /**
     * This method will save bitmap in the app's private images folder
     * The method will return a file path to that image
     *
     * @param context
     * @param imageByteArray
     * @param brandId
     * @param imageFolderType
     * @param fileExtension
     */
    public static String saveBitmapToDisk(Context context, byte[] imageByteArray, String brandId, ImageFolderType imageFolderType, String fileExtension) {
        if (fileExtension == null) {
            fileExtension = JPG;
        }

        // A random UUID name keeps repeated saves from overwriting each other.
        String fileName = UUID.randomUUID().toString() + "." + fileExtension;

        return saveBitmapToDisk(context, imageByteArray, brandId, fileName, imageFolderType);
        }

    public static String saveBitmapToDisk(Context context, byte[] imageByteArray, String brandId, String fileName, ImageFolderType imageFolderType) {
        String imageTypeFolder = "";

        // imageFolderType must not be null; switching on null throws.
        switch (imageFolderType) {
            case PREVIEW:
                imageTypeFolder = PREVIEW_IMAGE_FOLDER;
                break;
            case FULL:
                imageTypeFolder = FULL_IMAGE_FOLDER;
                break;
        }

        // The leading "/" is required because getFilePath appends this string to the files dir by
        // plain concatenation. For example, the result is "/images/brand1/preview/".
        String imagePathRelativeToAppContext = "/" + IMAGES_FOLDER + brandId + "/" + imageTypeFolder;

        File filePath = getFilePath(context, imagePathRelativeToAppContext, fileName);

        if (filePath == null) {
            return null;
        }

        return saveBitmapToDisk(imageByteArray, filePath);
    }

    /**
     * Returns null when the file cannot be opened, written or closed.
     */
    public static String saveBitmapToDisk(byte[] imageByteArray, File filePath) {
        FileOutputStream fos = null;
        try {
            LPMobileLog.d(TAG, "saveBitmapToDisk: filePath: " + filePath.getAbsolutePath());

            fos = new FileOutputStream(filePath);
            // Write the image bytes to the file
            fos.write(imageByteArray);

        } catch (FileNotFoundException e) {
            LPMobileLog.e("saveBitmapToDisk: File not found", e);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                LPMobileLog.e("saveBitmapToDisk: error closing file", ex);
                return null;
            }
        }

        LPMobileLog.d(TAG, "saveBitmapToDisk: file absolute path: " + filePath.getAbsolutePath());
        return filePath.getAbsolutePath();
    }

    /**
     * This method will return the file class representing an image in custom path.
     * For example: /data/data/my_package_name/../subFilePath
     *
     * @param context
     * @param subFilePath
     * @param fileName
     */
    @Nullable
    public static File getFilePath(Context context, String subFilePath, String fileName) {
        // String concatenation, so subFilePath must start with "/".
        File dir = new File(context.getApplicationContext().getFilesDir() + subFilePath);

        File filePath = new File(dir, fileName);

        // Null only when the directory is missing and cannot be created. The file itself is not
        // created here.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LPMobileLog.e(TAG, "saveBitmapToDisk: Image folder could not be created");
                filePath = null;
            }
        }

        return filePath;
    }

    /**
     * This method will create a file in the images folder.
     *
     * @param context
     * @param brandId
     */
    public static Uri createImageFileForCamera(Context context, String brandId) throws IOException {
        // Same layout as the FULL folder in saveBitmapToDisk. The mkdirs result is ignored;
        // createTempFile then throws IOException if the folder is still missing.
        File lp_images_folder = new File(context.getFilesDir(), IMAGES_FOLDER + brandId + "/" + FULL_IMAGE_FOLDER);
        lp_images_folder.mkdirs();

        // createTempFile creates an empty, uniquely named "image...jpg" file for the camera to
        // fill. FileProvider throws IllegalArgumentException if the file is outside its configured
        // paths.
        Uri imageUri = FileProvider.getUriForFile(context, Infra.getFileProviderAuthorityPrefix() + context.getApplicationInfo().packageName, File.createTempFile("image", ".jpg", lp_images_folder));

        return imageUri;
    }

    /**
     * This method will delete the entire images folder in the app's files directory
     */
    public static void deleteImageFolder() {
        // Removes the image folders of every brand, both full and preview.
        final File dirToDelete = new File(Infra.instance.getApplicationContext().getFilesDir() + "/" + IMAGES_FOLDER);
        LPMobileLog.d(TAG, "deleteImageFolder: Trying to delete the images folder: " + dirToDelete.getAbsolutePath());

        deleteRecursive(dirToDelete);
    }

    private static void deleteRecursive (File fileOrDirectory){
        if (fileOrDirectory.isDirectory()) {
            LPMobileLog.d(TAG, "deleteRecursive: deleting directory: " + fileOrDirectory.getAbsolutePath());
            for (File child : fileOrDirectory.listFiles()) {
                LPMobileLog.d(TAG, "deleteRecursive: deleting file: " + child.getAbsolutePath());
                deleteRecursive(child);
            }
        }
        // Children are deleted first because File.delete fails on a non-empty directory. The
        // result is ignored.
        fileOrDirectory.delete();
    }

    /**
     * This method will process the exif orientation (camera pictures taken) and map the image orientation to values of degrees.
     * In case the image is turned upside down than we return 180 degrees.
     *
     * @param exifOrientation
     * @param fromCamera      - indicator if the image they are trying to process came from camera capture.
     */
    public static int decodeExifOrientation(int exifOrientation, boolean fromCamera) {
        // Flip and transpose orientations fall through to 0.
        int rotationDegree;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegree = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotationDegree = 0;
                break;
        }

        // The device override is applied after the mapping, so it can zero any angle.
        rotationDegree = handleSpecificDevices(fromCamera, rotationDegree);

        return rotationDegree;
    }

    private static int handleSpecificDevices(boolean fromCamera, int rotationDegree) {
        // On Samsung devices, images that were not taken with the camera are not rotated.
        final String manufacturer = android.os.Build.MANUFACTURER;
        // The manufacturer match ignores case. Camera images are never affected.
        if (!fromCamera && manufacturer.equalsIgnoreCase(SAMSUNG)) {
            rotationDegree = 0;
        }
        return rotationDegree;
    }
}
