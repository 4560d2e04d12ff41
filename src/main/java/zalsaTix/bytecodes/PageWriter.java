/*
 * Writes a batch of cached pages to an IBStream. writeAll decodes each entry, sorts the batch by
 * start address, grows the stream once for the page with the highest start, writes each page
 * between BeginWrite and EndWrite through writeAt, and then flushes. With a partition stream,
 * suitable asks it whether a range fits; otherwise every range is accepted. length is the stream
 * size as this writer knows it.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.IPartitionStream;

import java.util.Map;

/**
 * Writes cached pages to the underlying stream in address order
 * and grows the stream length when needed.
 * Use Stream.Flush() to make sure it written.
 */
public final class PageWriter implements Versioned, Releasable {
    /**
     * Orders by start only, so pages are written in ascending file position.
     */
    private static AbstractComparer<KeyValue<PageAddress, DecodedRow>> KEY_ORDER = new AbstractComparer<KeyValue<PageAddress, DecodedRow>>() {
        @Override
        public int compare(KeyValue<PageAddress, DecodedRow> x,
                KeyValue<PageAddress, DecodedRow> y) {
            return AbstractComparer.compareLong(x.key().start, y.key().start);
        }
    };

    IBStream stream;
    final int growBy;
    long length;
    final boolean partitioned;
    IPartitionStream partition;

    public PageWriter(IBStream stream, int growBy) {
        this.stream = stream;
        this.growBy = growBy;
        // The stream length is read once here; growth after that is tracked in this field rather
        // than read again.
        this.length = stream.Length();
        this.partitioned = this.stream instanceof IPartitionStream;
        if (this.partitioned) {
            this.partition = (IPartitionStream) stream;
        }
    }

    public boolean suitable(PageAddress addr) {
        return this.partitioned ? partition.Suitable(addr.start, addr.length)
                : true;
    }

    public IBStream getStream() {
        return this.stream;
    }

    @Override
    public void dispose() {
        this.stream = Disposer.dispose(this.stream);
    }

    // Grows the stream by growBy once offset reaches its known length
    private void ensureLength(long offset) {
        // Grows to offset + growBy; e.g. length 4096, growBy 1024 and offset 5000 give 6024. An
        // offset equal to the length also grows the stream, and a growBy of 0 or less never
        // extends it.
        if (offset >= this.length && this.growBy > 0) {
            this.length = this.growBy + offset;
            this.stream.SetLength(this.length);
        }
    }

    public void writeAll(SafeMap<PageAddress, CacheEntry> pages) {
        int count = pages.size();
        if (count <= 0) {
            return;
        }
        // The list holds each decoded row while the cache entry is told to clear its decoded
        // state.
        ObjectList<KeyValue<PageAddress, DecodedRow>> data = new ObjectList<KeyValue<PageAddress, DecodedRow>>(count);
        for (Map.Entry<PageAddress, CacheEntry> entry : pages) {
            data.add(new KeyValue<PageAddress, DecodedRow>(entry
                    .getKey(), entry.getValue().decode(null)));
            entry.getValue().clearDecoded();
        }
        data.sort(KEY_ORDER);
        // After sorting, the last item has the highest start, and its end is the offset passed to
        // ensureLength.
        PageAddress last = data.get(data.size() - 1).key();
        ensureLength(last.start + last.length);
        for (KeyValue<PageAddress, DecodedRow> item : data) {
            this.stream.BeginWrite(item.key().start, item
                    .key().length);
            // The row writes back through this writer's writeAt method.
            item.value().writeTo(this);
            this.stream.EndWrite();
        }
        this.stream.Flush();
    }

    @Override
    public void writeAt(long pos, byte[] data, int offset, int length) {
        this.stream.Write(pos, data, offset, length);
    }
}
