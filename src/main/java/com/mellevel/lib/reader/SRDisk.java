/*
 * Holds one file system's mount path with its total, used and free sizes and its block size, all
 * kept as doubles. Each numeric field has two setters: one stores a number as given, the other
 * parses raw text. For size, used and free the text goes through SRVolumeUtil.convert2K, so a
 * suffixed value such as "1.5G" is stored in K units.
 */
package com.mellevel.lib.reader;

public class SRDisk {

    private String fileSystem;

    public String getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(String fileSystem) {
        this.fileSystem = fileSystem;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    /**
     * Through convert2K, for example "1.5G" becomes 1500000.0 and "512K" becomes 512.0.
     */
    public void setSize(String size) {
        this.size = SRVolumeUtil.convert2K(size);
    }

    private double size;
    private double blocks;
    private double used;



    public double getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = SRVolumeUtil.convert2K(used);
    }

    public void setUsed(double used) {
        this.used = used;
    }

    private double free;

    public double getFree() {
        return free;
    }

    public void setFree(String free) {
        this.free = SRVolumeUtil.convert2K(free);
    }

    public void setFree(double free) {
        this.free = free;
    }

    public double getBlocks() {
        return blocks;
    }


    /**
     * Unlike the other text setters, this uses Integer.parseInt, so it accepts no K/M/G suffix or
     * decimal point: "4096" gives 4096.0, while "4K" throws NumberFormatException.
     */
    public void setBlocks(String blocks) {
        this.blocks = Integer.parseInt(blocks);
    }

    public void setBlocks(double blocks) {
        this.blocks = blocks;
    }

}
