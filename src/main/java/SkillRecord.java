/**
 * 装备模板（equip.dat）
 */
public final class SkillRecord {
    /**
     * Shown as the equipment's name.
     */
    String label;
    byte cost;
    byte kind;
    /**
     * The stat values are shorts, while cost, kind and resist fit in signed bytes.
     */
    short baseStat;
    short defenseBonus;
    byte statusResist;
    short price;
    short soulPoints;
}
