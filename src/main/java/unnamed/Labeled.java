/*
 * Declares a title, a second label and a readiness check for an item.
 */
package unnamed;

public interface Labeled
{
   public String getTitle();

   public String getLabel2();

   public boolean isReady();
}
