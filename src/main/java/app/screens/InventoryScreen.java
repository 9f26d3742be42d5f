/*
 * Builds the inventory screen. The top holds a header and a stats card with the item total, food
 * count, bytes, and shop and incubator links. Below that is a scrollable list of owned items,
 * sorted by category and then by name, with the active beast's section panel fixed at the bottom.
 * Each item card shows an icon, its quantity, its category, an effect summary and a description,
 * plus the action buttons that fit the item's kind. Icon textures are loaded once into imageCache
 * and reused by every later build. ItemActionListener passes each evolve and sell click through
 * isClickAllowed, and after a successful evolution it calls rebuild to redraw the whole stage
 * while keeping the scroll position.
 */
package app.screens;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastSectionPanel;
import at.solmerel.bytebeasts.ui.ClickAction;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;

import app.context.BeastsGame;

import com.badlogic.gdx.graphics.Texture;

import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Inventory screen: sorted item list with inline use, evolve, give and sell actions.
 */
public final class InventoryScreen extends BaseScreen {
    /**
     * Time of the last accepted item click, in milliseconds since the epoch. It starts at 0, so
     * the first click always passes isClickAllowed.
     */
    public long lastClickTime;
    /**
     * Set by each build call. rebuild reads it to save and restore the list's scroll offset, and
     * it is null until the first build.
     */
    public ScrollPane scrollPane;
    /**
     * Item icon textures keyed by file name. The cache survives rebuild() and is emptied only by
     * onDispose.
     */
    public final HashMap<String, Texture> imageCache = new HashMap<>();

    public InventoryScreen(BeastsGame game) {
        super(game);
    }

    /** Debounces item actions: at most one accepted click every 350 ms. */
    public static boolean isClickAllowed(InventoryScreen screen) {
        // Rejected clicks leave lastClickTime unchanged, so they do not extend the window.
        // Example: with lastClickTime 1000, a click at 1200 gives 200 < 350 and is refused. A
        // click at 1400 gives 400 and is accepted, which stores 1400. Each ItemActionListener on
        // this screen shares this one timestamp.
        long now = System.currentTimeMillis();
        if (now - screen.lastClickTime < 350)
            return false;
        screen.lastClickTime = now;
        return true;
    }
    @Override
    public final void build() {
        // The root fills the stage with two rows. The first is the growing content column (header,
        // stats, list) and the second is the beast panel at a fixed 69 px height.
        Table root = new Table(skin);
        root.setFillParent(true);
        stage.addActor(root);

        Table col = new Table(skin);
        col.top().padTop(10f).padLeft(16f).padRight(16f).padBottom(7f);
        root.add(col).grow().row();
        BeastsGame game = this.game;
        Skin skin = this.skin;
        root.add(BeastSectionPanel.create(skin, game, BeastSectionPanel.BeastSection.PACK)).growX()
                .height(69f).row();

        col.add(UiStyles.navigationHeader(Strings.get("meta.inv.eyebrow"), Strings.get("meta.inv.title"), 1.2f, skin,
                new ScreenActionRunnable(game, 4))).growX().row();

        col.add(buildStatsCard(skin, game)).growX().padTop(10f).row();

        Table list = new Table(skin);
        list.top();
        // Only ids that resolve in ResourceLoader.items and have a positive count become cards.
        // Unknown ids and null, zero or negative counts are skipped.
        ArrayList<Item> items = new ArrayList<>();
        for (var entry : game.playerData.inventory.entrySet()) {
            Item item = ResourceLoader.items.get(entry.getKey());
            if (item == null || entry.getValue() == null || entry.getValue() <= 0)
                continue;
            items.add(item);
        }
        // Sorts by categoryIndex first, so every food (0) comes before every tonic (1) whatever
        // its name. Inside a category, names are compared without regard to case, so "apple" and
        // "Apple" sort together.
        items.sort(Comparator.comparingInt(InventoryScreen::categoryIndex)
                .thenComparing(i -> i.displayName, String.CASE_INSENSITIVE_ORDER));
        // The empty-state card is shown only when the filter leaves no items, so the list then
        // holds just this card and the bottom spacer.
        if (items.isEmpty()) {
            Table empty = UiStyles.cardTable(skin);
            Label title = new Label(Strings.get("meta.inv.empty.title"), skin, "bb-body");
            title.setFontScale(0.96f);
            empty.add(title).row();
            Label body = UiStyles.mutedLabel(skin, Strings.get("meta.inv.empty.body"));
            body.setWrap(true);
            body.setAlignment(Align.center);
            body.setFontScale(0.76f);
            empty.add(body).width(274f).padTop(6f);
            AlphanumericFieldFilter.addGrowX(list, empty, 12f);
        }

        for (Item item : items) {
            // Already filtered to a positive count above, so the 0 default does not arise for
            // listed items.
            int count1 = game.playerData.inventory.getOrDefault(item.id, 0);
            Table card = UiStyles.cardTable(skin);
            card.setBackground("bb-card-2");
            card.pad(11f);
            // Uses item.image when it is set and not blank. Otherwise the name comes from
            // AlphanumericFieldFilter.concatStrings with the id and ".png".
            String fileName = (item.image == null || item.image.isBlank())
                    ? AlphanumericFieldFilter.concatStrings(item.id, ".png") : item.image;
            com.badlogic.gdx.scenes.scene2d.ui.Image iconImage;
            // Textures load from the internal "items/" folder once per file name and stay in
            // imageCache. Nearest filtering keeps pixel edges sharp when the 58 px slot scales the
            // art.
            try {
                Texture texture = imageCache.get(fileName);
                if (texture == null) {
                    texture = new Texture(Gdx.files.internal("items/" + fileName));
                    texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    imageCache.put(fileName, texture);
                }
                iconImage = new com.badlogic.gdx.scenes.scene2d.ui.Image(texture);
                iconImage.setScaling(com.badlogic.gdx.utils.Scaling.fit);
            } catch (Exception ignored) {
                // Any load failure leaves an empty Image so the card still builds. Nothing is
                // cached for that name, so the load is tried again on the next build.
                iconImage = new com.badlogic.gdx.scenes.scene2d.ui.Image();
            }
            card.add(UiStyles.overlayStack(iconImage, skin, "bb-item-slot-art")).size(58f, 58f).padRight(10f).top();
            Table textColumn = new Table(skin);
            Table titleRow = new Table(skin);
            Label nameLabel = new Label(item.displayName, skin, "bb-body");
            nameLabel.setFontScale(0.82f);
            nameLabel.setEllipsis(true);
            Label quantityLabel = new Label(AlphanumericFieldFilter.appendInt(count1, "×"), skin, "bb-accent-text");
            quantityLabel.setFontScale(0.76f);
            // A zero minimum width lets the name cell shrink below its text width. The ellipsis
            // then cuts the name instead of pushing the quantity label out of the row.
            titleRow.add(nameLabel).growX().left().minWidth(0f);
            titleRow.add(quantityLabel).right().padLeft(6f);
            textColumn.add(titleRow).growX().row();
            // Uses the same mapping as the sort order. Index 5, and any value not listed, falls to
            // the material label.
            Label category = UiStyles.mutedLabel(skin, Strings.upper(switch (categoryIndex(item)) {
                case 0 -> Strings.get("meta.inv.cat.food");
                case 1 -> Strings.get("meta.inv.cat.tonic");
                case 2 -> Strings.get("meta.inv.cat.boost");
                case 3 -> Strings.get("meta.inv.cat.evolution");
                case 4 -> Strings.get("meta.inv.cat.held");
                default -> Strings.get("meta.inv.cat.material");
            }));
            category.setFontScale(0.60f);
            textColumn.add(category).left().padTop(2f).row();
            String effect = effectSummary(item);
            // Items whose summary comes out empty get no effect line at all.
            if (!effect.isBlank()) {
                Label effectLabel = new Label(effect, skin, "bb-accent-text");
                effectLabel.setFontScale(0.66f);
                effectLabel.setWrap(true);
                textColumn.add(effectLabel).growX().left().padTop(3f).row();
            }
            String itemDescription = item.description;
            if (itemDescription != null && !itemDescription.isBlank()) {
                Label descriptionLabel = UiStyles.mutedLabel(skin, item.description);
                descriptionLabel.setWrap(true);
                descriptionLabel.setFontScale(0.68f);
                textColumn.add(descriptionLabel).growX().left().padTop(4f).row();
            }
            card.add(textColumn).growX().left().minWidth(0f).row();
            Table actions = new Table(skin);
            // The use button's enabled state depends on whether a beast is active when the card is
            // built.
            final Beast active = game.playerData.currentBeast;
            // Only one main action is chosen, checked in this order: consumable, then evolution
            // catalyst, then holdable. An item that is both consumable and holdable shows only the
            // use button. The sell button is decided separately and can appear next to any of
            // them.
            if (item.isConsumable()) {
                TextButton use2 = UiStyles.primaryButton(skin,
                        Strings.upper(Strings.get(item.isFood() ? "meta.inv.action.feed" : "meta.inv.action.use")));
                use2.getLabel().setFontScale(0.76f);
                UiStyles.fitButtonLabel(use2, 170f);
                // Using an item needs an active beast. Food gets the feed label and other
                // consumables get the use label.
                use2.setDisabled(active == null);
                use2.addListener(new ClickAction(this, use2, item, 3));
                actions.add(use2).growX().height(44f);
            } else if (item.evolutionCatalyst) {
                TextButton evolve = UiStyles.primaryButton(skin, Strings.upper(Strings.get("meta.inv.action.evolve")));
                evolve.getLabel().setFontScale(0.76f);
                UiStyles.fitButtonLabel(evolve, 170f);
                // Kind 0 makes ItemActionListener try an evolution with this item, and kind 1
                // (sell) makes it sell the item.
                evolve.addListener(new ItemActionListener(this, item, 0));
                actions.add(evolve).growX().height(44f);
            } else if (item.holdable) {
                TextButton give = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.inv.action.give")));
                give.getLabel().setFontScale(0.76f);
                UiStyles.fitButtonLabel(give, 170f);
                give.addListener(new GiveItemListener(this));
                actions.add(give).growX().height(44f);
            }
            if (item.isSellOnly()) {
                TextButton sell = UiStyles.ghostButton(skin,
                        Strings.format("meta.inv.action.sell", item.sellValue));
                sell.getLabel().setFontScale(0.72f);
                UiStyles.fitButtonLabel(sell, 300f);
                sell.addListener(new ItemActionListener(this, item, 1));
                actions.add(sell).growX().height(44f);
            }
            // The actions row spans the icon and text columns, and it is added only when at least
            // one button was created.
            if (actions.hasChildren()) {
                card.add(actions).colspan(2).growX().padTop(10f).row();
            }
            AlphanumericFieldFilter.addGrowX(list, card, 9f);
        }
        list.add().height(8f).row();
        // scrollPane is assigned inside this expression so rebuild can find the new pane after
        // stage.clear.
        col.add(scrollPane = UiStyles.wrapScrollPane(list, skin)).grow().padTop(2f).row();
    }
    /**
     * Returns the first match in priority order, so an item that is both food and holdable counts
     * as food (0). The same index drives both the sorting and the category label.
     */
    public static int categoryIndex(Item item) {
        if (item.isFood())
            return 0;
        if (item.isTonic())
            return 1;
        if (item.isStatBoost())
            return 2;
        if (item.evolutionCatalyst)
            return 3;
        if (item.holdable)
            return 4;
        return 5;
    }
    /**
     * Joins one part per applicable effect with " · ". Example: fullness 10 and mood 5 give
     * "<fullness label> +10 · <mood label> +5". Need values of zero or below add nothing.
     */
    public static String effectSummary(Item item) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        if (item.fullness > 0) {
            parts.add(Strings.get("meta.need.fullness") + " +" + item.fullness);
        }
        if (item.energy > 0) {
            parts.add(Strings.get("meta.need.energy") + " +" + item.energy);
        }
        if (item.mood > 0) {
            parts.add(Strings.get("meta.need.mood") + " +" + item.mood);
        }
        if (item.vitality > 0) {
            parts.add(Strings.format("meta.inv.effect.vitality", item.vitality, 5));
        }
        if (item.evolutionCatalyst) {
            boolean hasRift = item.riftType != null && !item.riftType.isBlank();
            parts.add(hasRift
                    ? Strings.format("meta.inv.effect.catalyst_typed",
                            KeyBuilder.label("field.", item.riftType))
                    : Strings.get("meta.inv.effect.catalyst"));
        }
        if (item.holdable && item.heldEffect != null) {
            // Lowercasing with Locale.ROOT makes the match independent of the device locale, so an
            // "I" does not become a dotless i on Turkish devices.
            String held = item.heldEffect.toLowerCase(java.util.Locale.ROOT);
            String detail = switch (held) {
                // The shown value has a floor. Example: stamina with heldValue 2 displays 4, while
                // a heldValue of 7 displays 7.
                case "stamina" -> Strings.format("meta.inv.held.stamina", Math.max(4, item.heldValue));
                case "bond" -> Strings.format("meta.inv.held.bond", Math.max(1, item.heldValue));
                case "treasure" -> Strings.format("meta.inv.held.treasure", Math.max(6, item.heldValue));
                case "research" -> Strings.get("meta.inv.held.research");
                case "quick_focus" -> Strings.get("meta.inv.held.focus");
                case "resonance" -> Strings.get("meta.inv.held.resonance");
                case "major_resonance" -> Strings.get("meta.inv.held.major");
                case "royal_resonance" -> Strings.get("meta.inv.held.royal");
                // Any other effect ending in "_resonance" loses that 10-character suffix. Example:
                // "fire_resonance" becomes "fire", which is passed to KeyBuilder.label with the
                // "field." prefix. Effects that match nothing get the generic active label.
                default -> held.endsWith("_resonance")
                        ? Strings.format("meta.inv.held.typed",
                                KeyBuilder.label("field.", held.substring(0, held.length() - 10)))
                        : Strings.get("meta.held.active");
            };
            parts.add(Strings.format("meta.inv.effect.hold", detail));
        }
        // The sell value is shown only when the item has no other effect to report.
        if (parts.isEmpty() && item.sellValue > 0) {
            parts.add(Strings.format("meta.inv.effect.sell", item.sellValue));
        }
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // The separator goes only between parts, never before the first one.
            if (!result.isEmpty())
                result.append(" · ");
            result.append(part);
        }
        return result.toString();
    }
    /**
     * total adds every inventory count, treating null and negative counts as 0. Example: {a:3,
     * b:null, c:-1} gives 3. It also counts ids that are missing from ResourceLoader.items, so it
     * can differ from the number of cards shown.
     */
    private Table buildStatsCard(Skin skin, BeastsGame game) {
        int total = 0;
        for (Integer count : game.playerData.inventory.values()) {
            total += Math.max(0, count == null ? 0 : count);
        }
        Table stats = UiStyles.softCard(skin);
        stats.pad(10f);
        stats.add(
                UiStyles.statTile(Strings.upper(Strings.get("meta.inv.items")), Strings.number(total), "list", skin))
                .expandX().fillX().padRight(3f);
        stats.add(UiStyles.statTile(Strings.upper(Strings.get("meta.inv.food")),
                Strings.number(game.playerData.foodCount()), "food", skin)).expandX().fillX().padLeft(3f)
                .padRight(3f);
        stats.add(UiStyles.statTile("BYTES", Strings.number(game.playerData.bytes), "save", skin)).expandX().fillX()
                .padLeft(3f).row();
        Table links = new Table(skin);
        TextButton shop = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.inv.shop")));
        shop.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(shop, 160f);
        shop.addListener(new ShopLinkListener(this));
        TextButton incubator = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.menu.incubator")));
        incubator.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(incubator, 160f);
        incubator.addListener(new IncubatorLinkListener(this));
        // uniformX gives the shop and incubator buttons equal widths within the links row.
        links.add(shop).growX().uniformX().height(44f).padRight(4f);
        links.add(incubator).growX().uniformX().height(44f).padLeft(4f);
        // Spans all three stat tiles so the links sit under them as one full-width row.
        stats.add(links).colspan(3).growX().padTop(8f);
        return stats;
    }
    /** Rebuilds the layout while keeping the current scroll position. */
    public final void rebuild() {
        // The offset is saved before clearing, because the clear drops the old pane. It is 0 when
        // build has never run.
        float keepY = scrollPane == null ? 0f : scrollPane.getScrollY();
        // Clearing the stage drops every actor, including the old scroll pane. build then
        // assigns a new one.
        stage.clear();
        build();
        if (scrollPane != null) {
            // act and layout give the new pane its content height before setScrollY. Without that
            // step the maximum scroll is still 0, so the restored offset would clamp to the top.
            // updateVisualScroll then jumps straight to the offset instead of scrolling there
            // smoothly.
            stage.act(0f);
            scrollPane.layout();
            scrollPane.setScrollY(keepY);
            scrollPane.updateVisualScroll();
        }
    }
    @Override
    public final void onDispose() {
        // Disposes each cached texture and then empties the map, so no later build reuses a
        // disposed texture.
        for (Texture texture : imageCache.values()) {
            texture.dispose();
        }
        imageCache.clear();
    }
}
