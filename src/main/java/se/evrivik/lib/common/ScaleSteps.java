package se.evrivik.lib.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of graph points. Each point holds its value on the major (x) and on the minor (y) axis as a
 * {@link NiceNumberScale}, which also tells the axis step and label format for its axis.
 */
public class ScaleSteps {

    /**
     * One point of a series.
     */
    public static class ScaleStep {
        /** Value on the x axis. */
        public NiceNumberScale major;
        /** Value on the y axis. */
        public NiceNumberScale minor;
    }

    /**
     * A number that steps its axis by "nice" numbers: a nice number times a power of the radix.
     */
    public static abstract class NiceNumberScale extends Number {
        private static final int[] NICE_NUMBERS = new int[] {1, 2, 5};

        private final float value;

        public NiceNumberScale(float value) {
            this.value = value;
        }

        public NiceNumberScale(int value) {
            this.value = value;
        }

        /**
         * Formats an axis label for a value.
         */
        public String formatLabel(float n) {
            return String.valueOf(n);
        }

        protected int[] getNiceNumbers() {
            return NICE_NUMBERS;
        }

        public int getRadix() {
            return 10;
        }

        /**
         * The smallest nice number times a power of the radix that is at least n.
         */
        public float nextStep(float n) {
            final int[] nice = getNiceNumbers();
            final int radix = getRadix();
            if (!(n > 0) || Float.isInfinite(n)) {
                return nice[0];
            }
            double scale = Math.pow(radix, Math.floor(Math.log(n / nice[nice.length - 1]) / Math.log(radix)));
            while (true) {
                for (int v : nice) {
                    if (v * scale >= n) {
                        return (float) (v * scale);
                    }
                }
                scale *= radix;
            }
        }

        @Override
        public int intValue() {
            return (int) value;
        }

        @Override
        public long longValue() {
            return (long) value;
        }

        @Override
        public float floatValue() {
            return value;
        }

        @Override
        public double doubleValue() {
            return value;
        }
    }

    private final List<ScaleStep> steps = new ArrayList<>();

    public void add(ScaleStep step) {
        steps.add(step);
    }

    public boolean isEmpty() {
        return steps.isEmpty();
    }

    public List<ScaleStep> getSteps() {
        return steps;
    }

    /**
     * The x axis step for a wanted minimum step.
     */
    public float ceilValue(float value) {
        return steps.isEmpty() ? value : steps.get(0).major.nextStep(value);
    }

    /**
     * The y axis step for a wanted minimum step.
     */
    public float floorValue(float value) {
        return steps.isEmpty() ? value : steps.get(0).minor.nextStep(value);
    }

    /**
     * The x axis label of a value.
     */
    public String formatCeilLabel(float value) {
        return steps.isEmpty() ? String.valueOf(value) : steps.get(0).major.formatLabel(value);
    }

    /**
     * The y axis label of a value.
     */
    public String formatFloorLabel(float value) {
        return steps.isEmpty() ? String.valueOf(value) : steps.get(0).minor.formatLabel(value);
    }
}
