package unnamed;

public final class BeatPattern
{
    public static char plusSeparator = '+';
    public static char commaSeparator = ',';

    /**
     * The beat values, in order.
     */
    private int[] beats;

    /**
     * This is true if the pattern is separated by '+'.  If it is separated
     * by ',', then it is a tuplet, and this is false.
     */
    private boolean additive = false;

    /**
     * The sum of all beat values.
     */
    private int total;



    /**
     * For each tuplet beat, the product divided by that beat.
     */
    private int[] divisors;

    /**
     * The product of the tuplet beats, divided by the prime factors
     * common to all divisors.
     */
    private int product;

    /**
     * Construct a beat pattern.
     * @param s is an additive pattern separated by '+' (e.g. 2+3)
     * or a tuplet separated by ',' (e.g. 3,2).
     * @throws Exception if the pattern is unparseable.
     */
    public BeatPattern(String s) throws Exception
    {
        try
        {

            DelimitedList list;
            int size;
            int[] beats;

            // try plus-delimited...
            list = new DelimitedList(s, plusSeparator);
            size = list.size();
            // '+' is tried first, so a string containing both separators is split on '+', and its
            // parts then fail integer parsing.
            if (size >= 2)
            {
                beats = new int[size];
                this.additive = true;
            }
            else
            {
                // ...or try comma-delimited
                list = new DelimitedList(s, commaSeparator);
                size = list.size();
                if (size >= 2)
                {
                    beats = new int[size];
                    this.additive = false;
                }
                else
                {
                    throw new Exception();
                }
            }

            for (int i = 0; i < size; i++)
            {
                String str = (String)list.elementAt(i);
                str = str.trim();
                int value = Integer.parseInt(str);
                // Zero and negative beats are rejected; every failure is rethrown with the input
                // text.
                if (value <= 0)
                    throw new Exception();
                beats[i] = value;
            }
            this.setBeats(beats,beats.length);
        }
        catch (Exception notAdditiveOrTuplet)
        {
            throw new Exception("Invalid beat pattern: " + s);
        }
    }


    /**
     * Get this beat pattern as a string.
     */
    public final String toString()
    {
        char sep = this.additive ? plusSeparator : commaSeparator;
        // Only the initial capacity; the buffer grows for longer patterns.
        final int approxCharCount = 16;
        StringBuffer s = new StringBuffer(approxCharCount);
        for (int i = 0; i < this.beats.length; i++)
        {
            if (s.length() > 0)
                s.append(sep);
            s.append(this.beats[i]);
        }
        return s.toString();
    }

    private void setBeats(int[] values, int count)
    {
        this.beats = new int[count];
        this.total = 0;
        for (int beatNum = 0; beatNum < count; beatNum++)
        {
            this.beats[beatNum] = values[beatNum];
            this.total += this.beats[beatNum];
        }
    }

    /**
     * The beats if additive, otherwise null.
     */
    public final int[] getAdditiveBeats()
    {
        if (this.additive)
            return this.beats;
        return null;
    }

    /**
     * The beats if a tuplet, otherwise null.
     */
    public final int[] getTupletBeats()
    {
        if (!this.additive)
            return this.beats;
        return null;
    }

    /**
     * Get the sum of all beat values.
     */
    public final int getTotal()
    {
        return this.total;
    }

    /**
     * True if this is a tuplet (comma-separated) pattern.
     */
    public final boolean isTuplet()
    {
        return this.additive == false;
    }


    /**
     * Compute the product of the tuplet beats and, for each beat, the
     * product divided by that beat.  The beats are shortened if
     * necessary so that the product does not exceed 65535.  Then prime
     * factors common to all divisors are divided out.
     */
    private void computeDivisors()
    {
        int[] lengths;

        boolean shortened = false;
        do
        {
            shortened = false;
            // Used on an additive pattern, getTupletBeats returns null and this throws
            // NullPointerException.
            lengths = this.getTupletBeats();
            int n = lengths.length;
            this.divisors = new int[n];
            this.product = 1;
            for (int i = 0; i < n; i++)
            {
                int newProduct = this.product * lengths[i];
                // The running product is capped at 65535 by dropping this beat and all later ones;
                // e.g. beats 300,300 stop at 300 because 90000 exceeds it.
                if (newProduct > 65535)
                {
                    // re-set array to only include the beats that fit
                    this.setBeats(this.beats, i);
                    shortened = true;
                    break; // re-try
                }
                this.product = newProduct;
            }
        }
        while (shortened);

        // compute the divisors now, since the other numbers were fixed
        for (int i = 0; i < lengths.length; i++)
        {
            this.divisors[i] = this.product / lengths[i];
        }

        // Divide off the prime factors common to all the divisors
        int[] factors = new int[] { 2, 3, 5, 7, 11, 13, 17, 19 };
        int f = 0;
        while (f < factors.length)
        {
            int factor = factors[f];
            // count the divisors that are multiples of this factor
            int divisibleCount = 0;
            for (int i = 0; i < lengths.length; i++)
            {
                if (this.divisors[i] % factor == 0)
                {
                    // Counting stops at the first divisor not divisible, so divisibleCount equals the
                    // length only if all are.
                    divisibleCount++;
                }
                else
                {
                    break;
                }
            }
            if (divisibleCount == lengths.length && divisibleCount > 0)
            {
                for (int i = 0; i < lengths.length; i++)
                {
                    this.divisors[i] /= factor;
                }
                this.product /= factor;
                // The same prime is retried until it no longer divides every divisor, e.g.
                // divisors 4,8 are reduced twice by 2.
                continue; // try the same factor again
            }
            f++;
        }
    }


    /**
     * Get the divisors, computing them if needed.
     */
    public final int[] getDivisors()
    {
        // Divisors are computed lazily once and cached; computing them may permanently shorten the
        // beats.
        if (this.divisors == null)
            this.computeDivisors();
        return this.divisors;
    }


    /**
     * Get the product of the tuplet beats, reduced by the prime factors
     * common to all the divisors, computing it if needed.
     * e.g., if the tuplet is (1,2), divisors are (2,1) and this product is 2.
     * e.g., if the tuplet is (1,2,3), divisors are (6,3,2) and this product is 6.
     * e.g., if the tuplet is (1,2,3,4), divisors are (12,6,4,3) and this product is 12.
     */
    public final int getProduct()
    {
        if (this.divisors == null)
            computeDivisors();
        return this.product;
    }


    /**
     * Build a counter value: 60000 divided by ticks, multiplied by the first
     * tuplet beat and divided by the product.  The result is at least 1.
     * @param n is not used.
     * @param ticks is the number of ticks.
     * @return the counter.
     */
    public final DecimalNumber buildCounter(int n, int ticks)
    {
        DecimalNumber counter;
        counter = new DecimalNumber(60000);

        DecimalNumber milliseconds = counter;
        // Both names point to the same object, so this divides counter too; e.g. ticks 120 gives
        // 500.
        milliseconds.divide(new DecimalNumber(ticks));

        int[] tupletBeats = this.getTupletBeats();
        // Only valid for tuplets; an additive pattern makes a null here and throws
        // NullPointerException.
        counter = new DecimalNumber(tupletBeats[0]);
        counter.multiply(milliseconds);
        counter.divide(new DecimalNumber(this.getProduct()));
        // Do not let counter go to zero.
        DecimalNumber result = counter;
        // The value is compared on a copy so the counter itself is not changed; any result of zero
        // or below becomes 1.
        if (result.copy().intDifference(new DecimalNumber(0))
                <= 0)
            result = new DecimalNumber(1);

        return result;
    }


}
