/*
 * Draws one beat pattern as a bar graph into an offscreen image, then runs a timing thread that
 * moves a highlight across it at the given tempo. The constructor builds the image with buildGraph
 * and starts the thread last. run waits one second, then loops bar by bar: it busy-waits until
 * each step's scheduled time, and for each step that falls on a row it sets currentIndex and asks
 * the canvas to flush everything or repaint only the span from the previous highlight. paint,
 * called back by the canvas, copies the image and draws the highlight at currentIndex, recording
 * lastX so the next call can restore the old column. run ends once stop clears thread, and then
 * drops the canvas and image.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BeatGraphRenderer implements Runnable
{
   /**
    * The loop keeps running only while this still refers to its own thread; stop sets it to null,
    * which ends the loop at the next bar or triggered step.
    */
   private Thread thread;
   private MetronomeScreen canvas;
   private BeatPattern sequence;
   private long startTime;
   private int tempo;
   /**
    * Set after a bar that played too few beats once more than ten bars have run and fewer than
    * nine tenths of them were on time; cleared at the start of every later bar's check.
    */
   private boolean lagging;
   private Image buffer;
   private int[] pixels;
   /**
    * Step index last triggered by run, or -1 before the first; paint reads it to place the
    * highlight.
    */
   private int currentIndex;
   private int beatCount;
   /**
    * One divisor per graph row; step i marks row j when i is a multiple of divisors[j].
    */
   private int[] divisors;
   /**
    * x of the last highlight painted, or -1 after a full redraw, so paint knows which span to
    * restore from the image.
    */
   private int lastX;
   private int originX;
   /**
    * Width of each step's column in pixels, kept at least 1.
    */
   private int barWidth;
   private int graphWidth;
   private int innerWidth;
   private int innerHeight;
   /**
    * Becomes true once paint has drawn the whole image; until then run requests full flushes
    * instead of partial repaints.
    */
   private boolean drawn;
   private int height;

   public BeatGraphRenderer(MetronomeScreen canvas, BeatPattern sequence, int tempo, int height)
   {
      this.currentIndex = -1;
      this.height = height;
      this.lagging = false;
      this.sequence = sequence;
      this.tempo = tempo;
      this.canvas = canvas;
      this.beatCount = this.sequence.getProduct();
      this.divisors = this.sequence.getDivisors();
      this.canvas.repaint();
      this.buildGraph();
      this.drawn = false;
      this.currentIndex = -1;
      this.canvas.flush();
      // The thread starts only after the graph and every field it reads are set up.
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final int getHeight()
   {
      return this.height;
   }

   public final void stop()
   {
      this.thread = null;
   }

   public final boolean isOnTime()
   {
      return !this.lagging;
   }

   public final void run()
   {
      try
      {
         // Milliseconds per step, from 60000 ms per minute and the tempo; barDuration is beatCount
         // times that, rounded to whole ms, so 8 steps of 250 ms give 2000.
         DecimalNumber stepDuration = this.sequence.buildCounter(60000, this.tempo);
         DecimalNumber duration = new DecimalNumber(this.beatCount);
         duration.multiply(stepDuration);
         int barDuration = duration.roundToScale(0).toInt();
         int divisorCount = this.divisors.length;
         int barIndex = 0;
         int onTimeBars = 0;
         // Number of row hits a full bar should produce; beatsPlayed is compared against it.
         int expectedBeats = this.sequence.getTotal();
         // Pauses one second before the time origin is taken.
         Thread.sleep(1000L);
         this.startTime = System.currentTimeMillis();
         this.canvas.setStatus(null);

         while (this.thread == Thread.currentThread())
         {
            boolean first = true;
            // Starts at this bar's offset from startTime and grows by the fractional stepDuration,
            // so rounding to whole ms never builds up over many steps.
            DecimalNumber stepTime = new DecimalNumber(barDuration * barIndex);
            int beatsPlayed = 0;
            // The end of this bar; a late step at or past it abandons the rest of the bar.
            long endTime = this.startTime + stepTime.toInt() + barDuration;

            for (int i = 0; i < this.beatCount; ++i)
            {
               long expectedEventTime = this.startTime + stepTime.toInt();
               long now = System.currentTimeMillis();
               if (expectedEventTime < now)
               {
                  // Behind schedule: skip this beat, or the rest of the bar once it has ended
                  if (now >= endTime)
                  {
                     break;
                  }

                  // Advancing past the skipped step keeps the later steps on their own schedule.
                  stepTime.add(stepDuration);
               }
               else
               {
                  if (now < expectedEventTime)
                  {
                     // Busy-waits with yield rather than sleeping, for finer timing.
                     while (System.currentTimeMillis() < expectedEventTime)
                     {
                        Thread.yield();
                     }
                  }

                  boolean beatTriggered = false;

                  // Counts one hit per row this step falls on; a step on no row is timed but not
                  // shown.
                  for (int j = 0; j < divisorCount; ++j)
                  {
                     if (i % this.divisors[j] == 0)
                     {
                        beatTriggered = true;
                        ++beatsPlayed;
                     }
                  }

                  if (beatTriggered)
                  {
                     // A stop during the wait ends the bar before the highlight moves.
                     if (this.thread != Thread.currentThread())
                     {
                        break;
                     }

                     this.currentIndex = i;
                     // The first triggered step of a bar, or any step before paint has drawn the
                     // graph, needs a full flush.
                     if (first || !this.drawn)
                     {
                        this.canvas.flush();
                        first = false;
                     }
                     else
                     {
                        int currentX = this.xForBeat(this.currentIndex);
                        int fromX;
                        if (this.lastX != -1)
                        {
                           fromX = this.lastX;
                        }
                        else
                        {
                           fromX = currentX;
                        }

                        // The width runs from the old highlight's column to the right edge of the
                        // new one, covering both in one repaint.
                        this.canvas.repaintRegion(fromX, 10, currentX - fromX + this.barWidth, this.innerHeight);
                     }
                  }

                  stepTime.add(stepDuration);
               }
            }

            // Example: at barIndex 20 at least 18 on-time bars (20 * 9 / 10) are needed, or a
            // short bar sets lagging.
            this.lagging = false;
            if (beatsPlayed >= expectedBeats)
            {
               ++onTimeBars;
            }
            else if (barIndex > 10 && onTimeBars < barIndex * 9 / 10)
            {
               this.lagging = true;
            }

            ++barIndex;
         }
      }
      catch (Throwable t)
      {
         // Rethrows the caught error unchanged in type.
         LicensedApp.throwUnchecked(t);
      }
      finally
      {
         // Runs on every exit, so the canvas repaints without the highlight and the image and
         // pixel buffer are released.
         this.canvas.repaint();
         this.canvas = null;
         this.buffer = null;
         this.pixels = null;
      }

   }

   private void buildGraph()
   {
      int imageDisplayWidth = this.canvas.getWidth();
      int imageDisplayHeight = this.height;
      // Leaves a 10-pixel margin on each side and at top and bottom for the frame.
      this.innerWidth = imageDisplayWidth - 20;
      this.innerHeight = imageDisplayHeight - 20;
      this.buffer = Image.createImage(imageDisplayWidth, imageDisplayHeight);
      Graphics imageContext = this.buffer.getGraphics();
      Font currentFont = MetronomeScreen.smallFont;
      imageContext.setFont(currentFont);
      this.canvas.drawFrame(imageContext, this.innerWidth, this.innerHeight, 0xFFFFFF, true);
      int[] tupletBeats;
      int rowCount = (tupletBeats = this.sequence.getTupletBeats()).length;
      // Caps the step count at innerWidth so the tenths-based bar width is at least 10, one pixel.
      int visibleBeats = Math.min(this.beatCount, this.innerWidth);
      int maxBeats = 0;

      for (int i = 0; i < rowCount; ++i)
      {
         maxBeats = Math.max(maxBeats, tupletBeats[i]);
      }

      // Bar width in tenths of a pixel
      int scaledBarWidth = (this.innerWidth - 1) * 10 / visibleBeats;
      // Example: innerWidth 220 and 8 steps give 219 * 10 / 8 = 273 tenths, so barWidth 27,
      // graphWidth 273 * 8 / 10 = 218 and, on a 240-pixel canvas, originX (240 - 218) / 2 + 1 =
      // 12.
      this.barWidth = scaledBarWidth / 10;
      // When one row marks every step, its columns are narrowed by one so neighbouring bars leave
      // a gap.
      if (maxBeats == this.beatCount && this.barWidth > 1)
      {
         --this.barWidth;
      }

      if (this.barWidth <= 0)
      {
         this.barWidth = 1;
      }

      // One column's pixels, reused by paint for the highlight.
      this.pixels = new int[this.barWidth * this.innerHeight];
      this.graphWidth = scaledBarWidth * visibleBeats / 10;
      this.originX = (imageDisplayWidth - this.graphWidth) / 2 + 1;
      String maxNumber = "";

      // Builds one "8" per decimal digit of maxBeats, 12 giving "88", to measure the widest label;
      // labels are shown only if it fits inside a column.
      for (int i = maxBeats; i > 0; i /= 10)
      {
         maxNumber = maxNumber + "8";
      }

      int textWidth = currentFont.stringWidth(maxNumber);
      boolean showLabels = textWidth <= this.barWidth;
      int labelHeight;
      if (showLabels)
      {
         labelHeight = currentFont.getHeight();
      }
      else
      {
         labelHeight = 0;
      }

      // Rows share the height below the label strip equally; each bar is 2 pixels shorter than its
      // row, leaving a gap between rows.
      int beatRowHeight = (this.innerHeight - labelHeight) / rowCount;
      int barHeight = beatRowHeight - 2;
      int labelColor = MetronomeScreen.beatColors[0];

      for (int i = 0; i < this.beatCount; ++i)
      {
         int x = this.xForBeat(i);
         String beatLabel = null;

         for (int j = 0; j < rowCount; ++j)
         {
            if (i % this.divisors[j] == 0)
            {
               imageContext.setColor(MetronomeScreen.beatColors[j % MetronomeScreen.beatColors.length]);
               if (j == 0)
               {
                  // Only row 0 labels its steps, numbering them from 1: with divisor 3, step 6 is
                  // labelled "3".
                  beatLabel = Integer.toString(i / this.divisors[j] + 1);
               }

               imageContext.fillRect(x, labelHeight + 10 + j * beatRowHeight, this.barWidth, barHeight);
            }
         }

         if (showLabels)
         {
            int centerX = x + this.barWidth / 2;
            imageContext.setColor(labelColor);
            if (beatLabel != null)
            {
               imageContext.drawString(beatLabel, centerX, 10, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
               // Steps without a label get a small centred mark 4 pixels wide for even columns and
               // 3 for odd, so it stays centred.
               imageContext.fillRect(centerX - (this.barWidth % 2 == 0 ? 2 : 1), 15, this.barWidth % 2 == 0 ? 4 : 3, 4);
            }
         }
      }

   }

   private int xForBeat(int beatIndex)
   {
      // Spaces steps evenly over graphWidth in tenths of a pixel and rounds to the nearest pixel
      // by adding 5 before dividing; graphWidth 218, 8 steps, index 3 gives 6540 / 8 = 817, then
      // (817 + 5) / 10 = 82 past originX.
      return this.originX + (this.graphWidth * beatIndex * 10 / this.beatCount + 5) / 10;
   }

   public final boolean isDrawn()
   {
      return this.drawn;
   }

   public final void paint(Graphics graphics, boolean force)
   {
      // Step 0 begins each bar, so the whole graph is copied again then, wiping every earlier
      // highlight.
      if (force || this.currentIndex == 0)
      {
         // Copies the framed area from (7, 7) so the border drawn by drawFrame is included.
         graphics.drawRegion(this.buffer, 7, 7, this.innerWidth + 6, this.innerHeight + 6, Sprite.TRANS_NONE, 7, 7, Graphics.TOP | Graphics.LEFT);
         this.lastX = -1;
         this.drawn = true;
      }

      if (this.currentIndex != -1)
      {
         if (this.currentIndex != -1)
         {
            int currentX = this.xForBeat(this.currentIndex);
            int highlightWidth = this.barWidth;
            // Caps the highlight at 7 or 8 pixels, matching the column's parity so it stays
            // centred.
            if (highlightWidth > 7)
            {
               highlightWidth = this.barWidth % 2 == 0 ? 8 : 7;
            }

            int paddingX = this.barWidth - highlightWidth;
            int highlightOffset = paddingX >> 1;
            if (this.lastX != -1)
            {
               // Restores from the image the span from the old highlight to the new column,
               // erasing the previous highlight.
               graphics.drawRegion(this.buffer, this.lastX, 10, currentX - this.lastX, this.innerHeight, Sprite.TRANS_NONE, this.lastX, 10, Graphics.TOP | Graphics.LEFT);
               this.lastX = -1;
            }

            try
            {
               // Reads the current column from the image and ORs 0xCCCCCC into the centred
               // highlight strip of each row, which lightens it, before drawing it back.
               this.buffer.getRGB(this.pixels, 0, this.barWidth, currentX, 10, this.barWidth, this.innerHeight);
               int i = 0;

               for (int row = 0; row < this.innerHeight; ++row)
               {
                  int start;
                  for (int col = start = i + highlightOffset; col < start + highlightWidth; ++col)
                  {
                     this.pixels[col] |= 0xCCCCCC;
                  }

                  i += this.barWidth;
               }

               graphics.drawRGB(this.pixels, 0, this.barWidth, currentX, 10, this.barWidth, this.innerHeight, false);
               graphics.setColor(0xCCCCCC);
               graphics.drawRect(currentX + highlightOffset, 10, highlightWidth - 1, this.innerHeight - 1);
               // Adds a red centre line, one pixel wide in odd columns and two in even ones.
               if (this.barWidth >= 3)
               {
                  graphics.setColor(0xFF0000);
                  int middle = this.barWidth / 2;
                  int startLeft = this.barWidth % 2 == 0 ? middle - 1: middle;

                  for (int x = startLeft; x <= middle; ++x)
                  {
                     graphics.drawLine(currentX + x, 10, currentX + x, 10 + this.innerHeight - 1);
                  }
               }
            }
            catch (Exception ignored)
            {
               ;
            }

            this.lastX = currentX;
         }
      }
   }
}
