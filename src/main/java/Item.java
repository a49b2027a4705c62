public final class Item extends BaseRecord {
    byte priority;
    byte layer;
    short width;
    byte height;
    short duration;
    byte flipFlag;
    byte alpha;
}
