package epic.mychart.android.library.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Represents a collection of Slot items on a given day
 */
public class SlotDate
{
    /*
     * The date the Slot Items occur on
     */
    private Date date;
    /*
     * An ArrayList of the Slot Items on this Date
     */
    private final ArrayList<Slot> items;
    /*
     * The Status of the Slots on this date
     */
    private SlotStatus status;

    /**
     * Creates a new SlotDate object on the given date.
     * @param day The Date
     */
    public SlotDate(Date day)
    {
        date = day;
        // Stays Unknown until setItems or setStatus is called.
        status = SlotStatus.Unknown;
        items = new ArrayList<Slot>();
    }

    public enum SlotStatus
    {
        /**
         * Schedulable slots on this date
         */
        Available,
        /**
         * No schedulable slots on this date
         */
        Unavailable,
        /**
         * Loading status on the actual slots
         */
        Loading,
        /**
         * Status is unknown
         */
        Unknown
    }

    public void setStatus(SlotStatus status)
    {
        this.status = status;
    }

    public SlotStatus getStatus()
    {
        return status;
    }

    public Date getDate()
    {
        return date;
    }

    /**
     * Copies into the owned list, replacing earlier items. A null collection throws
     * NullPointerException from addAll.
     */
    public void setItems(Collection<Slot> items)
    {
        this.items.clear();
        this.items.addAll(items);

        // Status follows the contents: an empty collection gives Unavailable, and any item gives
        // Available.
        if (this.items.isEmpty())
            this.setStatus(SlotStatus.Unavailable);
        else
            this.setStatus(SlotStatus.Available);
    }

    /**
     * Returns the live list. Changing it directly does not update status.
     */
    public ArrayList<Slot> getItems()
    {
        return items;
    }
}
