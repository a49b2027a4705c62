/**
 * 装备附加属性：属性类型及数值
 */
public final class Equipment extends BaseRecord {
    /**
     * Index into attributeNames; values below 4 are shown as flat numbers and the rest as
     * percentages.
     */
    byte attribute;
    short power;

    // 基础值
    static short[] baseValues = {10, 200, 500};

    // 属性名称
    static String[] attributeNames = {"攻击", "防御", "生命", "灵力", "暴击", "回避", "连击", "吸血", "反击", "反弹", "抗性"};

    // 档位系数
    private static byte[] ratios = {5, 30, 50};

    /**
     * 格式化装备属性描述
     *
     * @param record 属性数据
     * @param level  系数档位
     * @param factor 消耗档位
     * @return 属性描述，如 "攻击+12,消耗蕴灵5,适用于武器,饰品"
     */
    public static String describe(Equipment record, int level, int factor) {
        // The scope is chosen only by attribute; attribute values outside 0 to 10 also give the
        // accessory scope.
        String scope;
        switch (record.attribute) {
            case 0:
            case 4:
                scope = "武器,饰品";
                break;
            case 1:
            case 5:
                scope = "防具,饰品";
                break;
            case 2:
            case 3:
                scope = "防具";
                break;
            case 6:
            case 7:
            case 8:
                scope = "武器";
                break;
            case 9:
                scope = "防具";
                break;
            case 10:
                scope = "饰品";
                break;
            default:
                scope = "饰品";
                break;
        }
        return attributeNames[record.attribute] + "+" + bonus(record, level) + (record.attribute < 4 ? "" : "%") + "," + "消耗蕴灵" + soulCost(factor) + "," + "适用于" + scope;
    }

    // 按档位返回蕴灵消耗
    public static int soulCost(int grade) {
        // Grades other than 0 and 1 all cost 1.
        if (grade == 0) {
            return 5;
        } else if (grade == 1) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * 计算属性加值
     *
     * @param record 属性数据
     * @param level  系数档位
     * @return 属性加值数字
     */
    public static int bonus(Equipment record, int level) {
        // Integer arithmetic: power 12 at level 1 gives 12 × 30 / 5 = 72; a level outside 0 to 2
        // throws.
        return (record.power * ratios[level]) / 5;
    }
}
