/**
 * An ordered list of units. The backing array {@code items} is public so that a caller can
 * reorder it in place; only the first {@link #size()} entries are in use.
 */
public final class SpriteList {
    public Unit[] items;
    private int count;

    public SpriteList(int capacity) {
        items = new Unit[capacity];
    }

    /**
     * Appends a unit. A full list doubles its array instead of dropping the unit.
     */
    public void add(Unit unit) {
        if (count == items.length) {
            Unit[] larger = new Unit[items.length * 2 + 1];
            System.arraycopy(items, 0, larger, 0, count);
            items = larger;
        }
        items[count++] = unit;
    }

    public Unit get(int index) {
        return items[index];
    }

    /**
     * Removes the entry at index; the later entries move down by one. An index past the end
     * leaves the list as it is.
     */
    public void remove(int index) {
        if (index >= count) {
            return;
        }
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
    }

    public int size() {
        return count;
    }

    /**
     * Empties the list for a new stage.
     */
    public void reset() {
        clear();
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }
}
