/*
 * List screen of saved metronome settings kept in the "Favourites" record store, each record
 * encoded from the five template items in favouriteItems: name, tempo, beat pattern, volume and
 * beat sound. New forms are filled from the metronome's current settings. Start applies the
 * selected record, or the edit form after saving it, to the metronome and moves to Main. Replace
 * refills an open form with the current settings. Rows show the stored name, or a summary built
 * from the other fields when it is empty. applyBeatSoundUpgrade rewrites stored beat-sound choices
 * in place.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import app.ScreenRequest;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class FavouriteSettingsScreen extends RecordListScreen implements ItemStateListener
{
   private Command newCommand = new Command("New", Command.SCREEN, 2);
   private Command editCommand = new Command("Edit", Command.SCREEN, 2);
   /**
    * Shared template built in the static block; every cast in this class depends on its order: 0
    * name, 1 tempo, 2 pattern, 3 volume, 4 sound.
    */
   private static Item[] favouriteItems;
   private Command startCommand = new Command("Start", Command.SCREEN, 2);
   private Command replaceCommand = new Command("Replace", Command.SCREEN, 2);
   private Metronome metronome;
   private BeatPatternEditor beatPatternEditor;

   public FavouriteSettingsScreen(Metronome metronome)
   {
      super(metronome, "Favourite Settings");
      // Drops the inherited View and Search commands.
      this.commandMap.remove("View");
      this.commandMap.remove("Search");
      this.registerCommand("Start", null, null);
      this.registerCommand("New", this.newCommand, new Object[] { okCommand });
      this.registerCommand("Edit", this.editCommand, new Object[] { okCommand, this.startCommand, this.replaceCommand, "Copy", ScreenController.cancelCommand });
      this.registerCommand("Copy", null, null);
      this.registerCommand("Paste", null, null);
      this.metronome = metronome;
      this.setComparator(new BytesComparator());
      RecordStoreBase recordStore = new RecordStoreBase(metronome.getHost(), "Favourites");
      this.setStore(new RecordStoreAdapter(recordStore, new FormItemCodec(favouriteItems), Integer.MAX_VALUE));
   }

   protected final void addCommands(Vector commands)
   {
      super.addCommands(commands);
      // Start is offered only when at least one favourite exists.
      if (this.getRecordCount() > 0)
      {
         commands.addElement(this.startCommand);
      }
   }

   protected final Command getDefaultCommand()
   {
      Command selected;
      List list = this.getList();
      if (list != null && list.size() > 0)
      {
         selected = this.editCommand;
      }
      else
      {
         selected = this.newCommand;
      }

      return selected;
   }

   protected final Item[] createItems()
   {
      Item[] items = this.getSchema().decodeItems(null);
      this.setItemValues(items);
      return items;
   }

   protected final Form createForm(String title, Item[] items)
   {
      Form form = new Form(title);

      for (int i = 0; i < items.length; i++)
      {
         Item item = items[i];
         form.append(item);
         // The beat pattern field gets a BeatPatternEditor, which is sent this form's item changes
         // through itemStateChanged.
         if (item.getLabel().equals("Beat Pattern"))
         {
            this.beatPatternEditor = new BeatPatternEditor(form, (TextField) item);
         }
      }

      form.setItemStateListener(this);
      return form;
   }

   private void setItemValues(Item[] items)
   {
      ((TextField) items[1]).setString("" + this.metronome.getTempo());
      ((TextField) items[2]).setString(this.metronome.getBeatPatternText());
      ((TextField) items[3]).setString("" + this.metronome.getVolume());
      // Choice 0 is "None (Visual)", so the metronome's sound index from getByte(5) is shifted up
      // by one.
      int selectedIndex = this.metronome.isVisualMode() ? 0 : this.metronome.getByte(5) + 1;
      ((ChoiceGroup) items[4]).setSelectedIndex(selectedIndex, true);
   }

   protected final boolean isLoadable()
   {
      try
      {
         RecordStoreAdapter store = super.getStore();
         if (store.getNumRecords() > 50)
         {
            return true;
         }
      }
      catch (Exception e)
      {
         return true;
      }

      return false;
   }

   protected final int updateRow(int index, List list, RecordStoreAdapter store, FormItemCodec codec, Object record)
   {
      String text;
      // The text read from field -1 is used as the row label; if it is empty, a summary is built
      // from the other fields.
      if ((text = FormItemCodec.itemToString(store.readItem(record, -1))).length() == 0)
      {
         String tempo = FormItemCodec.itemToString(store.readItem(record, 1));
         String beatPattern = FormItemCodec.itemToString(store.readItem(record, 2));
         String beatVolume = FormItemCodec.itemToString(store.readItem(record, 3));
         String beatSoundName = FormItemCodec.itemToString(store.readItem(record, 4));
         int beatCount = -1;

         try
         {
            beatCount = Integer.parseInt(beatPattern);
         }
         catch (Exception ignored)
         {
            ;
         }

         // Example: tempo 120, pattern "4", volume 80 and a real sound give "120 bpm - (4 beats) -
         // 80%"; pattern "0" drops the bracket and a non-numeric pattern is shown as typed.
         text = tempo + " bpm - " + (beatCount == 0 ? "" : "(" + (beatCount == -1 ? beatPattern + " " : beatCount + " beats") + ") - ") + (beatSoundName.equals("None (Visual)") ? "Visual" : beatVolume + "%");
      }

      if (index == -1)
      {
         // An index of -1 appends a new row; the row's index is returned either way.
         index = list.append(text, null);
      }
      else
      {
         list.set(index, text, null);
      }

      return index;
   }

   public final String handleCommand(ScreenRequest request)
   {
      String nextScreen = null;
      String source = request.title;
      String label;
      // Labels and titles are compared by reference, so they must be the same literals that were
      // registered.
      if ((label = request.commandLabel) == "Start")
      {
         Item[] items;
         if (source == "Edit")
         {
            // From the edit form the fields are saved first; if saving fails, nothing is started.
            if ((items = this.getItems()) != null)
            {
               if (this.saveItems(items))
               {
                  this.storeItems(items);
               }
               else
               {
                  items = null;
               }
            }
         }
         else
         {
            items = this.getSelectedItems();
         }

         if (items != null)
         {
            // Subtracting one undoes the visual-choice offset, so -1 stands for visual mode.
            SoundDescriptor soundDescriptor = new SoundDescriptor(((TextField) items[0]).getString(), ((TextField) items[1]).getString(), ((TextField) items[2]).getString(), ((TextField) items[3]).getString(), ((ChoiceGroup) items[4]).getSelectedIndex() - 1);
            this.metronome.applyPresetData(soundDescriptor);
            this.metronome.startPlaying();
            nextScreen = "Main";
         }
      }
      else if (label == "Replace")
      {
         Item[] items;
         // Only the open form changes; nothing is stored until it is saved.
         if ((items = this.getCurrentItems()) != null)
         {
            this.setItemValues(items);
         }
      }
      else if (label == "Copy")
      {
         super.handleCommand(request);
         // After copying from the edit form, the screen goes back.
         if (source == "Edit")
         {
            nextScreen = "Back";
         }
      }
      else
      {
         nextScreen = super.handleCommand(request);
      }

      return nextScreen;
   }

   public final void itemStateChanged(Item item)
   {
      if (this.beatPatternEditor != null)
      {
         this.beatPatternEditor.itemStateChanged(item);
      }
   }

   protected final String describeItems(Item[] items)
   {
      TextField volumeText = (TextField) items[3];

      try
      {
         // A volume above 100 or not a number, including an empty one, is reset to "100"; the
         // method always returns null.
         if (Integer.parseInt(volumeText.getString()) > 100)
         {
            throw new Exception();
         }
      }
      catch (Exception e)
      {
         volumeText.setString("100");
      }

      return null;
   }

   static
   {
      int soundCount = Metronome.beatSoundNames.length;
      String[] soundNames = new String[soundCount + 1];
      System.arraycopy(Metronome.beatSoundNames, 0, soundNames, 1, soundCount);
      // Slot 0 is the visual-only choice, shifting every sound name up one place.
      soundNames[0] = "None (Visual)";
      ChoiceGroup beatSoundChoiceGroup = new ChoiceGroup("Beat Sound", LicensedApp.choiceType, soundNames, null);
      favouriteItems = new Item[5];
      favouriteItems[0] = new TextField("Settings Name", "", 32, TextField.ANY);
      // Tempo and volume allow three characters.
      favouriteItems[1] = new TextField("Tempo", "", 3, TextField.NUMERIC);
      favouriteItems[2] = new TextField("Beat Pattern", "", 32, TextField.ANY);
      favouriteItems[3] = new TextField("Beat Volume", "", 3, TextField.NUMERIC);
      favouriteItems[4] = beatSoundChoiceGroup;
   }

   protected static void applyBeatSoundUpgrade(Metronome metronome, int startingBeatSoundIndex)
   {
      RecordStoreAdapter adapter = null;

      try
      {
         RecordStoreBase recordStore = new RecordStoreBase(metronome.getHost(), "Favourites");
         FormItemCodec codec = new FormItemCodec(favouriteItems);
         adapter = new RecordStoreAdapter(recordStore, codec, Integer.MAX_VALUE);
         adapter.ensureOpen();

         Enumeration favouritesEnumeration;
         for (favouritesEnumeration = adapter.enumerate(null, null); favouritesEnumeration.hasMoreElements(); )
         {
            Object record = favouritesEnumeration.nextElement();

            try
            {
               Item[] items = adapter.readItems(record, codec);
               boolean modified = false;

               // Only index 0 does work, so each record is updated once when
               // startingBeatSoundIndex is 0 or less and never when it is positive.
               for (int index = startingBeatSoundIndex; index <= 0; index++)
               {
                  if (index == 0)
                  {
                     ChoiceGroup beatSoundSelection = (ChoiceGroup) items[4];
                     int beatSoundIndex;
                     // Selections 2 and above move up by one place; 0 and 1 stay as they are.
                     if ((beatSoundIndex = beatSoundSelection.getSelectedIndex()) >= 2)
                     {
                        beatSoundSelection.setSelectedIndex(beatSoundIndex + 1, true);
                        modified = true;
                     }
                  }
               }

               if (modified)
               {
                  adapter.updateRecord(record, codec, items);
               }
            }
            catch (Exception ignored)
            {
               ;
            }
         }
      }
      catch (Exception ignored)
      {
         ;
      }
      finally
      {
         // The store is closed whether or not the enumeration succeeded.
         if (adapter != null)
         {
            adapter.close();
         }

      }

   }
}
