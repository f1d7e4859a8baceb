/*
 * Loads poster images into ImageViews on a four-thread pool, keeping decoded bitmaps in a memory
 * LRU keyed by URL and width and raw bytes on disk. A worker reads the disk copy or fetches the
 * URL, decodes a downsampled bitmap, caches it, and posts it back only if the view still carries
 * that URL; close stops that path.
 */
package dev.jalledor.cinema;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

// Cached poster images for the catalog. Decoded bitmaps live in a
// size-bounded memory LRU, and downloaded bytes are written to a disk
// cache that is trimmed to the newest files on startup.
final class Art {
    /**
     * Capacity is counted in bitmap bytes, so at most about 24 MiB of decoded pixels stay cached.
     */
    final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    final File dir;
    final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);

    Art(File base) {
        dir = new File(base, "art");
        dir.mkdirs();
        pool.execute(() -> trim());
    }

    void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        // Sorts newest first, and deleted files still add to the running total, so once it passes
        // 48 MiB every older file goes too; for example, files of 30, 20 and 5 MiB keep only the
        // 30.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > 48 * 1024 * 1024) file.delete();
        }
    }

    void load(ImageView view, String url, int width) {
        // The tag records which URL the view wants, and the posted result checks it so a recycled
        // view never shows a stale image.
        view.setTag(url);
        view.setImageDrawable(null);
        if (url.isEmpty()) return;
        String key = url + "#" + width;
        Bitmap cached = memory.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (pool.isShutdown()) return;
        pool.execute(() -> {
            try {
                final byte[] data;
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                // The disk file name is the SHA-256 of the URL in hex, with leading zeros dropped
                // by BigInteger.
                String name = new BigInteger(1, sha.digest(url.getBytes("UTF-8"))).toString(16);
                File file = new File(dir, name);
                if (file.isFile()) {
                    data = Catalog.bytes(new FileInputStream(file), 5000000);
                } else {
                    data = Catalog.fetch(url);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    file.delete();
                    return;
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                int sample = 1;
                while (bounds.outWidth / sample > width * 1.7 || bounds.outHeight / sample > 1300) sample *= 2;
                decode.inSampleSize = sample;
                decode.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                if (bitmap == null) return;
                memory.put(key, bitmap);
                if (!file.exists()) {
                    // Writing to a temp file and then renaming it means a half-written file never
                    // appears under the final name; a failed write only skips the disk copy.
                    try {
                        File temp = File.createTempFile("img", "part", dir);
                        try (FileOutputStream out = new FileOutputStream(temp)) {
                            out.write(data);
                        }
                        temp.renameTo(file);
                    } catch (Exception ignored) {}
                }
                view.post(() -> {
                    if (url.equals(view.getTag()) && !pool.isShutdown()) {
                        view.setImageBitmap(bitmap);
                        view.setAlpha(0f);
                        view.animate().alpha(1f).setDuration(300).start();
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    void close() {
        pool.shutdownNow();
        memory.evictAll();
    }
}
