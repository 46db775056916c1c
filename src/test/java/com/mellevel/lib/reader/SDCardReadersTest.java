/*
 * Parses /proc/partitions text and two layouts of df output with SRPartitionReader and
 * SRDiskReader, then picks the SD card's disk and the partition behind it.
 */
package com.mellevel.lib.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDCardReadersTest {
	/**
	 * The mtdblock9 row's minor number, 99999999999, is beyond the int range, so
	 * SRPartition.setMinor's Integer.parseInt throws on it. The header and the blank line aren't
	 * partitions either, which leaves 4 of the 5 rows.
	 */
	private static final String PARTITIONS = "major minor  #blocks  name\n\n"
			+ " 179        0    7634944 mmcblk0\n"
			+ " 179        1      12800 mmcblk0p1\n"
			+ " 31  99999999999      512 mtdblock9\n"
			+ " 179       32    3872256 mmcblk1\n"
			+ " 179       33    3868160 mmcblk1p1\n";

	@Test
	public void findsTheSDCardPartitionFromLabelledDfOutput() {
		List<SRPartition> partitions = SRPartitionReader.readPartitions(PARTITIONS);
		assertEquals(4, partitions.size());
		List<SRDisk> disks = SRDiskReader.readDisks("/dev: 413M total, 48K used, 413M available (block size 4096)\n"
				+ "/mnt/asec: 413M total, 0K used, 413M available (block size 4096)\n"
				+ "/mnt/sdcard: 3.7G total, 1.2G used, 2.5G available (block size 32768)\n");
		assertEquals(3, disks.size());
		SRDisk sdcard = SRDiskReader.findSDCardDisk(disks);
		assertEquals("/mnt/sdcard", sdcard.getFileSystem());
		// Sizes are in K, with 1000 per step: 1.2G = 1.2 × 1000 × 1000 = 1200000.
		assertEquals(1200000, sdcard.getUsed(), 1);
		// The match is the card's own partition mmcblk1p1, not the whole-device entry mmcblk1.
		assertEquals("/dev/block/mmcblk1p1", SRPartitionReader.findSDCardPartition(partitions, sdcard).getFilePath());
	}

	@Test
	public void findsTheSDCardDiskFromColumnDfOutput() {
		List<SRDisk> disks = SRDiskReader.readDisks("Filesystem             Size   Used   Free   Blksize\n"
				+ "/dev                   413M    48K   413M   4096\n"
				+ "/storage/emulated/legacy/sdcard0   12.9G     2.1G    10.8G   4096\n");
		// The column header line isn't a disk, so two rows remain.
		assertEquals(2, disks.size());
		SRDisk sdcard = SRDiskReader.findSDCardDisk(disks);
		assertEquals("/storage/emulated/legacy/sdcard0", sdcard.getFileSystem());
		assertEquals(12900000, sdcard.getSize(), 10);
		// Blocks comes from the Blksize column.
		assertEquals(4096, sdcard.getBlocks(), 0);
	}
}
