/**
 * 天赋（talent.dat）
 */
public final class DataRecord {
    String title;
    String detail;
    byte tier;
    byte slot;
    byte quality;
    byte attribute;
    byte flags;
}
