package unnamed;

public final class FrameThrottle
{
   private int threshold = 10;
   private int lagAllowance = 0;
   
   private int maxLag;
   
   private long averageLag = 0;
   private long sampleCount = 0;
   private long deadline;
   
   /**
    * Yields until the clock first moves off its starting value, then for ten more checks.
    */
   static
   {
      // yield until the system clock has moved on from its
      // starting value for ten checks
      long start = System.currentTimeMillis();
      int i = 0;

      while (i < 10)
      {
         Thread.currentThread().yield();
         long now = System.currentTimeMillis();

         if (now != start)
         {
            i++;
         }
      }
   }

   /**
    *  Create a throttle; the arguments are not used.
    */
   public FrameThrottle(int lagThreshold, int jitterThreshold)
   {
      this.lagAllowance = 50;
      this.maxLag = 500;
      return;
   }

   /**
    *  Sets a frame time.
    *
    *  @return the time less the lag allowance
    */
   public final int scheduleIn(long millis)
   {
      this.deadline = System.currentTimeMillis() + millis;
      // Returns the delay less the allowance; 100 ms with an allowance of 50 returns 50.
      return (int)millis - this.lagAllowance;
   }

   /**
    *  Returns time left until the frame needs to be
    *  rendered.
    *
    *  @param systemTime the current system time
    */
   public final long timeLeft(long systemTime)
   {
      // Time left until the deadline less the allowance, so the sleep wakes early and yields the
      // rest.
      return (this.deadline - this.lagAllowance) - systemTime;
   }

   /**
    *  Wait for a frame to come due. While waiting, yield.
    *
    *  @return the lag time: how late the frame came due,
    *  in milliseconds
    */
   public final int waitForFrame()
   {
      int lag = 0;

      // if no deadline set, return immediately
      if (this.deadline != 0)
      {
         int allowanceStep = 0;
         long currentTime = System.currentTimeMillis();

         // The count is capped at 100, so the mean keeps giving new samples at least a 1/100
         // weight.
         this.sampleCount++;

         if (this.sampleCount > 100)
         {
            // just ignore very old samples
            this.sampleCount = 100;
         }

         // Lag of zero or less means the frame is early: sleep through most of the wait, then
         // yield until the deadline.
         if ((lag = (int)(currentTime - this.deadline)) <= 0)
         {
            long timeLeft = timeLeft(currentTime);

            if (timeLeft > 0)
            {
               try
               {
                  Thread.currentThread().sleep(timeLeft);
               }
               catch (Exception x)
               {
                  // ignore
               }

               currentTime = System.currentTimeMillis();
            }
            else if (-lag > this.lagAllowance / 2)
            {
               allowanceStep = -1;
            }

            while (currentTime < this.deadline)
            {
               Thread.currentThread().yield();
               currentTime = System.currentTimeMillis();
            }

            lag = (int)(currentTime - this.deadline);
         }
         else if (lag > 1000)
         {
            // check for system time changed
         }
         else
         {
            // Running mean: an average of 20 over 9 samples plus a lag of 30 at count 10 gives
            // (180+30)/10 = 21.
            this.averageLag = (this.averageLag
                                    * (this.sampleCount - 1) + lag) / this.sampleCount;

            if (this.averageLag > this.threshold)
            {
               if (this.lagAllowance < this.maxLag)
               {
                  // Average lag above 10 ms grows the allowance by 50, until it reaches maxLag.
                  allowanceStep = 50;
               }
            }
            else
            {
               allowanceStep = 1;
            }
         }

         // adjust lag allowance
         if (allowanceStep != 0)
         {
            long prev = this.lagAllowance;

            this.lagAllowance += allowanceStep;

            // The allowance is kept within 10 to maxLag.
            if (this.lagAllowance > this.maxLag)
            {
               this.lagAllowance = this.maxLag;
            }
            else if (this.lagAllowance < 10)
            {
               this.lagAllowance = 10;
            }

            // Rescales the average by old/new allowance; 20 * 50 / 100 = 10.
            this.averageLag = this.averageLag * prev / this.lagAllowance;
         }

         // reset deadline
         this.deadline = 0;
      }

      return lag;
   }
   
   public final void reset()
   {
      this.sampleCount = 0;
      this.averageLag = 0;
      return;
   }
   
   public final String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("av:").append(this.averageLag);
      buf.append(" y:").append(this.lagAllowance);
      return buf.toString();
   }
}
