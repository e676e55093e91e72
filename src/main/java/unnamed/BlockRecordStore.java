package unnamed;

/**
 * A record store whose header gives the number of records kept in each block.
 */
public class BlockRecordStore extends RecordStoreBase {

	/**
	 * Adds nothing to RecordStoreBase; only the type differs.
	 */
	public BlockRecordStore(AppHost appHost, String name) {
		super(appHost, name);
	}
}
