/*
 * Shows a record store's records in a List and handles the commands to search, view, create, edit,
 * copy, paste and delete them. The constructor registers each command name with its Command (or
 * none) and the commands of its follow-up screen, and labelToKey maps labels back to names.
 * prepareScreen builds the content for the screen being opened, and handleCommand acts on the
 * choice made there. After a write, handleCommand either patches a single list row or calls
 * startLoad, whose thread runs run() under a shared lock to refill both records and list. When the
 * schema has a key item, inserts, key edits and deletes renumber the keys through updateRanks and
 * then reload fully.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.ScreenRequest;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public class RecordListScreen extends BaseScreen implements Runnable {
	/**
	 * Set after a row is inserted or rewritten in place, since that row is placed by position and
	 * not by the comparator or filter; run clears it.
	 */
	private boolean refreshPending = false;	//  true = offer the 'Refresh' command

	protected Command okCommand = new Command("OK", Command.BACK, 2);
	private Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);

	private Command editCommand, viewCommand, deleteCommand;

	protected Hashtable commandMap;	//  commandName (String)
	//              -> command (CommandEntry)
	private Hashtable labelToKey;	//  command label (String)
	//              -> commandName (String)

	//  Records
	private Vector records;
	private List list;	//  records shown
	private Enumeration recordEnum;	//  enumeration being shown on 'list'

	//  Thread loading of records
	private boolean reloadPending;	//  true = load the list, cleared once
	//        started
	private Thread loadThread;	//  non-null = list is loading
	//            in progress

	private Object selectedRecord;	//  the record selected in 'list'
	/**
	 * Set by Copy to the selected record, and Paste is offered only while it is non-null.
	 */
	private Object clipboard;	//  a record kept for copying
							// or pasting
	private RecordStoreAdapter store;	//  store to get/put records
	private FormItemCodec schema;	//  format of each record
	private RecordComparator comparator;	//  sort order of records
	private RecordFilter filter;	//  search filter, null = all records
	private PropertyMap settings;	//  per-store settings, such as the search filter
	private boolean paused;

	/**
	 * Trimmed search text; when it is non-empty, it is appended to the title and the loading
	 * message becomes a search message.
	 */
	private String searchText;
	private int storeMode;	//  0 = store is closed, bit 2 = updates allowed
	/**
	 * Items of the record being viewed, created or edited. The New and Edit forms are built from
	 * these same objects, so on OK handleCommand saves the values entered here.
	 */
	private Item[] items;	//  items of the current record
	private TextField searchField;
	private Item editingItem;
	private TextBox editBox;

	/**
	 * Monitor for run(), so two load threads never fill the list at the same time.
	 */
	private String lock;

	/**
	 * Commands registered with a null target are offered by their name string. The argument arrays
	 * hold the commands of the screen that each command opens.
	 */
	public RecordListScreen(LicensedApp app, String title) {
		super(app, title);
		Command newCommand = new Command("New", Command.SCREEN, 2);
		this.editCommand = new Command("Edit", Command.ITEM, 2);
		this.viewCommand = new Command("View", Command.ITEM, 2);
		Command copyCommand = new Command("Copy", Command.ITEM, 3);
		Command pasteCommand = new Command("Paste", Command.ITEM, 3);
		this.deleteCommand = new Command("Delete", Command.ITEM, 4);

		commandMap = new Hashtable();
		labelToKey = new Hashtable();

		paused = false;
		searchText = "";
		storeMode = 0;
		lock = "RMrun";

		records = new Vector();

		// Search's follow-up screen gets a "Search" command of its own, which handleCommand
		// applies when the current screen is "Filter".
		registerCommand("Search", null,
				new Object[] { "Search", ScreenController.backCommand });
		registerCommand("View", viewCommand,
				new Object[] { ScreenController.backCommand });

		registerCommand("New", null,
				new Object[] { ScreenController.okCommand,
						ScreenController.cancelCommand });
		registerCommand("Edit", editCommand,
				new Object[] { ScreenController.okCommand,
						ScreenController.cancelCommand });
		registerCommand("Copy", copyCommand, null);
		registerCommand("Paste", pasteCommand, null);
		registerCommand("Delete", deleteCommand,
				new Object[] { "Delete Now", ScreenController.cancelCommand });

		registerCommand("Delete ALL", null,
				new Object[] { "Delete ALL Now", ScreenController.cancelCommand });
		registerCommand("Delete These", null,
				new Object[] { "Delete Now", ScreenController.cancelCommand });
		registerCommand("Refresh", null, null);
	}

	/**
	 * Clearing loadThread makes a running load return at its next ownership check. Setting
	 * storeMode to 0 makes prepareScreen reopen the store.
	 */
	public final void close() {
		loadThread = null;
		if(store != null) {
			store.close();
			storeMode = 0;
		}
	}

	/**
	 * The old store is closed before it is replaced, and the new one is opened at once so the
	 * schema and settings match it.
	 */
	public final void setStore(RecordStoreAdapter store) {
		if(this.store != null) {
			this.store.close();
			storeMode = 0;
		}
		this.store = store;
		loadStoreState();
	}

	/**
	 * The value returned by ensureOpen becomes storeMode, which in turn controls whether the write
	 * commands are offered.
	 */
	private void loadStoreState() {
		if(store != null) {
			storeMode = store.ensureOpen();
			schema = store.getFormat();
			settings = store.getInfo();
		}
	}

	/**
	 * The trimmed text is saved as the "filter" setting, so the Filter screen is prefilled with it
	 * next time. Empty text removes the filter, and all records are loaded.
	 */
	private void applyFilter(String text) {
		searchText = text.trim();
		if(searchText != null && settings != null)
			settings.put("filter", searchText);
		if(searchText.length() == 0) {
			filter = null;
		} else {
			filter = new SearchFilter(searchText);
		}
	}

	public final void setComparator(RecordComparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Commands follow state. For example, an empty store without a filter offers only Back, plus
	 * New when writable. Search stays available while a filter is set even if it found nothing, so
	 * it can be changed.
	 */
	protected void addCommands(Vector commands) {
		commands.addElement(ScreenController.backCommand);
		if(records.size() > 0 || filter != null) {
			addCommandIfMapped(commands, "Search");
		}
		if(records.size() > 0) {
			addCommandIfMapped(commands, "View");
		}
		// New, Edit, Copy, Paste and the delete commands appear only when the store mode allows
		// updates.
		if((storeMode & 2) > 0) {
			addCommandIfMapped(commands, "New");
			if(records.size() > 0) {
				addCommandIfMapped(commands, "Edit");
				addCommandIfMapped(commands, "Copy");
				if(clipboard != null)
					addCommandIfMapped(commands, "Paste");

				addCommandIfMapped(commands, "Delete");
				//  Special commands that operate on all displayed
				//  records:
				if(filter == null) {
					// Bulk delete targets what is shown: everything when unfiltered, only the
					// matching records when filtered.
					addCommandIfMapped(commands, "Delete ALL");
				} else {
					addCommandIfMapped(commands, "Delete These");
				}
			}
		}
		if(refreshPending) {
			addCommandIfMapped(commands, "Refresh");
		}
	}

	protected Command getDefaultCommand() {
		return null;
	}

	private void addCommandIfMapped(Vector commands, String commandName) {
		if(commandMap.containsKey(commandName))
			commands.addElement(resolveCommand(commandName));
	}

	/**
	 * Gives the registered Command, or the name itself when the name is unregistered or has a null
	 * target; for example "Search" gives the string "Search".
	 */
	private Object resolveCommand(String commandName) {
		Object res = commandName;
		CommandEntry entry;
		if((entry = (CommandEntry) commandMap.get(commandName)) != null) {
			if((res = entry.command) == null)
				res = commandName;
		}
		return res;
	}

	/**
	 * Labels are what handleCommand compares against: a Command's label, or otherwise the name
	 * string.
	 */
	private String labelOf(String commandName) {
		Object cmdOrName;
		if((cmdOrName = resolveCommand(commandName)) == null)
			return null;
		if(cmdOrName instanceof Command) {
			return ((Command) cmdOrName).getLabel();
		} else {
			return cmdOrName.toString();
		}
	}

	/**
	 * For example, title "Contacts" with search text "bob" gives "Contacts '..bob..'".
	 */
	private String buildTitle() {
		StringBuffer buffer = new StringBuffer(super.getTitle());
		if(searchText.length() > 0) {
			buffer.append(" '..");
			buffer.append(searchText);
			buffer.append("..'");
		}
		return buffer.toString();
	}

	protected final List getList() {
		return list;
	}

	private static List createList(String title) {
		return new List(title, List.IMPLICIT);
	}

	/**
	 * Decides by the current screen's title (nextName) and the chosen label, and returns the name
	 * of the next screen, such as "Back" or "Filter", or null to stay. Anything unmatched goes to
	 * the superclass.
	 */
	public String handleCommand(ScreenRequest screenRequest) {
		String res = null;
		String nextName = screenRequest.title;
		String label = screenRequest.commandLabel;
		int selectedIndex = -1;
		if(list != null)
			selectedIndex = list.getSelectedIndex();

		// A list selection maps to the default command's label; the default is null here, so
		// selecting a row stays on the list.
		if(screenRequest.command == List.SELECT_COMMAND) {
			if(getDefaultCommand() == null)
				res = null;
			else
				res = getDefaultCommand().getLabel();
		} else if(label == "Cancel") {
			// Cancel during a load stops the load instead of leaving the screen.
			if(loadThread == null)
				res = "Back";
			else
				loadThread = null;
		} else if(screenRequest.command == List.SELECT_COMMAND) {
			res = "View";
		} else if(screenRequest.command == refreshCommand) {
			startLoad();
		} else if(screenRequest.content == editBox && label == "OK") {
			((TextFieldItem) editingItem).setString(editBox.getString());
			res = "Back";
		} else if(label == labelOf("Copy")) {
			// Only a reference to the selected record is kept; refreshList is called so that Paste
			// now appears.
			this.clipboard = recordAt(selectedIndex);
			refreshList();
		} else if(nextName == labelOf("New") && label == "OK"
				|| (this.clipboard != null && label == labelOf("Paste"))) {
			// New's OK and Paste share one insert path. For New, items were filled by the form
			// that prepareScreen built.
			boolean cloning = false;
			if(label == labelOf("Paste")) {
				cloning = true;
			}
			// keyIndex is -1 when the schema has no key item; only then can the row be inserted in
			// place without a full reload.
			int keyIndex = this.schema.findKeyItemIndex();
			// A pasted copy gets a key one more than the selected record's key, or 1 when nothing
			// is selected. For example, selected key 4 gives 5, and updateRanks then shifts the
			// others.
			if(cloning) {
				this.items = store.readItems(this.clipboard, this.schema);
				if(keyIndex != -1) {
					int keyValue = 1;
					this.selectedRecord = recordAt(selectedIndex);
					if(this.selectedRecord != null) {
						KeyTextField keyField = (KeyTextField) store.readItem(
								this.selectedRecord, keyIndex);
						keyValue = keyField.getValue() + 1;
					}
					((KeyTextField) this.items[keyIndex]).setValue(keyValue);
				}
			}
			describeItems(this.items);
			Object record = null;
			try {
				// Store failures are rethrown unchecked rather than swallowed.
				record = store.addRecord(this.schema, this.items);
			} catch(Exception e) {
				LicensedApp.throwUnchecked(e);
			}
			boolean refresh = false;
			// Renumbering moves rows, so a keyed schema reloads fully, and run selects the new
			// record again through selectedRecord.
			if(keyIndex != -1) {
				updateRanks(record, keyIndex);
				refresh = true;
			}
			if(refresh) {
				this.selectedRecord = record;
				startLoad();
			} else {
				// The new row goes below the selection: selection 2 puts it at row 3, and no
				// selection (-1) puts it at row 0. Past the end, the record is appended and -1
				// makes updateRow append a row.
				selectedIndex++;
				if(selectedIndex >= list.size()) {
					records.addElement(record);
					selectedIndex = -1;
				} else {
					records.insertElementAt(record, selectedIndex);
					list.insert(selectedIndex, "", null);
				}
				// This fills the empty row inserted above, or appends one, and returns the index
				// to select.
				selectedIndex = updateRow(selectedIndex, list, store,
						schema, record);
				list.setSelectedIndex(selectedIndex, true);
				refreshPending = true;
				refreshList();
			}
			this.selectedRecord = record;
			// After Paste the list stays on screen; after New, "Back" leaves the form.
			if(cloning == false) {
				res = "Back";
			}
		} else if(nextName == labelOf("Edit") && label == "OK") {
			// The stored key is read before updateRecord overwrites it, so a changed key can still
			// be detected.
			describeItems(this.items);
			int keyIndex = this.schema.findKeyItemIndex();
			boolean changedKey = false;
			if(keyIndex != -1) {
				KeyTextField oldField = (KeyTextField) store.readItem(
						this.selectedRecord, keyIndex);
				KeyTextField field = (KeyTextField) this.items[keyIndex];
				changedKey = (oldField.getValue() != field.getValue());
			}
			// On a key change, ranks are recomputed with this record first among equal keys, then
			// reloaded. Otherwise only its row text is rewritten.
			store.updateRecord(this.selectedRecord, this.schema, this.items);
			if(changedKey)
				updateRanks(this.selectedRecord, keyIndex);
			if(changedKey) {
				startLoad();
			} else {
				updateRow(list.getSelectedIndex(), list, store, this.schema,
						this.selectedRecord);
				refreshPending = true;
				refreshList();
			}
			res = "Back";
		} else if(nextName == labelOf("Delete")) {
			// Only the "Delete Now" confirmation deletes; any other choice just goes back.
			if(label == labelOf("Delete Now")) {
				store.deleteRecord(this.selectedRecord);
				int keyIndex;
				if((keyIndex = this.schema.findKeyItemIndex()) != -1) {
					updateRanks(null, keyIndex);
					startLoad();
				} else {
					// The list row and the records entry are removed at the same index so the two
					// stay aligned.
					list.delete(selectedIndex);
					records.removeElementAt(selectedIndex);
					refreshList();
				}
			}
			res = "Back";
		} else if(nextName == labelOf("Delete ALL")) {
			if(label == "Delete ALL Now") {
				store.deleteAll();
				startLoad();
			}
			res = "Back";
		} else if(nextName == labelOf("Delete These")) {
			// Deletes every record currently loaded, which under a filter means only the matching
			// ones.
			if(label == labelOf("Delete Now")) {
				int keyIndex = this.schema.findKeyItemIndex();
				controller.showWaitMessage("deleting...");
				try {
					// Option 2 brackets the batch, and the finally restores option 1 even if a
					// delete throws.
					store.setOption(2);
					for(Enumeration recEnum = records.elements();
							recEnum.hasMoreElements(); ) {
						Object record = recEnum.nextElement();
						store.deleteRecord(record);
					}
					this.applyFilter("");	//  clear the filter, its records are gone
				} finally {
					store.setOption(1);
				}
				if(keyIndex != -1)
					updateRanks(null, keyIndex);
				startLoad();
			}
			res = "Back";
		} else if(label == "Search") {
			if(nextName != "Filter") {
				res = "Filter";
			} else {
				applyFilter(searchField.getString().toLowerCase());
				this.list.setTitle(buildTitle());
				startLoad();
				res = "Back";
				searchField = null;
			}
		} else if(label == "Refresh") {
			startLoad();
		}

		//  Next destination
		else {
			//  Let ScreenController handle the other symbolic names
			//  (Back)
			res = super.handleCommand(screenRequest);
		}
		return res;
	}

	/**
	 * Fills the request's content and commands for the screen named nextName, reopening the store
	 * first if it was closed.
	 */
	public final void prepareScreen(ScreenRequest screenRequest) {
		String nextName = screenRequest.title;
		if(this.storeMode == 0) {
			this.showStatus("Opening " + this.getTitle());
			loadStoreState();
		}
		int selectedIndex = -1;
		if(list != null)
			selectedIndex = list.getSelectedIndex();

		Item[] items;

		// Choosing Edit on a text field item opens it in a full-screen TextBox, and handleCommand
		// copies the result back on OK.
		if(screenRequest.selectedItem instanceof TextFieldItem
				&& nextName == "Edit") {
			editingItem = screenRequest.selectedItem;
			TextFieldItem field = (TextFieldItem) screenRequest.selectedItem;
			editBox = new TextBox(field.getLabel(),
					field.getString(),
					field.getMaxSize(),
					field.getConstraints());
			screenRequest.content = editBox;
			screenRequest.commands = new Object[] { okCommand,
					ScreenController.cancelCommand };
		} else if(nextName == labelOf("Filter")) {
			// The search field is prefilled with the saved filter, or left empty.
			String value;
			this.searchField = new TextField("Search",
					((value = settings.get("filter")) != null ?
					value : ""), 20, TextField.ANY);
			screenRequest.content = new Object[] { searchField,
					"Enter search text" +
					", or set blank for all records.",
					" Only records containing this text will be shown."};
			screenRequest.commands = getCommandArgs("Search");
		} else if(nextName == labelOf("Search")
				&& list == null) {
			this.applyFilter(searchField.getString().toLowerCase());
			list = createList(this.buildTitle());
			screenRequest.content = list;
			screenRequest.options = 8;
			Vector cl = new Vector();
			this.addCommands(cl);
			screenRequest.commands = cl;
			screenRequest.selectCommand = getDefaultCommand();
			screenRequest.presetCommand = refreshCommand;
			searchField = null;
		} else if(nextName == "(Main Menu)") {
			// The list is created only once and then reused.
			if(list == null) {
				list = createList(this.buildTitle());
				screenRequest.content = list;
				Vector cl = new Vector();
				this.addCommands(cl);
				screenRequest.commands = cl;
				screenRequest.selectCommand = getDefaultCommand();
				screenRequest.presetCommand = refreshCommand;
			} else {
				// The reused list is cleared here; records itself is emptied by run() when it
				// reloads.
				screenRequest.content = list;
				ListHelper.clearList(list);
				screenRequest.commands = ScreenController.cancelCommand;
				screenRequest.presetCommand = refreshCommand;
			}
		} else if((nextName == labelOf("New"))) {
			// A blank record gets the selected record's key plus one, or 1 with no selection,
			// matching the Paste rule.
			items = this.createItems();
			this.items = items;
			int keyIndex;
			if((keyIndex = this.schema.findKeyItemIndex()) != -1) {
				int keyValue = 1;
				this.selectedRecord = recordAt(selectedIndex);
				if(this.selectedRecord != null) {
					KeyTextField keyField = (KeyTextField) store.readItem(
							this.selectedRecord, keyIndex);
					keyValue = keyField.getValue() + 1;
				}
				((KeyTextField) items[keyIndex]).setValue(keyValue);
			}
			// The form shows the store's available size when it is known.
			Form form = createForm(nextName, items);
			appendSizeInfo(form);
			screenRequest.content = form;
			screenRequest.options |= 0x400;
			screenRequest.commands = getCommandArgs(nextName);
		} else if(nextName == labelOf("View")) {
			// View shows read-only string copies of the stored items.
			selectedRecord = recordAt(selectedIndex);
			this.reloadItems();
			if(this.items != null) {
				items = this.items;
				screenRequest.content = FormItemCodec.createStringItems(items);
				screenRequest.commands = getCommandArgs(nextName);
			}
		} else if(nextName == labelOf("Edit")) {
			// With no selection, recordAt gives null and no content is set.
			this.selectedRecord = recordAt(selectedIndex);
			if(this.selectedRecord != null) {
				items = store.readItems(
						this.selectedRecord, this.schema);
				this.items = items;
				Form form = createForm(nextName, items);
				appendSizeInfo(form);
				screenRequest.content = form;
				screenRequest.options |= 0x400;
				screenRequest.commands = getCommandArgs(nextName);
			}
		} else if(nextName == labelOf("Delete")) {
			selectedRecord = recordAt(selectedIndex);
			if(selectedRecord != null) {
				reloadItems();
				screenRequest.content = FormItemCodec.createStringItems(
						this.items);
				selectedRecord = recordAt(selectedIndex);
				screenRequest.commands = getCommandArgs(nextName);
				screenRequest.helpKey = "";
			}
		}

		//  Special commands
		else if(nextName == labelOf("Delete These")) {
			// For example, 1 gives "1 record" and 3 gives "3 records".
			int count = this.records.size();
			screenRequest.content = new Item[] { new StringItem(null,
					"This will delete "
					+ count
					+ " record" + (count == 1 ? "" : "s")
					+ " currently showing") };
			screenRequest.commands = getCommandArgs(nextName);
		} else if(nextName == labelOf("Delete ALL")) {
			screenRequest.content = new Item[] { new StringItem(null,
					"This will delete ALL") };
			screenRequest.commands = getCommandArgs(nextName);
		} else {
			super.prepareScreen(screenRequest);
		}
	}

	/**
	 * Takes a label, maps it to its command name, and returns that command's follow-up arguments,
	 * or null.
	 */
	private Object getCommandArgs(String commandName) {
		Object[] res = null;
		String key = (String) labelToKey.get(commandName);
		CommandEntry ce;
		if((ce = (CommandEntry) commandMap.get(key)) != null) {
			res = ce.params;
		}
		return res;
	}

	//  Creates the items of a blank record
	protected Item[] createItems() {
		// Decoding null gives the items of an empty record.
		return schema.decodeItems(null);
	}

	//  Called with the entered items before a record is saved
	protected String describeItems(Item[] items) {
		return null;
	}

	/**
	 * Runs the describeItems hook and reports true in every case.
	 */
	protected final boolean saveItems(Item[] items) {
		describeItems(items);
		return true;
	}

	protected final int getRecordCount() {
		return this.records.size();
	}

	/**
	 * A size of 0 or less, or Integer.MAX_VALUE, is not shown.
	 */
	private void appendSizeInfo(Form form) {
		int size;
		if((size = this.store.getAvailableSize()) > 0 && size != Integer.MAX_VALUE) {
			form.append(new StringItem("Available size", " " + size));
		}
	}

	protected final FormItemCodec getSchema() {
		return schema;
	}

	protected final RecordStoreAdapter getStore() {
		return this.store;
	}

	/**
	 * Text field items route their commands to the controller, so that Edit on one field can open
	 * its TextBox.
	 */
	protected Form createForm(String title, Item[] items) {
		Form form = new Form(title, items);
		for(int count = 0; count < items.length; count++) {
			Item item = items[count];
			if(item instanceof TextFieldItem) {
				((TextFieldItem) item).setCommandListener(controller);
			}
		}
		return form;
	}

	/**
	 * Any index outside records, including -1 for no selection, gives null instead of an
	 * exception.
	 */
	private Object recordAt(int selectedIndex) {
		try {
			return records.elementAt(selectedIndex);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Returns null when there is no list or no selection; otherwise it also makes that row the
	 * selected record.
	 */
	protected final Item[] getSelectedItems() {
		int selectedIndex = -1;
		if(list == null || (selectedIndex = list.getSelectedIndex()) == -1)
			return null;
		selectedRecord = recordAt(selectedIndex);
		this.reloadItems();
		return this.items;
	}

	protected final Item[] getItems() {
		return this.items;
	}

	private void reloadItems() {
		this.items = this.store.readItems(
				this.selectedRecord, this.schema);
	}

	protected final Item[] getCurrentItems() {
		return this.items;
	}

	//  Writes the given items to the selected record
	protected final void storeItems(Item[] items) {
		this.store.updateRecord(selectedRecord, this.schema,
				items);
	}

	/**
	 * The label is what comes back in requests, so labelToKey maps it back to this name.
	 */
	protected final String registerCommand(String commandName, Object target,
			Object[] args) {
		commandMap.put(commandName, new CommandEntry(target, args));
		String label = labelOf(commandName);
		labelToKey.put(label, commandName);
		return label;
	}

	//  Renumbers the key item of all records as 1, 2, 3, ...;
	//  'skipRecord' keeps its rank ahead of others with the same key
	private boolean updateRanks(Object skipRecord, int keyIndex) {
		boolean modified = false;
		Object first = null;
		String firstString = null;
		int firstRank = -1;	//  value of 'first's key item
		try {
			// With no skipRecord, firstRank stays -1, so every ranked record falls into before.
			if(skipRecord != null) {
				KeyTextField keyField =
						(KeyTextField) store.readItem(skipRecord, keyIndex);
				firstRank = keyField.getValue();
				first = skipRecord;
				firstString = first.toString();
			}
			ColumnComparator cc = new ColumnComparator(schema);
			cc.setColumn(keyIndex);

			Vector unranked = new Vector();
			Vector before = new Vector();
			Vector after = new Vector();
			Vector equal = new Vector();
			Vector[] lists = new Vector[] { before, equal, after, unranked };
			Hashtable rankHash = new Hashtable();	//  record -> value

			int rankNow = 1;
			store.setOption(2);
			// Enumerates with no filter, so every record is renumbered, not just those shown.
			for(Enumeration in = store.enumerate(null, cc); in.hasMoreElements(); ) {
				Object record = in.nextElement();
				KeyTextField keyField =
						(KeyTextField) store.readItem(record, keyIndex);
				int rank = keyField.getValue();
				rankHash.put(record, new Integer(rank));
				if(rank == -1) {
					unranked.addElement(record);
				} else if(firstRank < 0 || rank < firstRank) {
					before.addElement(record);
				} else if(rank == firstRank) {
					// skipRecord is recognised by equal toString and placed first among equal
					// keys.
					if(record.toString().equals(firstString))
						equal.insertElementAt(record, 0);
					else
						equal.addElement(record);
				} else {
					after.addElement(record);
				}
			}
			for(int count = 0; count < lists.length; count++) {
				Vector list;
				if((list = lists[count]) == equal
						&& firstRank != -1 && list.size() > 1) {
					Object item0 = list.elementAt(0);
					// If the run of keys reaches the equal group at another number, skipRecord
					// goes last instead. For example, keys 1,5,5 with an edited 5 give the other
					// record 2 and the edited one 3.
					if(firstRank != rankNow) {
						list.removeElementAt(0);
						list.addElement(item0);
					}
				}
				for(int count2 = 0; count2 < list.size(); count2++) {
					Object record = list.elementAt(count2);
					// rankHash holds each record's key as read, so this skips records already
					// numbered correctly.
					if(((Integer) rankHash
							.get(record)).intValue() != rankNow) {
						Item items[] = store.readItems(record, schema);
						((KeyTextField) items[keyIndex]).setValue(rankNow);
						store.updateRecord(record, schema, items);
						modified = true;
					}
					rankNow++;
				}
			}
		} finally {
			// Option 1 is restored even if reading or writing fails.
			store.setOption(1);
		}
		return modified;
	}

	/**
	 * Each call starts a new thread and makes it the owner; older threads see they are no longer
	 * loadThread and return.
	 */
	private void startLoad() {
		reloadPending = true;
		loadThread = new Thread(this);
		loadThread.start();
	}

	/**
	 * Clears and refills records and list from the store, checking ownership often so that a newer
	 * load or a cancel stops this one. A return inside the try still runs the finally, which
	 * retitles the list and may push it. At the end, only the owning thread clears loadThread, so
	 * a superseded thread never erases a newer one's reference.
	 */
	public void run() {
	synchronized(lock) {
		if(reloadPending && list != null) {
			//  true once the list has been shown
			boolean shown = false;
			// When not loadable, the list counts as already shown and is never pushed here.
			if(!isLoadable())
				shown = true;
			try {
				reloadPending = false;
				refreshPending = false;

				if(this.isLoadable()) {
					String str = "Loading " + this.getTitle();
					if(this.searchText.trim().length() > 0)
						str = "Searching for " + searchText;
					if(store != null)
						showStatus(str);
					else
						controller.showWaitMessage(str);
				}
				// A cancel clears ownership, so the next check ends this load.
				if(controller.isCancelled()) {
					loadThread = null;
				}
				// This check is made again after the status display and after clearing, so a
				// superseded thread stops before it touches records.
				if(Thread.currentThread() != loadThread)
					return;
				records.setSize(0);
				ListHelper.clearList(list);
				if(Thread.currentThread() != loadThread)
					return;

				if(store != null)
					recordEnum = store.enumerate(filter, comparator);

				int recordCount = 0;
				//  Add each record from the selection
				while(recordEnum != null && loadThread != null) {
					if(Thread.currentThread() != loadThread)
						return;

					if(recordEnum.hasMoreElements() == false) {
						recordEnum = null;
						break;
					}
					Object record = null;
					int selectedIndex;
					try {
						record = recordEnum.nextElement();
						recordCount++;
						// Cancel is polled only on every 20th record: the 20th, the 40th and so
						// on.
						if((recordCount % 20) == 0 && controller.isCancelled()) {
							break;
						}
						selectedIndex = updateRow(-1, list,
								store, schema, record);

						// When unsorted, the list is shown at the first record so rows appear
						// while they load.
						if(records.size() == 0 && comparator == null) {
							refreshList();
							if(shown == false) {
								controller.pushScreen(8, list);
								shown = true;
							}
						}

						records.addElement(record);
						// This selects row 0, or the row of the previously selected record, such
						// as one just pasted or edited.
						if(selectedIndex == 0 ||
								(selectedRecord != null
								&& selectedRecord.equals(record)))
							list.setSelectedIndex(selectedIndex, true);
					} catch(Exception e) {
						// A failing record is logged and skipped, but it still counts toward the
						// cancel poll.
						e.printStackTrace();
					}
				}
				// Only a filtered load with no results shows this message.
				if(records.size() == 0 && filter != null)
					controller.showTextCommand("0 records found", null, 2000);

			} catch(Throwable e) {
				controller.showException("load " + getTitle(), e);
			} finally {
				list.setTitle(buildTitle());
				refreshList();
				if(shown == false)
					controller.pushScreen(8, list);
			}
		}
		{
			//  Indicate completion by zeroing reference
			if(Thread.currentThread() == loadThread)
				loadThread = null;
		}
	}
	}

	//  Whether a loading message is shown and the list displayed
	//  while it loads
	protected boolean isLoadable() {
		// Loadable by default.
		return true;
	}

	/**
	 * Uses an item made by the store when it gives one, or plain text otherwise, and adds a cancel
	 * option to the wait screen.
	 */
	private void showStatus(String label) {
		Item item = null;
		String text = null;
		if(store != null)
			item = store.createItem(label);
		if(item == null)
			text = label;
		controller.showWaitScreen(text, item, null);
		ScreenController.addWaitCancel();
	}

	/**
	 * Rebuilds the list's commands from the current state, for example after Copy or after a load.
	 */
	private void refreshList() {
		Vector cl = new Vector();
		addCommands(cl);
		controller.setScreenCommands(
				list, cl, getDefaultCommand(), null, null);
	}

	/**
	 * The row text comes from readItem with column -1, and an empty result becomes "Unknown".
	 */
	protected int updateRow(int selectedIndex, List list,
			RecordStoreAdapter store, FormItemCodec schema,
			Object record) {
		String itemString;
		if((itemString = FormItemCodec.itemToString(
				store.readItem(record, -1))
				).length() == 0)
			itemString = "Unknown";
		// Index -1 appends a new row; any other index rewrites that row in place.
		if(selectedIndex == -1)
			selectedIndex = list.append(itemString, null);
		else
			list.set(selectedIndex, itemString, null);
		return selectedIndex;
	}

}
