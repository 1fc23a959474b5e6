package net.dalrivik.portal.model;

/**
 * A sound file to fetch from SOUND_DOWNLOAD_URL and its expected size in bytes.
 */
public class SoundFile {
    private final String fileName;
    private final int fileSize;

    public SoundFile(String fileName, int fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }
}
