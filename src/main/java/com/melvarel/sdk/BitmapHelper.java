/*
 * Converts between Bitmap objects and byte arrays, encoding as JPEG at full quality and decoding
 * through New Relic's instrumented BitmapFactory wrapper. Null input gives null output in both
 * directions.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;

@Instrumented
class BitmapHelper {
    ByteArrayOutputStream createOutputStream() {
        return new ByteArrayOutputStream();
    }

    byte[] compressToJpeg(Bitmap bmp) {
        if (bmp != null) {
            ByteArrayOutputStream bos = createOutputStream();
            // Quality 100 is the highest JPEG setting, trading size for image fidelity.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            return bos.toByteArray();
        }

        return null;
    }

    Bitmap decodeBitmap(byte[] bytesArray) {
        // Null or empty arrays return null without calling the decoder. The decoder itself also
        // returns null for bytes that are not an image.
        if (bytesArray != null && bytesArray.length > 0) {
            return BitmapFactoryInstrumentation.decodeByteArray(bytesArray, 0, bytesArray.length);
        }

        return null;
    }
}
