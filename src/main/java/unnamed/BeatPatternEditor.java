package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * A class to edit BeatPattern objects safely and automate the layout process.
 */
public final class BeatPatternEditor
{

    /**
     * This the form this was placed on, so we can easily update it.
     */
    private Form form;

    /**
     * Form index of the first beat field.
     */
    private int beatsOffset;

    /**
     * This is the text field box showing beat pattern as an actual string.
     */
    private TextField patternField = null;

    /**
     * This is a list of options of beat pattern types.
     */
    private ChoiceGroup typeChoice = null;

    /**
     * A list of fields for each of the beats in the pattern.
     */
    private Vector beatFields = new Vector();

    /**
     * The number of beat fields currently shown on the form.
     */
    private int beatCount;

    /**
     * This is the pattern text as last accepted.
     */
    private String lastText = "";

    /**
     * Place a beat pattern editor in a form.
     * @param iForm is the form to which the editor fields are appended.
     * @param iPatternField is a text field in which the beat pattern will
     * be shown.
     */
    public BeatPatternEditor(Form iForm, TextField iPatternField)
    {
        this.form = iForm;
        this.patternField = iPatternField;

        // set up the selector
        this.typeChoice = new ChoiceGroup("Beat Pattern Type", LicensedApp.choiceType, new String[] { "Simple", "Additive", "Tuplet" }, null);
        this.typeChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.form.append(this.typeChoice);

        // set up the beat fields based on the text in the pattern field
        this.beatsOffset = this.form.size(); // array index for first beat
        this.parsePattern(iPatternField.getString());
    }


    /**
     * Set the number of beats to display.  Fields will be added to the
     * form by the correct amount.
     */
    private void setBeatCount(int newCount)
    {
        while (this.beatCount < newCount)
        {
            this.beatCount++;
            TextField beatField;
            // Fields are created once and reused when the count grows again; reused ones are
            // cleared so stale beats do not reappear.
            if (this.beatCount > this.beatFields.size())
            {
                beatField = new TextField("Beats",null,2,TextField.NUMERIC);
                this.beatFields.addElement(beatField);
            }
            else
            {
                beatField = (TextField)this.beatFields.elementAt(this.beatCount-1);
                beatField.setString("");
            }
            this.form.insert(this.beatsOffset + (this.beatCount-1), beatField);
        }
        while (this.beatCount > newCount)
        {
            // remove the last beat field from the form
            this.form.delete(this.beatsOffset + (this.beatCount-1));
            this.beatCount--;
        }
    }


    /**
     * Set the text of a beat pattern field
     * @param index is the beat number, where zero is the first.
     * @param s is the pattern to show as a string.
     */
    private void setBeatText(int index, String s)
    {
        TextField beatField = (TextField) this.beatFields.elementAt(index);
        beatField.setString(s);
    }


    /**
     * Get the text of a beat pattern field
     * @param index is the beat number, where zero is the first.
     * @return the pattern to show as a string.
     */
    private String getBeatText(int index)
    {
        TextField beatField = (TextField) this.beatFields.elementAt(index);


        return beatField.getString();
    }


    /**
     * Update the fields of the form to match the specified pattern.
     * @param s is a pattern as a string.
     */
    private void parsePattern(String s)
    {
        int selectionIndex = -1;
        String fixed = null;
        BeatPattern pattern = null;

        // Except for leading non-digits characters and zeroes, the pattern must
        // be left untouched.
        s = s.trim();
        while (s.length() > 0)
        {
            final int lead = s.charAt(0);
            // A lone "0" is kept; any other leading non-digit or zero is cropped, e.g. " 03+2"
            // becomes "3+2".
            if ((lead >= '1' && lead <= '9') || (s.length() == 1 && lead == '0'))
                break; // here we exit the loop
            s = s.substring(1); // crop the invalid leading character
            fixed = s;
            continue;
        }

        // first try parsing as an integer
        try
        {

            // A plain number, including one with a leading zero after the crop above, is a simple
            // pattern with one beat.
            Integer.parseInt(s);
            selectionIndex = 0;//Simple
            this.setBeatCount(1);
            this.setBeatText(0, s); // do NOT recreate with numerical representation, i.e., this beat might have zeroes etc.
        }
        catch (Exception notSimple)
        {
            if (s.length() == 0)
            {
                selectionIndex = 0;//Simple
                this.setBeatCount(1);
                this.setBeatText(0, s); // do NOT recreate with numerical representation, i.e., this beat might have zeroes etc.
            }
            else
            {
                // try parsing as an additive or tuplet
                char lastChar = s.charAt(s.length() - 1);

                // A trailing separator is only parsed if it matches the
                // currently selected pattern type.
                int selectedIndex = this.typeChoice.getSelectedIndex();

                boolean parse = false;
                // A trailing '+' is parsed only while Tuplet is not selected, and a trailing ','
                // only while Additive is not selected; otherwise the text is left as typed.
                if (lastChar == BeatPattern.plusSeparator && selectedIndex != 2)
                {
                    parse = false;
                }
                else if (lastChar == BeatPattern.commaSeparator && selectedIndex != 1)
                {
                    parse = false;
                }
                else
                {
                    parse = true;
                }

                if (parse)
                {
                    try
                    {
                        pattern = new BeatPattern(s);
                        String patternText = pattern.toString();
                        if (!patternText.toLowerCase().equals(s.toLowerCase()))
                        {
                            // then give user improved pattern string
                            fixed = patternText;
                        }

                        int[] values;
                        if (pattern.isTuplet())
                        {
                            selectionIndex = 2;//Tuplet
                            values = pattern.getTupletBeats();
                        }
                        else
                        {
                            selectionIndex = 1;
                            values = pattern.getAdditiveBeats();
                        }
                        // One extra empty field is kept after the parsed beats so another beat can
                        // be typed, with at least two fields in all.
                        int newCount = values.length + 1;
                        if (newCount < 2)
                            newCount = 2; // maintain at least two beats
                        this.setBeatCount(newCount);
                        String beatText;
                        for (int i = 0; i < newCount; i++)
                        {
                            beatText = "";
                            if (i < values.length)
                                beatText = "" + values[i];
                            this.setBeatText(i, beatText);
                        }
                    }
                    catch (Exception ex)
                    {
                        // parse error or BeatPattern constructor failed - restore previous value
                        fixed = this.lastText;
                    }
                } // -- end of parse --
            } // -- end finding selectionIndex (non-simple) --
        }

        // Set selector type
        if (selectionIndex != -1)
        {
            this.typeChoice.setSelectedIndex(selectionIndex, true);
        }

        // Update string
        if (fixed != null)
        {
            this.patternField.setString(fixed);
            s = fixed;
        }
        this.lastText = s;
    } // -- end of parse pattern text and update --


    /**
     * Call this when an item of the form changes.
     * If the item is the pattern field, then this
     * updates the other fields to match its pattern, whereas if
     * it is a beat field (or typeChoice), then the pattern field is
     * updated to match what is entered there.
     */
    public final void itemStateChanged(Item item)
    {
        String itemLabel = item.getLabel();

        if (item == this.patternField)
        {
            this.parsePattern(this.patternField.getString());
        }
        else if (item == this.typeChoice || (itemLabel != null && itemLabel.startsWith("Beats")))
        {
            boolean beatChanged = item != this.typeChoice;

            int typeIndex = this.typeChoice.getSelectedIndex();

            if (beatChanged)
            {
                // If a beat other than the first was changed while the type is simple, change to tuplet.
                if (typeIndex == 0)
                {
                    // Comparison by reference: editing any beat field but the first while Simple
                    // is selected switches the type to Tuplet.
                    if (item != this.beatFields.elementAt(0))
                    {
                        typeIndex = 2;
                        this.typeChoice.setSelectedIndex(2, true);
                    }
                }
                // If starting character is zero, remove it.
                TextField beatField = (TextField)item;
                String s = beatField.getString();
                // Only one leading zero is dropped per change; "007" becomes "07".
                if (s.length() > 1 && s.startsWith("0"))
                {
                    beatField.setString(s.substring(1));
                }
            }

            StringBuffer s = new StringBuffer();
            int beatCount;
            // In Simple mode the other fields stay on the form, but only beat 0 goes into the
            // pattern.
            if (typeIndex == 0) // if Beat pattern type choice is SIMPLE, use only beat 0 even if others are filled... they're hidden
            {
                int fields = 1;

                s.append(this.getBeatText(0));
                beatCount = fields;
            }
            else
            {
                char sep;
                if (typeIndex == 1)
                    sep = BeatPattern.plusSeparator;
                else
                    sep = BeatPattern.commaSeparator;

                // Join the non-empty beat fields.  If no field is empty,
                // add another one so a further beat can be entered.
                boolean hasEmptyBeatField = false;
                for (int i = 0; i < this.beatCount; i++)
                {
                    String beatText = this.getBeatText(i);
                    String trimmed = beatText.trim();
                    // Blank or "0" fields are skipped when joining; e.g. beats 3, empty, 2 with
                    // '+' give "3+2".
                    if (trimmed.length() <= 0 || trimmed.equals("0"))
                    {
                        hasEmptyBeatField = true;
                    }
                    else
                    {
                        if (s.length() > 0)
                            s.append(sep);
                        s.append(trimmed);
                    }
                }
                beatCount = this.beatCount;
                // When every field is filled, one more field is added for the next beat.
                if (!hasEmptyBeatField)
                    beatCount = beatCount + 1; // need room to type a new one
            }

            this.setBeatCount(beatCount);

            String patternString = s.toString();
            // Setting the pattern text here does not call parsePattern, so lastText is not
            // updated.
            this.patternField.setString(patternString);
        }
        
        
    } // -- end of beatField or TypeChoice fired --


}
