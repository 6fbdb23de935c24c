/* Stand-in for AppFlood's queue of running requests; clear cancels them. */
package com.appflood.net;

import java.util.ArrayList;
import java.util.List;

public final class RequestQueue {
    private final List<ImageRequest> requests = new ArrayList<>();

    synchronized void add(ImageRequest request) {
        requests.add(request);
    }

    synchronized boolean remove(ImageRequest request) {
        return requests.remove(request);
    }

    public synchronized void clear() {
        requests.clear();
    }
}
