/*
 * Stand-in for AppFlood's image request: fetches the address on a worker thread and answers the
 * listener on the main thread. AppFlood's servers can't be reached here, so requests for their
 * images fail with status -1.
 */
package com.appflood.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.appflood.promo.CrossPromoter;

import java.io.InputStream;
import java.net.URL;

public final class ImageRequest {
    public interface ImageRequestListener {
        void onFailure(int statusCode);

        void onSuccess(ImageRequest request);
    }

    public ImageRequestListener listener;

    private final String url;
    private final RequestQueue queue;
    private final boolean isImage;
    private Bitmap bitmap;

    public ImageRequest(String url) {
        this(url, null, null, true);
    }

    public ImageRequest(String url, CrossPromoter promoter, RequestQueue queue, boolean isImage) {
        this.url = url;
        this.queue = queue;
        this.isImage = isImage;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void execute() {
        if (queue != null) {
            queue.add(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = isImage ? BitmapFactory.decodeStream(in) : null;
                    ok = !isImage || bitmap != null;
                } catch (Exception e) {
                    ok = false;
                }
                final boolean succeeded = ok;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if ((queue != null && !queue.remove(ImageRequest.this)) || listener == null) {
                            return;
                        }
                        if (succeeded) {
                            listener.onSuccess(ImageRequest.this);
                        } else {
                            listener.onFailure(-1);
                        }
                    }
                });
            }
        }).start();
    }

    public void loadInto(final ImageView view, boolean fit, boolean cache) {
        listener = new ImageRequestListener() {
            @Override
            public void onFailure(int statusCode) {
            }

            @Override
            public void onSuccess(ImageRequest request) {
                view.setImageBitmap(request.getBitmap());
            }
        };
        execute();
    }
}
