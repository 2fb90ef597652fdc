/*
 * Stand-in for weibo4andriod.IDs (Sina Weibo SDK): one page of friend ids.
 */
package weibo4andriod;

public class IDs {

	private final long[] ids;
	private final long nextCursor;

	IDs(long[] ids, long nextCursor) {
		this.ids = ids;
		this.nextCursor = nextCursor;
	}

	public long[] getIDs() {
		return ids;
	}

	/** 0 on the last page. */
	public long getNextCursor() {
		return nextCursor;
	}
}
