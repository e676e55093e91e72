package unnamed;

/**
 * Marks objects that ObjectStreamer leaves out of a stream; each reads back as null.
 */
public interface Streamable {
}
