/*
 * An interactive gauge that spreads an int range over maxValue - 1 positions, converting values
 * with a fixed-point step scaled by 100.
 */
package unnamed;

import javax.microedition.lcdui.Gauge;

public final class ScaledGauge
extends Gauge
{
    private int offset = 0;
    private static int scale = 100;
    private int step;

    public ScaledGauge(final String text, final int maxValue, final int defaultValue, final int minValue, final int rangeValue) {
        super(text, true, maxValue - 1, 0);
        offset = minValue;
        // With maxValue 11 and rangeValue 50, step = 5000 / 10 = 500, i.e. 5.00 units per
        // position.
        step = (rangeValue * scale) / (maxValue - 1);
        super.setValue(toGauge(defaultValue));
    }

    private int toGauge(final int value) {
        try {
            // Rounds to the nearest position: 27 with offset 0 gives (2700 + 250) / 500 = 5. A
            // zero step returns the value unchanged.
            return ((value - offset) * scale + (step >> 1)) / step;
        } catch (ArithmeticException ex) {
            return value;
        }
    }

    public final int getValue() {
        int v = super.getValue();
        // Position 5 with step 500 gives (2500 + 50) / 100 = 25, plus offset.
        return ((v * step + (scale >> 1)) / scale + offset);
    }

    public final void setValue(final int value) {
        super.setValue(toGauge(value));
    }

    /** Sets the maximum, converted to gauge steps. **/
    public final void setMaxValue(final int value) {
        super.setMaxValue(toGauge(value));
    }

}
