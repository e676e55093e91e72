package unnamed;

/**
 * An identifier for a record in the record store.
 */
public final class RecordId {

    private int id = 0;

    public RecordId(final int recordId) {
        this.id = recordId;
    }

    /** Returns the identifier for this instance.
     */
    public final int getId() {
        return this.id;
    }

    public final String toString() {
        return "" + id;
    }

    /**
     * Equality and hashCode both use only id, so instances work as Hashtable keys.
     */
    public final boolean equals(Object obj) {

        if (obj != null && obj instanceof RecordId) {
            RecordId rid = (RecordId) obj;
            if (this.id == rid.id)
                return true;
        }

        return false;
    }

    public final int hashCode() {
        return id;
    }
}
