package expo.modules.jingweiavatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AvatarImage {
  private static final int MAX_SIDE = 512;
  private static final int JPEG_QUALITY = 85;

  private AvatarImage() {}

  public static String encode(InputStream stream) throws IOException {
    ByteArrayOutputStream picked = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int read; (read = stream.read(buffer)) != -1; ) picked.write(buffer, 0, read);
    byte[] bytes = picked.toByteArray();
    // The bounds are read first, so the image is decoded sampled down by a power of two to no less
    // than MAX_SIDE on its longer side.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Not an image");
    int longer = Math.max(options.outWidth, options.outHeight);
    options.inSampleSize = 1;
    while (longer / (options.inSampleSize * 2) >= MAX_SIDE) options.inSampleSize *= 2;
    options.inJustDecodeBounds = false;
    Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (decoded == null) throw new IOException("Image could not be decoded");
    Bitmap scaled = decoded;
    try {
      int width = decoded.getWidth();
      int height = decoded.getHeight();
      float scale = MAX_SIDE / (float) Math.max(width, height);
      if (scale < 1) {
        scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(width * scale)),
            Math.max(1, Math.round(height * scale)), true);
      }
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg)) {
        throw new IOException("Image could not be compressed");
      }
      return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    } finally {
      if (scaled != decoded) scaled.recycle();
      decoded.recycle();
    }
  }
}
