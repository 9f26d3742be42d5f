/*
 * Builds and manages the scrollable detail screen for one beast, combining its static definition
 * with the player's saved research, ownership, training and bond data. build() assembles the whole
 * layout on each call. Sections appear step by step as the research percentage passes 20, 40, 60,
 * 80 and 100, and binding the beast reveals everything at once. Owned beasts also get training,
 * loadout, stats, bond, evolution and personality sections. The helper tables (statsTable,
 * evolutionTable, pathTable, infoCard and the row builders) only add widgets to the table they
 * return or receive. Loaded icon textures are kept in two shared collections so that rebuild() and
 * onDispose() can release them.
 */
package app.screens;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.battle.ProcessClassRules;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.manager.EvolutionManager;
import at.solmerel.bytebeasts.manager.EvolutionQuest;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResearchProgress;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.world.WorldMapper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import com.badlogic.gdx.graphics.Texture;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import text.KeyBuilder;

/**
 * A screen is tied to one beast for its whole life. To show a changed state, rebuild() tears down
 * and recreates the widgets for the same beast.
 */
public final class BeastInfoScreen extends BaseScreen {
    /**
     * The beast definition shown by this screen. It can be null, and build() handles that by
     * leaving the screen.
     */
    public final Beast beast;
    /**
     * Owns every texture that beastIcon loaded. rebuild() and onDispose() dispose each one here.
     */
    public final ArrayList<Texture> textures = new ArrayList<>();
    /**
     * Maps an image file name to its loaded texture, so a form that appears in several paths and
     * cards is read from disk only once per build.
     */
    public final HashMap<String, Texture> textureCache = new HashMap<>();
    /**
     * The scroll pane created at the end of build(). clampScroll() reads it to position the view.
     */
    public ScrollPane scrollPane;
    /**
     * The evolution table built for owned beasts. clampScroll() uses it as the scroll target, and
     * it is only assigned inside the bound branch of build().
     */
    public Table evolutionSection;
    /**
     * When true, build() lays out the stage at once and scrolls to the evolution section instead
     * of leaving the view at the top.
     */
    public boolean layoutPending;

    /**
     * The large portrait in the art panel. It is disposed separately from the icon textures.
     */
    public BeastPortrait portrait;
    /**
     * An optional layer over the content. While it is non-null, goBack() removes it instead of
     * leaving the screen.
     */
    public Table contentRoot;

    /**
     * Only stores the beast. Widgets are created later, when build() runs.
     */
    public BeastInfoScreen(app.context.BeastsGame game, Beast beast) {
        super(game);
        this.beast = beast;
    }

    /**
     * Makes this screen's beast the player's companion and persists the change. It does nothing if
     * the beast is already the current one, so no save happens in that case.
     */
    public static void makeCurrent(BeastInfoScreen screen) {
        if (!screen.isCurrentBeast()) {
            PlayerData playerData = screen.game.playerData;
            playerData.currentBeast = screen.beast;
            playerData.save();
        }
    }

    /** Disposes the loaded graphics, clears the stage and builds the screen again. */
    public static void rebuild(BeastInfoScreen screen) {
        BeastPortrait portrait = screen.portrait;
        if (portrait != null) {
            portrait.dispose();
            screen.portrait = null;
        }
        // Textures are disposed before the cache is cleared. If the cache were left filled, the
        // next build's beastIcon would get disposed textures back from it.
        for (Texture texture : screen.textures) texture.dispose();
        screen.textures.clear();
        screen.textureCache.clear();
        // Removes every actor so that build() starts from an empty stage rather than stacking a
        // second layout over the first.
        screen.stage.clear();
        screen.build();
    }

    /**
     * Recreates the complete widget tree for the beast. Each data value is read fresh from
     * game.playerData on every call, so calling it again (through rebuild) reflects the latest
     * saves.
     */
    @Override
    public final void build() {
        // Without a beast there is nothing to show, so the screen switches to the collection
        // screen and builds nothing.
        if (beast == null) {
            game.setScreen(new BeastCollectionScreen(game));
            return;
        }
        // A fresh build has no overlay yet, so goBack() will leave the screen until one is
        // attached again.
        contentRoot = null;

        app.context.BeastsGame game = this.game;
        Beast beast = this.beast;
        Skin skin = this.skin;
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(10f);
        stage.addActor(root);

        root.add(UiStyles.navigationHeader(text.Strings.get("battle.info.eyebrow"),
                ResearchProgress.displayName(game.playerData, beast), 1.06f, skin,
                new ScreenActionRunnable(game, 4))).growX().row();

        // Two values gate the late sections: ownership of the beast, and the research percentage
        // that decides which of the 40/60/80/100 sections appear.
        boolean bound = isBound();
        int researchPercentage = ResearchProgress.percent(game.playerData, beast);
        Table content = new Table(skin);
        content.top();

        // A beast that is known through binding counts as fully scanned, and every research gate
        // below is treated as passed.
        boolean fullyScanned = ResearchProgress.knownByBinding(game.playerData, beast);
        int scanProgress = ResearchProgress.percent(game.playerData, beast);
        Table art = UiStyles.panelTable(skin);
        Table tagRow = new Table(skin);
        // The type chip becomes readable at 20 percent. Below that it shows an unresolved-signal
        // chip, and its accent flag stays false.
        boolean typeScanned = fullyScanned || scanProgress >= 20;
        tagRow.add(UiStyles.chip(typeScanned ? KeyBuilder.label("type.", beast.type)
                : text.Strings.get("battle.info.signal_unresolved"), skin, typeScanned)).left();
        // The process-class chip appears from 60 percent and the rarity chip from 80 percent. The
        // empty expanding cell between them pushes the rarity chip to the right edge.
        if (fullyScanned || scanProgress >= 60) {
            tagRow.add(UiStyles.chip(KeyBuilder.label("process.", beast.processClass), skin, false)).left().padLeft(5f);
        }
        tagRow.add().expandX();
        if (fullyScanned || scanProgress >= 80) {
            // A missing or blank rarity is shown as COMMON.
            tagRow.add(UiStyles.chip(KeyBuilder.label("rarity.", firstNonBlank(beast.rarity, "COMMON")), skin, false)).right();
        }
        art.add(tagRow).growX().row();

        portrait = new BeastPortrait(AlphanumericFieldFilter.concatStrings("beasts/", beast.image), 0.2f);
        // Below 60 percent the portrait is tinted almost black, so it shows as a silhouette. Icons
        // in the path and evolution cards use the same colour for undiscovered forms.
        if (!fullyScanned && scanProgress < 60) {
            portrait.setColor(new Color(0.08f, 0.10f, 0.14f, 0.92f));
        }
        Actor frame = UiStyles.overlayStack(portrait, skin, "bb-target-frame");
        art.add(frame).size(192f, 192f).padTop(8f).row();
        Label name = new Label(ResearchProgress.displayName(game.playerData, beast), skin, "bb-body");
        name.setFontScale(1.18f); name.setAlignment(Align.center);
        art.add(name).width(290f).center().row();
        String title = text.Strings.format("battle.info.research_meta", scanProgress, ResearchProgress.tier(game.playerData, beast));
        // From 40 percent the stage label is appended to the research line, joined by a middle
        // dot. For example, 45 percent shows the tier text followed by the stage.
        Label identity = UiStyles.mutedLabel(skin, fullyScanned || scanProgress >= 40
                ? AlphanumericFieldFilter.appendStrings(title, " \u00b7 ", KeyBuilder.label("stage.", beast.baseStage)) : title);
        identity.setFontScale(0.80f); art.add(identity).center().padTop(3f).row();
        content.add(art).growX().padTop(10f).row();

        Table metrics = UiStyles.softCard(skin);
        // Status priority is active companion, then bound, then only observed. The status value
        // gets the accent style whenever the beast is active or owned.
        boolean encountered = isBound();
        boolean active = isCurrentBeast();
        // Counters missing from the player maps count as zero, so a beast never met shows 0
        // encounters and 0 binds instead of failing.
        int encounters = game.playerData.beastEncounterCount.getOrDefault(beast.id, 0);
        int captures = game.playerData.beastBindCount.getOrDefault(beast.id, 0);
        int research = ResearchProgress.percent(game.playerData, beast);
        Table progressRow = new Table(skin);
        Label researchLabel = new Label(text.Strings.format("battle.info.research", research), skin, "bb-accent-text");
        researchLabel.setFontScale(0.88f);
        Label scanTier = UiStyles.mutedLabel(skin, ResearchProgress.tier(game.playerData, beast));
        scanTier.setFontScale(0.80f);
        progressRow.add(researchLabel).expandX().left();
        progressRow.add(scanTier).right();
        metrics.add(progressRow).colspan(3).growX().row();
        // The bar spans 0 to 100 in steps of 1, so the research percentage is passed to it
        // unchanged.
        ProgressBar knowledgeBar = new ProgressBar(0, 100, 1, false, skin, "default-horizontal");
        knowledgeBar.setValue(research);
        metrics.add(knowledgeBar).colspan(3).growX().height(8f).padTop(6f).row();
        Label nextUnlock = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.next_unlock",
                ResearchProgress.nextUnlock(game.playerData, beast)));
        nextUnlock.setWrap(true); nextUnlock.setFontScale(0.80f);
        metrics.add(nextUnlock).colspan(3).growX().left().padTop(7f).row();
        String encounterStatus = active ? text.Strings.get("battle.info.state_active")
                : encountered ? text.Strings.get("battle.info.state_bound") : text.Strings.get("battle.info.state_observed");
        // Three metric cells share the row equally because of uniformX, and each spans one of the
        // three columns that the rows above fill with colspan(3).
        metrics.add(metricCell(text.Strings.get("battle.info.metric_status"), active || encountered,
                encounterStatus)).expandX().fillX().uniformX().padTop(9f);
        metrics.add(metricCell(text.Strings.get("battle.info.metric_encounters"), false,
                text.Strings.number(encounters))).expandX().fillX().uniformX().padTop(9f);
        metrics.add(metricCell(text.Strings.get("battle.info.metric_binds"), false,
                text.Strings.number(captures))).expandX().fillX().uniformX().padTop(9f);
        content.add(metrics).growX().padTop(8f).row();

        String clueTitle = text.Strings.get("battle.info.section_clues");
        Table clueBody = UiStyles.cardTable(skin);
        int clueResearch = ResearchProgress.percent(game.playerData, beast);
        int clueEncounters = game.playerData.beastEncounterCount.getOrDefault(beast.id, 0);
        int clueTraces = game.playerData.beastTraceCount.getOrDefault(beast.id, 0);
        int clueBinds = game.playerData.beastBindCount.getOrDefault(beast.id, 0);
        // Steps walked together. The distance row is added only when this count is positive, and
        // the count is converted to kilometres and shown with one decimal in the app locale.
        int cluePaces = game.playerData.beastStepsTogether.getOrDefault(beast.id, 0);
        addClueRow(clueBody, text.Strings.get("battle.info.clue_observations"),
                text.Strings.format("battle.info.count_encounters", clueEncounters) + " \u00b7 "
                        + text.Strings.format("battle.info.count_traces", clueTraces) + " \u00b7 "
                        + text.Strings.format("battle.info.count_binds", clueBinds));
        addClueRow(clueBody, text.Strings.get("battle.info.clue_rifts"),
                observationText(game.playerData.beastObservedRiftTypes, new WorldMapper(3)));
        addClueRow(clueBody, text.Strings.get("battle.info.clue_dayparts"),
                observationText(game.playerData.beastObservedDayparts, new WorldMapper(4)));
        addClueRow(clueBody, text.Strings.get("battle.info.clue_biomes"),
                observationText(game.playerData.beastObservedBiomes, new WorldMapper(2)));
        addClueRow(clueBody, text.Strings.get("battle.info.clue_phenomena"),
                observationText(game.playerData.beastObservedPhenomena, new WorldMapper(6)));
        if (cluePaces > 0) {
            addClueRow(clueBody, text.Strings.get("battle.info.clue_together"),
                    text.Strings.format("battle.info.km_walked",
                            String.format(text.Strings.locale, "%.1f", PlayerData.stepsToKilometers(cluePaces))));
        }
        // A missing or non-positive first-seen timestamp means the date is unknown, so the row is
        // left out.
        Long firstSeenAt = game.playerData.beastFirstSeenAt.get(beast.id);
        if (firstSeenAt != null && firstSeenAt > 0L) {
            addClueRow(clueBody, text.Strings.get("battle.info.clue_first_seen"),
                    DateFormat.getDateInstance(DateFormat.MEDIUM, text.Strings.locale).format(new Date(firstSeenAt)));
        }
        // The hint names the next thing research will reveal, matching the gates used below. For
        // example, 55 percent without binding gives the class hint, and 100 percent or more gives
        // the done text. Bound beasts only ever see study or done.
        Label hint = UiStyles.mutedLabel(skin,
                ResearchProgress.knownByBinding(game.playerData, beast)
                ? (clueResearch < 100 ? text.Strings.get("battle.info.hint_study") : text.Strings.get("battle.info.hint_done"))
                : clueResearch < 20 ? text.Strings.get("battle.info.hint_attribute")
                : clueResearch < 40 ? text.Strings.get("battle.info.hint_habitat")
                : clueResearch < 60 ? text.Strings.get("battle.info.hint_class")
                : clueResearch < 80 ? text.Strings.get("battle.info.hint_passive")
                : clueResearch < 100 ? text.Strings.get("battle.info.hint_complete")
                : text.Strings.get("battle.info.hint_done"));
        hint.setWrap(true); hint.setFontScale(0.80f);
        clueBody.add(hint).growX().left().padTop(10f).row();
        addSection(content, clueTitle, clueBody);

        // Everything in this branch needs the beast in ownedBeasts: training progress, loadout
        // buttons, stats, bond, evolution and personality.
        if (bound) {
            Table fieldTraining = UiStyles.cardTable(skin);
            int level = game.playerData.beastLevel(beast.id);
            int experience = game.playerData.beastExperience(beast.id);
            // The XP needed for the next level, taken from the current level. It is shown only
            // while the level is below 50.
            int requirement = PlayerData.getBeastXpForNextLevel(level);
            Table levelRow = new Table(skin);
            Label trainerLevel = new Label(text.Strings.format("battle.info.beast_level", level), skin, "bb-body");
            trainerLevel.setFontScale(0.90f);
            Label rank = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.hunter_rank", game.playerData.hunterRank()));
            rank.setFontScale(0.80f);
            levelRow.add(trainerLevel).expandX().left();
            levelRow.add(rank).right();
            fieldTraining.add(levelRow).growX().row();
            Table experienceRow = new Table(skin);
            Label experienceTitle = UiStyles.mutedLabel(skin, text.Strings.get("battle.info.experience"));
            experienceTitle.setFontScale(0.80f);
            // Level 50 and above shows the max label and a full bar instead of the experience
            // figures.
            Label experienceValue = UiStyles.mutedLabel(skin, level >= 50 ? text.Strings.get("battle.train.max")
                    : text.Strings.format("battle.info.xp_value", experience, requirement));
            experienceValue.setFontScale(0.80f);
            experienceRow.add(experienceTitle).expandX().left();
            experienceRow.add(experienceValue).right();
            fieldTraining.add(experienceRow).growX().padTop(8f).row();
            // Unlike the research bar, this bar runs from 0 to 1 in steps of 0.01, because
            // beastLevelProgress is used directly as the fill fraction.
            ProgressBar trainingProgress = new ProgressBar(0f, 1f, 0.01f, false, skin, "default-horizontal");
            trainingProgress.setValue(level >= 50 ? 1f : game.playerData.beastLevelProgress(beast.id));
            fieldTraining.add(trainingProgress).growX().height(8f).padTop(5f).row();
            Label trainingHint = UiStyles.mutedLabel(skin, text.Strings.get("battle.info.level_hint"));
            trainingHint.setWrap(true); trainingHint.setFontScale(0.80f);
            fieldTraining.add(trainingHint).growX().left().padTop(8f).row();
            content.add(fieldTraining).growX().padTop(8f).row();

            Table loadout = UiStyles.softCard(skin);
            boolean current = isCurrentBeast();
            boolean favorite = game.playerData.favoriteBeasts.contains(beast.id);
            boolean loaded = game.playerData.activeTeam.contains(beast.id);
            String heldItemId = game.playerData.heldItem(beast.id);
            // A held item id that the item table does not resolve is handled like no item: the
            // none label, no effect line and the give-item button text.
            Item heldItem = heldItemId == null ? null : ResourceLoader.items.get(heldItemId);
            Table states = new Table(skin);
            states.add(UiStyles.chip(current ? text.Strings.get("battle.info.chip_companion")
                    : text.Strings.get("battle.info.state_bound"), skin, current)).padRight(4f);
            states.add(UiStyles.chip(loaded ? text.Strings.get("battle.info.chip_team")
                    : text.Strings.get("battle.info.chip_no_team"), skin, loaded)).padRight(4f);
            if (favorite) states.add(UiStyles.chip(text.Strings.get("battle.info.chip_favorite"), skin, true));
            loadout.add(states).growX().left().row();
            Label heldLabel = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.held",
                    heldItem == null ? text.Strings.get("battle.info.held_none") : heldItem.displayName));
            heldLabel.setFontScale(0.80f); loadout.add(heldLabel).growX().left().padTop(7f).row();
            if (heldItem != null) {
                Label heldEffect = new Label(game.playerData.heldItemEffectSummary(beast.id), skin, "bb-accent-text");
                heldEffect.setWrap(true); heldEffect.setFontScale(0.80f); loadout.add(heldEffect).growX().left().padTop(3f).row();
            }
            // The shortcut button appears only when an evolution is possible right now. Its action
            // comes from the listener code 3.
            if (EvolutionManager.canEvolve(game, beast)) {
                TextButton transform = UiStyles.primaryButton(skin, text.Strings.get("battle.info.evolution_ready_jump"));
                transform.getLabel().setFontScale(0.84f); UiStyles.fitButtonLabel(transform, 330);
                transform.addListener(new BeastInfoButtonListener(this, 3));
                loadout.add(transform).growX().height(48f).padTop(8f).row();
            }
            // The four state buttons form a two-by-two grid. uniformX keeps both columns the same
            // width whatever label each button has.
            Table actionsGrid = new Table(skin); actionsGrid.defaults().growX().uniformX().height(46f);
            TextButton toggleCurrent = current ? UiStyles.ghostButton(skin, text.Strings.get("battle.info.chip_companion"))
                    : UiStyles.primaryButton(skin, text.Strings.get("battle.info.set_companion"));
            // The companion button is disabled while this beast is already the companion, so it
            // cannot be pressed for an assignment that would change nothing.
            toggleCurrent.setDisabled(current);
            toggleCurrent.addListener(new BeastToggleListener(this, current));
            TextButton toggleFavorite = favorite ? UiStyles.primaryButton(skin, text.Strings.get("battle.info.chip_favorite"))
                    : UiStyles.ghostButton(skin, text.Strings.get("battle.info.favorite"));
            toggleFavorite.addListener(new BeastInfoButtonListener(this, 4));
            TextButton manageTeam = loaded ? UiStyles.primaryButton(skin, text.Strings.get("battle.info.chip_team"))
                    : UiStyles.ghostButton(skin, text.Strings.get("battle.info.add_team"));
            manageTeam.addListener(new BeastInfoButtonListener(this, 5));
            TextButton giveItem = UiStyles.ghostButton(skin, text.Strings.get(heldItem == null ? "battle.info.give_item" : "battle.info.held_item"));
            giveItem.addListener(new BeastInfoButtonListener(this, 6));
            // All four buttons get the same font scale and are fitted to 150 pixels, which keeps
            // their labels inside the half-width cells.
            TextButton[] stateButtons = {toggleCurrent, toggleFavorite, manageTeam, giveItem};
            for (int index = 0; index < stateButtons.length; index++) {
                stateButtons[index].getLabel().setFontScale(0.80f);
                UiStyles.fitButtonLabel(stateButtons[index], 150);
            }
            actionsGrid.add(toggleCurrent).padRight(3f).padBottom(4f); actionsGrid.add(toggleFavorite).padLeft(3f).padBottom(4f).row();
            actionsGrid.add(manageTeam).padRight(3f).padTop(4f); actionsGrid.add(giveItem).padLeft(3f).padTop(4f);
            loadout.add(actionsGrid).growX().padTop(8f).row();
            Table careGrid = new Table(skin); careGrid.defaults().growX().uniformX().height(46f);
            TextButton care = UiStyles.secondaryButton(skin, text.Strings.get("battle.info.care"));
            TextButton training = UiStyles.secondaryButton(skin, text.Strings.get("battle.info.train"));
            TextButton moves = UiStyles.secondaryButton(skin, text.Strings.get("battle.info.moves"));
            TextButton walk = UiStyles.secondaryButton(skin, text.Strings.get("battle.info.signal_walk"));
            // The care, training, moves and walk commands use the same two-by-two layout and
            // fitting as the state buttons. Each one is routed through BeastInfoButtonListener
            // with its own code.
            TextButton[] commandButtons = {care, training, moves, walk};
            for (int index = 0; index < commandButtons.length; index++) {
                commandButtons[index].getLabel().setFontScale(0.80f);
                UiStyles.fitButtonLabel(commandButtons[index], 150);
            }
            care.addListener(new BeastInfoButtonListener(this, 7));
            training.addListener(new BeastInfoButtonListener(this, 8));
            moves.addListener(new BeastInfoButtonListener(this, 9));
            walk.addListener(new BeastInfoButtonListener(this, 0));
            careGrid.add(care).padRight(3f).padBottom(4f); careGrid.add(training).padLeft(3f).padBottom(4f).row();
            careGrid.add(moves).padRight(3f).padTop(4f); careGrid.add(walk).padLeft(3f).padTop(4f);
            loadout.add(careGrid).growX().padTop(8f).row();
            content.add(loadout).growX().padTop(8f).row();

            // Owned beasts get the stats card here. Unowned beasts get the same card only once
            // research reaches 100 percent, as base stats.
            addSection(content, text.Strings.get("battle.info.section_stats"), statsTable());

            String bondTitle = text.Strings.get("battle.info.section_identity");
            Table bondBody = UiStyles.cardTable(skin);
            String beastId = beast.id;
            Table identityRow = new Table(skin);
            Label identityTitle = new Label(text.Strings.format("battle.info.bond_tier", game.playerData.bondTierName(beastId)), skin, "bb-accent-text");
            identityTitle.setFontScale(0.90f); identityRow.add(identityTitle).growX().left();
            Label identityScore = UiStyles.mutedLabel(skin, text.Strings.number(game.playerData.beastBond.getOrDefault(beastId, 0)));
            identityScore.setFontScale(0.80f); identityRow.add(identityScore).right();
            bondBody.add(identityRow).growX().row();
            Label historyText = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.history",
                    game.playerData.beastEncounterCount.getOrDefault(beastId, 0), game.playerData.beastBindCount.getOrDefault(beastId, 0),
                    game.playerData.beastDefeatCount.getOrDefault(beastId, 0), game.playerData.beastTraceCount.getOrDefault(beastId, 0)));
            historyText.setFontScale(0.80f); historyText.setWrap(true);
            bondBody.add(historyText).growX().left().padTop(5f).row();
            Label traitsTitle = UiStyles.mutedLabel(skin, text.Strings.get("battle.info.traits"));
            traitsTitle.setFontScale(0.80f); bondBody.add(traitsTitle).growX().left().padTop(9f).row();
            // Adds one row per trait: a chip with the trait name, followed by its wrapped effect
            // summary.
            for (String traitId : game.playerData.beastTraits(beastId)) {
                Table trait = new Table(skin);
                trait.add(UiStyles.chip(PlayerData.traitName(traitId), skin, true)).left().top();
                Label traitEffect = UiStyles.mutedLabel(skin, game.playerData.traitEffectSummary(traitId));
                traitEffect.setFontScale(0.80f); traitEffect.setWrap(true);
                trait.add(traitEffect).growX().left().padLeft(7f);
                bondBody.add(trait).growX().left().padTop(5f).row();
            }
            addSection(content, bondTitle, bondBody);

            // The evolution table is kept in a field so that clampScroll() can find its position
            // after layout.
            evolutionSection = evolutionTable();
            addSection(content, text.Strings.get("battle.info.section_evolution"), evolutionSection);

            String personalityTitle = text.Strings.get("battle.info.section_personality");
            String personalityBeastId = beast.id;
            Table personality = UiStyles.cardTable(skin);
            Label temperament = new Label(KeyBuilder.label("temperament.", game.playerData.companionTemperament(personalityBeastId)), skin, "bb-accent-text");
            temperament.setFontScale(0.98f); personality.add(temperament).growX().left().row();
            // Care-action enum names are lowercased with Locale.ROOT to build the string keys, so
            // that device locales with unusual case rules cannot change the key.
            Label preferences = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.personality_line",
                    text.Strings.get("battle.care_action." + game.playerData.favoriteCareAction(personalityBeastId).name().toLowerCase(java.util.Locale.ROOT)),
                    text.Strings.get("battle.care_action." + game.playerData.avoidedCareAction(personalityBeastId).name().toLowerCase(java.util.Locale.ROOT)),
                    KeyBuilder.label("field.", game.playerData.favoriteRiftType(personalityBeastId)),
                    KeyBuilder.label("daypart.", game.playerData.preferredDaypart(personalityBeastId))));
            preferences.setWrap(true); preferences.setFontScale(0.80f);
            personality.add(preferences).width(304f).left().padTop(5f).row();
            Label quirk = UiStyles.mutedLabel(skin, game.playerData.personalityQuirk(personalityBeastId));
            quirk.setWrap(true); quirk.setFontScale(0.80f); personality.add(quirk).width(304f).left().padTop(6f).row();
            Label gameplayEffect = new Label(game.playerData.personalityGameplayHint(personalityBeastId), skin, "bb-accent-text");
            gameplayEffect.setWrap(true); gameplayEffect.setFontScale(0.80f);
            personality.add(gameplayEffect).width(304f).left().padTop(7f).row();
            addSection(content, personalityTitle, personality);
        }

        // From 40 percent, or once bound, the habitat section lists the behaviour, the habitats
        // and the rift, daypart and weather affinities. An empty list is shown as "any".
        if (fullyScanned || researchPercentage >= 40) {
            String fieldTitle = text.Strings.get("battle.info.section_habitat");
            Table fieldBody = UiStyles.cardTable(skin);
            Label behavior = new Label(firstNonBlank(beast.behavior, text.Strings.get("battle.info.unknown_behavior")), skin, "bb-body");
            behavior.setWrap(true); behavior.setFontScale(0.80f); fieldBody.add(behavior).width(304f).left().row();
            Label habitatText = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.habitats",
                    formatList(beast.habitats, new WorldMapper(2))));
            habitatText.setWrap(true); habitatText.setFontScale(0.80f); fieldBody.add(habitatText).width(304f).left().padTop(8f).row();
            Label affinityText = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.preferred_rifts",
                    formatList(beast.riftAffinity, new WorldMapper(3))) + "\n"
                    + text.Strings.format("battle.info.active_dayparts", formatList(beast.spawnDayparts, new WorldMapper(4))) + "\n"
                    + text.Strings.format("battle.info.weather_boost", formatList(beast.weatherAffinity, new WorldMapper(5))));
            affinityText.setWrap(true); affinityText.setFontScale(0.80f);
            fieldBody.add(affinityText).width(304f).left().padTop(8f).row();
            // The signal hint key is built from the normalized attribute of the beast's type,
            // lowercased with Locale.ROOT.
            Label signalHint = UiStyles.mutedLabel(skin, text.Strings.get("battle.signal_hint." + BattleRules.normalizeAttribute(beast.type).toLowerCase(java.util.Locale.ROOT)));
            signalHint.setWrap(true); signalHint.setFontScale(0.80f); fieldBody.add(signalHint).width(304f).left().padTop(8f).row();
            addSection(content, fieldTitle, fieldBody);
        }

        // From 60 percent the process class and family are shown. Between 60 and 79 percent an
        // extra line says that the passive unlocks at 80.
        if (fullyScanned || researchPercentage >= 60) {
            String processTitle = text.Strings.get("battle.info.section_process");
            Table processBody = UiStyles.cardTable(skin);
            Label processName = new Label(KeyBuilder.label("process.", ProcessClassRules.of(beast)), skin, "bb-body");
            processName.setFontScale(0.88f);
            processBody.add(processName).growX().left().row();
            Label family = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.family",
                    KeyBuilder.label("process.family.", ProcessClassRules.family(beast.processClass))));
            family.setFontScale(0.80f);
            processBody.add(family).growX().left().padTop(4f).row();
            Label processHint = UiStyles.mutedLabel(skin, ProcessClassRules.description(beast.processClass));
            processHint.setWrap(true);
            processHint.setFontScale(0.80f);
            processBody.add(processHint).growX().left().padTop(7f).row();
            if (!fullyScanned && researchPercentage < 80) {
                Label encrypted = new Label(text.Strings.format("battle.info.passive_encrypted", 80), skin, "bb-accent-text");
                encrypted.setFontScale(0.80f);
                processBody.add(encrypted).growX().left().padTop(8f).row();
            }
            addSection(content, processTitle, processBody);
        }

        // From 80 percent the passive name is shown. Its effect text stays locked until 100
        // percent unless the beast is fully scanned.
        if (fullyScanned || researchPercentage >= 80) {
            String passiveTitle = text.Strings.get("battle.info.section_passive");
            Table passiveBody = UiStyles.cardTable(skin);
            Label passiveName = new Label(passiveText(), skin, "bb-body");
            passiveName.setFontScale(0.86f);
            passiveBody.add(passiveName).growX().left().row();
            Label passiveEffect = UiStyles.mutedLabel(skin, !fullyScanned && researchPercentage < 100
                    ? text.Strings.get("battle.info.passive_locked") : passiveSummary());
            passiveEffect.setWrap(true);
            passiveEffect.setFontScale(0.80f);
            passiveBody.add(passiveEffect).growX().left().padTop(6f).row();
            addSection(content, passiveTitle, passiveBody);
        }

        // The notes, moves and path sections need full research or binding.
        if (fullyScanned || researchPercentage >= 100) {
            String notesTitle = text.Strings.get("battle.info.section_notes");
            Table notes = UiStyles.cardTable(skin);
            Label description = UiStyles.mutedLabel(skin,
                    firstNonBlank(beast.description, text.Strings.get("battle.info.no_description")));
            description.setWrap(true);
            description.setFontScale(0.80f);
            notes.add(description).width(304f).left().row();
            // The divider and the field note are added only when the note has non-whitespace text.
            if (beast.fieldNote != null && !beast.fieldNote.isBlank()) {
                notes.add(divider()).width(304f).height(1f).padTop(12f).padBottom(10f).row();
                Label fieldNote = new Label(beast.fieldNote, skin, "bb-body");
                fieldNote.setWrap(true);
                fieldNote.setFontScale(0.80f);
                notes.add(fieldNote).width(304f).left().row();
            }
            Long notesFirstSeenAt = game.playerData.beastFirstSeenAt.get(beast.id);
            if (notesFirstSeenAt != null && notesFirstSeenAt > 0L) {
                Label firstSeen = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.first_seen",
                        DateFormat.getDateInstance(DateFormat.MEDIUM, text.Strings.locale).format(new Date(notesFirstSeenAt))));
                firstSeen.setFontScale(0.80f);
                notes.add(firstSeen).left().padTop(10f).row();
            }
            Long firstBoundAt = game.playerData.beastFirstBoundAt.get(beast.id);
            if (firstBoundAt != null && firstBoundAt > 0L) {
                Label firstBound = UiStyles.mutedLabel(skin, text.Strings.format("battle.info.first_bound",
                        DateFormat.getDateInstance(DateFormat.MEDIUM, text.Strings.locale).format(new Date(firstBoundAt))));
                firstBound.setFontScale(0.80f);
                notes.add(firstBound).left().padTop(4f).row();
            }
            addSection(content, notesTitle, notes);

            // Owned beasts already have the stats section, so it is only added here for beasts
            // that are not owned.
            if (!bound) {
                addSection(content, text.Strings.get("battle.info.section_base_stats"), statsTable());
            }

            String combatTitle = text.Strings.get("battle.info.section_moves");
            Table combat = new Table(skin);
            combat.top();
            // The moves section opens with two cards, one for the process class and one for the
            // passive. One card per move follows.
            Table processCard = infoCard(text.Strings.format("battle.info.card_process",
                            KeyBuilder.label("process.family.", ProcessClassRules.family(beast.processClass))),
                    KeyBuilder.label("process.", ProcessClassRules.of(beast)),
                    ProcessClassRules.description(beast.processClass),
                    text.Strings.get("battle.info.card_process_meta"));
            combat.add(processCard).growX().row();
            Table passiveCard = infoCard(text.Strings.get("battle.info.card_passive"), passiveText(), passiveSummary(),
                    text.Strings.get("battle.info.card_passive_meta"));
            AlphanumericFieldFilter.addGrowX(combat, passiveCard, 8f);

            // A beast without its own move list falls back to the default moves for its type.
            List<String> attacks = beast.moves != null && !beast.moves.isEmpty()
                    ? beast.moves : Arrays.asList(BattleRules.defaultMoves(beast.type));
            for (String moveId : attacks) {
                MoveDefinition move = BattleRules.move(moveId, beast.type);
                // Each move's summary joins type, role, stamina cost and power with middle dots.
                // The status effect is added only when the move has a non-blank status.
                String summary = KeyBuilder.label("type.", move.type) + " \u00b7 "
                        + KeyBuilder.label("role.", move.role.name()) + " \u00b7 "
                        + text.Strings.format("battle.move.sp", move.staminaCost) + " \u00b7 "
                        + text.Strings.format("battle.move.power_short", move.power);
                if (move.status != null && !move.status.isBlank()) {
                    summary = AlphanumericFieldFilter.appendStrings(summary, " \u00b7 ", KeyBuilder.label("status.", move.status));
                }
                Table moveCard = infoCard(text.Strings.get("battle.info.card_move"), move.displayName(),
                        move.displayDescription(), summary);
                AlphanumericFieldFilter.addGrowX(combat, moveCard, 8f);
            }
            addSection(content, combatTitle, combat);
            addSection(content, text.Strings.get("battle.info.section_path"), pathTable());
        }

        TextButton done = UiStyles.primaryButton(skin, text.Strings.get("battle.info.back"));
        UiStyles.fitButtonLabel(done, 358);
        // The back button always returns to the collection screen, no matter which screen opened
        // this one.
        done.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) {
            game.setScreen(new BeastCollectionScreen(game)); }});
        content.add(done).growX().height(56f).padTop(18f).padBottom(14f).row();

        // The whole content column scrolls inside the root table, under the fixed navigation
        // header.
        scrollPane = UiStyles.wrapScrollPane(content, skin);
        root.add(scrollPane).grow().padTop(2f).row();
        // Running act and validate first gives widgets their final positions. clampScroll() needs
        // those positions, and updateVisualScroll moves the view at once instead of animating to
        // it.
        if (layoutPending) { stage.act(0f); root.validate(); clampScroll(); scrollPane.updateVisualScroll(); }
    }

    /**
     * Builds the five stat bars. For owned beasts the numbers are adjusted by level and
     * synchronization. Unowned beasts show their raw base stats at level 1.
     */
    public final Table statsTable() {
        Skin skin = this.skin;
        Table stats = UiStyles.cardTable(skin);
        boolean ownedBeast = isBound();
        // An unowned beast uses level 1 and a synchronization of 1. With those values every
        // formula below reduces to the base stat.
        int trainerLevel = ownedBeast ? game.playerData.beastLevel(beast.id) : 1;
        float synchronization = ownedBeast ? BattleRules.syncFactor(beast.baseStage, trainerLevel) : 1f;
        // The synchronization shortfall is subtracted from max HP as a share of base HP. For
        // example, a max HP of 140 with base HP 60 and sync 0.8 gives 140 − round(0.2 × 60) = 128.
        int hitPoints = ownedBeast ? game.playerData.getMaxHp(beast) - Math.round((1f - synchronization) * baseStat("hp")) : baseStat("hp");
        int attack = baseStat("attack");
        // Attack grows by 2 per level above 1. Defense and speed grow by 0.5 per level. For
        // example, attack 50 at level 5 with sync 0.8 gives round(40 + 8) = 48.
        int displayedAttack = ownedBeast ? Math.round(attack * synchronization + (trainerLevel - 1) * 2f) : attack;
        int defense = baseStat("defense");
        int displayedDefense = ownedBeast ? Math.round(defense * synchronization + (trainerLevel - 1) * 0.5f) : defense;
        int speed = baseStat("speed");
        int displayedSpeed = ownedBeast ? Math.round(speed * synchronization + (trainerLevel - 1) * 0.5f) : speed;
        // Stamina always goes through battleSpMax. For unowned beasts it is called with level 1.
        int stamina = BattleRules.battleSpMax(baseStat("stamina"), trainerLevel);
        // The second argument sets the fixed maximum of each bar (350, 140, 90, 70, 100). Values
        // above it fill the bar completely, but the number label still shows the real value.
        addStatBar(stats, text.Strings.get("battle.info.stat_hp"), hitPoints, 350);
        addStatBar(stats, text.Strings.get("battle.info.stat_attack"), displayedAttack, 140);
        addStatBar(stats, text.Strings.get("battle.info.stat_defense"), displayedDefense, 90);
        addStatBar(stats, text.Strings.get("battle.info.stat_speed"), displayedSpeed, 70);
        addStatBar(stats, text.Strings.get("battle.info.stat_sp"), stamina, 100);
        Label statsHint = UiStyles.mutedLabel(skin, text.Strings.get("battle.info.stats_hint"));
        statsHint.setWrap(true); statsHint.setFontScale(0.80f); stats.add(statsHint).growX().left().padTop(2f).row();
        // The amber warning appears only for owned beasts that are below full synchronization. It
        // shows the percentage and the stage floor level.
        if (ownedBeast && synchronization < 1f) {
            Label sync = new Label(text.Strings.format("battle.info.sync", Math.round(synchronization * 100f),
                    EvolutionQuest.stageFloorLevel(beast.baseStage)), skin, "bb-accent-text");
            sync.setColor(UiStyles.AMBER); sync.setWrap(true); sync.setFontScale(0.80f);
            stats.add(sync).growX().left().padTop(6f).row();
        }
        return stats;
    }

    /**
     * Returns 0 when the beast definition has no value under the key.
     */
    public final int baseStat(String key) {
        return beast.baseStats.getOrDefault(key, 0);
    }

    /**
     * Owning a beast means its id is in the player's ownedBeasts.
     */
    public final boolean isBound() {
        return game.playerData.ownedBeasts.contains(beast.id);
    }

    /**
     * Compares by id rather than by object, so a separately loaded copy of the same beast still
     * counts as current.
     */
    public final boolean isCurrentBeast() {
        return game.playerData.currentBeast != null && beast.id.equals(game.playerData.currentBeast.id);
    }

    /** Scrolls the view so that the evolution section starts just below the top edge. */
    public final void clampScroll() {
        ScrollPane scrollPane = this.scrollPane;
        if (scrollPane != null && evolutionSection != null) {
            // Laying out first updates the child positions before they are read.
            scrollPane.layout();
            float y = evolutionSection.getY();
            float top = evolutionSection.getHeight() + y;
            float height = this.scrollPane.getActor().getHeight();
            // Scene2d y values grow upward, so content height minus the section's top edge is the
            // distance from the top of the content. Subtracting 36 leaves a margin. For example,
            // height 2000 with the section top at 1500 gives a scroll of 464, clamped to between 0
            // and getMaxY.
            scrollPane.setScrollY(Math.max(0f, Math.min(scrollPane.getMaxY(), height - top - 36f)));
        }
    }

    /**
     * A missing or blank passive id gives the no-passive text. Otherwise the display name comes
     * from KeyBuilder.
     */
    public final String passiveText() {
        if (beast.passive == null || beast.passive.isBlank()) return text.Strings.get("battle.info.no_passive");
        return KeyBuilder.passiveName(beast.passive);
    }

    /**
     * Takes the description part after the first colon of the passive text and capitalizes it in
     * the app locale. For example, "Guard: reduces damage" becomes "Reduces damage".
     */
    public final String passiveSummary() {
        String passive = firstNonBlank(ResourceLoader.passiveText(beast), text.Strings.get("battle.info.no_passive"));
        int separator = passive.indexOf(':');
        // A colon at index 0, no colon, or nothing after the colon falls back to the default
        // passive text.
        if (separator <= 0 || separator + 1 >= passive.length()) return text.Strings.get("battle.info.passive_default");
        String description = passive.substring(separator + 1).trim();
        // Text after the colon that is only whitespace trims to an empty string, and that empty
        // string is returned as is.
        if (description.isEmpty()) return description;
        return AlphanumericFieldFilter.concatStrings(description.substring(0, 1).toUpperCase(text.Strings.locale),
                description.substring(1));
    }

    /** Collects every evolution chain starting at the given beast, bounded in depth and count. */
    public static void collectPaths(Beast current, ArrayList<Beast> path, ArrayList<List<Beast>> all, HashSet<String> visited) {
        // The depth guard lets a chain hold at most seven forms: a path of size 6 still gets one
        // more entry. Recursion also stops once more than 40 chains are recorded, and when a form
        // is already in this chain.
        if (visited.contains(current.id) || path.size() > 6 || all.size() > 40) return;
        // The path and visited set are copied for each call. Sibling branches therefore do not
        // share entries, and the same form can appear in different chains but never twice in one.
        ArrayList<Beast> nextPath = new ArrayList<>(path); nextPath.add(current);
        HashSet<String> nextVisited = new HashSet<>(visited); nextVisited.add(current.id);
        // A form with no next forms ends a chain, and the chain is recorded.
        if (current.evolution == null || current.evolution.next == null || current.evolution.next.isEmpty()) {
            all.add(nextPath); return;
        }
        boolean extended = false;
        for (String id : current.evolution.next) {
            Beast next = ResourceLoader.beasts.get(id);
            // Next ids that are not in the beast table are skipped. Once any real next form
            // exists, the chain is handed to recursion, and if a deeper call returns early that
            // chain is not recorded.
            if (next != null) { extended = true; collectPaths(next, nextPath, all, nextVisited); }
        }
        // If every next id was unresolved, the chain ends here and is still recorded.
        if (!extended) all.add(nextPath);
    }

    /** Collects the ids of the earliest forms this beast descends from. */
    public static void collectPrecursors(Beast current, java.util.LinkedHashSet<String> roots, HashSet<String> visited) {
        // A null current covers previous ids that are not in the beast table. visited.add
        // returning false stops both revisits and cycles.
        if (current == null || !visited.add(current.id)) return;
        // A form with no previous forms is an earliest form. The LinkedHashSet keeps the roots in
        // the order they were found, without duplicates.
        if (current.evolution == null || current.evolution.prev == null || current.evolution.prev.isEmpty()) {
            roots.add(current.id); return;
        }
        // Each branch of the ancestry is followed, so a form with several previous forms can
        // produce several roots.
        for (String previousId : current.evolution.prev) collectPrecursors(ResourceLoader.beasts.get(previousId), roots, visited);
    }

    /**
     * Draws every evolution chain that passes through this beast. Each chain is shown as stacked
     * cards, with requirement arrows between them and dividers between branches.
     */
    public final Table pathTable() {
        Skin skin = this.skin;
        Table table = UiStyles.cardTable(skin);
        java.util.LinkedHashSet<String> roots = new java.util.LinkedHashSet<>();
        collectPrecursors(beast, roots, new HashSet<>());
        // If no root was found, for example because the ancestry loops, the beast itself is used
        // as the starting point.
        if (roots.isEmpty()) roots.add(beast.id);
        ArrayList<List<Beast>> paths = new ArrayList<>();
        for (String id : roots) {
            Beast root = ResourceLoader.beasts.get(id);
            // Chains are collected from every root into one shared list. The caps inside
            // collectPaths apply across all roots together.
            if (root != null) collectPaths(root, new ArrayList<>(), paths, new HashSet<>());
        }
        // Starting from a root also finds sibling branches that never reach this beast, so those
        // chains are dropped.
        paths.removeIf(path -> path.stream().noneMatch(b -> b.id.equals(beast.id)));
        if (paths.isEmpty()) {
            Label empty = UiStyles.mutedLabel(skin, text.Strings.get("battle.info.no_path"));
            empty.setWrap(true);
            table.add(empty).width(304f).left();
            return table;
        }
        // Branch numbers start at 1. Headings appear only when more than one chain remains.
        int branch = 1;
        for (List<Beast> path : paths) {
            if (paths.size() > 1) {
                Label branchTitle = new Label(text.Strings.format("battle.info.branch", branch), skin, "bb-accent-text");
                branchTitle.setFontScale(0.80f);
                table.add(branchTitle).left().padBottom(7f).row();
            }
            for (int index = 0; index < path.size(); index++) {
                Beast step = path.get(index); boolean current = step.id.equals(beast.id);
                // A form in a chain counts as known when it is owned, was bound before, or has at
                // least 40 percent research. Unknown forms show a generic name and a dark icon.
                boolean known = isDiscovered(step) || ResearchProgress.percent(game.playerData, step) >= 40;
                // The card for this beast uses the dark accent background and gets the current
                // marker. Other forms use the plain card style.
                Table card = new Table(skin); card.setBackground(current ? "bb-accent-dark" : "bb-card-3");
                card.pad(8f);
                card.add(beastIcon(step, known)).size(54f, 54f).padRight(9f);
                Table body = new Table(skin);
                Label name = new Label(known ? step.displayName : text.Strings.get("battle.info.unknown_form"), skin, "bb-body");
                name.setFontScale(0.80f); name.setEllipsis(true);
                body.add(name).width(172f).left().row();
                Label detail = UiStyles.mutedLabel(skin, KeyBuilder.label("stage.", step.baseStage)
                        + " \u00b7 " + KeyBuilder.label("rarity.", firstNonBlank(step.rarity, "COMMON")));
                detail.setWrap(true); detail.setFontScale(0.80f); body.add(detail).width(172f).left().padTop(3f).row();
                card.add(body).width(176f).left();
                Label mark = new Label(current ? text.Strings.get("battle.info.current") : "", skin, "bb-accent-text");
                mark.setFontScale(0.80f); UiStyles.fitLabelWidth(mark, 56, 0.70f);
                card.add(mark).width(56f).right();
                table.add(card).width(304f).row();
                // A requirement arrow goes between two consecutive cards, never after the last
                // one.
                if (index < path.size() - 1) {
                    Beast next = path.get(index + 1);
                    ArrayList<String> requirements = new ArrayList<>();
                    // The level gate and the optional item are looked up for this specific edge,
                    // from step to next. Any required item other than king_stone is shown under
                    // the general evolution stone name.
                    requirements.add(text.Strings.format("battle.info.edge_level", EvolutionQuest.levelGate(step, next.id)));
                    String requiredItem = EvolutionQuest.requiredItem(step, next.id);
                    if (requiredItem != null) {
                        requirements.add(EvolutionQuest.itemName("king_stone".equals(requiredItem)
                                ? "king_stone" : "evolution_stone"));
                    }
                    // The step, bond and care figures depend only on the stage of the earlier
                    // form. A null stage maps to the empty string and takes the default case,
                    // which adds nothing.
                    switch (step.baseStage == null ? "" : step.baseStage.toUpperCase(java.util.Locale.ROOT)) {
                        case "BABY_I" -> { requirements.add(text.Strings.format("battle.info.edge_steps", 750));
                            requirements.add(text.Strings.format("battle.info.edge_care", 3)); }
                        case "BABY_II" -> { requirements.add(text.Strings.format("battle.info.edge_steps", 2_000));
                            requirements.add(text.Strings.format("battle.info.edge_bond", 4));
                            requirements.add(text.Strings.format("battle.info.edge_care", 5)); }
                        case "CHILD" -> { requirements.add(text.Strings.format("battle.info.edge_bond", 6));
                            requirements.add(text.Strings.format("battle.info.edge_care", 8)); }
                        case "ADULT" -> { requirements.add(text.Strings.format("battle.info.edge_steps", 7_500));
                            requirements.add(text.Strings.format("battle.info.edge_bond", 10)); }
                        case "ARMOR_HYBRID" -> { requirements.add(text.Strings.format("battle.info.edge_steps", 8_000));
                            requirements.add(text.Strings.format("battle.info.edge_bond", 12)); }
                        case "PERFECT" -> { requirements.add(text.Strings.format("battle.info.edge_steps", 15_000));
                            requirements.add(text.Strings.format("battle.info.edge_bond", 16)); }
                        default -> { }
                    }
                    // For example, a BABY_I edge with level gate 8 lists the level, 750 steps and
                    // 3 care, joined by middle dots after a down arrow.
                    Label arrow = UiStyles.mutedLabel(skin, "\u2193  " + String.join(" \u00b7 ", requirements));
                    arrow.setWrap(true); arrow.setFontScale(0.80f);
                    table.add(arrow).width(282f).left().pad(7f, 10f, 7f, 10f).row();
                }
            }
            // branch is checked before it is incremented, so a divider follows every chain except
            // the last.
            if (branch++ < paths.size()) table.add(divider()).width(304f).height(1f).pad(10f, 0f, 10f, 0f).row();
            // Stops after twelve chains have been drawn, even if more were collected.
            if (branch > 12) break;
        }
        return table;
    }

    /** Builds the evolution section with quest progress, requirements and the possible next forms. */
    public final Table evolutionTable() {
        Skin skin = this.skin;
        Table wrapper = UiStyles.cardTable(skin);
        // A beast with no next forms gets a single no-evolution note instead of quest details.
        if (beast.evolution == null || beast.evolution.next == null || beast.evolution.next.isEmpty()) {
            Label empty = UiStyles.mutedLabel(skin, text.Strings.get("battle.evo.none"));
            empty.setWrap(true);
            empty.setFontScale(0.80f);
            wrapper.add(empty).growX().left();
            return wrapper;
        }

        Label heading = new Label(EvolutionQuest.title(beast), skin, "bb-strong");
        heading.setWrap(true);
        heading.setFontScale(0.86f);
        wrapper.add(heading).growX().left().row();
        // The quest percentage and the ready flag both come from EvolutionQuest for this beast and
        // player. The status line shows the ready text instead of the percentage once ready.
        int percentage = EvolutionQuest.percent(beast, game.playerData);
        ProgressBar progress = new ProgressBar(0, 100, 1, false, skin, "default-horizontal");
        progress.setValue(percentage);
        wrapper.add(progress).growX().height(8f).padTop(8f).row();
        boolean ready = EvolutionQuest.ready(beast, game.playerData);
        Table status = new Table(skin);
        String statusText = ready ? text.Strings.get("battle.evo.ready")
                : text.Strings.format("battle.info.evo_percent", percentage);
        status.add(UiStyles.bodyLabel(ready ? UiStyles.HIGHLIGHT : UiStyles.TEXT_MUTED, skin, statusText)).left();
        status.add().expandX();
        AlphanumericFieldFilter.addGrowX(wrapper, status, 7f);

        // Each shared requirement row has a check mark when done and a bullet otherwise, and the
        // two kinds use different label styles.
        for (EvolutionQuest.Requirement requirement : EvolutionQuest.requirements(beast, game.playerData)) {
            Table row = new Table(skin);
            Label mark = new Label(requirement.done() ? "\u2713" : "\u2022", skin,
                    requirement.done() ? "bb-accent-text" : "bb-muted");
            mark.setFontScale(0.90f);
            row.add(mark).width(18f).left();
            Label label = new Label(requirement.label(), skin, requirement.done() ? "bb-body" : "bb-muted");
            label.setFontScale(0.84f);
            label.setWrap(true);
            row.add(label).growX().left();
            AlphanumericFieldFilter.addGrowX(wrapper, row, 4f);
        }


        Label rule = UiStyles.mutedLabel(skin, text.Strings.get("battle.info.evo_how"));
        rule.setWrap(true); rule.setFontScale(0.80f); wrapper.add(rule).growX().left().padTop(6f).row();
        // With several next forms, the label shows how many branches there are, and each card gets
        // a care-path hint and a named evolve button.
        List<String> branchIds = beast.evolution.next;
        Label branchLabel = new Label(branchIds.size() > 1
                ? text.Strings.format("battle.info.evo_branches", branchIds.size())
                : text.Strings.get("battle.info.evo_target"), skin, "bb-accent-text");
        branchLabel.setFontScale(0.80f); wrapper.add(branchLabel).growX().left().padTop(10f).row();
        for (String evolutionId : branchIds) {
            Beast next = ResourceLoader.beasts.get(evolutionId);
            if (next == null) continue;
            boolean branchGoal = branchIds.size() > 1;
            // The same 40 percent or discovered rule as in the path table decides whether the name
            // and stat comparison are shown.
            boolean revealed = isDiscovered(next) || ResearchProgress.percent(game.playerData, next) >= 40;
            Table card = new Table(skin); card.setBackground("bb-card-3"); card.pad(9f);
            Table identity = new Table(skin);
            identity.add(beastIcon(next, revealed)).size(44f).padRight(8f);
            Table names = new Table(skin);
            Label nextName = new Label(revealed ? next.displayName : text.Strings.get("battle.info.unknown_form"), skin, "bb-strong");
            nextName.setFontScale(0.84f); nextName.setEllipsis(true); names.add(nextName).growX().left().minWidth(0f).row();
            Label stage = UiStyles.mutedLabel(skin, KeyBuilder.label("stage.", next.baseStage));
            stage.setFontScale(0.80f); names.add(stage).growX().left().row();
            identity.add(names).growX().left().minWidth(0f); card.add(identity).growX().row();

            int currentHp = game.playerData.getMaxHp(beast);
            // The next form's HP is the current max HP shifted by the difference in base HP. For
            // example, max 120, base 60 and next base 75 gives 135.
            int nextHp = currentHp + next.baseStats.getOrDefault("hp", 0) - beast.baseStats.getOrDefault("hp", 0);
            Label comparison = UiStyles.mutedLabel(skin, revealed
                    ? text.Strings.format("battle.info.evo_delta", currentHp, nextHp, baseStat("attack"),
                            next.baseStats.getOrDefault("attack", 0), baseStat("defense"), next.baseStats.getOrDefault("defense", 0))
                    : text.Strings.get("battle.info.evo_delta_hidden"));
            comparison.setFontScale(0.80f); comparison.setWrap(true); card.add(comparison).growX().left().padTop(5f).row();
            // A branch hint is only needed when there is more than one choice. Its accent style
            // marks the branch that EvolutionQuest.branchFavored reports for this player.
            if (branchGoal) {
                String route = text.Strings.format("battle.info.care_path",
                        EvolutionQuest.branchHint(next.id, beast, game.playerData));
                Label care = new Label(route, skin,
                        EvolutionQuest.branchFavored(next.id, beast, game.playerData) ? "bb-accent-text" : "bb-muted");
                care.setFontScale(0.80f); care.setWrap(true); card.add(care).growX().left().padTop(3f).row();
            }
            // Only the requirements that set this branch apart are listed: a level whose target
            // differs from the stage's standard gate, or a catalyst when requiredItem(beast) is
            // null.
            List<String> remaining = new ArrayList<>();
            for (EvolutionQuest.Requirement requirement : EvolutionQuest.requirements(beast, game.playerData, next.id)) {
                if (("LEVEL".equals(requirement.kind) && requirement.target != EvolutionQuest.stageLevelGate(beast.baseStage))
                        || ("CATALYST".equals(requirement.kind) && EvolutionQuest.requiredItem(beast) == null)) {
                    remaining.add(requirement.label());
                }
            }
            if (!remaining.isEmpty()) {
                Label missing = new Label(text.Strings.format("battle.info.branch_needs", String.join(" \u00b7 ", remaining)),
                        skin, "bb-body");
                missing.setColor(UiStyles.AMBER); missing.setFontScale(0.80f); missing.setWrap(true);
                card.add(missing).growX().left().padTop(3f).row();
            }
            // The evolve button needs ownership and a positive canEvolveTo for this particular
            // target.
            if (isBound() && EvolutionManager.canEvolveTo(game, beast, next.id)) {
                TextButton evolve = UiStyles.primaryButton(skin, branchGoal
                        ? text.Strings.format("battle.info.evolve_into", revealed ? next.displayName : text.Strings.get("battle.info.unknown_form"))
                        : text.Strings.get("battle.info.evolve_now"));
                evolve.getLabel().setFontScale(0.86f); UiStyles.fitButtonLabel(evolve, 284);
                // The listener receives the button and the target form, so the click knows which
                // branch to evolve into.
                evolve.addListener(new EvolveClickListener(this, evolve, next));
                card.add(evolve).growX().height(50f).padTop(8f).row();
            }
            AlphanumericFieldFilter.addGrowX(wrapper, card, 6f);
        }
        return wrapper;
    }

    /** Adds a titled section with a divider line, followed by its body. */
    public final void addSection(Table target, String title, Table body) {
        Skin skin = this.skin;
        Table header = new Table(skin);
        Label heading = UiStyles.titleLabel(skin, title);
        heading.setFontScale(0.80f);
        header.add(heading).left();
        // The divider line fills whatever width is left to the right of the heading.
        header.add(divider()).growX().height(1f).padLeft(10f);
        target.add(header).growX().left().padTop(18f).padBottom(7f).row();
        target.add(body).growX().row();
    }

    /** Builds a small metric cell showing the value above its muted title. */
    public final Table metricCell(String title, boolean accent, String value) {
        Table cell = new Table(skin);
        // The value is the larger first line, and the title sits below it in muted text that is
        // shrunk to fit 100 pixels.
        Label heading = new Label(value, skin, accent ? "bb-accent-text" : "bb-body");
        heading.setFontScale(0.84f);
        Label number = UiStyles.mutedLabel(skin, title);
        number.setFontScale(0.80f);
        UiStyles.fitLabelWidth(number, 100, 0.70f);
        cell.add(heading).row();
        cell.add(number).padTop(2f);
        return cell;
    }

    /** Builds a thin divider image. */
    public final Image divider() {
        Image line = new Image(skin.getRegion("white"));
        line.setColor(UiStyles.BORDER);
        return line;
    }

    /**
     * Adds one clue row: a key of fixed width and a wrapping value beside it.
     */
    public final void addClueRow(Table target, String label, String value) {
        Skin skin = this.skin;
        Table row = new Table(skin);
        Label key = UiStyles.mutedLabel(skin, label);
        key.setFontScale(0.80f); key.setWrap(true);
        Label item = new Label(value, skin, "bb-body");
        item.setWrap(true);
        item.setFontScale(0.80f);
        // The fixed 96 pixel key column keeps the values of all clue rows aligned.
        row.add(key).width(96f).left().top();
        row.add(item).growX().left().padLeft(4f);
        AlphanumericFieldFilter.addGrowX(target, row, 5f);
    }

    /**
     * Translates the player's observations for this beast and joins them with middle dots.
     */
    public final String observationText(Map<String, Set<String>> source, Function<String, String> translation) {
        Set<String> values = ResearchProgress.observations(source, beast.id);
        if (values.isEmpty()) return text.Strings.get("battle.info.no_data");
        List<String> translated = new ArrayList<>();
        for (String value : values) translated.add(translation.apply(value));
        // Sorting after translation gives an alphabetical order in the displayed language,
        // whatever the order of the set.
        Collections.sort(translated);
        return String.join(" \u00b7 ", translated);
    }

    /**
     * A null or empty list means no restriction, so it shows the "any" text. Unlike
     * observationText, the list keeps its original order.
     */
    public static String formatList(List<String> values, Function<String, String> translation) {
        if (values == null || values.isEmpty()) return text.Strings.get("battle.info.any");
        ArrayList<String> translated = new ArrayList<>();
        for (String value : values) {
            // An "ANY" entry in any letter case is shown as the "any" text instead of being passed
            // to the translator.
            translated.add("ANY".equalsIgnoreCase(value) ? text.Strings.get("battle.info.any") : translation.apply(value));
        }
        return String.join(" \u00b7 ", translated);
    }

    /**
     * Whitespace-only strings count as blank, just like null.
     */
    public static String firstNonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Adds a label row with the number, and a bar below it across both columns.
     */
    public final void addStatBar(Table table, String label, int value, int maximum) {
        Skin skin = this.skin;
        Table row = new Table(skin);
        Label name = UiStyles.mutedLabel(skin, label);
        name.setFontScale(0.80f);
        Label number = new Label(text.Strings.number(value), skin, "bb-body");
        number.setFontScale(0.80f);
        row.add(name).expandX().left(); row.add(number).right().row();
        ProgressBar bar = new ProgressBar(0, maximum, 1, false, this.skin, "default-horizontal");
        // The bar value is clamped to between 0 and maximum. Negative values show an empty bar,
        // and the number label is not clamped.
        bar.setValue(Math.min(maximum, Math.max(0, value)));
        row.add(bar).colspan(2).growX().height(8f).padTop(4f);
        table.add(row).growX().padBottom(9f).row();
    }

    /**
     * Returns the icon of a form as an image, tinted dark when the form is undiscovered. It shares
     * loaded textures through the cache.
     */
    public final Image beastIcon(Beast beast, boolean discovered) {
        try {
            // The cache key is the image file name. New textures go into both the cache and the
            // disposal list.
            Texture texture = textureCache.get(beast.image);
            if (texture == null) {
                texture = new Texture(Gdx.files.internal("beasts/" + beast.image));
                texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                textures.add(texture);
                textureCache.put(beast.image, texture);
            }
            // Only the top-left area is used, at most 16 by 16 pixels. Smaller textures are used
            // whole.
            Image image = new Image(new TextureRegion(texture, 0, 0, Math.min(16, texture.getWidth()),
                    Math.min(16, texture.getHeight())));
            if (!discovered) image.setColor(new Color(0.08f, 0.10f, 0.14f, 0.92f));
            return image;
        } catch (Exception error) {
            return new Image();
        }
    }

    /**
     * Builds a card with an accent title, a name, a muted description and an accent meta line. A
     * blank name or description falls back to the unknown or no-description text.
     */
    public final Table infoCard(String title, String name, String description, String meta) {
        Skin skin = this.skin;
        Table card = UiStyles.cardTable(skin);
        Label heading = new Label(title, skin, "bb-accent-text");
        heading.setFontScale(0.80f);
        card.add(heading).growX().left().row();
        Label value = new Label(firstNonBlank(name, text.Strings.get("battle.info.unknown")), skin, "bb-body");
        value.setWrap(true);
        value.setFontScale(0.86f);
        card.add(value).growX().left().padTop(3f).row();
        Label body = UiStyles.mutedLabel(skin,
                firstNonBlank(description, text.Strings.get("battle.info.no_description")));
        body.setWrap(true);
        body.setFontScale(0.80f);
        card.add(body).growX().left().padTop(6f).row();
        Label metadata = new Label(meta, skin, "bb-accent-text");
        metadata.setWrap(true);
        metadata.setFontScale(0.80f);
        card.add(metadata).growX().left().padTop(8f).row();
        return card;
    }

    /**
     * A form counts as discovered when it is owned now or has a recorded first-bind time. Research
     * percentage is not checked here; callers combine it themselves.
     */
    public final boolean isDiscovered(Beast beast) {
        return game.playerData.ownedBeasts.contains(beast.id)
                || game.playerData.beastFirstBoundAt.containsKey(beast.id);
    }

    /**
     * Releases the portrait and every icon texture when the screen is disposed.
     */
    @Override
    public final void onDispose() {
        if (portrait != null) portrait.dispose();
        for (Texture texture : textures) texture.dispose();
        textures.clear();
    }

    /**
     * Back first closes an attached overlay and keeps this screen. Only when there is no overlay
     * does it defer to the game's back handling.
     */
    @Override public final void goBack() {
        if (contentRoot != null) { detachContent(); return; }
        game.onBackPressed();
    }

    /**
     * Removes the overlay from its parent, if there is one, and clears the reference, so the next
     * back press leaves the screen.
     */
    public final void detachContent() {
        if (contentRoot != null) contentRoot.remove();
        contentRoot = null;
    }

}
