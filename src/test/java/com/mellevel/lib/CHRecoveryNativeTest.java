/*
 * Drives CHRecoveryNative's SMS and file carving on real files and checks what it reports to its
 * delegate. setUp registers a delegate that adds each reported SMS row to rows and each carved
 * file's path and size to files. The SMS tests parse those rows with SMS.populate against the sms
 * table's columns, using PhoneFixture's database. The file tests compare carved files byte for
 * byte, using a temporary disk image made of images separated by filler. The interrupt tests call
 * the interrupt methods while a run is still in progress.
 */
package com.mellevel.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellevel.smsrestore.PhoneFixture;
import com.mellevel.smsrestore.SMS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CHRecoveryNativeTest {
	private final List<String> rows = new ArrayList<String>();
	private final List<String[]> files = new ArrayList<String[]>();
	private Context context;
	private CHRecoveryNative recovery;
	/**
	 * When set, the delegate interrupts file recovery from inside its first callback.
	 */
	private boolean interruptOnFile;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The cast makes setUp fail if the manager returns any other ICHRecovery implementation.
		recovery = (CHRecoveryNative) CHRecoveryManager.getInstance(context, false);
		recovery.setDelegate(new ICHRecovery.CHRecoveryDelegate() {
			@Override
			public void smsDidRecovered(String sms) {
				rows.add(sms);
			}

			@Override
			public void fileDidRecovered(String fileName, String size) {
				files.add(new String[] { fileName, size });
				if (interruptOnFile) {
					recovery.interruptFileRecovery();
				}
			}
		});
	}

	@Test
	public void recoverSMSReportsDeletedRowsThatPopulateReadsBack() {
		PhoneFixture.create();
		recovery.recoverSMS(PhoneFixture.SMS_DB.getPath());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(PhoneFixture.SMS_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// LIMIT 0 returns no rows but still yields the sms table's column names, which populate
		// takes to read each reported row.
		Cursor c = db.rawQuery("SELECT * FROM sms LIMIT 0", null);
		ArrayList<String> columns = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
		c.close();
		db.close();
		SMS first = find(columns, "这条短信已经被删除了");
		assertEquals("1", first.getThreadId());
		assertEquals("13800138000", first.getAddress());
		assertEquals(String.valueOf(PhoneFixture.DAY1), first.getRawDate());
		SMS second = find(columns, "新会话里被删除的短信，内容比较长一些");
		assertEquals("3", second.getThreadId());
		assertEquals("15000150000", second.getAddress());
		assertEquals(String.valueOf(PhoneFixture.DAY2), second.getRawDate());
	}

	@Test
	public void recoverSMSSkipsARecordWhoseTextIsNotText() throws Exception {
		PhoneFixture.create();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PhoneFixture.SMS_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Page numbers start at 1, so (rootpage - 1) * page_size is the byte offset of the table's
		// root page; for example, root page 2 with 4096-byte pages starts at byte 4096.
		Cursor c = db.rawQuery("SELECT (rootpage - 1) * page_size FROM sqlite_master, pragma_page_size WHERE name = 'sms'", null);
		c.moveToFirst();
		long page = c.getLong(0);
		c.close();
		db.close();
		// serial types of the 18 columns, then thread 4, address 10655000041, date 195952641, status -1
		// and a body of control bytes, written into the unallocated middle of the table's root page
		byte[] record = { 19, 0, 1, 35, 0, 4, 8, 0, 9, 1, 9, 0, 0, 25, 0, 8, 8, 9, 8,
				4, '1', '0', '6', '5', '5', '0', '0', '0', '0', '4', '1', 0x0b, (byte) 0xae, 0x00, 0x01, (byte) 0xff,
				0, 5, 8, 0, 9, 1 };
		RandomAccessFile file = new RandomAccessFile(PhoneFixture.SMS_DB, "rw");
		file.seek(page + 1000);
		file.write(record);
		file.close();

		recovery.recoverSMS(PhoneFixture.SMS_DB.getPath());

		// The planted record is left out while both genuinely deleted messages are still reported,
		// so a bad record doesn't end the scan.
		assertFalse(rows.toString(), rows.toString().contains("10655000041"));
		assertTrue(rows.toString().contains("这条短信已经被删除了"));
		assertTrue(rows.toString().contains("新会话里被删除的短信，内容比较长一些"));
	}

	private SMS find(ArrayList<String> columns, String body) {
		for (String row : rows) {
			SMS sms = new SMS();
			sms.populate(context, row, columns);
			if (body.equals(sms.getBody())) {
				return sms;
			}
		}
		// The message lists every reported row, to show what was found instead.
		throw new AssertionError(body + " not in " + rows);
	}

	@Test
	public void interruptSMSStopsARunFromAnotherThread() throws Exception {
		PhoneFixture.create();
		final CountDownLatch firstRow = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		recovery.setDelegate(new ICHRecovery.CHRecoveryDelegate() {
			@Override
			public void smsDidRecovered(String sms) {
				rows.add(sms);
				firstRow.countDown();
				// Blocking after the first row keeps the run parked in this callback until the
				// interrupt has been sent, so the run can't finish before it.
				try {
					interrupted.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void fileDidRecovered(String fileName, String size) {
			}
		});
		Thread run = new Thread(new Runnable() {
			@Override
			public void run() {
				recovery.recoverSMS(PhoneFixture.SMS_DB.getPath());
			}
		});
		run.start();
		assertTrue(firstRow.await(10, TimeUnit.SECONDS));
		// Order matters: the interrupt is sent while the run is parked, and the run is released
		// only after that; a single row then shows the run stopped right after its first report.
		recovery.interruptSMSRecovery();
		interrupted.countDown();
		run.join(10000);
		assertEquals(1, rows.size());
	}

	@Test
	public void recoverFileCarvesJpegsAndPngsByteForByteUntilInterrupted() throws Exception {
		// Each image is a head, a body of filler bytes and a tail; jpg1 is 4 + 3000 + 2 = 3006
		// bytes and jpg2 is 4 + 500 + 2 = 506 bytes.
		byte[] jpg1 = image(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0 }, 3000, new byte[] { (byte) 0xff, (byte) 0xd9 });
		byte[] jpg2 = image(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xdb }, 500, new byte[] { (byte) 0xff, (byte) 0xd9 });
		// The PNG tail contains the same two bytes that close each JPEG here, plus the first three
		// bytes of the PNG head, so the byte-for-byte check shows the PNG carve runs past both;
		// the whole image is 16 + 17 + 29 = 62 bytes.
		byte[] png = image(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R' }, 17,
				new byte[] { 0, 0, 0, 5, 'I', 'D', 'A', 'T', (byte) 0xff, (byte) 0xd9, (byte) 0x89, 'P', 'N', 1, 2, 3, 4,
						0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60, (byte) 0x82 });
		ByteArrayOutputStream disk = new ByteArrayOutputStream();
		// The images sit between filler runs at unaligned offsets; for example, jpg1 starts at
		// byte 700.
		for (byte[] part : new byte[][] { filler(700), jpg1, filler(100), png, filler(333), jpg2, filler(50) }) {
			disk.write(part);
		}
		File dir = Files.createTempDirectory("card").toFile();
		File image = new File(dir, "sdcard.img");
		FileOutputStream out = new FileOutputStream(image);
		out.write(disk.toByteArray());
		out.close();
		File outPath = new File(dir, "recovered/epoch");

		recovery.recoverFile("jpg", image.getPath(), outPath.getPath());
		recovery.recoverFile("png", image.getPath(), outPath.getPath());
		// The image holds no GIF, so this call adds nothing to files.
		recovery.recoverFile("gif", image.getPath(), outPath.getPath());

		byte[][] expected = { jpg1, jpg2, png };
		String[] names = { "1.jpg", "2.jpg", "1.png" };
		// There are three reports, in run order: both JPEGs from the first call, numbered from 1,
		// then the PNG, numbered from 1 on its own.
		assertEquals(3, files.size());
		for (int i = 0; i < 3; i++) {
			File file = new File(outPath, names[i]);
			assertEquals(file.getPath(), files.get(i)[0]);
			// Sizes are rounded up to whole KB: 3006 bytes gives (3006 + 1023) / 1024 = 3, so
			// "3KB", while the 506- and 62-byte images give "1KB".
			assertEquals((expected[i].length + 1023) / 1024 + "KB", files.get(i)[1]);
			assertArrayEquals(expected[i], Files.readAllBytes(file.toPath()));
		}

		files.clear();
		interruptOnFile = true;
		// The delegate interrupts on the first file, so only one of the two JPEGs is reported, and
		// its name 3.jpg shows the numbering goes on from the earlier run.
		recovery.recoverFile("jpg", image.getPath(), outPath.getPath());
		assertEquals(1, files.size());
		assertEquals(new File(outPath, "3.jpg").getPath(), files.get(0)[0]);
	}

	private static byte[] image(byte[] head, int length, byte[] tail) {
		byte[] data = new byte[head.length + length + tail.length];
		System.arraycopy(head, 0, data, 0, head.length);
		for (int i = 0; i < length; i++) {
			// Values are i * 7 % 250, so they stay in 0..249 and never form the 0xff byte that
			// both the JPEG head and tail start with.
			data[head.length + i] = (byte) (i * 7 % 250);
		}
		System.arraycopy(tail, 0, data, head.length + length, tail.length);
		return data;
	}

	private static byte[] filler(int length) {
		// Filler is a body with no head or tail, using the same byte pattern.
		return image(new byte[0], length, new byte[0]);
	}
}
