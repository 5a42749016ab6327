/*
 * Ordered list of multipart parts; MultipartRequest writes them in iteration order and sums their
 * lengths for Content-Length.
 */
package se.evrivik.lib.common.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultipartBody implements Iterable<Part> {

    private final List<Part> parts;

    public MultipartBody() {
        parts = new ArrayList<Part>();
    }

    public void addPart(Part p) {
        this.parts.add(p);
    }

    @Override
    public Iterator<Part> iterator() {
        return this.parts.iterator();
    }

    public int size() {
        return this.parts.size();
    }

    public long getContentLength() {
        long total = 0l;
        for (Part p : parts)
            total += p.getContentLength();
        return total;
    }

    /**
     * Copies only the list, so both bodies share the same Part objects.
     */
    public MultipartBody(MultipartBody copyFrom) {
        this.parts = new ArrayList<Part>();
        this.parts.addAll(copyFrom.parts);
    }
}
