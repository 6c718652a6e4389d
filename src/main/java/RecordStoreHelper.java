import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreHelper
{
	private ByteArrayOutputStream buffer = null;
	private DataOutputStream output = null;
	private DataInputStream input = null;

	private String storeName = null;
	private boolean ready = false;

	public boolean isMissing(String name)
	{
//try open recordstore with "create = false" flag
//return true if open throws a recordstoreexception

		RecordStore store = null;
		boolean result = false;

		try {
			store = RecordStore.openRecordStore(name, false);
			result = false;
		} catch (RecordStoreException e1) {
			result = true;
		} finally {
			// When opening failed, store is still null; the exception from closing it is
			// swallowed by the catch below.
			try {
				store.closeRecordStore();          
				store = null;
			} catch (Exception e) { };            
		}

		return (result);
	}

	public void preallocateRecords(String name, int count)
	{
		RecordStore store = null;

		try {
			// Records are created empty so writeRecord can later fill them with setRecord, which
			// needs an existing record id. The first id added to a new store is 1.
			store = RecordStore.openRecordStore(name, true);

//create count number of dummy records for later data writing

			for (int i = 0; i < count; i++)
				store.addRecord(null, 0, 0);
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();          
				store = null;
			} catch (Exception e) { };            
		}
	}

	public void writeRecord(byte[] data, String name, int record)
	{
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			// The store must already exist and hold this record id, so preallocateRecords has to
			// run first.
			store.setRecord(record, data, 0, data.length);
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();          
				store = null;
			} catch (Exception e) { };            
		}
	}

	public byte[] readRecord(String name, int record)
	{
		RecordStore store = null;
		byte []data = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			// Null is returned when opening or reading fails. getRecord also returns null for a
			// record that still has no data.
			data = store.getRecord(record);
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();          
				store = null;
			} catch (Exception e) { };            
		}
		return (data);
	}
}
