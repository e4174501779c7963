/*
 * Immutable value for one row of the history log, filled once through the constructor.
 */
package historylist;

/**
 * One row of the history log: the entry's id, its reservation start (-1 for a task entry), its
 * completion time, title, a second line and the shortened closing comment.
 */
public class HistoryItem
{
    public final long id;
    /**
     * Boxed so it may be null; HistoryAdapter treats null like -1 and dates the row by completeTs
     * instead.
     */
    public final Long fromTs;
    public final Long completeTs;
    public final String title;
    public final String second;
    public final String comment;

    public HistoryItem(long id, Long fromTs, Long completeTs, String title, String second, String comment)
        {
        this.id = id;
        this.fromTs = fromTs;
        this.completeTs = completeTs;
        this.title = title;
        this.second = second;
        this.comment = comment;
        }
}
