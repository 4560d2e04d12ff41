package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.SwapType;

/**
 * Base for swap storage. dispose() drops the buffer and recycler, after which their getters return
 * null.
 */
public abstract class SwapStore implements Releasable {
	FixedStream buffer;

	public SwapStore(DatabaseConfig config, IBoxRecycler recycler) {
		this.buffer = BufferFactory.newMarked(config.SwapFileBuffer);
		this.recycler = recycler;
	}

	protected FixedStream getBuffer() {
		return this.buffer;
	}

	IBoxRecycler recycler;

	protected IBoxRecycler getRecycler() {
		return this.recycler;
	}

	public abstract void apply(ReplicationPacket packet);

	public abstract boolean suitable(PageAddress key);

	public abstract boolean isEmpty();

	public abstract ByteBucket[] getReadStreams();

	/**
	 * getReadStreams() must return at least one stream; an empty array makes this throw.
	 */
	public ByteBucket first() {
		return this.getReadStreams()[0];
	}

	public static SwapStore create(DatabaseConfig config, String name,
			IBoxRecycler recycler) {
		// SwapType.Last selects SwapFile; any other type selects StreamFile.
		return config.GetSwapType() == SwapType.Last ? new SwapFile(name,
				config, recycler) : new StreamFile(name, config, recycler);
	}

	@Override
	public void dispose() {
		this.buffer = null;
		this.recycler = null;
	}
}
