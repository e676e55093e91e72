/*
 * Caches the Display's theme colors in static fields and paints framed backgrounds with them. init
 * accepts the device colors only when background and foreground differ enough. Otherwise it
 * applies a black-on-white default, and either way it runs its lookup once. paintFrame calls
 * applyDefaults first, which only fills in colors while init has not yet finished, so painting
 * before init still gets usable colors.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ColorTheme
{
   private static int normalBack;
   public static int normalFore;
   private static int focusBack;
   public static int focusFore;
   private static int borderNormal;
   private static int borderFocus;
   private static boolean flatStyle = false;
   private static boolean needsInit = true;

   public static void init(Display display)
   {
      // on some bizarre devices the lookup can fail
      // so we try to detect that
      if (needsInit)
      {
         normalBack = display.getColor(Display.COLOR_BACKGROUND);
         normalFore = display.getColor(Display.COLOR_FOREGROUND);
         // The XOR keeps the bits where the two colors differ; for example white on black gives
         // 0xffffff, which has the 0x808080 bits and passes, while 0x404040 on black gives
         // 0x404040 and is rejected.
         int colorDiff = normalBack ^ normalFore;

         if (colorDiff != 0 && (colorDiff & 0x808080) != 0)
         {
            focusBack = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
            focusFore = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            borderNormal = display.getColor(Display.COLOR_BORDER);
            borderFocus = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);

            // With no change of background or border on focus, focus would not show, so a grey
            // inner rectangle is drawn for it in paintFrame.
            if (focusBack == normalBack && borderFocus == borderNormal)
            {
               flatStyle = true;
            }

            // ONLY set this to false if we were successful
            needsInit = false;
         }
      }

      // only set defaults if there was something wrong with the above
      if (needsInit)
      {
         applyDefaults();
         // Cleared here too, so a rejected lookup is not tried again on the next init.
         needsInit = false;
      }

      return;
   }

   private static void applyDefaults()
   {
      if (needsInit)
      {
         normalBack = 0xffffff;
         normalFore = 0;
         focusBack = 0xffffff;
         focusFore = 0;
         // Both borders take the black foreground.
         borderNormal = normalFore;
         borderFocus = borderNormal;
      }

      return;
   }

   public static void paintFrame(Graphics g, int x, int y, int w, int h, boolean focused, int border)
   {
      applyDefaults();
      g.setColor(focused ? focusBack : normalBack);
      // Painted from the Graphics origin, so x and y do not move the frame; the caller has to
      // translate.
      g.fillRect(0, 0, w, h);

      if (border > 0)
      {
         g.setColor(focused ? borderFocus : borderNormal);
         g.drawRect(0, 0, w-1, h-1);

         // The inner rectangle is inset by one pixel on each side to mark focus in the flat style.
         if (focused && flatStyle)
         {
            g.setColor(0xcccccc);
            g.drawRect(1, 1, w - 3, h - 3);
         }
      }

      return;
   }
   
}
