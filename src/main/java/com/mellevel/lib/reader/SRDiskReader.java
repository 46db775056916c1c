/*
 * Turns disk-usage text into SRDisk entries and picks the entry most likely to be the SD card.
 * readDisks first tries a labelled layout and uses a bare column layout only when the first finds
 * nothing. findSDCardDisk then searches that list, first by the mounted external storage path and
 * then by "sdcard" in the path.
 */
package com.mellevel.lib.reader;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SRDiskReader {

    public static List<SRDisk> readDisks(String content) {
        List<SRDisk> disks = new ArrayList<SRDisk>();

        // Groups 1 to 5 are path, total, used, available and block size, as in "/data: 1.5G total,
        // 500M used, 1G available (block size 4096)". The path must start with '/' and hold only
        // '/', '-' and word characters.
        Pattern pattern = Pattern
                .compile("\\s*(/[/\\-\\w]+):\\s*([KGM\\.\\d]+)\\s*total,\\s*([KGM\\.\\d]+)\\s*used,\\s*([KGM\\.\\d]+)\\s*available\\s*\\(\\s*block\\s*size\\s*(\\d+)\\)\\s*");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String fileSystem = matcher.group(1);
            String size = matcher.group(2);
            String used = matcher.group(3);
            String free = matcher.group(4);
            String blocks = matcher.group(5);

            SRDisk disk = new SRDisk();
            disk.setFileSystem(fileSystem);
            // A parse failure in any setter, for example a size matched as "1.2.3", is not caught
            // here, so it ends the whole call.
            disk.setSize(size);
            disk.setUsed(used);
            disk.setFree(free);
            disk.setBlocks(blocks);
            disks.add(disk);
        }

        // Fall back to the column layout without labels
        if(disks.size() == 0) {
            // Same five fields in the same order, but separated only by optional whitespace and
            // with no labels.
            pattern = Pattern
                    .compile("\\s*(/[/\\-\\w]+)\\s*([KGM\\.\\d]+)\\s*([KGM\\.\\d]+)\\s*([KGM\\.\\d]+)\\s*(\\d+)\\s*");
            matcher = pattern.matcher(content);
            while (matcher.find()) {
                String fileSystem = matcher.group(1);
                String size = matcher.group(2);
                String used = matcher.group(3);
                String free = matcher.group(4);
                String blocks = matcher.group(5);

                SRDisk disk = new SRDisk();
                disk.setFileSystem(fileSystem);
                disk.setSize(size);
                disk.setUsed(used);
                disk.setFree(free);
                disk.setBlocks(blocks);
                disks.add(disk);
            }
        }

        return disks;
    }

    /**
     * Tries three passes in a fixed order and returns the first hit, or null when no pass matches,
     * including on an empty list.
     */
    public static SRDisk findSDCardDisk(List<SRDisk> disks) {
        String sdcardDiskName = null;
        boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if(isExternalStorageAvailable) {
            File externalStorage = Environment.getExternalStorageDirectory();
            sdcardDiskName = externalStorage.getAbsolutePath();
        }

        // Exact path match, ignoring case, runs only while external storage is mounted; otherwise
        // sdcardDiskName stays null.
        if(sdcardDiskName != null) {
            for(SRDisk disk: disks) {
                String fileSystem = disk.getFileSystem();
                if(fileSystem.toLowerCase().equals(sdcardDiskName.toLowerCase())) {
                    Log.i("HACK", "GOT SDCARD");
                    return disk;
                }
            }
        }

        // Second pass looks only at the last path component: "/mnt/sdcard" matches, but
        // "/sdcard/ext" does not.
        for(SRDisk disk: disks) {
            String fileSystem = disk.getFileSystem();
            File file = new File(fileSystem);
            String filename = file.getName();
            if(filename.toLowerCase().contains("sdcard")) {
                Log.i("HACK", "GUESS SDCARD");
                return disk;
            }
        }
        // Last pass accepts "sdcard" anywhere in the path, so "/sdcard/ext" is caught here.
        for(SRDisk disk: disks) {
            String fileSystem = disk.getFileSystem();
            if(fileSystem.toLowerCase().contains("sdcard")) {
                Log.i("HACK", "NOT SURE SDCARD");
                return disk;
            }
        }
        return null;
    }
}
