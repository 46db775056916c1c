/*
 * Parses rows of major number, minor number, block count and name into SRPartition objects. It
 * then picks the partition whose block count is closest to a given disk's size, with a tolerance
 * that can keep an earlier whole-disk entry.
 */
package com.mellevel.lib.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SRPartitionReader {

    public static List<SRPartition> readPartitions(String content) {
        List<SRPartition> partitions = new ArrayList<SRPartition>();
        // The first column must be digits, so a header row such as "major minor #blocks name"
        // never matches.
        Pattern pattern = Pattern
                .compile("\\s*(\\d+)\\s+(\\d+)\\s+([GKM\\.\\d]+)\\s+(\\w+)\\s*");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            try {
                String major = matcher.group(1);
                String minor = matcher.group(2);
                String blocks = matcher.group(3);
                String name = matcher.group(4);

                SRPartition partition = new SRPartition();
                partition.setMajor(major);
                partition.setMinor(minor);
                partition.setBlocks(blocks);
                partition.setName(name);

                partitions.add(partition);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return partitions;
    }

    public static SRPartition findSDCardPartition(List<SRPartition> partitions,
            SRDisk sdcardDisk) {
        SRPartition sdcardPartition = null;
        // Starting at Long.MAX_VALUE makes the first partition always a candidate; with an empty
        // list the result is null.
        double mindiff = Long.MAX_VALUE;
        int prevdiff_i = 0;
        int i = 0;
        for (SRPartition partition : partitions) {
            // sdcardDisk must not be null.
            double diffblocks = Math.abs(partition.getBlocks() - sdcardDisk.getSize());
            double diff = Math.abs(diffblocks - mindiff);
            // A partition qualifies if it is strictly closer to the disk size, or if its distance
            // is within 0.5% of its own blocks of the best distance so far.
            if (diff < partition.getBlocks() / 200.0 || diffblocks < mindiff) {
                // Example with disk size 1000000: a 179:0 entry of 1000000 blocks at index 1 is
                // chosen with mindiff 0. Then 179:1 with 999000 blocks gives diff 1000, below
                // 999000/200 = 4995, so the whole-disk entry stays.
                if (sdcardPartition != null
                        && diff < partition.getBlocks() / 200.0
                        && sdcardPartition.getMajor() == partition.getMajor()
                        && sdcardPartition.getMinor() == 0
                        && prevdiff_i != 0) {
                    // Keep the whole-disk entry; the counter is not advanced here
                    continue;
                } else {
                    sdcardPartition = partition;
                    mindiff = diffblocks;
                    prevdiff_i = i;
                }
            }
            i++;
        }

        return sdcardPartition;
    }

}
