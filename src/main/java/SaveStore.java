import javax.microedition.rms.RecordStore;

/**
 * A record store opened by name: "abcd" holds the activation record, "S1" the saved game.
 */
class SaveStore {
	private RecordStore store;

	/**
	 * Opens the store, creating it when it does not exist yet.
	 */
	void open(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			store = null;
		}
	}

	/**
	 * The number of records, 0 when the store could not be opened.
	 */
	int count() {
		try {
			return store.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The record's bytes, null when it cannot be read.
	 */
	byte[] read(int recordId) {
		try {
			return store.getRecord(recordId);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds the bytes as a new record.
	 */
	void write(byte[] bytes) {
		try {
			store.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
		}
	}

	void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
	}
}
