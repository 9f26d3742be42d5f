/*
 * Runs a single-player rift battle against one wild beast. build checks that a companion, a
 * resolved rift and the wild beast exist and that no lockout is running, then creates a
 * BattleEngine from the player data and lays out the header, the arena, the bind card, the move
 * tiles and the focus, bind and flee buttons. The engine holds all battle state: refreshHud copies
 * it into labels, bars and move tiles, and refreshButtons enables input only while isPlayerTurn
 * holds. playTurnResult queues stage actions with growing delays to animate each turn. winBattle
 * and escapeBattle build a reward, commit it through applyRewards, save, and leave through
 * finishWithLog. The flee dialog leaves with only a lockout and no reward.
 */
package app.screens;

import app.context.BeastsGame;
import app.tasks.FocusTurnTask;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.battle.BattleEngine;
import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.manager.BattleRules;
import at.solmerel.bytebeasts.manager.EvolutionQuest;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.FxActor;
import at.solmerel.bytebeasts.ui.MoveEffectActor;
import at.solmerel.bytebeasts.ui.PanelWidget;
import at.solmerel.bytebeasts.ui.TimingIndicator;
import at.solmerel.bytebeasts.ui.TypeEffectiveness;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.world.WorldService;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.List;
import java.util.Locale;

public final class RiftBattleScreen extends BaseScreen {
    public final RiftEncounter rift;
    public final Beast wildBeast;
    /**
     * Taken from the player's current beast in build. It stays null when build returns early.
     */
    public Beast playerBeast;
    /**
     * Null until build passes its checks, which is why closeOverlay tests it before refreshing
     * buttons.
     */
    public BattleEngine engine;

    public BeastPortrait wildPortrait;
    public BeastPortrait playerPortrait;
    public PanelWidget backdrop;
    public ProgressBar wildHpBar;
    public ProgressBar playerHpBar;
    public ProgressBar playerSpBar;
    public Label wildHpLabel;
    public Label playerHpLabel;
    public Label playerSpLabel;
    public Label statusLabel;
    public Label intentLabel;
    public Label phaseLabel;
    public Label roundLabel;
    public Label logLabel;
    public Label bindLabel;
    public Label bindSignalLabel;
    public Label breakdownLabel;
    public ProgressBar bindMeter;
    public Label focusChip;
    public Label momentumChip;
    public Button moveButtons[];
    public TextButton fleeButton;
    public TextButton bindButton;
    public TextButton focusButton;
    /** Detail labels kept live per move tile: [0] display name, [1] role and damage range, [2] cost/effect. */
    public Label moveLabels[][];

    /**
     * Copies of the engine's HP values, rewritten on every refreshHud.
     */
    public int wildHp;
    public int playerHp;
    /**
     * Blocks isPlayerTurn and the Back-to-flee path while true; build sets it true again before
     * the intro tasks are queued.
     */
    public boolean introPending = true;
    /**
     * Set when a turn result starts playing or a bind timing panel opens, and it keeps every
     * button off until that turn resolves.
     */
    public boolean resultShown;
    /**
     * Set once by winBattle, escapeBattle or the flee confirm. Each of them checks it first, so a
     * battle ends only once even if two endings race.
     */
    public boolean battleOver;
    /**
     * Makes showTimingGrade run once per bind attempt, whether the player taps or the indicator
     * times out; showBindTiming clears it for each new attempt.
     */
    public boolean timingShown;
    public Table fieldPanel;
    /**
     * The full-screen dimmer added by showOverlay. While it is non-null, isPlayerTurn is false and
     * Back closes it rather than opening the flee dialog.
     */
    public Table overlay;
    public TimingIndicator timingIndicator;
    public Table timingBox;
    /**
     * The stage y of the timing box's top edge, so a repack after grading grows the box downward
     * and leaves its top in place.
     */
    public float timingY;
    /**
     * While non-null it blocks isPlayerTurn and keeps Back from opening the flee dialog.
     */
    public Table rewardPanel;
    /** The open bind timing panel (a full-screen touch catcher holding timingBox); null when closed. */
    public Actor pendingPanel;
    /** The move waiting on the timing panel; a bind has none, so it stays null. */
    public MoveDefinition pendingMove;

    public RiftBattleScreen(BeastsGame game, RiftEncounter rift, Beast wildBeast) {
        super(game);
        // The rift is resolved once here. A null rift stays null, and build then sends the player
        // back to the hunt.
        this.rift = rift == null ? null : rift.resolve();
        this.wildBeast = wildBeast;
    }

    @Override
    public final void build() {
        PlayerData d = game.playerData;
        playerBeast = d.currentBeast;
        // Any missing piece, or a lockout still running for this rift (flee sets one of 600000
        // ms), returns to the hunt screen before anything is built. The engine, buttons and
        // portraits stay null in that case, which is why onDispose and closeOverlay test for null.
        if (playerBeast == null || rift == null || rift.definition == null || wildBeast == null || d.riftLockoutRemainingMs(rift.id()) > 0L) {
            game.showLevelSelect();
            return;
        }

        // Looks up the companion's held item; without one the engine gets an empty effect and a
        // value of 0.
        Item heldItem = ResourceLoader.items.get(game.playerData.heldItem(playerBeast.id));
        engine = new BattleEngine(
                playerBeast,
                wildBeast,
                rift,
                game.playerData.hunterRank(),
                game.playerData.beastLevel(playerBeast.id),
                game.playerData.getMaxHp(playerBeast),
                game.playerData.movesFor(playerBeast),
                heldItem == null ? "" : heldItem.heldEffect,
                heldItem == null ? 0 : heldItem.heldValue,
                game.playerData.traitStartingFocus(playerBeast.id),
                game.playerData.traitStartingStamina(playerBeast.id),
                game.playerData.hasBeastTrait(playerBeast.id, "NIGHT HUNTER"));
        // Seeds the HP copies before the first refreshHud.
        wildHp = engine.wildHp();
        playerHp = engine.companionHp();
        introPending = true;

        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10, 16, 16).padBottom(10);
        // The root starts transparent and fades in at the end of build; with reduced motion it
        // starts visible and the short fade changes nothing.
        if (!isReduceMotion()) {
            root.getColor().a = 0f;
        }
        stage.addActor(root);

        Table headerRow = new Table(skin);
        String riftTypeLabel = Strings.format("battle.ui.rift_line",
                KeyBuilder.label("field.", rift.definition.type),
                KeyBuilder.label("stability.", rift.stability));
        // Major rifts add a major-breach tag to the rift line after a middle dot.
        Label riftNameLabel = UiStyles.titleLabel(skin, rift.isMajorRift()
                ? AlphanumericFieldFilter.appendStrings(riftTypeLabel, " \u00b7 ", Strings.get("battle.ui.major_breach"))
                : riftTypeLabel);
        riftNameLabel.setFontScale(0.8f);
        riftNameLabel.setColor(UiStyles.typeColor(rift.definition.type));
        // Shrinks the header font toward 0.8 so the rift line fits in 270 px.
        UiStyles.fitLabelWidth(riftNameLabel, 270, 0.8f);
        headerRow.add(riftNameLabel).expandX().left();
        roundLabel = new Label("", skin, "bb-muted");
        roundLabel.setFontScale(0.8f);
        headerRow.add(roundLabel).right().row();
        Label fieldRuleLabel = UiStyles.mutedLabel(skin, BattleRules.fieldRuleLabel(rift.definition.type));
        fieldRuleLabel.setFontScale(0.8f);
        fieldRuleLabel.setWrap(true);
        headerRow.add(fieldRuleLabel).colspan(2).growX().left().padTop(2).row();
        // phaseLabel exists only for major rifts, so refreshHud checks it for null.
        if (rift.isMajorRift()) {
            phaseLabel = new Label("", skin, "bb-accent-text");
            phaseLabel.setColor(UiStyles.AMBER);
            phaseLabel.setFontScale(0.8f);
            headerRow.add(phaseLabel).colspan(2).growX().left().padTop(2).row();
        }
        root.add(headerRow).growX().row();

        Stack arenaStack = new Stack();
        backdrop = new PanelWidget(rift.definition.type, isReduceMotion());
        arenaStack.add(backdrop);

        Table arena = new Table(skin);
        arena.pad(10, 12, 10, 12);

        Table foeRow = new Table(skin);
        Table foeInfo = new Table(skin);
        Table foeHeader = new Table(skin);
        Label foeName = new Label(Strings.format("battle.ui.wild_name", wildBeast.displayName), skin, "bb-strong");
        foeName.setFontScale(0.92f);
        foeName.setEllipsis(true);
        foeHeader.add(foeName).growX().left().minWidth(0);
        Label foeLevel = new Label(Strings.format("battle.ui.level", engine.wildLevel()), skin, "bb-accent-text");
        foeLevel.setFontScale(0.86f);
        foeHeader.add(foeLevel).right().padLeft(6);
        foeInfo.add(foeHeader).growX().left().row();
        Label foeType = UiStyles.mutedLabel(skin, KeyBuilder.label("type.", wildBeast.type) + " \u00b7 " + KeyBuilder.label("process.", wildBeast.processClass) + " \u00b7 " + KeyBuilder.label("rarity.", wildBeast.rarity));
        foeType.setFontScale(0.8f);
        foeType.setEllipsis(true);
        foeInfo.add(foeType).growX().left().padTop(1).row();
        // HP and bind bars use the range 0..1, so refreshHud passes fractions of the maximum, not
        // raw points.
        wildHpBar = new ProgressBar(0f, 1f, 0.01f, false, skin, "default-horizontal");
        wildHpBar.setAnimateDuration(isReduceMotion() ? 0f : 0.25f);
        foeInfo.add(wildHpBar).growX().height(10f).padTop(5f).row();
        wildHpLabel = new Label("", skin, "bb-body");
        wildHpLabel.setFontScale(0.8f);
        foeInfo.add(wildHpLabel).growX().left().padTop(2).row();
        intentLabel = new Label("", skin, "bb-body");
        intentLabel.setFontScale(0.8f);
        intentLabel.setWrap(true);
        intentLabel.setWidth(214f);
        foeInfo.add(intentLabel).width(214f).left().padTop(3).row();
        statusLabel = new Label("", skin, "bb-accent-text");
        statusLabel.setColor(UiStyles.VIOLET);
        statusLabel.setFontScale(0.8f);
        statusLabel.setWrap(true);
        statusLabel.setWidth(214f);
        foeInfo.add(statusLabel).width(214f).left().padTop(1).row();
        // Portraits are static and not touchable, so a tap on the arena can never hit them.
        wildPortrait = new BeastPortrait(AlphanumericFieldFilter.appendString("beasts/", wildBeast.image), 0.19f);
        wildPortrait.load();
        wildPortrait.setAnimated(false);
        wildPortrait.setTouchable(Touchable.disabled);
        foeRow.add(foeInfo).width(214f).left().top();
        foeRow.add(wildPortrait).size(116f).padLeft(4f).expandX().right().top();
        arena.add(foeRow).growX().top().row();
        arena.add().expandY().row();

        Table selfRow = new Table(skin);
        playerPortrait = new BeastPortrait(AlphanumericFieldFilter.appendString("beasts/", playerBeast.image), 0.19f);
        playerPortrait.load();
        playerPortrait.setAnimated(false);
        playerPortrait.setTouchable(Touchable.disabled);
        selfRow.add(playerPortrait).size(104f).padRight(8f).bottom();

        Table selfInfo = new Table(skin);
        Table selfHeader = new Table(skin);
        Label selfName = new Label(playerBeast.displayName, skin, "bb-strong");
        selfName.setFontScale(0.88f);
        selfName.setEllipsis(true);
        selfHeader.add(selfName).growX().left().minWidth(0);
        Label selfLevel = new Label(Strings.format("battle.ui.level", game.playerData.beastLevel(playerBeast.id)), skin, "bb-accent-text");
        selfLevel.setFontScale(0.86f);
        selfHeader.add(selfLevel).right().padLeft(6);
        selfInfo.add(selfHeader).growX().left().row();
        Label selfType = UiStyles.mutedLabel(skin, KeyBuilder.label("type.", playerBeast.type) + " \u00b7 " + KeyBuilder.label("process.", playerBeast.processClass));
        selfType.setFontScale(0.8f);
        selfType.setEllipsis(true);
        selfInfo.add(selfType).growX().left().padTop(1).row();
        playerHpBar = new ProgressBar(0f, 1f, 0.01f, false, skin, "default-horizontal");
        playerHpBar.setAnimateDuration(isReduceMotion() ? 0f : 0.25f);
        selfInfo.add(playerHpBar).growX().height(10f).padTop(5f).row();
        playerHpLabel = new Label("", skin, "bb-body");
        playerHpLabel.setFontScale(0.8f);
        selfInfo.add(playerHpLabel).growX().left().padTop(2).row();
        playerSpBar = new ProgressBar(0f, 1f, 0.01f, false, skin, "bb-sp-horizontal");
        playerSpBar.setAnimateDuration(isReduceMotion() ? 0f : 0.22f);
        selfInfo.add(playerSpBar).growX().height(6f).padTop(4f).row();
        playerSpLabel = new Label("", skin, "bb-body");
        playerSpLabel.setFontScale(0.8f);
        selfInfo.add(playerSpLabel).growX().left().padTop(2).row();
        selfRow.add(selfInfo).growX().left().bottom().minWidth(0);
        arena.add(selfRow).growX().bottom().row();
        arenaStack.add(arena);

        // The panel background is chosen from the trimmed, lower-cased rift type; for example "
        // Ember " becomes bb-field-ember, and null or any unlisted type becomes bb-field-neutral.
        fieldPanel = new Table(skin);
        // Known field types have their own background; anything else falls back to neutral.
        String fieldType = rift.definition.type == null ? "" : rift.definition.type.trim().toLowerCase(Locale.ROOT);
        String fieldBackground;
        switch (fieldType) {
            case "mystic":
            case "static":
            case "aqua":
            case "ember":
            case "flora":
                fieldBackground = "bb-field-" + fieldType;
                break;
            default:
                fieldBackground = "bb-field-neutral";
                break;
        }
        fieldPanel.setBackground(fieldBackground);
        fieldPanel.pad(2);
        fieldPanel.add(arenaStack).grow();
        root.add(fieldPanel).growX().height(330f).padTop(8).row();

        logLabel = new Label("", skin, "bb-body");
        logLabel.setFontScale(0.8f);
        logLabel.setWrap(true);
        logLabel.setAlignment(Align.center);
        root.add(logLabel).growX().height(40f).padTop(4f).padLeft(4f).padRight(4f).row();

        Table bindCard = UiStyles.softCard(skin);
        bindCard.pad(8, 12, 8, 12);
        Table bindHeader = new Table(skin);
        bindLabel = new Label("", skin, "bb-strong");
        bindLabel.setFontScale(0.84f);
        bindHeader.add(bindLabel).left();
        bindSignalLabel = new Label("", skin, "bb-accent-text");
        bindSignalLabel.setFontScale(0.84f);
        bindHeader.add(bindSignalLabel).left().padLeft(6).expandX();
        focusChip = new Label("", skin, "bb-body");
        focusChip.setFontScale(0.8f);
        bindHeader.add(focusChip).right();
        momentumChip = new Label("", skin, "bb-body");
        momentumChip.setFontScale(0.8f);
        bindHeader.add(momentumChip).right().padLeft(10);
        bindCard.add(bindHeader).growX().row();
        bindMeter = new ProgressBar(0f, 1f, 0.01f, false, skin, "default-horizontal");
        bindMeter.setAnimateDuration(isReduceMotion() ? 0f : 0.24f);
        bindCard.add(bindMeter).growX().height(6f).padTop(5f).row();
        breakdownLabel = UiStyles.mutedLabel(skin, "");
        breakdownLabel.setWrap(true);
        breakdownLabel.setFontScale(0.8f);
        bindCard.add(breakdownLabel).growX().left().padTop(4f);
        root.add(bindCard).growX().padTop(2).row();

        Table movesPanel = new Table(skin);
        movesPanel.defaults().expandX().fillX();
        List<MoveDefinition> moves = engine.moves();
        // Both arrays are sized to the engine's move list at build time, and refreshHud and
        // refreshButtons index them by the same move position.
        moveButtons = new Button[moves.size()];
        moveLabels = new Label[moves.size()][3];
        for (int i = 0; i < moves.size(); i++) {
            MoveDefinition move = moves.get(i);
            // Known move types have their own card style; anything else uses the core style.
            String moveType = move.type == null ? "core" : move.type.trim().toLowerCase(java.util.Locale.ROOT);
            String moveStyleName;
            switch (moveType) {
                case "variable":
                case "bit":
                case "byte":
                case "data":
                case "pulse":
                case "virus":
                    moveStyleName = "bb-move-" + moveType;
                    break;
                default:
                    moveStyleName = "bb-move-core";
                    break;
            }
            // The skin entry is read as a TextButtonStyle, a subclass of ButtonStyle, so the plain
            // Button can take it.
            Button.ButtonStyle moveStyle = skin.get(moveStyleName, TextButton.TextButtonStyle.class);
            Button button = new Button(moveStyle);
            button.pad(7, 10, 7, 8);

            // Three-line card: move name / role + damage range / stamina cost + matchup.
            Label nameLabel = new Label(Strings.upper(move.displayName()), skin, "bb-strong");
            nameLabel.setFontScale(0.84f);
            nameLabel.setEllipsis(true);
            Label roleLabel = new Label("", skin, "bb-body");
            roleLabel.setFontScale(0.8f);
            roleLabel.setEllipsis(true);
            Label effectLabel = new Label("", skin, "bb-body");
            effectLabel.setFontScale(0.8f);
            effectLabel.setEllipsis(true);
            button.add(nameLabel).growX().left().minWidth(0).row();
            button.add(roleLabel).growX().left().minWidth(0).padTop(1).row();
            button.add(effectLabel).growX().left().minWidth(0).padTop(1).row();
            moveLabels[i][0] = nameLabel;
            moveLabels[i][1] = roleLabel;
            moveLabels[i][2] = effectLabel;
            // Each tile gets its own one-element press-time array, handed to its
            // MoveDetailListener together with the move's index and the button.
            final long[] pressAt = new long[]{0L};
            button.addListener(new MoveDetailListener(this, pressAt, move, i, button));
            moveButtons[i] = button;
            movesPanel.add(button).growX().height(76f).pad(3f).uniformX();
            // Two tiles per row: a new row begins after each odd index, so four moves give two
            // rows of two.
            if (i % 2 == 1) movesPanel.row();
        }
        Label moveHint = UiStyles.mutedLabel(skin, Strings.get("battle.ui.hold_hint"));
        moveHint.setFontScale(0.8f);
        moveHint.setAlignment(Align.center);
        // Starts a fresh row so the hint spans both columns; with an odd move count it also closes
        // the half-filled last row.
        movesPanel.row();
        movesPanel.add(moveHint).colspan(2).growX().padTop(1f);
        root.add(movesPanel).growX().padTop(6f).row();

        Table actions = new Table(skin);
        focusButton = UiStyles.secondaryButton(skin, "");
        focusButton.getLabel().setFontScale(0.8f);
        focusButton.getLabel().setAlignment(Align.center);
        // Focus goes to its own listener. Bind and flee share BattleActionListener with actions 1
        // and 2, and that listener repeats the disabled and turn checks itself.
        focusButton.addListener(new RiftFocusListener(this));
        bindButton = UiStyles.primaryButton(skin, "");
        bindButton.getLabel().setFontScale(0.8f);
        bindButton.getLabel().setAlignment(Align.center);
        bindButton.addListener(new BattleActionListener(this, 1));
        fleeButton = UiStyles.ghostButton(skin, Strings.get("battle.ui.flee"));
        fleeButton.getLabel().setFontScale(0.8f);
        fleeButton.addListener(new BattleActionListener(this, 2));
        actions.add(focusButton).growX().uniformX().height(58f).padRight(4);
        actions.add(bindButton).growX().uniformX().height(58f).padLeft(2).padRight(2);
        actions.add(fleeButton).growX().uniformX().height(58f).padLeft(4);
        root.add(actions).growX().padTop(6f).row();

        // The first refresh fills every label. Because introPending is still true, isPlayerTurn is
        // false and every button comes out disabled.
        refreshHud();
        logLabel.setText(Strings.get("battle.ui.log.syncing"));
        float phaseIn = isReduceMotion() ? 0.05f : 0.22f;
        float actorIn = isReduceMotion() ? 0.08f : 0.3f;
        root.addAction(Actions.fadeIn(phaseIn));
        if (!isReduceMotion()) {
            wildPortrait.getColor().a = 0f;
            wildPortrait.setScale(0.7f);
            // The wild portrait fades in while growing past full size to 1.06, then settles back
            // to 1 over 0.12 s.
            wildPortrait.addAction(Actions.sequence(Actions.delay(0.1f),
                    Actions.parallel(Actions.fadeIn(actorIn), Actions.scaleTo(1.06f, 1.06f, actorIn)),
                    Actions.scaleTo(1f, 1f, 0.12f)));

            playerPortrait.getColor().a = 0f;
            playerPortrait.setScale(0.82f);
            playerPortrait.addAction(Actions.sequence(Actions.delay(0.25f), Actions.parallel(Actions.fadeIn(actorIn), Actions.scaleTo(1f, 1f, actorIn))));
        }
        float introTime = isReduceMotion() ? 0.16f : 0.72f;
        // Intro sequence: event task 0 runs after 0.06 s, and event task 1 runs introTime later
        // (0.72 s, or 0.16 s with reduced motion).
        stage.addAction(Actions.sequence(
                Actions.delay(0.06f),
                Actions.run(new RiftBattleEventTask(this, 0)),
                Actions.delay(introTime),
                Actions.run(new RiftBattleEventTask(this, 1))));
    }

    @Override
    public final void onDispose() {
        if (wildPortrait != null) wildPortrait.dispose();
        if (playerPortrait != null) playerPortrait.dispose();
    }

    @Override
    public final void goBack() {
        // Back closes an open overlay unless the battle is over. Otherwise it opens the flee
        // dialog only when no turn, intro, result or reward panel is in progress.
        if (overlay != null) {
            if (!battleOver) closeOverlay();
        } else if (!battleOver && !resultShown && !introPending && rewardPanel == null) {
            showFleeDialog();
        }
    }

    @Override
    public final void update(float delta) {
        TimingIndicator indicator = timingIndicator;
        // Grades a bind whose indicator ran out without a tap. timingShown keeps this from
        // repeating on every frame after the first grade.
        if (indicator != null && !timingShown && indicator.finished) {
            showTimingGrade(indicator.grade);
        }
    }

    public final boolean isReduceMotion() {
        return game.playerData.reduceMotion;
    }

    public final boolean isPlayerTurn() {
        // The player may act only when nothing is animating or overlaid and the engine still
        // reports ACTIVE.
        return !introPending && !resultShown && !battleOver && overlay == null
                && rewardPanel == null && engine.outcome() == BattleEngine.Outcome.ACTIVE;
    }

    public final void refreshButtons() {
        boolean enabled = isPlayerTurn();
        List<MoveDefinition> moves = engine.moves();
        for (int i = 0; i < moveButtons.length; i++) {
            // A move tile is enabled only on the player's turn and with enough stamina; for
            // example stamina 8 against a cost of 10 disables it. Disabled tiles dim all three
            // labels to 0.55 alpha.
            boolean affordable = enabled && engine.stamina() >= moves.get(i).staminaCost;
            moveButtons[i].setDisabled(!affordable);
            float alpha = affordable ? 1f : 0.55f;
            for (Label label : moveLabels[i]) label.getColor().a = alpha;
        }
        focusButton.setDisabled(!enabled);
        // Bind also needs the engine's bind window open.
        bindButton.setDisabled(!enabled || !engine.isBindWindow());
        fleeButton.setDisabled(!enabled);
    }

    public final void refreshHud() {
        wildHp = engine.wildHp();
        playerHp = engine.companionHp();
        updateWildHp(wildHp);
        updatePlayerHp(playerHp);
        // The max of 1 guards against a zero maximum; for example 12 of 20 stamina fills the bar
        // to 0.6.
        playerSpBar.setValue((float) engine.stamina() / Math.max(1, engine.staminaMax()));
        playerSpLabel.setText(Strings.format("battle.ui.sp", engine.stamina(), engine.staminaMax()));
        roundLabel.setText(Strings.format("battle.ui.round", engine.round()));
        if (phaseLabel != null) {
            // Before the last phase the label shows phase x of n; once majorPhase reaches
            // majorPhaseCount it switches to the final-phase text.
            phaseLabel.setText(engine.majorPhase() < engine.majorPhaseCount()
                    ? Strings.format("battle.ui.phase", engine.majorPhase(), engine.majorPhaseCount(), Math.round(18f))
                    : Strings.format("battle.ui.phase_final", engine.majorPhase(), engine.majorPhaseCount()));
        }

        String wildStatus = engine.wildStatus();
        // Blank when the wild beast has no status, otherwise remaining turns plus the status
        // summary.
        statusLabel.setText(wildStatus.isEmpty() ? "" : Strings.format(
                "battle.ui.status_turns", engine.wildStatusTurns(), BattleRules.statusSummary(wildStatus)));
        MoveDefinition intent = engine.enemyIntent();
        if (intent == null) {
            intentLabel.setText("");
        } else {
            String threat = engine.enemyIntentThreat();
            String threatLabel = Strings.get("battle.threat." + threat.toLowerCase(java.util.Locale.ROOT));
            String intentText = Strings.format("battle.ui.intent", intent.displayName(), threatLabel);
            // The strong and faster tags are added only for non-GUARD intents, after a middle dot
            // each.
            if (!"GUARD".equals(threat) && TypeEffectiveness.isSuperEffective(engine.enemyIntentMatchup())) {
                intentText = AlphanumericFieldFilter.appendStrings(intentText, " \u00b7 ", Strings.get("battle.ui.intent_strong"));
            }
            if (engine.wildIsFaster() && !"GUARD".equals(threat)) {
                intentText = AlphanumericFieldFilter.appendStrings(intentText, " \u00b7 ", Strings.get("battle.ui.intent_faster"));
            }
            intentLabel.setText(intentText);
            // Colour by threat: HIGH coral, MEDIUM amber, GUARD highlight, anything else soft
            // accent.
            intentLabel.setColor("HIGH".equals(threat) ? UiStyles.CORAL
                    : "MEDIUM".equals(threat) ? UiStyles.AMBER : "GUARD".equals(threat)
                    ? UiStyles.HIGHLIGHT : UiStyles.ACCENT_SOFT);
        }

        boolean window = engine.isBindWindow();
        // Bind chance as a whole percent; for example 0.374 gives 37.
        int percent = Math.round(engine.bindChance() * 100);
        bindLabel.setText(Strings.get("battle.ui.bind"));
        bindSignalLabel.setText(window
                ? Strings.format("battle.ui.bind_value", percent,
                        Strings.get("battle.signal." + engine.bindSignalStrength().toLowerCase(java.util.Locale.ROOT)))
                : Strings.get("battle.signal.locked"));
        bindSignalLabel.setColor(window ? UiStyles.HIGHLIGHT : UiStyles.TEXT_MUTED);
        focusChip.setText(Strings.format("battle.ui.focus_chip", engine.focusStacks()));
        focusChip.setColor(engine.focusStacks() > 0 ? UiStyles.HIGHLIGHT : UiStyles.TEXT_MUTED);
        momentumChip.setText(Strings.format("battle.ui.momentum_chip", engine.momentum()));
        momentumChip.setColor(engine.momentum() > 0 ? UiStyles.HIGHLIGHT : UiStyles.TEXT_MUTED);
        // With the window open the meter shows the bind chance. Otherwise it is empty until
        // majorPhase reaches majorPhaseCount, then shows lost integrity times 0.45; for example
        // integrity 0.6 gives 0.18.
        bindMeter.setValue(window ? engine.bindChance()
                : engine.majorPhase() < engine.majorPhaseCount() ? 0f : Math.max(0f, 1f - engine.wildIntegrity()) * 0.45f);
        String breakdown = engine.bindBreakdownLabel();
        if (window) {
            breakdown = AlphanumericFieldFilter.appendStrings(breakdown, " \u00b7 ", Strings.format("battle.ui.bind_timing_hint", Math.round(12f)));
        }
        // The count of binds left appears only after at least one bind has failed.
        if (engine.failedBinds() > 0) {
            breakdown = AlphanumericFieldFilter.appendStrings(breakdown, " \u00b7 ", Strings.format(
                "battle.ui.binds_left", engine.bindsLeft()));
        }
        breakdownLabel.setText(breakdown);

        focusButton.setText(Strings.format("battle.ui.focus_button", BattleEngine.FOCUS_SP));
        bindButton.setText(window ? Strings.format("battle.ui.bind_button", percent) : Strings.get("battle.ui.bind_button_locked"));
        // Each action label is reset to 0.86 and then shrunk, not below 0.8, to fit 96 px. The
        // reset is needed because the text changes on every refresh.
        for (TextButton button : new TextButton[]{bindButton, focusButton, fleeButton}) {
                button.getLabel().setFontScale(0.86f);
                UiStyles.fitLabelWidth(button.getLabel(), 96, 0.8f);
        }

        List<MoveDefinition> moves = engine.moves();
        // Bounded by both lengths in case the engine's move list and the built tiles differ in
        // size.
        for (int i = 0; i < moveButtons.length && i < moves.size(); i++) {
            MoveDefinition move = moves.get(i);
            // Holds the move's damage range as the low and high values shown on the card.
            int[] band = engine.damageRange(i);
            float typeMod = TypeEffectiveness.getEffectiveness(playerBeast, move, wildBeast);
            boolean affordable = engine.stamina() >= move.staminaCost;
            // Card lines: role with damage range, then stamina cost with the matchup read.
            moveLabels[i][1].setText(Strings.format("battle.move.card_meta",
                    KeyBuilder.label("role.", move.role.name()), band[0], band[1]));
            // The cost line ends in either the matchup read or a need-stamina note, depending on
            // whether the move is affordable right now.
            String costLine = AlphanumericFieldFilter.concatStrings(Strings.format("battle.move.sp", move.staminaCost), " \u00b7 ");
            costLine = affordable
                    ? AlphanumericFieldFilter.concatStrings(costLine, TypeEffectiveness.describeEffectiveness(typeMod))
                    : AlphanumericFieldFilter.concatStrings(costLine, Strings.get("battle.move.need_sp"));
            moveLabels[i][2].setText(costLine);
            // Colour: coral when unaffordable, amber when super effective, muted at or below 0.86
            // effectiveness, soft accent otherwise.
            moveLabels[i][2].setColor(!affordable ? UiStyles.CORAL
                    : TypeEffectiveness.isSuperEffective(typeMod) ? UiStyles.AMBER
                    : typeMod <= 0.86f ? UiStyles.TEXT_MUTED : UiStyles.ACCENT_SOFT);
        }
        // Runs last so the enabled states match the values just written.
        refreshButtons();
    }

    public final void playTurnResult(BattleEngine.TurnResult result) {
        // A rejected action only shows the engine's message; no flag changes, so the player can
        // still act.
        if (result != null && !battleOver) {
            if (result.rejected) {
                logLabel.setText(result.message);
                return;
            }
            // Locks input for the whole animated turn. The buttons are refreshed immediately so
            // they grey out before the first effect plays.
            resultShown = true;
            refreshButtons();
            float step = isReduceMotion() ? 0.22f : 0.55f;
            float time;
            // The focus task runs at once with the stamina read now, and the rest of the turn
            // waits 0.8 steps; for example 0.44 s at step 0.55.
            if (result.focus) {
                int stamina = engine.stamina();
                stage.addAction(Actions.run(new FocusTurnTask(this, result, stamina, 1)));
                time = 0.8f * step;
            } else {
                time = 0f;
            }
            // A failed bind plays its feedback at once and pushes everything after it back by one
            // step.
            if (result.bindAttempt && !result.bindSuccess) {
                stage.addAction(Actions.run(new BattleFeedbackTask(this, result, 5)));
                time += step;
            }
            // When the enemy acts first, its phase is queued before the player's move effects,
            // preceded by event task 3 when the player also used a move.
            if (result.enemyFirst) {
                if (result.move != null) {
                    stage.addAction(Actions.run(new RiftBattleEventTask(this, 3)));
                    time += 0.5f * step;
                }
                time = playEnemyPhase(result, time, step);
            }
            // The player's move effects are queued in order at the running time: guard, then
            // damage, then phase shift, and only damage and phase shift push the time forward.
            if (result.move != null) {
                if (result.guarded) {
                    stage.addAction(Actions.sequence(Actions.delay(time), Actions.run(new RiftBattleEventTask(this, 4))));
                }
                if (result.wildDamage > 0) {
                    stage.addAction(Actions.sequence(Actions.delay(time), Actions.run(new BattleFeedbackTask(this, result, 6))));
                    time += (isReduceMotion() ? 0f : 0.1f) + step;
                }
                if (result.phaseShift) {
                    stage.addAction(Actions.sequence(Actions.delay(time), Actions.run(new RiftBattleEventTask(this, 5))));
                    time += step;
                }
            }
            // If the enemy did not go first, its phase is queued now, after the player's effects,
            // and the closing feedback task follows 0.2 s later. For example, with step 0.55,
            // damage and an enemy move but no focus or tick, damage plays at 0, the enemy move at
            // 0.65, and the close at 1.5.
            stage.addAction(Actions.sequence(Actions.delay((!result.enemyFirst ? playEnemyPhase(result, time, step) : time)
                    + (isReduceMotion() ? 0.08f : 0.2f)), Actions.run(new BattleFeedbackTask(this, result, 0))));
        }
    }

    /** Queues the status tick and enemy move of a turn; returns the delay after them. */
    public final float playEnemyPhase(BattleEngine.TurnResult result, float time, float step) {
        // A status tick plays first and moves the time on by 0.7 steps.
        if (result.statusTickDamage > 0) {
            stage.addAction(Actions.sequence(Actions.delay(time), Actions.run(new BattleFeedbackTask(this, result, 2))));
            time += 0.7f * step;
        }
        // With no enemy move the returned time is unchanged apart from any tick.
        if (result.enemyMove == null) {
            return time;
        }
        stage.addAction(Actions.sequence(Actions.delay(time), Actions.run(new BattleFeedbackTask(this, result, 3))));
        // The enemy move takes a full step, plus 0.1 s when motion is not reduced.
        return time + step + (isReduceMotion() ? 0f : 0.1f);
    }

    public final void updatePlayerHp(int hp) {
        // HP is clamped to the range 0..max before it is shown; for example -5 shows 0. The label
        // turns coral below a quarter of max, so below 20 when max is 80.
        int value = Math.max(0, Math.min(engine.companionMaxHp(), hp));
        playerHpBar.setValue((float) value / Math.max(1, engine.companionMaxHp()));
        playerHpLabel.setText(Strings.format("battle.ui.hp", value, engine.companionMaxHp()));
        playerHpLabel.setColor(value < engine.companionMaxHp() * 0.25f ? UiStyles.CORAL : UiStyles.TEXT_PRIMARY);
    }

    public final void updateWildHp(int hp) {
        // Same clamp as the player's HP; the bind-window note is added after a middle dot while
        // the window is open.
        int value = Math.max(0, Math.min(engine.wildMaxHp(), hp));
        wildHpBar.setValue((float) value / Math.max(1, engine.wildMaxHp()));
        String integrity = Strings.format("battle.ui.integrity", value, engine.wildMaxHp());
        String line = engine.isBindWindow()
                ? AlphanumericFieldFilter.appendStrings(integrity, " \u00b7 ", Strings.get("battle.ui.bind_window")) : integrity;
        wildHpLabel.setText(line);
        wildHpLabel.setColor(engine.isBindWindow() ? UiStyles.HIGHLIGHT : UiStyles.TEXT_PRIMARY);
    }

    public final void showCenterPopup(String text, Color color, float scale) {
        Label label = new Label(text, skin, "bb-display");
        label.setColor(color);
        label.setFontScale(Math.max(0.8f, scale));
        label.setAlignment(Align.center);
        label.setTouchable(Touchable.disabled);
        UiStyles.fitLabelWidth(label, stage.getWidth() - 32f, 0.8f);
        label.pack();
        // Used only when the field panel is missing, at 56% of the stage height.
        float fallbackY = stage.getHeight() * 0.56f;
        Actor anchor = fieldPanel;
        // Centres the popup on the field panel's vertical middle in stage coordinates.
        float y = anchor != null
                ? anchor.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(0f, anchor.getHeight() * 0.5f)).y
                - label.getHeight() * 0.5f : fallbackY;
        label.setPosition((stage.getWidth() - label.getWidth()) * 0.5f, y);
        stage.addActor(label);
        if (!isReduceMotion()) {
            label.getColor().a = 0f;
        }
        // The popup fades in over 0.1 s (a 0.01 s wait with reduced motion), holds 0.55 s, fades
        // out over 0.2 s, and is then removed from the stage.
        label.addAction(Actions.sequence(isReduceMotion() ? Actions.delay(0.01f) : Actions.fadeIn(0.1f), Actions.delay(0.55f),
                Actions.fadeOut(0.2f), Actions.removeActor()));
    }

    public final void showDamageNumber(Actor target, int damage, boolean critical) {
        // The number starts at 72% of the target's height, horizontally centred on it.
        float x = target.getWidth() * 0.5f;
        float y = target.getHeight() * 0.72f;
        com.badlogic.gdx.math.Vector2 origin = target.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(x, y));
        String text = critical ? Strings.format("battle.ui.float_crit", damage)
                : AlphanumericFieldFilter.appendInt(damage, "-");
        String style = critical ? "bb-strong" : "bb-body";
        Label label = new Label(text, skin, style);
        label.setColor(critical ? UiStyles.AMBER : UiStyles.TEXT_PRIMARY);
        label.setFontScale(critical ? 1.15f : 0.95f);
        label.setTouchable(Touchable.disabled);
        label.pack();
        label.setPosition(origin.x - label.getWidth() * 0.5f, origin.y);
        stage.addActor(label);
        // Rises 26 px over 0.6 s, fades during the last 0.3 s, then removes itself.
        label.addAction(Actions.sequence(Actions.parallel(Actions.moveBy(0f, 26f, 0.6f),
                Actions.sequence(Actions.delay(0.3f), Actions.fadeOut(0.3f))), Actions.removeActor()));
    }

    public final void showFloatingText(Actor target, String text, Color color, float scale, float offsetY) {
        if (target != null && text != null) {
            int length = text.length();
            int codePoint;
            // Only shown when the text has a non-whitespace character.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = text.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    com.badlogic.gdx.math.Vector2 origin = target.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(
                            target.getWidth() * 0.5f, target.getHeight() * 0.72f));
                    Label label = new Label(text, skin, "bb-strong");
                    label.setColor(color);
                    label.setFontScale(Math.max(0.8f, scale));
                    label.setAlignment(Align.center);
                    label.setTouchable(Touchable.disabled);
                    label.pack();
                    // Keeps the label at least 8 px inside both stage edges.
                    label.setPosition(Math.max(8f,
                            Math.min(stage.getWidth() - label.getWidth() - 8f, origin.x - label.getWidth() * 0.5f)),
                            origin.y + offsetY);
                    stage.addActor(label);
                    label.addAction(Actions.sequence(Actions.parallel(Actions.moveBy(0f, 20f, 0.8f),
                            Actions.sequence(Actions.delay(0.45f), Actions.fadeOut(0.35f))), Actions.removeActor()));
                    return;
                }
            }
        }
    }

    public final Table showOverlay(Table content, boolean dismissOnBackdrop) {
        // Closing first means only one overlay exists at a time.
        closeOverlay();
        final Table dimmer = new Table(skin);
        dimmer.setFillParent(true);
        dimmer.setBackground("bb-dim");
        dimmer.setTouchable(Touchable.enabled);
        content.setTouchable(Touchable.enabled);
        dimmer.add(content).width(334f).center();
        if (dismissOnBackdrop) {
            dimmer.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Only a click on the dim backdrop itself dismisses; clicks that land on the
                    // card have another target.
                    if (event.getTarget() == dimmer) {
                        RiftBattleScreen.this.closeOverlay();
                    }
                }
            });
        }
        overlay = dimmer;
        stage.addActor(dimmer);
        // With overlay now set, isPlayerTurn is false and this disables every button.
        refreshButtons();
        return dimmer;
    }

    public final void closeOverlay() {
        Actor current = overlay;
        if (current != null) {
            // Removes the dimmer from the stage. Buttons are refreshed only once build has created
            // the engine and the tiles.
            current.remove();
        }
        overlay = null;
        if (engine != null && moveButtons != null) {
            refreshButtons();
        }
    }

    public final void playRiftShock() {
        showRiftEffect(FxActor.FxKind.FRACTURE, isReduceMotion() ? 0.34f : 0.62f);
        // The shock plays the rift-lock cue at 0.66 and a vibration pulse only when vibration is
        // enabled.
        game.audio.playCueAdjusted(AudioCues.AudioCue.RIFT_LOCK, game.playerData.soundEnabled, 0.66f, 0f);
        if (game.playerData.vibrationEnabled) game.worldService.platform().pulse(46, 0.7f);
        if (!isReduceMotion()) {
            wildPortrait.addAction(Actions.sequence(
                    Actions.parallel(Actions.scaleTo(1.1f, 1.1f, 0.08f), Actions.moveBy(7f, 0f, 0.08f)),
                    Actions.parallel(Actions.scaleTo(1f, 1f, 0.12f), Actions.moveBy(-7f, 0f, 0.12f))));
        }
    }

    public final void playHitFeedback(int damage, boolean critical) {
        // A light hit is a non-critical one under 30 damage; critical or heavier hits use the
        // heavy cue, with criticals at 0.88.
        game.audio.playCueAdjusted(!critical && damage < 30 ? AudioCues.AudioCue.HIT_LIGHT : AudioCues.AudioCue.HIT_HEAVY,
                game.playerData.soundEnabled, critical ? 0.88f : 1f, 0f);
        if (game.playerData.vibrationEnabled) {
            game.worldService.platform().pulse(critical ? 55 : 28, critical ? 0.9f : 0.45f);
        }
    }

    public final void showTimingGrade(TimingIndicator.TimingGrade g) {
        // Tap and time-out can both reach here; only the first call grades.
        if (timingShown) return;
        timingShown = true;
        // The grade's scale both labels the result as a percent (0.8 shows 80) and is handed to
        // the bind turn.
        float scale = TimingIndicator.gradeScale(g);
        String gradeLine = Strings.format(AlphanumericFieldFilter.appendString("battle.timing.", g.name().toLowerCase(java.util.Locale.ROOT)),
                Math.round(100f * scale));
        Color c = TimingIndicator.gradeColor(g);
        // When the panel labels exist they show the grade in place; otherwise the grade appears as
        // a centre popup.
        if (timingWordLabel != null) {
            timingWordLabel.setStyle(skin.get("bb-display", Label.LabelStyle.class));
            timingWordLabel.setText(Strings.get("battle.timing.word." + g.name().toLowerCase(java.util.Locale.ROOT)));
            timingWordLabel.setColor(c);
            timingWordLabel.setFontScale(1.6f);
            if (timingValueLabel != null) {
                timingValueLabel.setText(gradeLine);
                timingValueLabel.setColor(c);
                timingValueLabel.setFontScale(0.92f);
            }
            // Repacks to fit the new text, keeps the width, and sets y from timingY so the top
            // edge stays put and the box grows downward.
            if (timingBox != null) {
                float width = timingBox.getWidth();
                timingBox.invalidateHierarchy();
                timingBox.pack();
                timingBox.setWidth(width);
                timingBox.setY(timingY - timingBox.getHeight());
            }
            if (!isReduceMotion()) {
                timingWordLabel.getColor().a = 0f;
                timingWordLabel.addAction(Actions.fadeIn(0.12f));
            }
        } else {
            showCenterPopup(gradeLine, c, 1.1f);
        }
        if (game.playerData.vibrationEnabled) {
            game.worldService.platform().pulse(g == TimingIndicator.TimingGrade.PERFECT ? 40 : 18, 0.6f);
        }
        // The bind turn runs after a short pause so the grade can be read; the scale carries the
        // timing quality into it.
        stage.addAction(Actions.sequence(Actions.delay(isReduceMotion() ? 0.35f : 0.7f), Actions.run(new BindTurnAction(this, scale))));
    }
    /** Live grade readout kept while the tap window is open. */
    public Label timingWordLabel;
    /**
     * The hint line under the indicator, replaced by the grade percent once graded.
     */
    public Label timingValueLabel;

    /**
     * Opens the bind timing panel over the field: a marker runs along the TimingIndicator and a tap
     * anywhere grades it (TimingTouchListener); a time-out is graded in update(). The grade runs the
     * bind turn through showTimingGrade and BindTurnAction, which also removes the panel.
     */
    public final void showBindTiming() {
        // Only one panel at a time, and only on the player's turn with the bind window open.
        if (pendingPanel != null || !isPlayerTurn() || !engine.isBindWindow()) return;
        // The bind is the turn from here on, so every button stays off until it resolves, and
        // this attempt's grade is shown even after an earlier one.
        resultShown = true;
        timingShown = false;
        refreshButtons();

        Table catcher = new Table(skin);
        catcher.setFillParent(true);
        catcher.setTouchable(Touchable.enabled);
        // The catcher fills the screen and takes any tap, so a tap anywhere grades the timing.
        catcher.addListener(new TimingTouchListener(this));

        timingBox = UiStyles.cardTable(skin);
        timingBox.pad(10f, 14f, 12f, 14f);
        timingBox.setTouchable(Touchable.enabled);
        timingWordLabel = new Label(Strings.upper(Strings.get("battle.timing.title")), skin, "bb-strong");
        timingWordLabel.setFontScale(0.9f);
        timingWordLabel.setAlignment(Align.center);
        timingBox.add(timingWordLabel).growX().center().row();
        timingIndicator = new TimingIndicator(skin, isReduceMotion());
        timingBox.add(timingIndicator).width(300f).height(34f).padTop(8f).row();
        timingValueLabel = new Label(Strings.format("battle.timing.hint", Math.round(12f)), skin, "bb-body");
        timingValueLabel.setFontScale(0.8f);
        timingValueLabel.setWrap(true);
        timingValueLabel.setAlignment(Align.center);
        timingBox.add(timingValueLabel).width(300f).center().padTop(6f).row();
        timingBox.pack();
        // The width is set after pack so the box matches the overlay width of 334.
        timingBox.setWidth(334f);
        // Centred on the field panel. timingY is the box's top edge, which showTimingGrade keeps.
        float centerY = fieldPanel.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(0f, fieldPanel.getHeight() * 0.5f)).y;
        // The top edge sits half the box height above the field's centre, which centres the box on
        // the field.
        timingY = centerY + timingBox.getHeight() * 0.5f;
        timingBox.setPosition((stage.getWidth() - timingBox.getWidth()) * 0.5f, timingY - timingBox.getHeight());
        catcher.addActor(timingBox);
        pendingPanel = catcher;
        stage.addActor(catcher);
        logLabel.setText(Strings.get("battle.timing.prompt"));
    }

    public final void showFleeDialog() {
        Table modal = UiStyles.cardTable(skin);
        Label title = UiStyles.displayLabel(skin, Strings.get("battle.ui.flee_title"));
        title.setFontScale(1f);
        title.setAlignment(Align.center);
        modal.add(title).growX().center().row();
        // The text receives 10, matching the 600000 ms lockout set on confirm, which is 10
        // minutes.
        Label text = new Label(Strings.format("battle.ui.flee_text", Long.valueOf(10L)), skin, "bb-body");
        text.setFontScale(0.86f);
        text.setWrap(true);
        text.setAlignment(Align.center);
        modal.add(text).width(296f).center().padTop(8f).row();
        TextButton stay = UiStyles.primaryButton(skin, Strings.get("battle.ui.flee_stay"));
        stay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                RiftBattleScreen.this.closeOverlay();
            }
        });
        TextButton flee = UiStyles.ghostButton(skin, Strings.get("battle.ui.flee_confirm"));
        flee.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                RiftBattleScreen screen = RiftBattleScreen.this;
                // A second confirm after the battle has ended does nothing. Fleeing pays nothing,
                // locks the rift so build refuses it for 10 minutes, saves, and returns to the
                // hunt.
                if (screen.battleOver) {
                    return;
                }
                screen.battleOver = true;
                screen.closeOverlay();
                BeastsGame game = screen.game;
                game.playerData.lockRift(screen.rift.id(), 600000L);
                game.playerData.save();
                game.showLevelSelect();
            }
        });
        UiStyles.fitButtonLabel(stay, 300f);
        UiStyles.fitButtonLabel(flee, 300f);
        modal.add(stay).growX().height(52f).padTop(14f).row();
        modal.add(flee).growX().height(48f).padTop(8f).row();
        // Tapping the backdrop dismisses this dialog the same way Stay does.
        showOverlay(modal, true);
    }

    public final void escapeBattle() {
        if (battleOver) return;
        battleOver = true;
        closeOverlay();
        // An escape counts as a defeat of the wild beast and pays half the bytes and XP, at least
        // 1 each, with no item and quality tier 1; for example 45 bytes rounds to 23.
        game.playerData.recordBeastDefeat(wildBeast.id);
        ResultScreen.RewardResult reward = buildReward(Math.max(1, Math.round(rift.rewardBytes() * 0.5f)),
                Math.max(1, Math.round(rift.rewardXp() * 0.5f)), null, 0, 1);
        reward.outcome = ResultScreen.BattleOutcomeKind.ESCAPED;
        applyRewards(reward);
        game.playerData.save();
        // battleOver is now set, so this disables every button.
        refreshButtons();
        logLabel.setText(Strings.get("battle.msg.escaped"));
        game.audio.playCueAdjusted(AudioCues.AudioCue.KO, game.playerData.soundEnabled, 0.8f, 0f);
        finishWithLog(reward, Strings.format("battle.ui.log_escaped", wildBeast.displayName), false);
    }

    public final void showRiftEffect(FxActor.FxKind kind, float time) {
        com.badlogic.gdx.math.Vector2 origin = wildPortrait.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(
                wildPortrait.getWidth() * 0.5f, wildPortrait.getHeight() * 0.5f));
        FxActor fx = new FxActor(UiStyles.typeColor(rift.definition.type), kind, isReduceMotion());
        fx.setTouchable(Touchable.disabled);
        fx.setPosition(origin.x - fx.getWidth() * 0.5f, origin.y - fx.getHeight() * 0.5f);
        stage.addActor(fx);
        // The effect fades during its last 0.16 s, after a wait of at least 0.08 s.
        fx.addAction(Actions.sequence(Actions.delay(Math.max(0.08f, time - 0.16f)), Actions.fadeOut(0.16f), Actions.removeActor()));
    }

    public final void showMoveEffect(MoveDefinition move, Actor target) {
        if (move == null || target == null) return;
        com.badlogic.gdx.math.Vector2 center = target.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(
                target.getWidth() * 0.5f, target.getHeight() * 0.52f));
        Actor effect = new MoveEffectActor(move.visualEffect, true);
        effect.setTouchable(Touchable.disabled);
        effect.setPosition(center.x - effect.getWidth() * 0.5f, center.y - effect.getHeight() * 0.5f);
        stage.addActor(effect);
        float time = isReduceMotion() ? 0.18f : 0.52f;
        // Fades over the final 0.12 s of its 0.52 s (0.18 s with reduced motion) and then removes
        // itself.
        effect.addAction(Actions.sequence(Actions.delay(Math.max(0.06f, time - 0.12f)), Actions.fadeOut(0.12f), Actions.removeActor()));
    }

    /** Animated attack arcs: the move launches traveling particles from attacker to defender. */
    public final void showAttackArc(MoveDefinition move, Actor from, Actor to, float time, float scale) {
        if (move == null) return;
        com.badlogic.gdx.math.Vector2 start = from.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(
                from.getWidth() * 0.6f, from.getHeight() * 0.55f));
        com.badlogic.gdx.math.Vector2 end = to.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(
                to.getWidth() * 0.45f, to.getHeight() * 0.5f));
        Actor arc = new MoveEffectActor(move.visualEffect, false);
        arc.setTouchable(Touchable.disabled);
        arc.setPosition(start.x, start.y);
        stage.addActor(arc);
        // Travels to the target while scaling over the given time, then fades over 0.12 s and
        // removes itself.
        arc.addAction(Actions.sequence(
                Actions.parallel(Actions.moveTo(end.x, end.y, time), Actions.scaleTo(scale, scale, time)),
                Actions.fadeOut(0.12f),
                Actions.removeActor()));
    }

    public final ResultScreen.RewardResult buildReward(int bytes, int xp, String item, int itemCount, int qualityTier) {
        ResultScreen.RewardResult reward = new ResultScreen.RewardResult();
        reward.rewardBytes = bytes;
        reward.rewardXp = xp;
        reward.displayXp = xp;
        reward.rewardItem = item;
        reward.rewardItemCount = itemCount;
        // bondBonus holds the held-item bonus plus the tier, which is the total the result screen
        // shows. applyRewards takes the held part back out before paying.
        reward.bondBonus = game.playerData.heldBondBonus(playerBeast.id) + qualityTier;
        reward.beastId = playerBeast.id;
        reward.beastName = playerBeast.displayName;
        return reward;
    }

    public final void winBattle() {
        if (battleOver) return;
        battleOver = true;
        closeOverlay();
        // A win is either a bind or a knockout, as reported by the engine.
        boolean bound = engine.wonByBind();
        game.playerData.riftBattlesWon++;
        int capturedLevel = BattleRules.captureLevel(game.playerData.hunterRank(), wildBeast.baseStage, rift.isMajorRift());
        boolean newlyBound;

        if (bound) {
            // The bind returns whether this beast joined the collection for the first time; the
            // capture level comes from hunter rank, base stage and major-rift status.
            newlyBound = game.playerData.bindWildBeast(wildBeast.id, capturedLevel);
        } else {
            game.playerData.recordBeastDefeat(wildBeast.id);
            newlyBound = false;
        }

        // A bind pays the full bytes and XP plus the rift item at tier 2. A knockout pays 65% of
        // the bytes and 75% of the XP, at least 1 each, at tier 1; for example 40 bytes gives 26
        // and 30 XP gives 23.
        ResultScreen.RewardResult reward = bound
                ? buildReward(rift.rewardBytes(), rift.rewardXp(), rift.definition.rewardItem, rift.rewardItemCount(), 2)
                : buildReward(Math.max(1, Math.round(rift.rewardBytes() * 0.65f)), Math.max(1, Math.round(rift.rewardXp() * 0.75f)), null, 0, 1);
        reward.outcome = bound ? ResultScreen.BattleOutcomeKind.BOUND : ResultScreen.BattleOutcomeKind.DEFEATED;
        reward.beastBound = newlyBound;
        // Read after bindWildBeast, so it is the bound beast's level as stored now.
        reward.boundLevel = bound ? game.playerData.beastLevel(wildBeast.id) : 0;
        applyRewards(reward);
        // The first successful bind during onboarding stage 2 moves onboarding on to stage 3.
        if (bound && game.playerData.onboardingStage == 2) {
            game.playerData.onboardingStage = 3;
        }
        // Saved once after rewards and counters have all changed.
        game.playerData.save();
        refreshButtons();

        WorldService world = game.worldService;
        if (bound) {
            logLabel.setText(Strings.get("battle.msg.bind_success"));
            game.audio.playCueAdjusted(AudioCues.AudioCue.RIFT_LOCK, game.playerData.soundEnabled, 0.88f, 0f);
            if (game.playerData.vibrationEnabled) world.platform().pulse(34, 0.5f);
            showRiftEffect(FxActor.FxKind.LOCK, isReduceMotion() ? 0.52f : 1.05f);
        } else {
            logLabel.setText(Strings.get("battle.msg.won"));
            game.audio.playCue(AudioCues.AudioCue.KO, game.playerData.soundEnabled);
            if (game.playerData.vibrationEnabled) world.platform().pulse(42, 0.7f);
        }

        String result = bound
                ? Strings.format("battle.ui.log_bound", wildBeast.displayName)
                : Strings.format("battle.ui.log_defeated", wildBeast.displayName);
        finishWithLog(reward, result, bound);
    }

    public final void finishWithLog(ResultScreen.RewardResult reward, String line, boolean bound) {
        float delay = isReduceMotion() ? 0.18f : 0.46f;
        float vanish = isReduceMotion() ? 0.18f : 0.42f;
        // The wild portrait shrinks to 0.16, fades and sinks 22 px after the delay.
        wildPortrait.addAction(Actions.sequence(Actions.delay(delay), Actions.parallel(
                Actions.scaleTo(0.16f, 0.16f, vanish), Actions.fadeOut(vanish), Actions.moveBy(0f, -22f, vanish))));
        // The reveal task runs as the portrait starts to vanish, and game action task 12 runs once
        // it has gone plus a short pad, carrying the reward.
        stage.addAction(Actions.sequence(
                Actions.delay(delay),
                Actions.run(new RevealTask(this, line, bound, 1)),
                Actions.delay(vanish + (isReduceMotion() ? 0.08f : 0.25f)),
                Actions.run(new GameActionTask(this, reward, 12))));
    }

    public final void applyRewards(ResultScreen.RewardResult r) {
        // Level, rank and evolution state are captured before paying so the changes can be
        // compared afterwards.
        int beforeLevel = game.playerData.beastLevel(playerBeast.id);
        int beforeRank = game.playerData.hunterRank();
        boolean evolutionReadyBefore = EvolutionQuest.ready(playerBeast, game.playerData);
        // completeRift receives only the outcome's tier as bond gain (bondBonus minus the held
        // bonus, not below 0); for example a held bonus of 2 and tier 2 give 4 shown and 2 paid.
        // Its result decides whether the result screen lists rewards or the no-reward line.
        r.riftCompleted = game.playerData.completeRift(rift.id(), rift.definition.id,
                r.rewardBytes, r.rewardXp, r.rewardItem, r.rewardItemCount,
                Math.max(0, r.bondBonus - game.playerData.heldBondBonus(playerBeast.id)));
        r.levelBefore = beforeLevel;
        r.levelAfter = game.playerData.beastLevel(playerBeast.id);
        r.rankBefore = beforeRank;
        r.rankAfter = game.playerData.hunterRank();
        // True only when this payment made the evolution ready; an evolution that was already
        // ready stays false.
        r.evolutionReady = !evolutionReadyBefore && EvolutionQuest.ready(playerBeast, game.playerData);
        // The expedition lead is cleared only when this rift actually paid and is an expedition
        // trace.
        if (r.riftCompleted && rift.isExpeditionTrace()) game.playerData.clearExpeditionLead();
    }

}
