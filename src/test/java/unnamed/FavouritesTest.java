/*
 * Works the favourites screens of the metronome in the emulator as a user would, each test
 * beginning on the favourites list of a fresh start with no stores from earlier runs. Helpers add,
 * select and read rows and fields through Emulator, waiting for each screen change because
 * commands are handled on other threads. Later tests open the Favourites store directly and
 * through RecordStoreBase to check its header and record ids, and round-trip items through
 * FormItemCodec.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FavouritesTest {

	/**
	 * Replaced when a test restarts the MIDlet, so assertions read the running instance.
	 */
	private Metronome app;

	@Before
	public void start() {
		app = Emulator.start(true);
		Emulator.command("Favourites", "Favourite Settings");
	}

	@After
	public void destroy() {
		// Ends the MIDlet as closing its window does, which has the application save and close its
		// stores.
		Emulator.destroy();
	}

	/**
	 * New, with the given fields, then OK; waits for the list to show the new row.
	 */
	private void add(String... fields) {
		// Fields come as label and value pairs; the row count is taken first so the wait can tell
		// when the new row is listed.
		int rows = ((List) Emulator.current()).size();
		Emulator.command("New", "New");
		for (int i = 0; i < fields.length; i += 2) {
			Emulator.set(fields[i], fields[i + 1]);
		}
		Emulator.command("OK");
		// OK returns to the list asynchronously, so the test waits for one more row, not just for
		// a List.
		Emulator.waitFor(() -> Emulator.current() instanceof List && ((List) Emulator.current()).size() == rows + 1);
	}

	private void select(String row) {
		List list = (List) Emulator.current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(row)) {
				// Only highlights the row; the next command acts on it.
				list.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError(row + " not in " + Emulator.text());
	}

	private String field(String label) {
		// itemToString gives a text field's string and a choice group's chosen text, so both
		// compare as strings.
		return FormItemCodec.itemToString(Emulator.item(label));
	}

	@Test
	public void newIsFilledWithTheCurrentSettingsAndListedWithASummary() {
		Emulator.command("New", "New");
		// New starts from the current settings, which on a fresh start are these.
		assertEquals("60", field("Tempo"));
		assertEquals("0", field("Beat Pattern"));
		assertEquals("70", field("Beat Volume"));
		assertEquals("Low Tone", field("Beat Sound"));
		Emulator.command("OK");
		// An unnamed favourite is listed by a summary of tempo and volume.
		Emulator.waitFor(() -> Emulator.text().equals("60 bpm - 70%\n"));

		add("Tempo", "120", "Beat Pattern", "4", "Beat Volume", "80");
		add("Beat Pattern", "3+2+2", "Beat Sound", "None (Visual)");
		add("Settings Name", "Slow", "Beat Volume", "150");
		add("Settings Name", "Odd", "Beat Volume", "");
		String rows = Emulator.text();
		// A pattern other than 0 adds its text in parentheses, and the visual sound replaces the
		// volume with Visual; a named favourite is listed by its name alone.
		assertTrue(rows, rows.contains("120 bpm - (4 beats) - 80%\n"));
		assertTrue(rows, rows.contains("60 bpm - (3+2+2 ) - Visual\n"));
		assertTrue(rows, rows.contains("Slow\n"));

		// a volume over 100, or not a number, is saved as 100
		select("Slow");
		Emulator.command("Edit", "Edit");
		assertEquals("100", field("Beat Volume"));
		Emulator.command("Cancel", "Favourite Settings");
		select("Odd");
		Emulator.command("Edit", "Edit");
		assertEquals("100", field("Beat Volume"));
		Emulator.command("Cancel", "Favourite Settings");
	}

	@Test
	public void editSavesReplaceFillsTheCurrentSettingsAndStartPlaysIt() {
		add("Settings Name", "Mine", "Tempo", "120");
		select("Mine");
		Emulator.command("Edit", "Edit");
		Emulator.set("Tempo", "180");
		Emulator.command("OK", "Favourite Settings");
		Emulator.command("Edit", "Edit");
		assertEquals("180", field("Tempo"));

		Emulator.set("Beat Volume", "30");
		// Replace fills the form from the current settings but keeps the name.
		Emulator.command("Replace");
		// the volume is filled in after the tempo and the pattern
		Emulator.waitFor(() -> field("Beat Volume").equals("70"));
		assertEquals("60", field("Tempo"));
		assertEquals("Mine", field("Settings Name"));
		Emulator.set("Tempo", "240");
		Emulator.set("Beat Pattern", "4");
		// Start applies the form's values, plays, and returns to the main screen.
		Emulator.command("Start", "Metronome");
		assertEquals(240, app.getTempo());
		assertEquals("4", app.getBeatPatternText());
		assertTrue(app.isPlaying());

		Emulator.command("Favourites", "Favourite Settings");
		Emulator.command("Edit", "Edit");
		// Start also saved the edited values into the favourite, so Edit shows 240 again.
		assertEquals("240", field("Tempo"));
		// Copy from the form goes back to the list, with Paste offered
		Emulator.command("Copy", "Favourite Settings");
		Emulator.waitFor(() -> Emulator.commands().contains("Paste"));
	}

	@Test
	public void startOnARowAppliesThatFavouriteAndPlaysIt() {
		add("Settings Name", "Fast", "Tempo", "180", "Beat Pattern", "3", "Beat Volume", "50");
		// The second favourite differs in sound so the switch to visual mode can be seen.
		add("Settings Name", "Flash", "Tempo", "120", "Beat Sound", "None (Visual)");
		select("Fast");
		Emulator.command("Start", "Metronome");
		assertEquals(180, app.getTempo());
		assertEquals("3", app.getBeatPatternText());
		assertEquals(50, app.getVolume());
		assertFalse(app.isVisualMode());
		assertTrue(app.isPlaying());

		Emulator.command("Favourites", "Favourite Settings");
		select("Flash");
		Emulator.command("Start", "Metronome");
		assertEquals(120, app.getTempo());
		assertTrue(app.isVisualMode());
	}

	@Test
	public void copyPasteDeleteAndDeleteAll() {
		add("Settings Name", "One");
		add("Settings Name", "Two");
		select("One");
		Emulator.command("Copy");
		// Paste is offered only once a row has been copied.
		Emulator.waitFor(() -> Emulator.commands().contains("Paste"));
		Emulator.command("Paste");
		Emulator.waitFor(() -> ((List) Emulator.current()).size() == 3);
		// Splitting on One gives one piece more than its occurrences, since the text ends with a
		// newline and not with One.
		assertEquals(2, Emulator.text().split("One").length - 1);

		// the first row: the headless emulator's list fails to show again after its highlighted
		// last row is deleted (the window's list does not)
		select("One");
		Emulator.command("Delete", "Delete");
		// The confirmation screen names the row to be deleted.
		assertTrue(Emulator.text(), Emulator.text().contains("One"));
		Emulator.command("Delete Now");
		Emulator.waitFor(() -> Emulator.current() instanceof List && ((List) Emulator.current()).size() == 2);
		assertEquals("One\nTwo\n", Emulator.text());

		Emulator.command("Delete ALL", "Delete ALL");
		assertTrue(Emulator.text(), Emulator.text().contains("This will delete ALL"));
		Emulator.command("Delete ALL Now");
		Emulator.waitFor(() -> Emulator.current() instanceof List && ((List) Emulator.current()).size() == 0);
		// With no rows left, Delete is no longer offered.
		assertFalse(Emulator.commands().contains("Delete"));
	}

	@Test
	public void favouritesAreKeptAfterExit() {
		add("Settings Name", "Kept", "Tempo", "180");
		// Exit is a command of the main screen, so the test goes back there first.
		Emulator.command("Back", "Metronome");
		Emulator.exit(app);
		// No fresh start: the stores are kept, so the favourite must be read back from them.
		app = Emulator.start(false);
		Emulator.command("Favourites", "Favourite Settings");
		Emulator.waitFor(() -> Emulator.text().equals("Kept\n"));
		select("Kept");
		Emulator.command("Edit", "Edit");
		assertEquals("180", field("Tempo"));
	}

	@Test
	public void theStoreKeepsAHeaderBeforeTheRecords() throws Exception {
		add("Settings Name", "A");
		add("Settings Name", "B");
		RecordStore store = RecordStore.openRecordStore("Favourites", false);
		byte[] header = store.getRecord(1);
		// Only the first six bytes of the header record are compared.
		assertArrayEquals(new byte[] { 0x7F, 'r', 's', 'm', 5, 1 }, new byte[] { header[0], header[1], header[2], header[3], header[4], header[5] });
		// The header plus one record per favourite: 1 + 2 = 3.
		assertEquals(3, store.getNumRecords());
		// A favourite's record begins with its name and a bar.
		assertTrue(new String(store.getRecord(2)).startsWith("A|"));
		assertTrue(new String(store.getRecord(3)).startsWith("B|"));
		store.closeRecordStore();

		RecordStoreBase records = new RecordStoreBase(app.getHost(), "Favourites");
		FormItemCodec names = new FormItemCodec(new Item[] { new TextField("Name", "", 10, 0) });
		records.open(names);
		// The same three store records give 2 here, since the header is not counted.
		assertEquals(2, records.getNumRecords());
		// record ids count from the first record after the header
		assertTrue(new String(records.readRecord(new RecordId(2))).startsWith("B|"));
		RecordId added = records.insertRecord("C".getBytes());
		// C becomes id 3, which is store record 4.
		assertEquals(3, added.getId());
		records.removeEntry(new RecordId(1));
		assertEquals(2, records.getNumRecords());

		// a record read under one id is gone once it is removed under an equal one
		RecordId read = new RecordId(2);
		// Read with one RecordId object, removed with another of equal value, then read again with
		// the first.
		records.readRecord(read);
		records.removeEntry(new RecordId(2));
		try {
			records.readRecord(read);
			throw new AssertionError("removed record still read");
		} catch (Exception expected) {
			// InvalidRecordIDException, rethrown unchecked
		}

		// property text longer than the header record is kept whole
		String filter = new String(new char[300]).replace('\0', 'f');
		// 300 characters of property text, then close and reopen to see it kept.
		records.getText().put("filter", filter);
		records.close();
		records.open(names);
		assertEquals(filter, records.getText().get("filter"));

		// the adapter keeps the limit it is given
		RecordStoreAdapter limited = new RecordStoreAdapter(records, names, 1);
		try {
			limited.addRecord(names, new Item[] { new TextField("Name", "D", 10, 0) });
			throw new AssertionError("record past the limit added");
		} catch (Exception expected) {
			// The message carries the limit given to the adapter.
			assertEquals("A maximum of 1 records is allowed.", expected.getMessage());
		}
		records.close();
	}

	@Test
	public void theCodecWritesEachKindOfItemAndReadsItBack() {
		String[] ten = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
		// One item of each kind the codec handles: text, a group of three choices, a group of ten,
		// a date with time, and a string item.
		Item[] template = {
				new TextField("Name", "", 20, TextField.ANY),
				new ChoiceGroup("Few", ChoiceGroup.EXCLUSIVE, new String[] { "a", "b", "c" }, null),
				new ChoiceGroup("Many", ChoiceGroup.EXCLUSIVE, ten, null),
				new DateField("When", DateField.DATE_TIME),
				new StringItem("Note", ""),
		};
		FormItemCodec codec = new FormItemCodec(template);
		// Decoding null gives items from the template for the test to fill.
		Item[] items = codec.decodeItems(null);
		((TextField) items[0]).setString("x y");
		((ChoiceGroup) items[1]).setSelectedIndex(2, true);
		((ChoiceGroup) items[2]).setSelectedIndex(9, true);
		Date when = LicensedApp.parseDate("2012-12-31 23:45");
		((DateField) items[3]).setDate(when);
		((StringItem) items[4]).setText("done");

		byte[] bytes = codec.encode(items);
		// a group of nine or more choices takes four bytes, the first marked by its top bits
		int many = codec.fieldOffsets(bytes, 2) & 0xFFFF;
		assertEquals(0xC0, bytes[many] & 0xC0);

		Item[] back = codec.decodeItems(bytes);
		assertEquals("x y", FormItemCodec.itemToString(back[0]));
		assertEquals("c", FormItemCodec.itemToString(back[1]));
		assertEquals("9", FormItemCodec.itemToString(back[2]));
		assertEquals(when, ((DateField) back[3]).getDate());
		// A date item is shown in the form of formatDate with its time.
		assertEquals("2012-12-31 23:45", FormItemCodec.itemToString(back[3]));
		assertEquals("done", FormItemCodec.itemToString(back[4]));

		// a group of eight with its last two choices set leaves the next field as it was
		ChoiceGroup eight = new ChoiceGroup("Eight", ChoiceGroup.MULTIPLE, new String[] { "0", "1", "2", "3", "4", "5", "6", "7" }, null);
		eight.setSelectedIndex(6, true);
		eight.setSelectedIndex(7, true);
		TextField after = new TextField("After", "z", 10, TextField.ANY);
		FormItemCodec eights = new FormItemCodec(new Item[] { eight, after });
		// Encodes the eight-choice group with choices 6 and 7 set, then checks that the text field
		// after it still decodes as z.
		assertEquals("z", FormItemCodec.itemToString(eights.decodeItems(eights.encode(new Item[] { eight, after }))[1]));
	}
}
