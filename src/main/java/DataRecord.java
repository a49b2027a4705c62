/**
 * 天赋（talent.dat）
 */
public final class DataRecord {
    String title;
    String detail;
    /**
     * Each byte field here holds only -128 to 127, since Java bytes are signed.
     */
    byte statType;
    byte slot;
    byte bonusPerLevel;
    byte attribute;
    byte flags;
}
