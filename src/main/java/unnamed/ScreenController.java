/*
 * Keeps a stack of LCDUI screens for one host application, builds forms from screen requests,
 * attaches commands and help to them, and blocks the calling thread until the user picks a
 * command. The LCDUI callbacks store the chosen command, screen, item or changed item under this
 * object's monitor and call notifyAll; waitForCommand waits on the same monitor and consumes them,
 * so both sides share pendingCommand, pendingScreen, pendingItem and changedItem. runMenu drives
 * menus: the navigator fills each request through prepareScreen, the screen is pushed, and each
 * command is either opened as a submenu or passed to handleCommand. One controller per host is
 * kept in a static table; reattach replaces it, and threads still waiting on the old one end with
 * AbortError. The wait form and its gauge are static, so every controller shares them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import app.ScreenRequest;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
  * This class manages the LCDUI screens and execution of the commands on them.
  * This is the interface that the application gets to provide ways for the user to enter information.
  * Standard screens, such as error report screens will also be shown here.
  * This implements menu navigation with command buttons and menu lists.
  */

public final class ScreenController
	implements Runnable, CommandListener, ItemCommandListener, ItemStateListener
{
	public static final Command okCommand = new Command("OK",Command.OK,1);
	public static final Command backCommand = new Command("Back",Command.BACK,2);
	/**
	 * Labelled "OK" but typed BACK; runMenu compares it by identity and leaves the menu on it, as
	 * it does for "Back" and "Main".
	 */
	public static final Command confirmCommand = new Command("OK",Command.BACK,1);
	public static final Command cancelCommand = new Command("Cancel",Command.BACK,2);
	/**
	 * Added to a screen only when at least one of its help keys has an entry; waitForCommand
	 * consumes it to show help instead of returning it.
	 */
	private static Command helpCommand = new Command("Help",Command.HELP,30);
	public static final Command goCommand = new Command("Go",Command.ITEM,1);
	/**
	 * Returned by waitForCommand when a wait ends with no command and no item change, and by
	 * waitUntilShown when a screen is not shown within 5 seconds.
	 */
	static final Command timeoutCommand = new Command("Timeout", Command.OK, 9);

	/**
	 * Font for the first string of each help entry; the second string uses the default font.
	 */
	private static final Font helpFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD|Font.STYLE_ITALIC,Font.SIZE_MEDIUM);
	/**
	 * Sentinel that toItem returns for the link marker 3401; createScreen checks for it by
	 * identity and puts a Spacer in its place, so it never goes into a form.
	 */
	private static final Item emptyItem = new StringItem(null,"");
	/**
	 * Maps each host to its current controller; forHost fills it and reattach removes the old
	 * entry.
	 */
	private static Hashtable instances = new java.util.Hashtable();

	private LicensedApp host;
	private AppHost displayManager;
	private Display display; // contained in displayManager

	private AppListener navigator; // application callback
	/**
	 * Once true, showScreen stops changing the display and waitForCommand throws AbortError.
	 */
	private boolean detached = false; // a new controller for the same host has been created
	/**
	 * Maps the Integer hash code of a screen to the Command array last set on it, so
	 * setScreenCommands can skip an unchanged set; reattach hands the same table to the
	 * replacement.
	 */
	private Hashtable commandsByScreen = new Hashtable();
	private HelpTable helpTable;

	/**
	 * These four are written by the LCDUI callbacks and read and cleared by waitForCommand, under
	 * this object's monitor.
	 */
	private Displayable pendingScreen;
	private Item pendingItem;
	private Item changedItem;
	private Command pendingCommand;
	/**
	 * Built once by showWaitScreen; slot 0 holds the logo or a blank, slot 1 a newline, slot 2 the
	 * gauge or a status item, and slot 3 an extra item. updateWaitScreen depends on these indices.
	 */
	private static Form waitForm;
	private static Item waitGauge;
	/**
	 * The top is the current screen; popScreen drops the top and returns the one below, to go back
	 * to.
	 */
	private Stack screenStack = new Stack();
	private ScreenData screenData = new ScreenData();
	/**
	 * Thread started by reattach only to wake waiters; run clears it when done.
	 */
	private Thread worker;

	public static ScreenController forHost(LicensedApp host) {
		ScreenController controller;
		// Creates a controller on the first request for a host; later calls return the same object
		// until reattach removes it.
		if ((controller = (ScreenController)instances.get(host)) == null) {
			instances.put(host,controller = new ScreenController(host));
		}
		return controller;
	}

	private ScreenController(LicensedApp host) {
		this.host = host;
		helpTable = new HelpTable();
		displayManager = host.getHost();
		display = displayManager.getDisplay();
		// The theme is initialised from this host's Display each time a controller is built.
		ColorTheme.init(display);
	}

	public final ScreenController reattach() {
		// The entry must be removed first, or forHost would return this controller instead of
		// building a new one.
		instances.remove(host);
		ScreenController replacement = forHost(host);
		replacement.helpTable = helpTable;
		replacement.commandsByScreen = commandsByScreen;
		// Marking this controller detached and then notifying from a separate thread makes every
		// thread blocked in waitForCommand wake, see the flag and throw AbortError.
		detached = true;
		worker = new Thread(this);
		worker.start();
		return replacement;

	}


	public final void run() {
		// notifyAll needs the monitor, so it is called inside a synchronized block; it runs only
		// for a detached controller.
		if (detached) {
			synchronized (this) {
				notifyAll();
			}
		}
		worker = null;
	}

	public final void setNavigator(AppListener navigator) {
		this.navigator = navigator;
	}

	/**
	  * Creates a screen object from the screen request or returns the one already assigned.
	  */
	public final Displayable createScreen(ScreenRequest sr) {
		Item[] items;
		Displayable scr;
		String title = sr.title;
		Object content = sr.content;
		synchronized(this) {
			// A Displayable is used as it is. Because the built screen is stored back into
			// sr.content, a second call with the same request returns the same screen.
			if (content instanceof Displayable) {
				scr = (Displayable)content;
			} else {
				boolean doLink = false;
				if (content instanceof Item[]) {
					items = (Item[])content;
				} else if (content instanceof Object[]) {
					Object[] contentArray = (Object[])content;
					items = new Item[contentArray.length];
					for (int i = 0 ; i < contentArray.length; i++) {
						Object next = contentArray[i];
						if (doLink && next instanceof String) {
							Item item = new StringItem(null,(String)next,Item.HYPERLINK);
							item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
							item.setItemCommandListener(this);
							item.setDefaultCommand(goCommand);
							items[i] = item;
							doLink = false;
						} else if ((items[i] = toItem(next)) == emptyItem) {
							// a link marker: the next string becomes a hyperlink
							items[i] = new Spacer(0,0);
							doLink = true;
						}
					}
				} else {
					// A single non-array value becomes a one-item form, centred when it is text.
					Item item = toItem(content);
					if (item instanceof StringItem) {
						item.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_VCENTER);
					}
					items = new Item[]{item};
				}
				scr = new Form(title,items);
				// Flag 0x400 marks a form built here, so cleanupScreen also drops its entry in
				// commandsByScreen.
				sr.options |= 0x400;

			}
			// With 0x200, item changes on the form reach itemStateChanged, and waitForCommand
			// returns them as an ItemResult.
			if ((sr.options & 0x200) > 0 && scr instanceof Form) {
				((Form)scr).setItemStateListener(this);
			}
			setScreenCommands(scr,sr.commands,sr.selectCommand,sr.helpTitle,sr.helpKey);
			sr.content = scr;
		}
		return scr;
	}
	
	public final void setScreenCommands(Displayable scr, Object preCommands, Command selectCommand,
										 String title, String helpKey) {
		// Locks the command table instead of this object, so it can run while another thread holds
		// the controller's monitor.
		synchronized(commandsByScreen) {
			Command[] newCommands;
			Vector commandVector;
			// The key is only the hash code, so two screens with equal hash codes share one entry.
			Integer hash = new Integer(scr.hashCode());
			Object[] commands;
			// The commands may be a Vector, an Object array, a single Command or String, or null;
			// all are turned into an Object array.
			if (preCommands instanceof Vector) {
				Object[] temp;
				commandVector = (Vector)preCommands;
				temp = new Object[commandVector.size()];
				commandVector.copyInto(temp);
				commands = temp;
			} else if (preCommands instanceof Object[]) {
				commands = (Object[])preCommands;
			} else if (preCommands == null) {
				commands = new Object[]{};
			} else {
				commands = new Object[]{preCommands};
			}
			newCommands = new Command[commands.length];
			commandVector = new Vector();
			// A null entry leaves a null slot, so positions stay aligned. A String becomes a new
			// SCREEN command with priority index + 3, so a set given as Strings never compares
			// equal to the last one and is always applied again.
			for (int i = 0; i < newCommands.length; i++) {
				if (commands[i] != null) {
					commandVector.addElement(newCommands[i] =
								toCommand(commands[i], i));
				}
			}

			boolean changeNeeded = true;
			Command[] oldCommands = (Command[])commandsByScreen.get(hash);
			// Sets count as the same only when every position holds the identical Command object.
			if (oldCommands != null && oldCommands.length == newCommands.length) { // check if same
				changeNeeded = false;
				for (int i = 0; i < newCommands.length; i++) {
					if (newCommands[i] != oldCommands[i]) {
						changeNeeded = true;
						break;
					}
				}
			}
			if (changeNeeded) {
				// Old commands that are still wanted are taken out of commandVector, so they are
				// neither removed nor added twice; the rest are removed from the screen.
				if (oldCommands != null) {
					for (int i = 0; i < oldCommands.length; i++) {
						Command next;
						if ((next = oldCommands[i]) != null) {
							int index;
							if ((index = commandVector.indexOf(next)) == -1) {
								scr.removeCommand(next);
							} else {
								commandVector.removeElementAt(index);
							}
						}
					}
					scr.removeCommand(helpCommand);
				}
				for (Enumeration e = commandVector.elements(); e.hasMoreElements(); ) {
					scr.addCommand((Command)e.nextElement());
				}
				// Attach help keys to the screen
				boolean doBestGuess = true;
				ScreenData sd;
				if ((sd  = ScreenData.lookup(scr)) != null) {
					// The screen's help keys are cleared and rebuilt from scratch.
					sd.setSize(0);
				}
				// An explicit help key replaces the guess built from the title, item labels,
				// choice strings and command labels.
				if (helpKey != null) {
					attachHelp(scr,helpKey);
					doBestGuess = false;
				}
				if (doBestGuess) {
					if (title != null) {
						attachHelp(scr,title);
					}
					if (scr instanceof Form) {
						Form form = (Form)scr;
						for (int i = 0; i < form.size(); i++) {
							Item item = form.get(i);
							attachHelp(scr,item.getLabel());
							if (item instanceof ChoiceGroup) {
								ChoiceGroup cg = (ChoiceGroup)item;
								for (int j = 0; j < cg.size(); j++) {
									attachHelp(scr,cg.getString(j));
								}
							}
						}
					}
					for (int i = 0; i < newCommands.length; i++) {
						Command next;
						if ((next = newCommands[i]) != null) {
							attachHelp(scr,next.getLabel());
						}
					}
				}
				ScreenData sd2 = ScreenData.lookup(scr);
				// Help is offered only if attachHelp found at least one key with an entry.
				if (sd2 != null && sd2.size() > 0) {
					scr.addCommand(helpCommand);
				}
				if (selectCommand != null && scr instanceof List) {
					displayManager.setListSelectCommand((List)scr,selectCommand);
				}
				commandsByScreen.put(hash,newCommands);
			}
		}

	}

	/**
	  * Shows the screen of a request and, if the request asks for it, waits for a command.
	  * If the content is a Vector its elements are shown one after another until
	  * a command other than OK is selected.
	  * @return the command selected by the user
	  */
	public final Command showAndWait(ScreenRequest sr) {
		Displayable scr;

		Command nextCommand = null;
		Object content = sr.content;
		// Each Vector element is shown in turn with the same request; the first non-null command
		// other than okCommand ends the sequence. For an empty Vector the result is null.
		if (content instanceof Vector) {
			Vector list = (Vector)content;
			for (int i = 0; i < list.size(); i++) {
				
				sr.content = list.elementAt(i);
				nextCommand = showAndWait(sr);
				if (nextCommand != null && nextCommand != okCommand) {
					return nextCommand;

				}
			}
			return nextCommand;
		} else if ((scr = createScreen(sr)) == null) {
			return null;
		}
		// Read after createScreen, which marks a form it builds with 0x400.
		int options = sr.options;
		// The push and the wait happen under the monitor; wait() inside waitForCommand releases
		// it, so callbacks can still run.
		try {
			synchronized(this) {
				pushScreen(options,scr);
				// Flag 0x4 requests a wait. With refreshInterval 0, waitUntilShown gives up with
				// timeoutCommand if the screen is not shown within 5 seconds.
				if ((options & 0x4) > 0) {
					if (sr.refreshInterval == 0) {
						nextCommand = waitUntilShown(scr);
					} else {
						nextCommand = waitForCommand(scr,sr.refreshInterval);
					}
					sr.selectedItem = pendingItem;
				}
			}
		} finally {
			// Runs even when the wait ends with AbortError, so a built form is emptied and its
			// command entry is dropped.
			cleanupScreen(options,scr);
		}
		return nextCommand;
	}

	private void cleanupScreen(int options, Displayable scr) {
		// Flag 0x80 empties the form, deleting items from the last one down.
		if ((options & 0x80) > 0 && scr instanceof Form) {
			Form form = (Form)scr;
			int size;
			while ((size = form.size()) > 0) {
				form.delete(size - 1);
			}
		}
		if ((options & 0x400) > 0) {
			commandsByScreen.remove(new Integer(scr.hashCode()));
		}
	}



	/**
	  * Shows the wait screen with the given message.
	  */
	public final void showWaitMessage(String message) {
		showWaitScreen(message,null,null);
	}
		
	/**
	  * Shows the wait form with the given message and pushes it if it is not the current screen.
	  * @param message label of the gauge, "Please wait" if null
	  * @param statusItem Item shown instead of the gauge, may be null
	  * @param extraItem not shown
	  */
	public final void showWaitScreen(String message, Item statusItem, Item extraItem) {
		Item item;
		// Built on first use and then reused by every controller, because the form and gauge are
		// static.
		if (waitForm == null) {
			waitForm = new Form(null);
	        Image image;
	        if ((image = LicensedApp.loadImage(host.getLogoPath(true))) != null) {
	            item = new ImageItem(null,image,Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE
	                                        |Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_2,null);
	        } else {
	            (item = new StringItem(null,"\n")).setLayout(Item.LAYOUT_CENTER
	                                        |Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_EXPAND);
	        }
			waitForm.append(item);
			waitForm.append(new StringItem(null,"\n"));
			if (waitGauge == null) {
				(waitGauge = new Gauge(null,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING))
					.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_NEWLINE_BEFORE
						|Item.LAYOUT_EXPAND);
			}
			waitForm.append(waitGauge);
			waitForm.append("");
		}
		updateWaitScreen(message,statusItem,null);
		// Option 0x1 lies outside the 0x1a push mask in pushScreen, so the wait form gets this
		// listener and is shown but is not put on the stack.
		if (displayManager.getCurrent() != waitForm) {
			pushScreen(0x1,waitForm);
		}
		// Lets other threads run before the caller continues its work.
		Thread.yield();
	}

	public static Item createLabel(String message) {
		Item item = new StringItem(null,message);
		item.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_EXPAND);
		return item;
	}
	/**
	 * Needs showWaitScreen to have run at least once, since it uses the static waitForm and
	 * waitGauge. It removes the cancel command on every update; addWaitCancel puts it back.
	 */
	public static void updateWaitScreen(String message, Item statusItem, Item extraItem) {
		waitForm.removeCommand(cancelCommand);
		if (message == null) {
			message = "Please wait";
		}
		if (statusItem == null) {
			waitGauge.setLabel(message);
			statusItem = waitGauge;
		}
		if (waitForm.get(2) != statusItem) {
			waitForm.set(2,statusItem);
		}
		// A null extra item leaves an empty string in slot 3, replacing what was there.
		if(extraItem == null) {
			extraItem = new StringItem(null,"");
		}
		waitForm.set(3,extraItem);
	}
	public static void addWaitCancel() {
		waitForm.addCommand(cancelCommand);
	}
	public final boolean isCancelled() {
		boolean cancelled = false;
		if (waitForm != null) {
			// Polls for one millisecond. The result is true only if cancelCommand is pending for
			// the wait form; a command pending for another screen is discarded by waitForCommand.
			cancelled = waitForCommand(waitForm,1) == cancelCommand;
		}
		return cancelled;
	}


	public final Command askChoice(String title, Object content, Object commands) {
		ScreenRequest sr = new ScreenRequest(title,content,commands);
		if (sr.commands == null) {
			sr.commands = okCommand;
		}
		// 0x6 means push (0x2) and wait (0x4); restoreTop then pops the choice screen and shows
		// the one below.
		sr.options = 0x6;
		Command result = showAndWait(sr);
		restoreTop();
		return result;
	}

	public final Command showTextCommand(String text, Object commands, int refreshInterval) {
		StringItem item = new StringItem(null,text);
		item.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_VCENTER|Item.LAYOUT_NEWLINE_BEFORE);
		ScreenRequest sr = new ScreenRequest(null,item,commands);
		sr.options = 0x6;
		// With interval 0 this waits until shown and then without limit; otherwise timeoutCommand
		// comes back after refreshInterval milliseconds with no input.
		sr.refreshInterval = refreshInterval;
		Command result = showAndWait(sr);
		restoreTop();
		return result;
	}

	public final void navigateTo(AppListener l, String stateId) {
		// The navigator is swapped only for this call and restored in the finally block, even
		// after an AbortError.
		AppListener oldListener = navigator;
		try {
			navigator = l;
			ScreenRequest sr;
			if ((sr = findMenuSpec(stateId)) != null) {
				runMenu(sr);
			}
		} finally {
			navigator = oldListener;
		}
	}

	private ScreenRequest findMenuSpec(String title) {
		ScreenRequest sr = new ScreenRequest(title);
		sr.selectedItem = pendingItem;
		// The navigator fills content only for labels it treats as menus; null content means the
		// label is a plain command for handleCommand.
		navigator.prepareScreen(sr);
		if (sr.content != null) {
			return sr;
		} else {
			return null;
		}
	}

	public final boolean runMenu(ScreenRequest sr) {
		synchronized (this) {
		boolean stop = false;
		Command nextCommand = null;
		// A menu needs a navigator and a title; without them nothing is shown and false is
		// returned.
		if (navigator == null || sr.title == null) {
			return false;
		}
		String label = null;
		boolean needUpdate = true;
		Displayable scr = null;
		try {
			while (navigator != null) {
				// With 0x100 the navigator is asked again each round; changed content sets 0x8, so
				// pushScreen replaces the top screen instead of stacking a new one.
				if ((sr.options & 0x100) > 0 && scr != null) {
					Object content = sr.content;
					navigator.prepareScreen(sr);
					if (sr.content != content) {
						sr.options |= 0x8;
						needUpdate = true;
					}
				}
				if (needUpdate) { // is this for first time or after an update request?
					scr = createScreen(sr);
					pushScreen(0x2|sr.options,scr);
					needUpdate = false;
				}
				// 0x8 applies only to the push just made, so it is cleared before later pushes.
				if ((sr.options & 0x8) > 0) {
					sr.options &= ~0x8;
				}
				// A preset command is used once in place of waiting for the user.
				if ((nextCommand = sr.presetCommand) != null) {
					sr.presetCommand = null;
				} else {
					nextCommand = waitForCommand(scr,sr.refreshInterval);
				}
				// General menus executed here
				while (nextCommand != null && !(label = nextCommand.getLabel()).equals("Back")
					&& !label.equals("Main") && nextCommand != confirmCommand) {
					// Each label is tried first as a submenu; when it is not one, handleCommand
					// may return the label of a next command, which runs in the same loop.
					sr.command = nextCommand;
					sr.commandLabel = label;
					sr.selectedItem = pendingItem;
					boolean isMenu = false;
					ScreenRequest nextSr;
					if (label != null && (nextSr = findMenuSpec(label)) != null) {
						isMenu = true;
						nextCommand = null;
						// A submenu request with 0x8 replaces the current menu on the same screen
						// instead of nesting.
						if ((nextSr.options & 0x8) > 0) { // stay in current
							needUpdate = true;
							sr = nextSr;
						} else {
							// A nested runMenu returns true when "Main" was chosen, which ends
							// this menu too.
							stop = runMenu(nextSr);
						}
					} 
					if (!isMenu) {
						String nextLabel = navigator.handleCommand(sr);
						if (nextLabel == null) {
							nextCommand = null;
						} else {
							nextCommand = toCommand(nextLabel,0);
							label = nextCommand.getLabel();
						}
					}
				}
				if (label.equals("Back") || label.equals("Main") || nextCommand == confirmCommand || stop) {
					break;
				}
			}
		} catch (AbortError e) {
			// AbortError passes through so an aborted wait unwinds every nested menu; any other
			// Throwable is shown as an exception screen.
			throw e;
		} catch (Throwable e) {
			showException("menu: "+sr.title
				+((sr.commandLabel != null && sr.commandLabel != "OK") ? ("\ncommand: "+sr.commandLabel) :"")+"\n",e);
		} finally {
			if (scr != null) {
				// Pops this menu's screen and shows the one below it, or the wait screen when none
				// is left.
				cleanupScreen(sr.options,scr);
				restoreTop();
			}
		}
		// True tells the calling menu to close as well, so "Main" returns to the top level.
		return "Main".equals(label) || stop;
		}
	}

	private boolean restoreTop() {
		Displayable nextScr;
		// When the stack is left empty, the wait screen is shown and false is returned.
		if ((nextScr = popScreen()) == null) {
			showWaitScreen(null,null,null);
			return false;
		} else {
			showScreen(nextScr);
			return true;
		}

	}

	public final void pushScreen(int options,Displayable scr) {
		synchronized(this) {
			// 0x10 clears the stack before the new screen is added.
			if ((options & 0x10) > 0) {
				screenStack.setSize(0);
			}
			boolean alreadyIn = false;
			// With 0x8, a screen already on top stays as it is; otherwise the top is popped and
			// replaced.
			if ((options & 0x8) > 0 && !screenStack.empty()) {
				alreadyIn = scr == screenStack.peek();
				if (!alreadyIn) {
					popScreen();
				}
			}
			if (!alreadyIn) {
				// Any of 0x2, 0x8 or 0x10 pushes the screen; for example 0x6 & 0x1a gives 0x2, so
				// askChoice screens are pushed.
				if ((options & 0x1a) > 0) {
					screenStack.push(scr);
				}
				scr.setCommandListener(this);
			}
			showScreen(scr);
		}

	}
	/**
	 * Drops the stored screens above the given one, or every stored screen when it is null, with
	 * the data kept for each.
	 */
	public final void resetStore(Displayable base) {
		synchronized(this) {
			// If base is not on the stack, the whole stack is emptied.
			while (!screenStack.empty() && screenStack.peek() != base) {
				popScreen();
			}
		}
	}
	private void showScreen(Displayable scr) {
		// A detached controller leaves the display to its replacement.
		if (!detached) {
			displayManager.setCurrent(scr);
		}
	}
	private Displayable popScreen() {
		Displayable formerScreen = null;
		synchronized(this) {
			if (!screenStack.empty()) {
				Displayable current = (Displayable)screenStack.pop();
				if (current != null) {
					// The popped screen's ScreenData, including its help keys, is discarded.
					ScreenData.discard(current);
				}
				if (!screenStack.empty()) {
					// The new top is returned but stays on the stack.
					formerScreen = (Displayable)screenStack.peek();
				}
			}
			return formerScreen;
		}
	}

	/**
	  * Shows a form with the message of an exception and the commands Back and "Details".
	  * If "Details" is pressed the details are shown on another screen.
	  * @param where description of what was being done when the exception occurred
	  */
	public final void showException(String where,Throwable e) {
		Command details = new Command("Details",Command.HELP,1);
		Command commands[];
		String title = ClassNames.splitWords(LicensedApp.simpleName(e.getClass()));
		// Titles shorter than four characters get an "Exception" prefix, except for
		// NullPointerException.
		if (!(e instanceof NullPointerException)
					&& title.length() < 4) {
			title = "Exception "+title;
		}
		StringBuffer text = new StringBuffer(e.toString());
		if (where != null && where.length() > 0) {
			text.append("\nduring "+where);
		}
		String message;
		// Without a message, the full text is shown at once with only Back; otherwise the message
		// is shown and "Details" opens the full text.
		if ((message = e.getMessage()) == null || message.length() <= 0) {
			message = text.toString();
			commands = new Command[]{backCommand};
		} else {
			commands = new Command[]{details,backCommand};
		}
		// After 60000 ms without input the wait returns timeoutCommand and the screen closes.
		Command nextCommand = showTextCommand("Exception\n"+message,commands,60000);
		if (nextCommand == details) {
			askChoice(details.getLabel(),text.toString(),backCommand);
		}
	}

	public final void handleKeyEvent(Displayable scr, int keyCode) {
		synchronized(this) {
			Command nextCommand;
			// A keyCode is passed as the wait interval, so the wait lasts keyCode milliseconds,
			// at least one, and a key with no command pending within that time does nothing.
			if ((nextCommand = waitForCommand(null, Math.max(keyCode, 1))) != timeoutCommand) {
				String nextLabel;
				// Follows a chain of labels: a submenu label runs that menu and stops; otherwise
				// handleCommand may return a next label, until it returns null or "Back".
				for (String label = nextCommand.getLabel(); label != null; label = nextLabel) {
					ScreenRequest sr;
					String title;
					if ((sr = findMenuSpec(label)) != null) {
						runMenu(sr);
						break;
					}
					if (pendingScreen != null ) {
						// The request is titled after the screen the command came from, when that
						// is known.
						title = displayManager.getDisplayableTitle(pendingScreen);
					} else {
						title = label;
					}
					sr = new ScreenRequest(title);
					sr.command = nextCommand;
					sr.commandLabel = label;
					sr.selectedItem = pendingItem;
					if ((nextLabel = navigator.handleCommand(sr)) == null
							|| (nextCommand = toCommand(nextLabel,0)).getLabel().equals("Back")) {
						break;
					}
				}
			}
		}
	}

	private Command waitUntilShown(Displayable scr) {
		Command result = null;
		// Polls every 100 ms for up to 5000 ms; once the screen is shown, wait(0) blocks until a
		// callback or wakeUp notifies.
		long timeout = System.currentTimeMillis() + 5000;
		while (true) {
			if (scr.isShown()) {
				result = waitForCommand(scr,0);
				break;
			} else if (System.currentTimeMillis() >= timeout) {
				result = timeoutCommand;
				break;
			}
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public final Command waitForCommand(Displayable scr, int refreshInterval) {
		boolean first = true;
		Command nextCommand = null;
		try {
			while (true) {
				if (detached) {
					throw new AbortError();
				}
				synchronized(this) {
					if (first) {
						first = false;
						// On the first pass, a command left over from another screen is discarded
						// so it cannot answer this wait; a null scr keeps whatever is pending.
						if (scr != null && pendingScreen != scr) {
							pendingCommand = null;
							pendingScreen = null;
							pendingItem = null;
							changedItem = null;
						}
					}
					// A pending command is accepted for any screen when scr is null, when it came
					// from scr, or when it came from an item.
					if (pendingCommand != null && (scr == null || scr == pendingScreen || pendingItem != null)) {
						if (helpTable == null || pendingCommand != helpCommand) {
							break;
						}
						// Each help key of the screen with an entry gives two items: a bold italic
						// heading from help[0] and default-font text from help[1].
						ScreenData sd = ScreenData.lookup(pendingScreen);
						Vector helpItems = new Vector();
						if (sd != null) {
							for (int i = 0; i < sd.size(); i++) {
								Object next = sd.elementAt(i);
								String[] help;
								StringItem item;
								if ((help = helpTable.lookupHelp(next)) != null) {
									(item = new StringItem(null,help[0]+"\n")).setLayout(Item.LAYOUT_NEWLINE_BEFORE);
									item.setFont(helpFont);
									helpItems.addElement(item);
									(item = new StringItem(null,help[1]+"\n\n")).setLayout(Item.LAYOUT_NEWLINE_BEFORE);
									item.setFont(Font.getDefaultFont());
									helpItems.addElement(item);
								}
							}
						}
						showHelp: {
							// With no entries for the screen, the help screen falls back to the
							// "Main Help" entry; if that is missing too, no help screen appears.
							if (helpItems.size() == 0) {
								String[] help;
								if ((help = helpTable.lookupHelp("Main Help")) == null) {
									break showHelp;
								}
								helpItems.addElement(new StringItem(help[0],"\n"+help[1]));
							}
							Item[] items = new Item[helpItems.size()];
							helpItems.copyInto(items);
							ScreenRequest sr = new ScreenRequest("Help",items,backCommand,6);
							// An empty help key keeps setScreenCommands from guessing help keys
							// for the help screen itself.
							sr.helpKey = "";
							showAndWait(sr); // Help
							restoreTop(); // Help
						}
						// After help, the pending state is cleared and the loop waits again for a
						// real command.
						pendingScreen =  null;
						pendingCommand =  null;
					}
					// wait releases the monitor; an interval of 0 waits until notified.
					wait(refreshInterval);
					// An item change takes precedence and is returned as an ItemResult.
					if (changedItem != null) {
						ItemResult result = new ItemResult(changedItem);
						changedItem = null;
						return result;
					} else if (pendingCommand == null && !detached) {
						return timeoutCommand;
					}
				}
			}
			nextCommand = pendingCommand;
			pendingCommand = null;
		} catch (InterruptedException e) {
			// After an interrupt, first is set to true to signal the abort, since every normal
			// exit from the loop leaves it false.
			first = true;
		}
		if (first) {
			throw new AbortError();
		}
		return nextCommand;

	}

	public final void wakeUp() {
		synchronized(this) {
			// A waiting thread that finds nothing pending returns timeoutCommand.
			notifyAll();
		}
	}

	public final void commandAction(Command c, Displayable d) {
	synchronized(this) {
		pendingCommand = c;
		pendingScreen = d;
		notifyAll();
	}
	}
	public final void commandAction(Command c, Item item) {
	synchronized(this) {
		pendingCommand = c;
		// pendingScreen is left unchanged here; waitForCommand accepts item commands through
		// pendingItem.
		pendingItem = item;
		notifyAll();
	}
	}

	public final void itemStateChanged(Item item) {
		// Only the first change is kept until waitForCommand takes it; changes made in between are
		// dropped.
		if (changedItem == null) {
			synchronized(this) {
				changedItem = item;
				notifyAll();
			}
		}
	}

	/**
	  * Splits a string at the first http:// substring.
	  * @return an Object array of Strings with an Integer link marker before the URL
	  */
	public static Object[] splitUrl(String text) {
		int spos;
		Object[] result;
		Vector list = new Vector();
		if ((spos = text.indexOf("http://")) == -1) {
			list.addElement(text);
		} else {
			if (spos > 0) {
				list.addElement(text.substring(0,spos));
			}
			list.addElement(new Integer(3401));
			String url;
			String remainder = null;
			int rpos;
			if ((rpos = text.indexOf(' ',spos)) == -1) {
				url = text.substring(spos);
			} else {
				url = text.substring(spos,rpos);
				remainder = text.substring(rpos);
			}
			list.addElement(url);
			if (remainder != null){
				list.addElement(remainder);
			}
		}
		result = new Object[list.size()];
		list.copyInto(result);
		return result;

	}


	private Item toItem(Object item) {
		if (item instanceof Item) {
				return (Item)item;
		} else if (item instanceof Integer) {
				int code = ((Integer)item).intValue();
				// Any other Integer is looked up as a message code, then falls back to code/100.
				// For example, 40412 with no text of its own becomes "(40412)", followed by the
				// text for 404 if there is any.
				if (code == 3401) { // link marker
					return emptyItem;
				}
				if ((item = MessageCatalog.describeCode(code)) == null) {
					String s;
					s = MessageCatalog.describeCode(code/100);
					item = "("+code+")"+(s == null ? "" : " "+s);
				}
		} else if (item instanceof Command) {
			Command cmd = (Command)item;
			// A Command becomes a button that fires that command through commandAction(Command,
			// Item).
			Item link = new StringItem(null,cmd.getLabel(),Item.BUTTON);
			link.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_VCENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER);
			link.setDefaultCommand(cmd);
			link.setItemCommandListener(this);
			return link;
		}
		return new StringItem(null,item.toString());
	}

	private static Command toCommand(Object item, int cnt) {
		if (item instanceof String) {
			// A String becomes a SCREEN command with priority cnt + 3; any other value is cast to
			// Command.
			item = new Command((String)item,Command.SCREEN,cnt+3);
		}
		return (Command)item;
	}
	
	// data manipulation

	/**
		Must be strings or must implement equals and hashcode
	 */
	public final void registerHelp(Object screenId, Object helpValue) {
		helpTable.put(screenId,helpValue);
	}
	
	private void attachHelp(Displayable d, Object helpKey) {
		ScreenData sd;
		if (helpKey == null || helpTable == null) {
			return;
		}
		// A key is recorded on the screen only if the help table has an entry for it; the screen's
		// data is created on demand and duplicates are skipped.
		if (helpTable.containsKey(helpKey)) {
			if ((sd = ScreenData.lookup(d)) == null) {
				sd = ScreenData.create(d);
			}
			if (!sd.contains(helpKey)) {
				sd.addElement(helpKey);
			}
		}
	}


}
