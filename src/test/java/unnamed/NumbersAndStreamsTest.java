package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The fixed-point arithmetic that beat timing rests on, the object streamer and the in-memory
 * record list; none needs the emulator.
 */
public class NumbersAndStreamsTest {

	@Test
	public void signsAndScalesCarryThroughAddDifferenceAndMultiply() {
		assertEquals("4", new DecimalNumber(-1).add(new DecimalNumber(5)).toString());
		// 3 + (-5) = -2, and multiplying by -1 flips the sign back to 2.
		assertEquals("2", new DecimalNumber(3).add(new DecimalNumber(-5)).multiply(new DecimalNumber(-1)).toString());
		// The difference is this number minus the argument: -3 - 2 = -5.
		assertEquals(-5, new DecimalNumber(-3).intDifference(new DecimalNumber(2)));

		// 0.5 times 0.333333333 has ten decimals: the tenth is rounded away
		DecimalNumber half = new DecimalNumber(1).divide(new DecimalNumber(2));
		assertEquals("0.166666667", half.multiply(new DecimalNumber(1).divide(new DecimalNumber(3))).toString());
	}

	@Test
	public void aStreamableElementKeepsItsPlaceAsNull() throws Exception {
		ObjectStreamer streamer = new ObjectStreamer();
		Object[] array = { new Streamable() { }, "after" };
		// The Streamable element comes back as null in slot 0, so "after" keeps index 1.
		assertArrayEquals(new Object[] { null, "after" }, (Object[]) streamer.deserialize(streamer.serialize(array)));
	}

	@Test
	public void aRecordIsCopiedFromItsOffset() {
		RecordVector records = new RecordVector(1);
		// Offset 1 and length 2 of {1, 2, 3} store only {2, 3}.
		int recordId = records.addRecord(new byte[] { 1, 2, 3 }, 1, 2);
		assertArrayEquals(new byte[] { 2, 3 }, records.getRecord(recordId));
	}
}
