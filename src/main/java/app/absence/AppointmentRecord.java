/*
 * Immutable holder pairing a row id with its column values, built by the list queries of the DAOs;
 * the ContentValues object is stored and returned as is, not copied.
 */
package app.absence;

import android.content.ContentValues;

/**
 * One table row: its id and its column values.
 */
public class AppointmentRecord
{
    private final Long id;
    private final ContentValues values;

    public AppointmentRecord(Long id, ContentValues values)
        {
        this.id = id;
        this.values = values;
        }

    public Long getId()
        {
        return id;
        }

    public ContentValues getValues()
        {
        return values;
        }
}
