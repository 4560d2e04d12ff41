/*
 * Keeps a page of up to 600 rows in memory and moves it to and from a byte layout of key, slot
 * list and one fixed-size record per slot number. Rows never move between slot numbers; ordering
 * lives only in the slot list, which SlotIndex reads, searches and edits by 1-based position.
 * Edits record the lowest changed list position in dirtyFrom and the touched slot numbers in
 * flags, so load writes just those bytes and skips the rest. The expected order is construct or
 * onNotice, then load, then cloneIfShared before further edits.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;

/**
 * A page of up to SLOTS_PER_PAGE rows. slots[1..count] lists slot numbers in index order, and slot
 * number n keeps its row at values[n-1] and children[n-1]. While loaded is true every edit fails,
 * so call cloneIfShared first.
 */
public final class DataPage<T> implements Locatable, Equatable<DataPage<T>>, Listener, ValueLoader
{

    /**
     * Pages match when they are the same object or their keys match. A null page matches only
     * null.
     */
    public static <T> boolean sameKey(DataPage<T> a, DataPage<T> b)
    {
        if (a == b)
        {
            return true;
        }
        if (a == null || b == null)
        {
            return false;
        }
        return a.key.matches(b.key);
    }

    @SuppressWarnings({ "unchecked" })
	@Override
    public boolean matches(DataPage<T> value)
    {
        return sameKey(this, value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return Errors.failEmpty();
    }

    @Override
    public int hashCode()
    {
        return Errors.failEmpty();
    }

    private static final short SLOTS_PER_PAGE = 600;

    /**
     * Bytes in one page: colCount bytes per slot, the slot list, an 8-byte child id per slot and a
     * 12-byte key. With 3 columns: 1800 + 1202 + 4800 + 12 = 7814. Fails if the schema has no
     * columns.
     */
    public static <T> int pageSize(Schema<T> schema)
    {
        int valCount = schema.size();

        if (valCount <= 0)
        {
            Errors.failEmpty();
        }

        return valCount * SLOTS_PER_PAGE
                // slots, total: 2+600*2
                + (2 + SLOTS_PER_PAGE * 2)

                // children, total: 600*8
                + SLOTS_PER_PAGE * 8

                // key
                + PageAddress.SIZE_BYTES;
    }

    /**
     * Set by onNotice and load; SlotIndex edits, takeFree and returnFree check it, and
     * cloneIfShared clears it.
     */
    public boolean loaded;

    /**
     * Index 0 is unused, positions 1..count hold slot numbers and slots[count+1] stays 0, which is
     * why the array has 600 + 2 entries.
     */
    private short[] slots;
    private short count;
    /**
     * Lowest 0-based slot-list position changed since the last write, or -1 when the list is
     * unchanged; a new page starts at 0 so its whole list gets written.
     */
    private short dirtyFrom;
    /**
     * Free slot numbers, built on first need by freeList and null until then.
     */
    private ObjectList<Short> freeSlots;
    private Schema<T> schema;
    private PageAddress key;
    private T[] values;
    private long[] children;

    public SlotIndex<T> index;
    /**
     * Slots whose value or child id load must write. It is null after load or onNotice until
     * cloneIfShared.
     */
    private SafeMap<Short, SlotFlags> flags;
    /**
     * True only for a page from the public constructor that has not been written yet; load then
     * writes the key instead of skipping it.
     */
    private boolean fresh;

    /**
     * saved marks a slot's value and changed marks its child id for writing. A false flag makes
     * load skip those bytes.
     */
    static final class SlotFlags
    {
        public final boolean saved;
        public final boolean changed;

        public final static SlotFlags allSet()
        {
            return of(true, true);
        }

        private SlotFlags(boolean saved, boolean changed)
        {
            this.saved = saved;
            this.changed = changed;
        }

        public static SlotFlags of(boolean saved, boolean changed)
        {
            return new SlotFlags(saved, changed);
        }
    }

    /**
     * Copy made by cloneIfShared: the arrays are cloned, so edits to the copy leave the source's
     * slot list and child ids alone, while row objects, schema and key are shared. The source must
     * be neither fresh nor dirty, that is, already read or written; the copy starts with an empty
     * flags map.
     */
    private DataPage(DataPage<T> p)
    {
        this.loaded = false;

        slots = p.slots.clone();
        count = p.count;
        dirtyFrom = p.dirtyFrom;
        if (p.freeSlots != null)
        {
            freeSlots = new ObjectList<Short>(p.freeSlots);
        }
        schema = p.schema;
        key = p.key;

        values = p.values.clone();
        children = p.children.clone();
        // The index must point at the copy, not at p, or edits through it would reach the source
        // page.
        index = new SlotIndex<T>(this);
        flags = new SafeMap<Short, SlotFlags>();

        if (key.start == 0 || key.length == 0)
        {
            Errors.failEmpty();
        }
        if (p.fresh || p.dirtyFrom != -1)
        {
            Errors.failEmpty();
        }
    }

    /**
     * Builds an empty, fresh page. A key with a positive start must be at least pageSize bytes
     * long and any key with start 0 or more needs a nonzero length; a negative start passes both
     * checks.
     */
    public DataPage(Class<T> type, Schema<T> schema, PageAddress key)
    {
        if (key.start > 0 && pageSize(schema) > key.length)
        {
            Errors.failEmpty();
        }
        if (key.start >= 0 && key.length == 0)
        {
            Errors.failEmpty();
        }
        this.loaded = false;

        slots = new short[2 + SLOTS_PER_PAGE];
        count = 0;
        // 0 rather than -1, so the first load writes the slot list from its start.
        dirtyFrom = 0;
        freeSlots = null;
        this.schema = schema;
        this.key = key;

        // Array.newInstance creates an array whose runtime element type is the row class.
        values = (T[]) Array.newInstance(type, SLOTS_PER_PAGE);
        children = new long[SLOTS_PER_PAGE];

        index = new SlotIndex<T>(this);
        flags = new SafeMap<Short, SlotFlags>();
        fresh = true;
    }

    /**
     * Only valid on a loaded page, otherwise it goes to Errors.failEmpty. With usePageIfCan true
     * this page becomes editable again with an empty flags map, so the next load writes only later
     * changes; otherwise a copy is returned and this page stays loaded.
     */
    public final DataPage<T> cloneIfShared(boolean usePageIfCan)
    {
        DataPage<T> r = this;
        if (loaded)
        {
            if (usePageIfCan)
            {
                loaded = false;
                flags = new SafeMap<Short, SlotFlags>();
            }
            else
            {
                r = new DataPage<T>(this);
            }
        }
        else
        {
            r = Errors.failEmpty();
        }
        return r;
    }

    /**
     * Reads a stored page. Every listed slot is flagged saved and changed, so each listed row's
     * value and child id are read. Gaps between slot numbers are skipped at colCount + 8 bytes per
     * record.
     */
    @Override
    public void onNotice(DataBuffer data)
    {
        // key
        data.seek(0);
        // The key read here replaces the one given to the constructor and is checked by checkKey
        // at the end.
        key = data.readSegment();
        int offset = 1;
        // slots

        count = (short) data.readShorts(slots, offset);
        // The list just read matches the stored bytes, so no position is dirty.
        dirtyFrom = -1;
        // Skips the unused tail of the slot list, (600 - count) entries of 2 bytes, to reach the
        // first record.
        data.seek(data.position() + (SLOTS_PER_PAGE - count) * 2);

        var colCount = schema.size();
        if (colCount < 1 || count > SLOTS_PER_PAGE)
        {
            Errors.failEmpty();
        }
        {
            // init flags
            for (int hitSlot = 1; hitSlot <= count; hitSlot++)
            {
                // A slot number listed twice reaches putUnique's duplicate check.
                flags.putUnique(slots[hitSlot], SlotFlags.allSet());
            }
        }

        ObjectList<Short> hitslots = new ObjectList<Short>(flags.keys());
        // Records are stored in slot-number order, so visiting slots ascending lets every gap be
        // skipped forward.
        hitslots.sort();

        var lastHitSlot = 0;
        for (int hit = 0; hit < hitslots.size(); hit++)
        {
            short hitSlot = hitslots.get(hit);
            var slotFlags = flags.getRequired(hitSlot);
            // With colCount 3, slots 3 then 7 give skips of 2 and 3 records, 22 and 33 bytes; a
            // slot number of 0 makes skip -1.
            var skip = hitSlot - lastHitSlot - 1;
            if (skip < 0)
            {
                Errors.failEmpty();
            }
            data.seek(data.position() + skip * (colCount + 8));
            lastHitSlot = hitSlot;

            // The quota covers the record's colCount value bytes, and reserve runs whether or not
            // the value was read.
            var quota = new Quota.SpaceQuota(data, colCount);
            if (slotFlags.saved)
            {
                values[hitSlot - 1] = (T) schema.read(data);

            }
            quota.reserve();
            if (slotFlags.changed)
            {
                children[hitSlot - 1] = data.readLong();
            }
            else
            {
                data.seek(data.position() + 8);
            }

        }
        // Skips every record after the last listed slot, so the read ends past all 600 records.
        data.seek(data.position() + (colCount + 8) * (SLOTS_PER_PAGE - lastHitSlot));
        checkKey(key);
        this.loaded = true;
        // Flags are dropped here; cloneIfShared must supply a new map before any edit.
        this.flags = null;
        fresh = false;
    }

    /**
     * Requires a nonzero start and a length equal to pageSize rounded by PageTracker.alignTo32,
     * the same length Table.makeKey builds.
     */
    private void checkKey(PageAddress tkey)
    {
        if (tkey.start == 0 || tkey.length != PageTracker.alignTo32(pageSize(schema)))
        {
            Errors.failEmpty();
        }
    }

    @Override
    public void onReady()
    {
    }

    /**
     * slot is 1-based and is decremented to index values and children.
     */
    private void insert(short slot, T value, long child, short dirtyFrom)
    {
        // Both flags are set, so load writes this slot's value and child id.
        flags.put(slot, SlotFlags.allSet());

        slot--;
        values[slot] = value;
        children[slot] = child;

        // dirtyFrom here is the 0-based list position of the new entry; markDirty keeps the
        // smallest one seen.
        markDirty(dirtyFrom);
    }

    /**
     * Keeps the lowest position, with -1 meaning none yet: current 4 and index 2 gives 2, current
     * 1 and index 3 keeps 1.
     */
    private void markDirty(short index)
    {

        if (dirtyFrom == -1)
        {
            dirtyFrom = index;
        }
        else if (dirtyFrom > index)
        {
            dirtyFrom = index;
        }
    }

    /**
     * Keeps the slot's saved flag and marks only its child id for writing.
     */
    private void setSlotChild(short slot, long child)
    {
        var fv = flags.get(slot);
        if (fv == null)
        {
            fv = SlotFlags.of(false, false);
        }

        flags.put(slot, SlotFlags.of(fv.saved, true));
        children[slot - 1] = child;
    }

    @Override
    public DecodedRow load(CacheEntry entry, FixedStream output)
    {
        // A page already loaded goes to Errors.failEmpty; otherwise it is marked loaded before
        // writing, so further edits need cloneIfShared.
        if (!this.loaded)
        {
            this.loaded = true;

            var writer = new ChunkWriter(output);
            // A fresh page has no stored bytes yet, so its key must be written; a stored page
            // already holds it.
            if (fresh)
            {
                writer.stream.writeSegment(key);
            }
            else
            {
                writer.skipBytes(PageAddress.SIZE_BYTES);
            }

            // -1 means the slot list is unchanged, so its 1202 bytes are skipped.
            if (dirtyFrom == -1)
            {
                writer.skipBytes(SLOTS_PER_PAGE * 2 + 2);
            }
            else
            {
                writer.skipBytes(dirtyFrom * 2);
                // Writes slots[dirtyFrom+1 .. count+1]. insert and removeAt keep slots[count+1]
                // at 0. Skip, write and tail add up to 1202 bytes: with dirtyFrom 2 and count 5
                // that is 4 + 8 + 1190.
                writer.stream.writeShorts(slots, dirtyFrom + 1, count - dirtyFrom + 1);
                writer.skipBytes((SLOTS_PER_PAGE - count) * 2);
            }

            var colCount = schema.size();
            if (colCount < 1)
            {
                // must > 0
                Errors.failEmpty();
            }

            // Only slots touched since the last read or clone are in flags, so untouched records
            // are skipped below.
            ObjectList<Short> hitslots = new ObjectList<Short>(flags.keys());
            hitslots.sort();
            var lastHitSlot = 0;

            for (int hit = 0; hit < hitslots.size(); hit++)
            {
                short hitSlot = hitslots.get(hit);
                var slotFlags = flags.getRequired(hitSlot);
                // Same gap arithmetic as onNotice, so both walk the identical record layout.
                var skip = hitSlot - lastHitSlot - 1;
                if (skip < 0)
                {
                    Errors.failEmpty();
                }
                writer.skipBytes(skip * (colCount + 8));
                lastHitSlot = hitSlot;
                if (slotFlags.saved)
                {
                    var quota = new Quota.SpaceQuota(writer.stream, colCount);
                    schema.write(writer.stream, values[hitSlot - 1]);
                    // Skips what quota.remaining reports, so the record keeps its colCount-byte
                    // value area before the child id.
                    writer.skipBytes(quota.remaining());
                }
                else
                {
                    // Value unchanged: its colCount stored bytes are left as they are.
                    writer.skipBytes(colCount);
                }
                if (slotFlags.changed)
                {
                    writer.stream.writeLong(children[hitSlot - 1]);
                }
                else
                {
                    writer.skipBytes(8);
                }

            }
            // just skip
            writer.skipBytes((colCount + 8) * (SLOTS_PER_PAGE - lastHitSlot));

            checkKey(key);
            fresh = false;
            // Pending changes are written, so the page is clean and not fresh, which the private
            // copy constructor requires.
            dirtyFrom = -1;
            flags = null;
            return writer.build(key);
        }
        return Errors.failEmpty();
    }

    @Override
    public PageAddress toKey()
    {
        return key;
    }

    @Override
    public long pageId()
    {
        // The page id is the key's start position.
        return key.start;
    }

    @Override
    public String toString()
    {
        // Lists values in index order, e.g. three rows print as "[3] a,b,c," with a trailing
        // comma.
        var sb = new StringBuilder();
        var ic = this.index.size();
        sb.append("[").append(ic).append("] ");
        for (int i = 1; i <= ic; i++)
        {
            sb.append(this.index.valueAt(i)).append(',');
        }
        return sb.toString();
    }

    /**
     * 1-based view over the page's slot list: position i maps to slots[i], which names the row in
     * values and children. It keeps no state of its own, so each call reads the page's current
     * count and arrays.
     */
    public static final class SlotIndex<T>
    {
        public static final short CAPACITY = SLOTS_PER_PAGE;

        final DataPage<T> page;

        public SlotIndex(DataPage<T> page)
        {
            this.page = page;
        }

        /**
         * Returns the 1-based position of a match, or the complement of where value would be
         * inserted; rows must ascend under comparer. The last and first rows are tested first,
         * then positions 2..size-1 are searched. With rows 10, 20, 30: 35 gives ~4, 5 gives -2
         * (~1), and 25 narrows to position 2, moves left to 3 and gives ~3. An empty page goes to
         * Errors.failEmpty.
         */
        public int search(T value, AbstractComparer<T> comparer)
        {
            var size = size();
            if (size == 0)
            {
                Errors.failEmpty();
            }
            {
                var cmp = comparer.compare(valueAt(size), value);
                if (cmp == 0)
                {
                    return size;
                }
                else if (cmp < 0)
                {
                    return ~(size + 1);
                }
                else if (size == 1)
                {
                    return -2;// left-illegal
                }
                {
                    cmp = comparer.compare(valueAt(1), value);
                    if (cmp == 0)
                    {
                        return 1;
                    }
                    if (cmp > 0)
                    {
                        return -2;// left-illegal
                    }
                }
            }
            return binarySearch(value, comparer, 2, size - 1, true);
        }

        /**
         * Halving search over positions left..right; on a miss left ends one past the last smaller
         * row, so ~left is the insertion point.
         */
        private int binarySearch(T value, AbstractComparer<T> comparer, int left, int right, boolean leftIllegal)
        {
            int mid;
            while (left <= right)
            {
                // Taking the midpoint from the distance avoids int overflow of left + right.
                mid = ((right - left) >> 1) + left;

                int cmp = comparer.compare(valueAt(mid), value);
                if (cmp == 0)
                {
                    return mid;
                }
                if (cmp < 0)
                {
                    left = mid + 1;
                }
                else
                {
                    right = mid - 1;
                }
            }
            return leftIllegal ? ~left : ~right;
        }

        /**
         * count is checked to lie in 0..600 on every read.
         */
        public short size()
        {
            var c = page.count;
            if (c < 0 || c > SLOTS_PER_PAGE)
            {
                Errors.failEmpty();
            }
            return c;
        }

        /**
         * Maps the 1-based position to a slot number, then to the 0-based array index.
         */
        public long childAt(int index)
        {
            int slot = slotAt(index) - 1;
            return page.children[slot];
        }

        public T valueAt(int index)
        {
            int slot = slotAt(index) - 1;
            return page.values[slot];

        }

        /**
         * A nonzero child id may only replace child id 0, while setting 0 is always allowed. The
         * index must be 1..size and the page editable.
         */
        public void setChild(int index, long child)
        {
            {
                if (page.loaded)
                {
                    Errors.failEmpty();
                }
                if (index <= 0 || index > this.size())
                {
                    Errors.failEmpty();
                }
            }

            {
                if (child != 0 && childAt(index) != 0)
                {
                    Errors.failEmpty();
                }
            }
            // The slot list does not change, so dirtyFrom stays as it is; only this slot's child
            // flag is set.
            short pos = slotAt(index);
            this.page.setSlotChild(pos, child);
        }

        /**
         * Inserts at 1-based position index, which may be 1..size+1, shifting later positions up
         * by one; the page must be editable and not full. The result is always true.
         */
        public boolean insert(int index, T value, long child)
        {
            int s;
            {
                if (page.loaded)
                {
                    Errors.failEmpty();
                }
                if (index <= 0 || index > SLOTS_PER_PAGE)
                {
                    Errors.failEmpty();
                }
                s = this.size();
                if (s == CAPACITY)
                {
                    Errors.failEmpty();
                }
                if (index > s + 1)
                {
                    Errors.failEmpty();
                }
            }
            short[] slots = this.page.slots;
            // takeFree has already raised count to s + 1 here.
            short pos = takeFree();
            // s is the size before the slot was taken
            slots[2 + s] = 0;
            // With s 3 and index 2: slots[4] gets slots[3], slots[3] gets slots[2], then slots[2]
            // gets the new slot number.
            for (int i = s; i >= index; i--)
            {
                slots[i + 1] = slots[i];
            }
            slots[index] = pos;
            // index - 1 is the first 0-based list position whose entry changed.
            page.insert(pos, value, child, (short) (index - 1));
            return true;
        }

        /**
         * Removes position index, 1..size, by shifting later entries down; values and children are
         * not touched. The result is always true.
         */
        public boolean removeAt(int index)
        {
            {
                if (this.page.loaded)
                {
                    Errors.failEmpty();
                }
            }
            short count = this.size();
            {
                if (index <= 0 || index > count)
                {
                    Errors.failEmpty();
                }
            }

            short[] slots = page.slots;
            short slot = slots[index];
            // returnFree runs before the shift: if freeList is built here it still sees this slot
            // as used, then returnFree adds it once and lowers count.
            returnFree(slot);

            // Runs to the old count, so slots[old count] receives the 0 from slots[old count + 1],
            // keeping the entry after the new last one at 0.
            for (int i = index; i <= count; i++)
            {
                slots[i] = slots[i + 1];
            }
            page.markDirty((short) (index - 1));
            return true;
        }

        /**
         * Built on first use from slot numbers 1..600 missing from the current list, in ascending
         * order, so the first insert into a new page gets slot 600.
         */
        private ObjectList<Short> freeList()
        {
            {
                if (page.freeSlots == null)
                {
                    var freeSlots = new ObjectList<Short>(SLOTS_PER_PAGE);
                    page.freeSlots = freeSlots;
                    boolean[] inUse = new boolean[SLOTS_PER_PAGE + 1];
                    short[] slots = page.slots;
                    short c = this.size();
                    for (int i = 1; i <= c; i++)
                    {
                        inUse[slots[i]] = true;
                    }
                    for (int i = 1; i < inUse.length; i++)
                    {
                        if (!inUse[i])
                        {
                            freeSlots.add((short) i);
                        }
                    }
                }
                return page.freeSlots;
            }

        }

        private short takeFree()
        {
            {
                if (page.loaded)
                {
                    Errors.failEmpty();
                }
                if (this.size() == CAPACITY)
                {
                    Errors.failEmpty();
                }
            }
            ObjectList<Short> freeSlots = freeList();
            int last = freeSlots.size();
            // Takes from the end, so a number just given back by returnFree is the next one
            // reused.
            short pos = freeSlots.get(last - 1);
            freeSlots.removeAt(last - 1);
            // count grows here, before insert shifts the list.
            page.count++;
            return pos;
        }

        private void returnFree(short slot)
        {
            {
                if (page.loaded)
                {
                    Errors.failEmpty();
                }
            }
            ObjectList<Short> freeSlots = freeList();
            {
                if (slot <= 0 || slot > SLOTS_PER_PAGE)
                {
                    Errors.failEmpty();
                }
            }
            freeSlots.add(slot);
            page.count--;
        }

        /**
         * Valid positions are 1..size, so slots[0] is never returned.
         */
        public short slotAt(int index)
        {
            if (index <= 0 || index > this.size())
            {
                Errors.failEmpty();
            }
            return this.page.slots[index];
        }
    }

}
