/*
 * Stateless singleton that writes a Bitmap to a stream as PNG and reads one back, through the a
 * and b methods of bi. Decoding runs inside ad.a with a bg callback, and an OutOfMemoryError
 * becomes a null result.
 */
package com.tapjoy.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;

public final class BitmapSerializer implements bi {

    public static final BitmapSerializer INSTANCE = new BitmapSerializer();

    private BitmapSerializer() {
    }

    @Override
    public final void a(OutputStream out, Object v) {
        // PNG is lossless, so quality 100 has no effect; a false return from compress becomes an
        // unchecked exception.
        if (!((Bitmap) v).compress(Bitmap.CompressFormat.PNG, 100, out)) {
            throw new RuntimeException();
        }
    }

    @Override
    public final Object b(final InputStream in) {
        return decode(in);
    }

    public final Bitmap decode(final InputStream in) {
        try {
            return (Bitmap) ad.a(new bg() {
                @Override
                public final Object call() {
                    // A stream that is already a bh is decoded as is; any other is wrapped first,
                    // so it is never wrapped twice.
                    if (in instanceof bh) {
                        return BitmapFactory.decodeStream(in);
                    } else {
                        return BitmapFactory.decodeStream(new bh(in));
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            // Not enough memory to decode the image, so treat it as null.
            return null;
        }
    }

}
