/**
 * 物品、蕴灵、剧情道具的公共部分：名称、说明、价格
 */
public class BaseRecord {
    /**
     * Shown as the item's name.
     */
    String label;
    String hint;
    /**
     * As a short, a price holds only -32768 to 32767.
     */
    short price;
}
