/*
 * Plain mutable holder for one media item's identifiers, paths and flags, with a getter and setter
 * for each field.
 */
package com.brivazo.common.entities;

public class MediaInfo
{
    public MediaInfo()
    {
    }

    /**
     * Null until assigned, so callers must handle a missing id.
     */
    private Long id = null;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    private String localPath = null;

    public String getLocalPath()
    {
        return localPath;
    }

    public void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    private String internalPath = null;

    public String getInternalPath()
    {
        return internalPath;
    }

    public void setInternalPath(String internalPath)
    {
        this.internalPath = internalPath;
    }

    private String uuid = null;

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Bit field whose default of 0 means no flag is set. Its bit meanings are defined by the
     * callers.
     */
    private int flags = 0;

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }
}
