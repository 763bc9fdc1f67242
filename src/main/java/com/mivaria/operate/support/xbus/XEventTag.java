/*
 * Identifies an event kind by owner class and number, so XBus can key its map by value. equals
 * compares the class by identity plus the id, and hashCode combines both, with a null owner
 * hashing as 0.
 */
package com.mivaria.operate.support.xbus;

/**
 * 事件标签：所属类与编号相同的标签相等
 */
public class XEventTag {
    public final Class<?> owner;
    public final int id;

    public XEventTag(Class<?> owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    public int id() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XEventTag)) {
            return false;
        }
        XEventTag other = (XEventTag) o;
        return id == other.id && owner == other.owner;
    }

    @Override
    public int hashCode() {
        return 31 * (owner == null ? 0 : owner.hashCode()) + id;
    }

    @Override
    public String toString() {
        return "XEventTag{" + (owner == null ? null : owner.getName()) + ", " + id + '}';
    }
}
