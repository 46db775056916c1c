package com.mellevel.lib.reader;

/**
 * Row of /proc/partitions. Major and minor are parsed as ints, blocks goes through
 * SRVolumeUtil.convert2K; bad text throws NumberFormatException.
 */
public class SRPartition {

    private int major;
    private int minor;
    private double blocks;
    private String name;

    public int getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = Integer.parseInt(major);
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = Integer.parseInt(minor);
    }

    public double getBlocks() {
        return blocks;
    }

    public void setBlocks(String blocks) {
        this.blocks = SRVolumeUtil.convert2K(blocks);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return "/dev/block/" + name;
    }

}
