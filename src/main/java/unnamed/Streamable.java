package unnamed;

/**
 * Marks objects that ObjectStreamer leaves out of a stream.
 */
public interface Streamable {
}
