/*
 * Orders Item objects by display name ignoring case, so "apple" sorts before "Berry". The
 * held-item dialog uses it to sort the equip list.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Item;

import java.util.Comparator;

public final class ItemNameComparator implements Comparator {

    public ItemNameComparator() {
    }

    @Override
    public final int compare(Object a, Object b) {
        Item left = (Item) a;
        Item right = (Item) b;
        return left.displayName.compareToIgnoreCase(right.displayName);
    }
}
