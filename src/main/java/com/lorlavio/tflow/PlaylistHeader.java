/*
 * Copies, writes and reads each String field of this class by reflection, so a String field added
 * here is carried by all three methods without further code. FIELDS comes from getDeclaredFields
 * of PlaylistHeader itself, so fields declared in subclasses such as Playlist are not included.
 */
package com.lorlavio.tflow;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * The descriptive fields a playlist carries from its builder, through expansion (the managers copy
 * them from the old playlist) and through its saved file.
 */
class PlaylistHeader
{
    public String name, title, description, category, author, creator, type, language, version;
    public String source, link, image, imageUrl, imageName, artwork, info, annotation;
    public String options, extras, mode, delay, repeatCount, shuffled, position, nextItemId,
            currentItem, timestamp;

    /**
     * The array also lists FIELDS itself; the String type check in each method skips it.
     */
    private static final Field[] FIELDS = PlaylistHeader.class.getDeclaredFields();

    void copyHeaderTo(PlaylistHeader to)
    {
        try
        {
            for (Field f : FIELDS)
                if (f.getType() == String.class)
                    f.set(to, f.get(this));
        }
        catch (IllegalAccessException e)
        {
            // The fields are public, so an access failure is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    void writeHeader(JSONObject json) throws JSONException
    {
        try
        {
            // Null fields are left out of the JSON, and readHeader's optString with a null
            // fallback turns a missing key back into null.
            for (Field f : FIELDS)
                if (f.getType() == String.class && f.get(this) != null)
                    json.put(f.getName(), f.get(this));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void readHeader(JSONObject json)
    {
        try
        {
            for (Field f : FIELDS)
                if (f.getType() == String.class)
                    f.set(this, json.optString(f.getName(), null));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
