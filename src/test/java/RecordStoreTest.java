/*
 * Launches the MIDlet and stops its loop, so the first run has made the store name1, then checks
 * that store's layout and RecordStoreHelper itself on a store of another name. Records 1 to 5 hold
 * name,score pairs, and records 6 to 8 hold single numbers that a new canvas reads back as its
 * best level, best world and music setting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreTest {
	static StackGameCanvas first;
	static RecordStoreHelper store;

	@BeforeClass
	public static void firstRun() {
		first = Phone.startStopped();
		store = first.recordStore;
	}

	@Test
	public void firstRunCreatesEightRecordsAndALaterRunLoadsThem() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("name1", false);
		assertEquals(8, rs.getNumRecords());
		rs.closeRecordStore();
		for (int id = 1; id <= 5; id++)
			assertEquals("Player,0", Phone.record(id));
		assertEquals("0", Phone.record(6));
		assertEquals("0", Phone.record(7));
		assertEquals("0", Phone.record(8));

		String[] saved = { "Ann,400", "Bob,300", "Cid,200", "Dan,100", "Eve,50", "3", "1", "1" };
		for (int id = 1; id <= 8; id++)
			store.writeRecord(saved[id - 1].getBytes(), "name1", id);
		// A later run builds its canvas as Main.startApp does, from the same store.
		StackGameCanvas later = new StackGameCanvas(first.display);
		assertEquals(3, later.bestLevel);
		assertEquals(1, later.bestWorld);
		assertEquals(1, later.musicOn);
		// 350 falls between the loaded 400 and 300, which moves down with its name.
		later.score = 350;
		// insertScore returns the zero-based slot, so 1 is the second record.
		assertEquals(1, later.insertScore());
		assertEquals("Ann,400", Phone.record(1));
		assertEquals("You,350", Phone.record(2));
		assertEquals("Bob,300", Phone.record(3));
		// With Dan pushed down to the fifth record, Eve,50 has left the five-entry table.
		assertEquals("Dan,100", Phone.record(5));
	}

	@Test
	public void helperPreallocatesWritesAndReadsRecords() {
		// isMissing answers true while the store cannot be opened, which is when the game creates it.
		assertTrue(store.isMissing("other"));
		assertNull(store.readRecord("other", 1));
		// Writing to a store that does not exist leaves it missing.
		store.writeRecord(new byte[] { 1 }, "other", 1);
		assertTrue(store.isMissing("other"));

		store.preallocateRecords("other", 2);
		assertFalse(store.isMissing("other"));
		// A preallocated record reads back as null until written, and so does an id past the
		// preallocated count.
		assertNull(store.readRecord("other", 2));
		store.writeRecord(new byte[] { 4, 5 }, "other", 2);
		assertArrayEquals(new byte[] { 4, 5 }, store.readRecord("other", 2));
		assertNull(store.readRecord("other", 1));
		assertNull(store.readRecord("other", 3));
	}
}
