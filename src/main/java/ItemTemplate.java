public final class ItemTemplate {
    String name;
    String description;
    byte kind;
    byte slot;
    byte quality;
    byte attribute;
    byte flags;
    short[] values;
    byte[] tiers;
    short[] extraValues;
    byte stackLimit;
    short price;
    byte targetType;
    byte rangeType;
    byte elementType;
}
