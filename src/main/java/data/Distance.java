/*
 * A distance as a value in a unit; toMeters multiplies by the unit's metres, so 2.5 KM gives 2500.
 */
package data;

/**
 * A distance: a value in a unit.
 */
public class Distance {

    public enum Unit {
        KM(1000.0);

        private final double meters;

        Unit(double meters) {
            this.meters = meters;
        }
    }

    private final Unit unit;
    private final double value;

    public Distance(Unit unit, double value) {
        this.unit = unit;
        this.value = value;
    }

    public double toMeters() {
        return value * unit.meters;
    }
}
