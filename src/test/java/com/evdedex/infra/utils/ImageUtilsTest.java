/*
 * Tests ImageUtils and BitmapLruCache on a Robolectric application context, with Infra initialized
 * before each test. Images are saved under files/images/<brand>/preview or full and read back
 * resized, and EXIF orientations are mapped to degrees, including after the manufacturer is set to
 * Samsung. It also checks camera file URIs and path resolution for content, file and other URIs,
 * and cache eviction. Every test image starts as an 80x40 red bitmap, compressed to JPEG at
 * quality 90 where bytes are needed.
 */
package com.evdedex.infra.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import com.evdedex.infra.Infra;
import com.evdedex.infra.utils.ImageUtils.ImageFolderType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    private static final String BRAND = "mytalktalk";

    private Context mContext;

    @Before
    public void initInfra() {
        mContext = RuntimeEnvironment.getApplication();
        // Infra is initialized with the application context before any ImageUtils call.
        Infra.instance.init(mContext);
    }

    /** Base64 turns into the image's bytes and back, saved under images/brand/preview or full, and the images folder is deleted whole. */
    @Test
    public void base64SaveAndDeleteImages() throws Exception {
        byte[] jpeg = jpeg();
        // Encoding and decoding must give back the same JPEG bytes. Decoding straight to a bitmap
        // must give width 80.
        String base64 = ImageUtils.bitmapToBase64(jpeg);
        assertArrayEquals(jpeg, ImageUtils.base64ToByteArray(base64));
        assertEquals(80, ImageUtils.base64ToBitmap(base64).getWidth());

        // Given a data URI with its base64 prefix, this call writes into the preview folder with a
        // .jpg name.
        File preview = new File(ImageUtils.saveBase64ToDisk(mContext, "data:image/jpeg;base64," + base64, BRAND));
        // Passing ImageUtils.PNG gives a .png name in the full folder.
        File full = new File(ImageUtils.saveBitmapToDisk(mContext, jpeg, BRAND, ImageFolderType.FULL, ImageUtils.PNG));
        File images = new File(mContext.getFilesDir(), "images");
        assertEquals(new File(images, BRAND + "/preview"), preview.getParentFile());
        assertTrue(preview.getName().endsWith(".jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(preview.toPath()));
        assertEquals(new File(images, BRAND + "/full"), full.getParentFile());
        assertTrue(full.getName().endsWith(".png"));

        // Called with no context or brand, it must still remove the whole images folder.
        ImageUtils.deleteImageFolder();
        assertFalse(images.exists());
    }

    /** Picasso reads a saved image back scaled down (then rotated), or to the exact size asked. */
    @Test
    public void readsImagesBackResized() throws Exception {
        // With a null extension the file is still saved; its URI is read back twice below.
        final Uri uri = Uri.fromFile(new File(ImageUtils.saveBitmapToDisk(mContext, jpeg(), BRAND, ImageFolderType.FULL, null)));
        // The 80x40 source is scaled so its longer side fits 20, giving 20x10. Rotating it by 90
        // degrees then gives 10x20.
        assertEquals("10x20", size(offMainThread(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return ImageUtils.createResizedBitmap(uri, 20, ExifInterface.ORIENTATION_ROTATE_90, true);
            }
        })));
        // The exact-size call gives 20x20, setting aside the 2:1 aspect ratio.
        assertEquals("20x20", size(offMainThread(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return ImageUtils.createResizedExactBitmap(uri, 20, 20);
            }
        })));
    }

    /** EXIF orientation maps to degrees; on Samsung only camera images keep their rotation; an unreadable file gives 0. */
    @Test
    public void exifRotation() throws Exception {
        String path = ImageUtils.saveBitmapToDisk(mContext, jpeg(), BRAND, ImageFolderType.FULL, null);
        ExifInterface exif = new ExifInterface(path);
        // Writes a 90-degree orientation tag into the saved JPEG, so reading the tag must give 90.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        assertEquals(90, ImageUtils.getImageRotation(path, false));
        // A file that does not exist gives 0 rather than an exception.
        assertEquals(0, ImageUtils.getImageRotation(path + ".missing", true));
        assertEquals(180, ImageUtils.decodeExifOrientation(ExifInterface.ORIENTATION_ROTATE_180, false));
        assertEquals(270, ImageUtils.decodeExifOrientation(ExifInterface.ORIENTATION_ROTATE_270, false));
        // A flip is not a rotation, so it maps to 0.
        assertEquals(0, ImageUtils.decodeExifOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL, true));
        // Once the manufacturer is Samsung, the same file reads 0 when the second argument is
        // false and 90 when it is true.
        ShadowBuild.setManufacturer("Samsung");
        assertEquals(0, ImageUtils.getImageRotation(path, false));
        assertEquals(90, ImageUtils.getImageRotation(path, true));
    }

    /** A camera file is made under images/brand/full behind the app's FileProvider, and image paths resolve from content and file URIs, or fall back to the URI itself. */
    @Test
    public void cameraFileAndImagePaths() throws Exception {
        Uri camera = ImageUtils.createImageFileForCamera(mContext, BRAND);
        // The URI's authority must be Infra's file-provider prefix followed by the package name.
        assertEquals(Infra.getFileProviderAuthorityPrefix() + mContext.getPackageName(), camera.getAuthority());
        File file = new File(ImageUtils.getImagePath(mContext, camera, BRAND));
        assertTrue(file.isFile());
        assertEquals(new File(mContext.getFilesDir(), "images/" + BRAND + "/full"), file.getParentFile());
        // A file URI resolves to the file's own path.
        assertEquals(file.getPath(), ImageUtils.getImagePath(mContext, Uri.fromFile(file), BRAND));
        // An http URI resolves to null.
        assertNull(ImageUtils.getImagePath(mContext, Uri.parse("http://localhost/a.jpg"), BRAND));
        Uri picked = Uri.parse("content://gallery/images/1");
        // The fake cursor has no first row and no columns. Path lookup therefore falls back to
        // returning the URI's own string.
        shadowOf(mContext.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return false;
            }

            @Override
            public int getColumnIndex(String column) {
                return -1;
            }

            @Override
            public void close() {
            }
        });
        assertEquals(picked.toString(), ImageUtils.getImagePath(mContext, picked, BRAND));
    }

    /** The cache keeps the first bitmap of a key and drops the least recently used past its size. */
    @Test
    public void bitmapCacheKeepsFirstAndDropsLeastRecentlyUsed() {
        // With capacity 2, adding a third key evicts one entry.
        BitmapLruCache cache = new BitmapLruCache(2);
        Bitmap a = bitmap();
        Bitmap c = bitmap();
        cache.addBitmapToCache("a", a);
        // A second bitmap under "a" does not replace the first; the assertSame check below needs
        // the original.
        cache.addBitmapToCache("a", bitmap());
        cache.addBitmapToCache("b", bitmap());
        // Reading "a" makes "b" the least recently used, so adding "c" evicts "b".
        cache.getBitmapFromCache("a");
        cache.addBitmapToCache("c", c);

        assertSame(a, cache.getBitmapFromCache("a"));
        assertNull(cache.getBitmapFromCache("b"));
        assertSame(c, cache.getBitmapFromCache("c"));
    }

    private static Bitmap bitmap() {
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * The resize calls run on a separate thread. FutureTask.get returns the bitmap or rethrows the
     * call's exception, and times out after 10 s.
     */
    private static Bitmap offMainThread(Callable<Bitmap> callable) throws Exception {
        FutureTask<Bitmap> task = new FutureTask<>(callable);
        new Thread(task).start();
        return task.get(10, TimeUnit.SECONDS);
    }
}
