/**
 * Plain record of an item template's name, description, type codes, timings, costs and value
 * tables, without behavior.
 */
public final class ItemTemplate {
    String name;
    String description;
    byte kind;
    byte motionType;
    byte sceneId;
    byte hurtTick;
    byte effectKind;
    short[] values;
    byte[] hitTicks;
    short[] extraValues;
    byte cooldown;
    short mpCost;
    byte targetType;
    byte rangeType;
    byte elementType;
}
