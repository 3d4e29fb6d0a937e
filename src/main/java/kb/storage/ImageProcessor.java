/*
 * Overlays text labels described by a JSON array onto a bitmap, each item giving one string with
 * its size, colour and position.
 */
package kb.storage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageProcessor {

    // Draws each {"text", "x", "y", "size", "color"} item onto a mutable copy of the bitmap.
    // Returns the bitmap itself when there is nothing to draw.
    public static Bitmap applyModelParam(Bitmap bitmap, JSONArray modelParam) {
        if (modelParam.length() == 0) {
            return bitmap;
        }
        // The copy is a mutable ARGB_8888 bitmap, so a Canvas can draw on it even when the input
        // is immutable, and the input stays unchanged.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < modelParam.length(); i++) {
            JSONObject item = modelParam.optJSONObject(i);
            // Items that are not objects are skipped instead of stopping the whole draw.
            if (item == null) {
                continue;
            }
            // Missing fields default to size 12, black and the point (0,0). y is the text
            // baseline, so a label at y 0 lies mostly above the image.
            paint.setTextSize((float) item.optDouble("size", 12));
            // A colour string that Color.parseColor cannot read throws IllegalArgumentException
            // out of this method.
            paint.setColor(Color.parseColor(item.optString("color", "#000000")));
            canvas.drawText(item.optString("text"), (float) item.optDouble("x", 0),
                    (float) item.optDouble("y", 0), paint);
        }
        return result;
    }
}
