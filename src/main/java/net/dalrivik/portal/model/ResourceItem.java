package net.dalrivik.portal.model;

/**
 * One split part of an app's resource: a row of the index (and meta file) and of the Resource
 * table. fileName is the part zip, filePath the joined file it belongs to, splitIndex its place
 * (0 = first), crc the zip's CRC32, slack the resource version, size the joined file's bytes and
 * gpCrc the joined file's CRC32 (-1 = no check).
 */
public class ResourceItem {
    final String appId;
    final String fileName;
    final String filePath;
    final int splitIndex;
    final long timestamp;
    final int crc;
    final float slack;
    final long size;
    final int gpCrc;
    boolean completed;

    public ResourceItem(String appId, String fileName, String filePath, int splitIndex, long timestamp,
                        int crc, float slack, long size, int gpCrc) {
        this(appId, fileName, filePath, splitIndex, timestamp, crc, slack, size, gpCrc, false);
    }

    public ResourceItem(String appId, String fileName, String filePath, int splitIndex, long timestamp,
                        int crc, float slack, long size, int gpCrc, boolean completed) {
        this.appId = appId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.splitIndex = splitIndex;
        this.timestamp = timestamp;
        this.crc = crc;
        this.slack = slack;
        this.size = size;
        this.gpCrc = gpCrc;
        this.completed = completed;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getSplitIndex() {
        return splitIndex;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** CRC32 the joined file must have, -1 for none. */
    public int getCheckCrc() {
        return gpCrc;
    }

    /** Extra space kept free while downloading. */
    public float getBufferSize() {
        return slack;
    }

    /** Resource version; -1 means the resource cannot be updated in place. */
    public float getUpdateVersion() {
        return slack;
    }

    public long getSize() {
        return size;
    }
}
