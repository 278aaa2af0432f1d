/*
 * transform copies the source into a mutable ARGB_8888 bitmap and blurs that copy in place through
 * a RenderScript context made and destroyed within the call. It then recycles the source and
 * returns the copy. key encodes the radius, so Picasso caches each radius apart.
 */
package com.torvodor.reader.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the image with a Gaussian blur of the given radius in pixels
 * (1 to 25, the range RenderScript's blur accepts).
 */
public class BlurTransformation implements Transformation {

    private final Context mContext;
    private final int mRadius;

    public BlurTransformation(Context context, int radius) {
        mContext = context.getApplicationContext();
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // ScriptIntrinsicBlur with U8_4 needs 4 bytes per pixel, and the result is copied back
        // into this bitmap, so it must be ARGB_8888 and mutable.
        Bitmap blurred = source.copy(Bitmap.Config.ARGB_8888, true);

        RenderScript rs = RenderScript.create(mContext);
        try {
            Allocation input = Allocation.createFromBitmap(rs, blurred);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(mRadius);
            script.setInput(input);
            script.forEach(output);
            output.copyTo(blurred);
        } finally {
            rs.destroy();
        }

        // Picasso expects the input to be recycled whenever a different bitmap is returned.
        source.recycle();
        return blurred;
    }

    @Override
    public String key() {
        // e.g. radius 10 gives "blur(10)", keeping it apart from other radii in the cache.
        return "blur(" + mRadius + ")";
    }
}
