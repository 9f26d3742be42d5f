/*
 * Lists every species loaded into ResourceLoader.beasts as a scrollable column of cards, with a
 * summary of owned and seen counts, two filter buttons and a row of sort chips. build creates the
 * widgets once and ends by calling refresh, which clears and refills the summary, the chips and
 * the grid from the current typeFilter, stageFilter and selectedOption. The listeners change those
 * fields and call refresh again, so the fields are the only state shared between a tap and the
 * next rebuild. Icon textures are loaded lazily by icon, cached in textures and released in
 * onDispose.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResearchProgress;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * The archive of every known species: owned and seen state, type and stage filters that cycle, and
 * a sort option. A card opens the beast's info.
 */
public final class BeastCollectionScreen extends BaseScreen {

    /** Sort order of the list: owned beasts first, or the best researched first. */
    public enum CollectionOption { OWNED, RESEARCH }

    /** "ALL" or an upper-case type; beasts without a type count as "UNKNOWN". */
    public String typeFilter = "ALL";
    /** "ALL" or a stage, cycled by FilterCycleListener in stage order. */
    public String stageFilter = "ALL";
    /**
     * Read by refresh to choose the comparator and to mark the matching chip as selected; starts
     * as OWNED.
     */
    public CollectionOption selectedOption = CollectionOption.OWNED;
    /**
     * The filter buttons' own labels, taken from the buttons in build rather than created
     * separately.
     */
    public Label typeLabel;
    public Label stageLabel;
    public Label summaryLabel;
    /**
     * Null until build runs; refresh empties and refills this row on every call.
     */
    public Table optionRow;
    /**
     * Also null before build, which is why refresh returns at once while it is unset.
     */
    public Table grid;
    /** Icon textures keyed by image file name; disposed with the screen. */
    public final HashMap<String, Texture> textures = new HashMap<>();

    public BeastCollectionScreen(BeastsGame game) {
        super(game);
    }

    /** Returns the fallback for a null or blank value. */
    public static String valueOrDefault(String value, String fallback) {
        // isBlank treats whitespace-only text as missing too, so "  " also yields the fallback.
        return value == null || value.isBlank() ? fallback : value;
    }

    public String typeFilterLabel() {
        // The constant is on the left of equals, so a null typeFilter falls through to KeyBuilder
        // instead of throwing.
        return "ALL".equals(typeFilter) ? Strings.get("meta.collection.all_types") : KeyBuilder.label("type.", typeFilter);
    }

    public String stageFilterLabel() {
        return "ALL".equals(stageFilter) ? Strings.get("meta.collection.all_stages") : KeyBuilder.label("stage.", stageFilter);
    }

    @Override
    public void build() {
        Table root = new Table(skin);
        // The call returns the root's cell, whose bottom padding is set here.
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(10f);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader(Strings.get("meta.collection.eyebrow"),
                Strings.get("meta.collection.title"), 1.2f, skin, new ScreenActionRunnable(game, 4))).growX().row();

        summaryLabel = UiStyles.mutedLabel(skin, "");
        summaryLabel.setFontScale(0.80f);
        root.add(summaryLabel).growX().left().padTop(8f).row();

        Table filters = new Table(skin);
        // uniformX gives the type and stage buttons equal widths regardless of how long their
        // labels are.
        filters.defaults().growX().uniformX().height(44f);
        TextButton typeButton = UiStyles.secondaryButton(skin, typeFilterLabel());
        typeButton.getLabel().setFontScale(0.80f);
        typeButton.addListener(new FilterCycleListener(this, 0));
        typeLabel = typeButton.getLabel();
        TextButton stageButton = UiStyles.secondaryButton(skin, stageFilterLabel());
        stageButton.getLabel().setFontScale(0.80f);
        stageButton.addListener(new FilterCycleListener(this, 1));
        stageLabel = stageButton.getLabel();
        filters.add(typeButton).padRight(3f);
        filters.add(stageButton).padLeft(3f);
        root.add(filters).growX().padTop(8f).row();

        optionRow = new Table(skin);
        optionRow.left();
        root.add(optionRow).growX().left().padTop(8f).row();

        grid = new Table(skin);
        grid.top();
        root.add(UiStyles.wrapScrollPane(grid, skin)).grow().padTop(6f).row();
        // refresh runs last because it uses summaryLabel, optionRow and grid, which are all
        // assigned above.
        refresh();
    }

    /** Fills the summary, the option chips and the cards again for the current filters. */
    public void refresh() {
        if (grid == null) return;
        // A copy of the map's values, so sorting and filtering never touch the loaded data.
        List<Beast> all = new ArrayList<>(ResourceLoader.beasts.values());
        int owned = 0;
        int seen = 0;
        // The counts cover every species, not only those passing the filters, so the summary stays
        // the same while filters change.
        for (Beast beast : all) {
            if (game.playerData.ownedBeasts.contains(beast.id)) owned++;
            if (ResearchProgress.seen(game.playerData, beast)) seen++;
        }
        // Three numbers go into the summary, e.g. 12 owned and 30 seen out of 80 species.
        summaryLabel.setText(Strings.format("meta.collection.summary", owned, seen, all.size()));

        // Cleared first, otherwise every refresh would append another set of chips after the old
        // ones.
        optionRow.clearChildren();
        for (CollectionOption option : CollectionOption.values()) {
            // The key comes from the lower-cased enum name, e.g. RESEARCH gives
            // "meta.collection.sort.research"; Locale.ROOT keeps the lowering the same on every
            // device locale.
            Table chip = UiStyles.chip(Strings.get("meta.collection.sort." + option.name().toLowerCase(Locale.ROOT)),
                    skin, option == selectedOption);
            // Enabled explicitly so the chip receives touches for its CollectionOptionListener.
            chip.setTouchable(Touchable.enabled);
            chip.addListener(new CollectionOptionListener(this, option));
            optionRow.add(chip).padRight(6f);
        }

        // RESEARCH sorts by the int key in descending order. Otherwise the key is a Boolean, and
        // Boolean orders false before true, so beasts for which BeastFilterPredicate yields false
        // come first.
        Comparator<Beast> order = selectedOption == CollectionOption.RESEARCH
                ? Comparator.comparingInt((ToIntFunction<Beast>) new BeastSortKey(2, this)).reversed()
                : Comparator.comparing((Function<Beast, Boolean>) new BeastFilterPredicate(this, 0));
        List<Beast> shown = new ArrayList<>();
        for (Beast beast : all) {
            // A beast is shown only when it passes both the type and the stage predicate.
            if (((Predicate<Beast>) new BeastPredicate(2, typeFilter)).test(beast)
                    && ((Predicate<Beast>) new BeastPredicate(2, stageFilter)).test(beast)) shown.add(beast);
        }
        // Ties are broken by id, so equal keys keep the same order on every refresh.
        shown.sort(order.thenComparing(beast -> beast.id));

        grid.clearChildren();
        // With nothing left after filtering, a single note replaces the cards.
        if (shown.isEmpty()) {
            Label empty = UiStyles.mutedLabel(skin, Strings.get("meta.collection.empty"));
            empty.setWrap(true);
            empty.setFontScale(0.80f);
            grid.add(empty).growX().left().padTop(12f).row();
        }
        for (Beast beast : shown) {
            // Zero minimum and preferred widths stop long names from widening the scroll pane;
            // growX alone sets the card's width.
            grid.add(card(beast)).growX().minWidth(0f).prefWidth(0f).padTop(7f).row();
        }
    }

    /** One beast's card: icon, name as far as researched, stage and type, and its owned or seen state. */
    public Table card(Beast beast) {
        boolean isOwned = game.playerData.ownedBeasts.contains(beast.id);
        int research = ResearchProgress.percent(game.playerData, beast);
        Table card = UiStyles.cardTable(skin);
        card.setBackground("bb-card-2");
        card.pad(9f);
        card.setTouchable(Touchable.enabled);
        card.addListener(new CollectionCardListener(this, beast));

        // The icon is drawn normally once the beast is owned or its research has reached
        // CLASS_UNLOCK, otherwise darkened.
        card.add(UiStyles.overlayStack(icon(beast, isOwned || research >= ResearchProgress.CLASS_UNLOCK), skin, null))
                .size(58f, 58f).padRight(10f);
        Table info = new Table(skin);
        Label name = new Label(ResearchProgress.displayName(game.playerData, beast), skin, "bb-body");
        name.setFontScale(0.88f);
        name.setEllipsis(true);
        info.add(name).growX().left().minWidth(0f).row();
        // The type is shown when research reveals the attribute or the beast is owned; a null or
        // blank type reads as "UNKNOWN".
        String meta = ResearchProgress.revealsAttribute(game.playerData, beast) || isOwned
                ? KeyBuilder.label("type.", valueOrDefault(beast.type, "UNKNOWN")) : Strings.get("battle.info.signal_unresolved");
        // The stage is added after a separator only when the habitat is revealed or the beast is
        // owned.
        if (ResearchProgress.revealsHabitat(game.playerData, beast) || isOwned) {
            meta = AlphanumericFieldFilter.appendStrings(meta, " \u00b7 ", KeyBuilder.label("stage.", beast.baseStage));
        }
        Label detail = UiStyles.mutedLabel(skin, meta);
        detail.setFontScale(0.76f);
        detail.setEllipsis(true);
        info.add(detail).growX().left().minWidth(0f).padTop(3f).row();
        Table chips = new Table(skin);
        chips.left();
        // The first chip is owned when owned, else seen when research is above 0, else unseen;
        // only the owned chip is highlighted.
        chips.add(UiStyles.chip(Strings.get(isOwned ? "meta.collection.owned"
                : research > 0 ? "meta.collection.seen" : "meta.collection.unseen"), skin, isOwned)).padRight(4f);
        chips.add(UiStyles.chip(Strings.format("battle.info.research", research), skin, false));
        info.add(chips).growX().left().padTop(5f).row();
        card.add(info).growX().left().minWidth(0f);
        Label chevron = new Label("\u203A", skin, "bb-accent-text");
        chevron.setFontScale(1.2f);
        card.add(chevron).width(18f).right();
        return card;
    }

    /** The top-left 16 px frame of the beast's sheet, darkened while the beast is not known. */
    public Image icon(Beast beast, boolean known) {
        try {
            // Textures are shared by image name, so refreshes and beasts using the same sheet load
            // each file once.
            Texture texture = textures.get(beast.image);
            if (texture == null) {
                texture = new Texture(Gdx.files.internal("beasts/" + beast.image));
                // Nearest filtering keeps the 16 px frame crisp when scaled up to the 58 px icon
                // cell.
                texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                textures.put(beast.image, texture);
            }
            // Sheets smaller than 16 px are taken whole, e.g. a 12 by 12 texture gives a 12 by 12
            // region.
            Image image = new Image(new TextureRegion(texture, 0, 0, Math.min(16, texture.getWidth()),
                    Math.min(16, texture.getHeight())));
            image.setScaling(Scaling.fit);
            // A nearly opaque dark tint turns the sprite into a silhouette.
            if (!known) image.setColor(new Color(0.08f, 0.10f, 0.14f, 0.92f));
            return image;
        } catch (Exception error) {
            return new Image();
        }
    }

    @Override
    public void onDispose() {
        // Every cached texture is disposed once, and the map is emptied so no disposed texture is
        // handed out again.
        for (Texture texture : textures.values()) texture.dispose();
        textures.clear();
    }
}
