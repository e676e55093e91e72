package unnamed;

import java.util.Hashtable;

/**
 *  Vector of hit regions, also indexed by their number.
 */
public final class TrackList extends java.util.Vector
{
   private Hashtable index = new Hashtable();
   
   public TrackList()
   {
      return;
   }
   
   /**
    *  Set the size of the list. The index is only
    *  cleared when the size is zero.
    */
   public final void setSize(int newSize)
   {
      synchronized (this)
      {
         super.setSize(newSize);

         if (newSize == 0)
         {
            this.index.clear();
         }
      }
      
      return;
   }
   
   public final void addTrack(HitRegion track)
   {
      synchronized (this)
      {
         this.addElement(track);
         // A later region with the same number replaces the earlier one in the index, but both
         // stay in the list.
         this.index.put(new Integer(track.getIndex()), track);
      }
      
      return;
   }
   
   /**
    * Returns the first region in list order that contains the point, or null.
    */
   public final HitRegion findTrack(int x, int y)
   {
      HitRegion found = null;
      
      synchronized (this)
      {
         for (int i = 0; i < this.size(); i++)
         {
            HitRegion track = (HitRegion)elementAt(i);

            if (track.contains(x, y))
            {
               found = track;
               break;
            }
         }
      }
      
      return found;
   }
}
