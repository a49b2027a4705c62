/**
 * 装备模板（equip.dat）
 */
public final class SkillRecord {
    String label;
    byte cost;
    byte kind;
    short rate;
    short bonus;
    byte level;
    short weight;
    short power;
}
