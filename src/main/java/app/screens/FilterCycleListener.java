/*
 * Click handler that moves one of the collection screen's two filters to its next value, wrapping
 * at the end of the list. It writes the new value into the screen, updates the matching label text
 * and then refreshes the screen.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Cycles the beast type filter (mode 0) or the stage filter (other modes). */
public final class FilterCycleListener extends ClickListener {
    public final int mode;
    public final BeastCollectionScreen screen;

    public FilterCycleListener(BeastCollectionScreen screen, int mode) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        switch (mode) {
            case 0 -> {
                String current = screen.typeFilter;
                // The TreeSet drops duplicate types and sorts them, so "ALL" is not always first:
                // a type such as "ABYSS" would sort ahead of it.
                java.util.TreeSet<String> types = new java.util.TreeSet<>();
                types.add("ALL");
                for (Beast beast : ResourceLoader.beasts.values()) {
                    // Beasts without a type are grouped as "UNKNOWN"; upper-casing makes types
                    // that differ only in case count as one entry.
                    types.add(BeastCollectionScreen.valueOrDefault(beast.type, "UNKNOWN").toUpperCase(java.util.Locale.ROOT));
                }
                java.util.List<String> all = new java.util.ArrayList<>(types);
                // indexOf returns -1 for a value not in the list, so the index becomes 0 and the
                // first entry is picked. With ["ALL","FIRE","WATER"] and current "WATER", 2+1=3
                // and (3+3)%3=0 gives "ALL".
                int index = all.indexOf(current) + 1;
                index = (index + all.size()) % all.size();
                screen.typeFilter = all.get(index);
                screen.typeLabel.setText(screen.typeFilterLabel());
                screen.refresh();
            }
            default -> {
                String current = screen.stageFilter;
                java.util.List<String> all = new java.util.ArrayList<>();
                all.add("ALL");
                all.add("BABY_I");
                all.add("BABY_II");
                all.add("CHILD");
                all.add("ADULT");
                all.add("ARMOR_HYBRID");
                all.add("PERFECT");
                all.add("ULTIMATE_SUPER_ULTIMATE");
                // Same wrap rule over the fixed stage order: "ULTIMATE_SUPER_ULTIMATE" goes back
                // to "ALL", and an unknown current value goes to "ALL".
                int index = all.indexOf(current) + 1;
                index = (index + all.size()) % all.size();
                screen.stageFilter = all.get(index);
                screen.stageLabel.setText(screen.stageFilterLabel());
                screen.refresh();
            }
        }
    }
}
