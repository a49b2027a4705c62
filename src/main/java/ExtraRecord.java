/**
 * 剧情道具（other.dat）：名称与说明
 */
public final class ExtraRecord extends BaseRecord {
}
