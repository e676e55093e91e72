/*
 * Fixed-point decimal whose value is sign × mantissa / 10^scale, with scale between 0 and 9 and
 * the mantissa kept non-negative apart from the sign. add, multiply and divide change this value
 * and return it, while copy and roundToScale return new values and intDifference leaves this
 * unchanged. normalize keeps the mantissa within int range by rounding off trailing digits and
 * lowering the scale, which throws if it would go below 0. BeatGraphRenderer uses it to add up
 * fractional millisecond step times.
 */
package unnamed;

public final class DecimalNumber
{
   private long mantissa;
   private int scale;
   /**
    * Always 10^scale, kept in step with scale by setScale and the scale-changing loops.
    */
   private int powerOfTen;
   private int sign;

   public DecimalNumber(int val)
   {
      this(val, 0);
   }

   private void normalize()
   {
      int newScale = this.scale;

      // Example: mantissa 3,000,000,000 at scale 2 becomes 300,000,000 at scale 1.
      while (this.mantissa > Integer.MAX_VALUE)
      {
         this.mantissa = (this.mantissa + 5L) / 10L;
         --newScale;
      }

      if (newScale != this.scale)
      {
         this.setScale(newScale);
      }

   }

   private DecimalNumber(int val, int scaleIn)
   {
      this.setScale(scaleIn);
      if (val < 0)
      {
         this.mantissa = -val;
         this.sign = -1;
      }
      else
      {
         this.mantissa = val;
         this.sign = 1;
      }
   }

   private void setScale(int scaleIn)
   {
      // 10^9 is the largest power of ten an int holds, which bounds scale.
      if (scaleIn >= 0 && scaleIn <= 9)
      {
         this.scale = scaleIn;
         this.powerOfTen = DecimalNumber.powerOfTenOf(scaleIn);
      }
      else
      {
         throw new ArithmeticException("Number out of range");
      }
   }

   private static int powerOfTenOf(int i)
   {
      int result;
      for (result = 1; i-- > 0; result *= 10)
      {
         ;
      }

      return result;
   }

   public final DecimalNumber copy()
   {
      this.normalize();
      // Normalizing first lets the mantissa pass through int without loss.
      return new DecimalNumber(this.sign * (int) this.mantissa, this.scale);
   }

   public final DecimalNumber add(DecimalNumber other)
   {
      DecimalNumber operand = this.alignScale(other);
      // Adds the signed mantissas, then keeps the sum's sign apart from its magnitude.
      this.mantissa = this.sign * this.mantissa + operand.sign * operand.mantissa;
      this.sign = this.mantissa < 0L ? -1 : 1;
      this.mantissa *= this.sign;
      return this;
   }

   public final int intDifference(DecimalNumber operand)
   {
      DecimalNumber thisCopy;
      // Works on a copy, so this is unchanged; the difference is in units of the common scale, so
      // 1.5 minus 0.25 gives 125.
      operand = (thisCopy = this.copy()).alignScale(operand);
      return (int) (thisCopy.sign * thisCopy.mantissa - operand.sign * operand.mantissa);
   }

   private DecimalNumber alignScale(DecimalNumber operand)
   {
      // Raises the coarser scale by multiplying its mantissa by 10 until both match; this is
      // changed in place, but the operand is copied, so the caller's operand is untouched.
      // Example: 1.5 (15, scale 1) against 0.25 (25, scale 2) makes this 150 at scale 2.
      this.normalize();
      operand.normalize();

      DecimalNumber adjustedOperand;
      for (adjustedOperand = operand; this.scale < adjustedOperand.scale; ++this.scale)
      {
         this.mantissa *= 10L;
         this.powerOfTen *= 10;
      }

      if (adjustedOperand.scale < this.scale)
      {
         adjustedOperand = adjustedOperand.copy();

         while (adjustedOperand.scale < this.scale)
         {
            adjustedOperand.mantissa *= 10L;
            adjustedOperand.powerOfTen *= 10;
            ++adjustedOperand.scale;
         }
      }

      return adjustedOperand;
   }

   public final DecimalNumber multiply(DecimalNumber rhs)
   {
      // Mantissas multiply and scales add, so 1.5 × 0.25 gives 375 at scale 3.
      this.mantissa *= rhs.mantissa;
      // Digits beyond 9 decimals are dropped, rounding half up, so 10^scale still fits in an int.
      for (this.scale += rhs.scale; this.scale > 9; --this.scale)
      {
         this.mantissa = (this.mantissa + 5L) / 10L;
      }
      this.normalize();
      this.powerOfTen = DecimalNumber.powerOfTenOf(this.scale);
      this.sign *= rhs.sign;
      return this;
   }

   public final int multiplyInt(int rhs)
   {
      this.normalize();
      // Truncates toward zero: 2.5 times 3 gives 75 / 10 = 7.
      return (int) (this.sign * (this.mantissa * rhs / this.powerOfTen));
   }

   public final DecimalNumber divide(DecimalNumber operand)
   {
      this.normalize();
      operand.normalize();
      // Scaling by the operand's power of ten makes the quotient come out at this value's scale.
      long mantissaDividend = this.mantissa * operand.powerOfTen;
      int newScale = this.scale;
      if (mantissaDividend != 0L)
      {
         long adjustedDividend;
         // Shifts in as many zero digits as a long holds, raising the scale, to keep precision in
         // the quotient.
         while ((adjustedDividend = mantissaDividend * 10L) / 10L == mantissaDividend)
         {
            mantissaDividend = adjustedDividend;
            ++newScale;
         }
      }

      long result;
      // Rounds half up until the quotient fits an int and the scale is at most 9. Example: 1 / 3
      // shifts to 10^18 at scale 18, divides to eighteen 3s, then rounds down to 333333333 at
      // scale 9.
      for (result = mantissaDividend / operand.mantissa; result > Integer.MAX_VALUE || newScale > 9; --newScale)
      {
         result = (result + 5L) / 10L;
      }

      this.mantissa = result;
      this.setScale(newScale);

      long prevResult;
      // Strips trailing zero digits, lowering the scale, so 0.500 is kept as 5 at scale 1.
      for (; this.scale > 0 && (prevResult = this.mantissa / 10L) * 10L == this.mantissa; --this.scale)
      {
         this.mantissa = prevResult;
      }

      this.setScale(this.scale);
      this.sign *= operand.sign;
      return this;
   }

   public final DecimalNumber roundToScale(int newScale)
   {
      long mantissa = this.mantissa;

      int digits;
      // Rounds half up one digit at a time to a whole number, so 2000.5 gives 2001.
      for (digits = this.scale; digits > 0; --digits)
      {
         mantissa = (mantissa + 5L) / 10L;
      }

      for (; digits < 0; ++digits)
      {
         mantissa *= 10L;
      }

      return new DecimalNumber(this.sign * (int) mantissa, 0);
   }

   public final int toInt()
   {
      this.normalize();
      // Integer division truncates toward zero, so -2.7 gives -2.
      return this.sign * (int) this.mantissa / this.powerOfTen;
   }

   public final String toString()
   {
      this.normalize();
      int mantissa = (int) this.mantissa;
      String sign = this.sign == 1 ? "" : "-";
      if (this.scale == 0)
      {
         return sign + mantissa;
      }
      else
      {
         int modulus = this.powerOfTen;
         int wholeNumberPart = mantissa / modulus;
         int fractionPart = mantissa % modulus;

         String decimalPart;
         // Pads the fraction with leading zeros to scale digits, so 1005 at scale 3 prints
         // "1.005".
         for (decimalPart = Integer.toString(fractionPart); decimalPart.length() < this.scale; decimalPart = "0" + decimalPart)
         {
            ;
         }

         return sign + wholeNumberPart + "." + decimalPart;
      }
   }
}
