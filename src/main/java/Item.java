/**
 * Holds one item's kind, target, flat and percent HP and MP values, and effect kind.
 */
public final class Item extends BaseRecord {
    byte kind;
    byte targetType;
    short hpFlat;
    byte hpPercent;
    short mpFlat;
    byte mpPercent;
    byte effectKind;
}
