/*
 * Holds one unchanging entry of the common data index and writes it back as a comma-separated
 * line.
 */
package net.dalrivik.portal.model;

/**
 * One line of the common data index, "version,name,size,crcHex".
 */
public class CommonMetaData {
    final int version;
    final String name;
    final int size;
    /**
     * Kept as a signed int, so a CRC32 above 0x7FFFFFFF is negative here.
     */
    final int crc;

    public CommonMetaData(int version, String name, int size, int crc) {
        this.version = version;
        this.name = name;
        this.size = size;
        this.crc = crc;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public int getCrc() {
        return crc;
    }

    /** The form CommonDataManager.parseMetaData reads back. */
    public String toDataString() {
        // Integer.toHexString prints the unsigned bits in lowercase without leading zeros: version
        // 3, name "a.dat", size 1024, crc 255 give "3,a.dat,1024,ff".
        return version + "," + name + "," + size + "," + Integer.toHexString(crc);
    }
}
