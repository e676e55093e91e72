/*
 * Declares a source that returns the bytes for a RecordId and receives a count of remaining
 * symbols.
 */
package unnamed;

public interface Encoder
{
    byte[] readRecord(RecordId id);
    void updateProgress(int symbolsRemaining);
}
