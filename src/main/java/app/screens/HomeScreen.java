/*
 * Shows the player's current companion with its needs, a care mode bar and reactions, a primary
 * card whose text and action follow a computed Section, the active team, and cards leading to the
 * other screens. build returns early and switches to another screen when there is no current
 * beast; otherwise it sets state from computeState and assembles the widgets, then refreshPet
 * fills the needs and status text. Care actions go through performCare, which writes to playerData
 * and updates the portrait, bubble and message. A timed message suppresses the status line until
 * update counts messageTime down to zero. showMenu opens a single popup tracked in pendingAction,
 * which goBack closes before leaving the screen.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.manager.EvolutionManager;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.ActionClickListener;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.CardWidgets;
import at.solmerel.bytebeasts.ui.DialogClickListener;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.world.WorldPlatform;
import at.solmerel.bytebeasts.world.WorldService;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.Locale;

/**
 * The companion's home: the companion to pet, play with, rest or feed, the primary next step, the
 * team, and the way to every other part of the game.
 */
public final class HomeScreen extends BaseScreen {

    /**
     * What the primary button leads to; ui.ActionClickListener op 3 routes on its ordinal, so the
     * order must stay: help for WELCOME, LOCATION and COACH, multiplayer for VERSUS, the tracked
     * rift for RIFT, the companion's info for COMPANION and EVOLUTION.
     */
    public enum Section { WELCOME, COMPANION, VERSUS, RIFT, LOCATION, COACH, EVOLUTION }

    /** The companion's most pressing need, from its needs readouts. */
    public enum Status { CONTENT, HUNGRY, TIRED, BORED }

    /** What a touch on the companion does (PetTouchListener). */
    public enum Mode { PET, PLAY, REST, FEED }

    /**
     * Set by build from computeState before primaryCard reads it for its hint, button text and
     * routing.
     */
    public Section state = Section.COMPANION;
    /**
     * Reset to PET on every build, so a rebuilt screen never starts in another mode.
     */
    public Mode mode = Mode.PET;
    /** The open popup (the quick menu); null when none is open. */
    public Table pendingAction;

    /**
     * Created in companionCard and disposed in onDispose.
     */
    public BeastPortrait portrait;
    /** The mode buttons under the companion; PetTouchListener leaves touches on them alone. */
    public Actor petArea;
    /**
     * The "Zz" label; shown and faded in a loop only while mode is REST.
     */
    public Actor sleepOverlay;
    /**
     * Starts fully transparent; showBubble fades it in and out.
     */
    public Label bubbleLabel;
    public Label messageLabel;
    public Label needsLabel;
    /**
     * Seconds left for the current message; while above zero, refreshPet does not overwrite
     * messageLabel with the status line.
     */
    public float messageTime;

    // touch state of the current petting gesture (PetTouchListener)
    public float lastTouchX;
    public float lastTouchY;
    public float dragDistance;
    public boolean petTriggered;

    public HomeScreen(BeastsGame game) {
        super(game);
    }

    @Override
    public void build() {
        Beast beast = game.playerData.currentBeast;
        // Without a companion the incubator is the start screen.
        if (beast == null) {
            game.runOnceOnMainThread(new ScreenActionRunnable(game, 5));
            // Returning here leaves the stage empty, so every field below stays null for this
            // screen.
            return;
        }
        // Dropped because the popup belonged to the previous build of the stage.
        pendingAction = null;
        mode = Mode.PET;
        state = computeState(beast);

        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(10f);
        stage.addActor(root);

        // Header: title, bytes, and the quick menu.
        Table header = new Table(skin);
        Table titles = new Table(skin);
        titles.add(UiStyles.titleLabel(skin, Strings.get("meta.home.eyebrow"))).left().row();
        Label title = UiStyles.displayLabel(skin, Strings.get("meta.home.title"));
        title.setFontScale(1.04f);
        titles.add(title).left().padTop(2f);
        header.add(titles).growX().left();
        // The balance is read once here; it changes on screen only when the screen is built again.
        Label bytes = new Label(Strings.format("meta.home.bytes", game.playerData.bytes), skin, "bb-accent-text");
        bytes.setFontScale(0.80f);
        header.add(bytes).right().padRight(8f);
        TextButton menu = UiStyles.ghostButton(skin, Strings.get("meta.home.menu"));
        menu.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(menu, 84f);
        menu.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                showMenu();
            }
        });
        header.add(menu).width(84f).height(42f).right();
        root.add(header).growX().row();

        root.add(companionCard(beast)).growX().padTop(8f).row();

        Table content = new Table(skin);
        content.top();
        content.add(primaryCard()).growX().padTop(4f).row();

        // The team, each member opening its own info.
        CardWidgets.addCaption(content, skin, Strings.get("meta.home.team"));
        Table team = new Table(skin);
        team.defaults().growX().uniformX().height(42f);
        int members = 0;
        // Ids without a loaded beast are skipped and not counted, so a team of unknown ids still
        // shows the empty note.
        for (String id : game.playerData.activeTeam) {
            Beast member = ResourceLoader.beasts.get(id);
            if (member == null) continue;
            TextButton button = UiStyles.secondaryButton(skin, member.displayName);
            button.getLabel().setFontScale(0.76f);
            UiStyles.fitButtonLabel(button, 110f);
            button.addListener(new BeastSelectListener(this, member));
            team.add(button).pad(0f, 2f, 0f, 2f);
            members++;
        }
        if (members == 0) {
            Label empty = UiStyles.mutedLabel(skin, Strings.get("meta.home.team_empty"));
            empty.setFontScale(0.76f);
            empty.setWrap(true);
            team.add(empty).left();
        }
        content.add(team).growX().row();

        CardWidgets.addCaption(content, skin, Strings.get("meta.home.places"));
        addCard(content, "care", "food", 0, () -> game.setScreen(new CareScreen(game)));
        addCard(content, "hunt", "signals", 0, new ScreenActionRunnable(game, 10));
        // Only the missions card carries a badge, the number of missions ready to claim; the
        // others pass 0.
        addCard(content, "missions", "trophy", game.playerData.claimableMissionCount(), new ScreenActionRunnable(game, 2));
        addCard(content, "expedition", "rift_network", 0, new ScreenActionRunnable(game, 1));
        addCard(content, "roster", "group", 0, new ScreenActionRunnable(game, 0));
        addCard(content, "inventory", "archive", 0, new ScreenActionRunnable(game, 8));
        addCard(content, "settings", "setting", 0, new ScreenActionRunnable(game, 6));

        root.add(UiStyles.wrapScrollPane(content, skin)).grow().padTop(6f).row();
        // Called last, once needsLabel and messageLabel exist, to fill the needs and status text.
        refreshPet(beast);
    }

    /** The companion card: portrait, reactions, needs, and the mode buttons. */
    public Table companionCard(Beast beast) {
        Table card = UiStyles.cardTable(skin);
        card.pad(10f);
        // The card itself must take touches for the PetTouchListener added at the end of this
        // method.
        card.setTouchable(Touchable.enabled);

        Table nameRow = new Table(skin);
        Label name = new Label(beast.displayName, skin, "bb-body");
        name.setFontScale(1.08f);
        name.setEllipsis(true);
        nameRow.add(name).growX().left().minWidth(0f);
        TextButton info = UiStyles.ghostButton(skin, Strings.get("meta.home.info"));
        info.getLabel().setFontScale(0.74f);
        UiStyles.fitButtonLabel(info, 90f);
        info.addListener(new BeastClickListener(this, beast));
        nameRow.add(info).width(90f).height(38f).right();
        card.add(nameRow).growX().row();

        Stack stack = new Stack();
        portrait = new BeastPortrait(AlphanumericFieldFilter.concatStrings("beasts/", beast.image), 0.2f);
        // Touches on the companion pet it (PetTouchListener on the card) instead of dragging it.
        portrait.interactive = false;
        stack.add(portrait);
        Label sleep = new Label("Zz", skin, "bb-accent-text");
        sleep.setAlignment(Align.topRight);
        // Touches pass through the overlay labels to the card below.
        sleep.setTouchable(Touchable.disabled);
        sleep.setVisible(false);
        sleepOverlay = sleep;
        stack.add(sleep);
        bubbleLabel = new Label("", skin, "bb-accent-text");
        bubbleLabel.setAlignment(Align.top);
        bubbleLabel.setTouchable(Touchable.disabled);
        // Transparent until showBubble fades it in.
        bubbleLabel.getColor().a = 0f;
        stack.add(bubbleLabel);
        card.add(stack).size(150f, 140f).padTop(2f).row();

        messageLabel = UiStyles.mutedLabel(skin, "");
        messageLabel.setWrap(true);
        messageLabel.setAlignment(Align.center);
        messageLabel.setFontScale(0.76f);
        card.add(messageLabel).growX().padTop(2f).row();
        needsLabel = new Label("", skin, "bb-body");
        needsLabel.setAlignment(Align.center);
        needsLabel.setFontScale(0.72f);
        card.add(needsLabel).growX().padTop(3f).row();

        // The evolution shortcut opens the info scrolled to its evolution section.
        if (EvolutionManager.canEvolve(game, beast)) {
            TextButton evolve = UiStyles.primaryButton(skin, Strings.get("meta.home.evolve_ready"));
            evolve.getLabel().setFontScale(0.80f);
            UiStyles.fitButtonLabel(evolve, 330f);
            evolve.addListener(new BeastActionListener(this, beast));
            card.add(evolve).growX().height(42f).padTop(6f).row();
        }

        Table modes = new Table(skin);
        modes.defaults().growX().uniformX().height(42f);
        // One button per Mode in enum order; the label key comes from the enum name, e.g. "care."
        // with FEED, and each listener captures its own mode value.
        for (Mode each : Mode.values()) {
            TextButton button = UiStyles.secondaryButton(skin, KeyBuilder.label("care.", each.name()));
            button.getLabel().setFontScale(0.74f);
            UiStyles.fitButtonLabel(button, 80f);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    selectMode(beast, each);
                }
            });
            modes.add(button).pad(0f, 2f, 0f, 2f);
        }
        // The whole mode row is recorded, so PetTouchListener can tell touches on the buttons from
        // touches on the companion.
        petArea = modes;
        card.add(modes).growX().padTop(8f).row();
        card.addListener(new PetTouchListener(this, beast));
        return card;
    }

    /** The primary next step: its text and button follow {@link #state}. */
    public Table primaryCard() {
        Table card = UiStyles.softCard(skin);
        card.pad(10f);
        // The section name gives both keys, e.g. RIFT yields "meta.home.hint.rift" and
        // "meta.home.primary.rift".
        String key = state.name().toLowerCase(Locale.ROOT);
        Label hint = UiStyles.mutedLabel(skin, Strings.get("meta.home.hint." + key));
        hint.setWrap(true);
        hint.setFontScale(0.76f);
        card.add(hint).growX().left().row();
        TextButton primary = UiStyles.primaryButton(skin, Strings.get("meta.home.primary." + key));
        primary.getLabel().setFontScale(0.86f);
        UiStyles.fitButtonLabel(primary, 330f);
        primary.addListener(new ActionClickListener(3, this));
        card.add(primary).growX().height(50f).padTop(8f).row();
        return card;
    }

    public void addCard(Table content, String id, String icon, int badge, Runnable onTap) {
        // The card key also names its subtitle, e.g. "care" reads "meta.home.card.care" and
        // "meta.home.card.care.sub".
        Table card = CardWidgets.makeCard(Strings.get("meta.home.card." + id),
                Strings.get("meta.home.card." + id + ".sub"), icon, badge, skin, game, onTap);
        content.add(card).growX().padBottom(6f).row();
    }

    /**
     * First steps, a coach mark, a tracked rift, an evolution, a hunt without location, a full
     * team for versus, else the companion.
     */
    public Section computeState(Beast beast) {
        PlayerData data = game.playerData;
        // The checks run in priority order and the first match wins, e.g. onboardingStage 1 gives
        // WELCOME even when a rift is tracked.
        if (data.onboardingStage < 2) return Section.WELCOME;
        if (data.activeCoachMark() != 0) return Section.COACH;
        if (data.trackedRift() != null) return Section.RIFT;
        if (EvolutionManager.canEvolve(game, beast)) return Section.EVOLUTION;
        WorldService.HomeReason reason = game.worldService.homeReason();
        // Only these two hunt reasons lead to LOCATION; any other reason falls through.
        if (reason == WorldService.HomeReason.PERMISSION_BLOCKED || reason == WorldService.HomeReason.SERVICES_OFF) {
            return Section.LOCATION;
        }
        // VERSUS needs at least 3 team ids; members are counted whether or not they are loaded.
        if (data.activeTeam.size() >= 3) return Section.VERSUS;
        return Section.COMPANION;
    }

    /** The need below 35 that comes first of fullness, energy and mood, else CONTENT. */
    public Status statusOf(Beast beast) {
        PlayerData data = game.playerData;
        // The comparisons are strict, so 35 counts as fine; with fullness 20 and energy 10 the
        // result is HUNGRY because fullness is checked first.
        if (data.companionHunger(beast.id) < 35) return Status.HUNGRY;
        if (data.companionStamina(beast.id) < 35) return Status.TIRED;
        if (data.companionFun(beast.id) < 35) return Status.BORED;
        return Status.CONTENT;
    }

    /** Switches the touch mode; REST puts the companion to sleep and FEED feeds it right away. */
    public void selectMode(Beast beast, Mode next) {
        // Leaving REST hides and stops the sleep overlay before the new mode applies; choosing
        // REST again skips this.
        if (mode == Mode.REST && next != Mode.REST) {
            if (sleepOverlay != null) sleepOverlay.setVisible(false);
            clearSleep();
        }
        switch (next) {
            case REST:
                // REST is entered only when the care action succeeds; on failure mode keeps its
                // previous value.
                if (performCare(beast, PlayerData.CareAction.REST)) {
                    mode = Mode.REST;
                    if (sleepOverlay != null) {
                        sleepOverlay.setVisible(true);
                        // The overlay fades out and in every 0.8 s until clearSleep removes the
                        // action.
                        sleepOverlay.addAction(Actions.forever(Actions.sequence(Actions.fadeOut(0.8f), Actions.fadeIn(0.8f))));
                    }
                    if (portrait != null) portrait.setAnimated(true);
                }
                break;
            case FEED:
                // FEED becomes the mode whether or not feeding succeeds.
                mode = Mode.FEED;
                performCare(beast, PlayerData.CareAction.FEED);
                break;
            case PLAY:
                mode = Mode.PLAY;
                showMessage(Strings.format("meta.home.play_hint", beast.displayName), 1.8f);
                break;
            default:
                mode = Mode.PET;
                showMessage(Strings.format("meta.home.pet_hint", beast.displayName), 1.8f);
                break;
        }
    }

    /**
     * Applies a care action to the beast and shows its result: the message, the mood and reaction
     * on success. Returns whether the action succeeded.
     */
    public boolean performCare(Beast beast, PlayerData.CareAction action) {
        PlayerData.CareResult result = game.playerData.care(beast, action, null);
        // The result message shows for 2.4 s on failure as well as success.
        showMessage(result.message(), 2.4f);
        if (result.success) {
            if (portrait != null) portrait.setMood(CareScreen.careMood(action));
            // The pulse is sent only when vibration is enabled in the player's settings.
            if (game.playerData.vibrationEnabled) game.worldService.platform().pulse(28, 0.4f);
            showBubble(result.reaction());
        }
        // The needs text updates at once; the status line stays hidden because showMessage has
        // just set messageTime.
        refreshPet(beast);
        return result.success;
    }

    /** A short reaction above the companion that fades in and out again. */
    public void showBubble(String text) {
        if (bubbleLabel == null) return;
        // Old actions are removed so a new reaction restarts the fade; one bubble lasts 0.12 + 0.8
        // + 0.3 = 1.22 s.
        bubbleLabel.clearActions();
        bubbleLabel.setText(text);
        bubbleLabel.getColor().a = 0f;
        bubbleLabel.addAction(Actions.sequence(Actions.fadeIn(0.12f), Actions.delay(0.8f), Actions.fadeOut(0.3f)));
    }

    /** Shows a message under the companion for some seconds, then its status again. */
    public void showMessage(String text, float seconds) {
        if (messageLabel == null) return;
        messageLabel.setText(text);
        // update counts this down and restores the status line when it reaches zero.
        messageTime = seconds;
    }

    /** Stops the sleeping animation of the overlay. */
    public void clearSleep() {
        if (sleepOverlay == null) return;
        sleepOverlay.clearActions();
        // The fade loop may have stopped mid-fade, so alpha is set back to fully visible.
        sleepOverlay.getColor().a = 1f;
    }

    /** Updates the needs readout and, unless a message is showing, the status line. */
    public void refreshPet(Beast beast) {
        // Returns before build has created the labels, or when there is no beast.
        if (needsLabel == null || beast == null) return;
        PlayerData data = game.playerData;
        // The readout order is fullness, fun, then energy, unlike the check order in statusOf.
        needsLabel.setText(Strings.format("meta.home.needs", data.companionHunger(beast.id),
                data.companionFun(beast.id), data.companionStamina(beast.id)));
        // A message still on screen takes priority over the status line.
        if (messageTime > 0f) return;
        String status;
        switch (statusOf(beast)) {
            case HUNGRY:
                status = Strings.format("meta.home.status.hungry", beast.displayName);
                break;
            case TIRED:
                status = Strings.format("meta.home.status.tired", beast.displayName);
                break;
            case BORED:
                status = Strings.format("meta.home.status.bored", beast.displayName);
                break;
            case CONTENT:
            default:
                status = Strings.format("meta.home.status.content", beast.displayName);
                break;
        }
        messageLabel.setText(status);
    }

    @Override
    public void update(float delta) {
        // Nothing to do while no message is timed.
        if (messageTime <= 0f) return;
        messageTime -= delta;
        // Clamped to zero so later frames return early; e.g. a 2.4 s message at 60 frames per
        // second ends after about 144 frames and then the status line returns.
        if (messageTime <= 0f) {
            messageTime = 0f;
            refreshPet(game.playerData.currentBeast);
        }
    }

    /** The quick menu: help, the beasts, multiplayer; a tap outside closes it. */
    public void showMenu() {
        // A second tap while the menu is open does nothing, so only one popup exists.
        if (pendingAction != null) return;
        Table dim = new Table(skin);
        dim.setFillParent(true);
        dim.setBackground("bb-dim");
        dim.setTouchable(Touchable.enabled);
        // A tap on the dim area and the close button both run kind 0.
        dim.addListener(new DialogClickListener(dim, new GameActionTask(dim, new ScreenDeferredAction(this, 0), 1)));
        Table card = UiStyles.cardTable(skin);
        card.setTouchable(Touchable.enabled);
        Label title = new Label(Strings.get("meta.home.menu.title"), skin, "bb-strong");
        title.setFontScale(0.9f);
        card.add(title).growX().left().row();
        String[] keys = {"meta.home.menu.help", "meta.home.menu.beasts", "meta.home.menu.versus"};
        // kind runs 1 to 3 and picks keys[kind - 1], so 1 is help, 2 the beasts and 3 versus; the
        // same number goes to ScreenDeferredAction.
        for (int kind = 1; kind <= 3; kind++) {
            TextButton button = UiStyles.secondaryButton(skin, Strings.get(keys[kind - 1]));
            button.getLabel().setFontScale(0.84f);
            UiStyles.fitButtonLabel(button, 280f);
            button.addListener(new ActionClickListener(0, new GameActionTask(dim, new ScreenDeferredAction(this, kind), 1)));
            card.add(button).growX().height(48f).padTop(6f).row();
        }
        TextButton close = UiStyles.ghostButton(skin, Strings.get("common.close"));
        close.addListener(new ActionClickListener(0, new GameActionTask(dim, new ScreenDeferredAction(this, 0), 1)));
        card.add(close).growX().height(46f).padTop(10f).row();
        dim.add(card).width(310f).center();
        // Recorded so showMenu refuses another popup and goBack removes this one first.
        pendingAction = dim;
        stage.addActor(dim);
    }

    /** The owned team member, companion first, whose evolution is ready; null when there is none. */
    public Beast getSelection() {
        Beast companion = game.playerData.currentBeast;
        // The companion is checked before the team, even when it is also a team member.
        if (companion != null && EvolutionManager.canEvolve(game, companion)) return companion;
        for (String id : game.playerData.activeTeam) {
            Beast member = ResourceLoader.beasts.get(id);
            // Team members count only when loaded and owned.
            if (member != null && game.playerData.ownedBeasts.contains(id) && EvolutionManager.canEvolve(game, member)) {
                return member;
            }
        }
        return null;
    }

    public void openSelection() {
        // getSelection may return null here, and it is passed on to the task as it is.
        game.runOnceOnMainThread(new GameActionTask(this, getSelection(), 8));
    }

    public void openBeast(Beast beast) {
        game.setScreen(new BeastInfoScreen(game, beast));
    }

    /**
     * Scans the tracked rift again: through the camera where the platform has one (the callbacks
     * come back as EncounterRunnable 3 and 4), else the built-in scan. Without a tracked rift, the
     * hunt opens.
     */
    public void resumeCurrent() {
        // The tracked rift comes from the player data; without one, the hunt screen opens instead.
        RiftEncounter encounter = game.playerData.trackedRift();
        if (encounter == null) {
            game.runOnceOnMainThread(new ScreenActionRunnable(game, 10));
            return;
        }
        WorldPlatform platform = game.worldService.platform();
        // Repeated taps while a scan is already running are ignored.
        if (platform.isRiftScanInFlight()) return;
        if (platform.supportsRiftCamera()) {
            // A hidden identity or missing definition sends "UNKNOWN" as the type to the camera
            // scan.
            String type = encounter.hiddenIdentity || encounter.definition == null ? "UNKNOWN" : encounter.definition.type;
            // A true return means the camera scan started and its callbacks will follow; false
            // falls through to the permission check.
            if (platform.startRiftCameraScan(type, encounter.displayRegion(), encounter.seed, encounter.stability,
                    encounter.drifting, new EncounterRunnable(this, encounter, 3), new EncounterRunnable(this, encounter, 4))) {
                return;
            }
            // Without camera permission the built-in scan says why.
            if (!platform.hasCameraPermission()) {
                new EncounterRunnable(this, encounter, 5).run();
                return;
            }
        }
        // The built-in scan runs when there is no camera support, or when the camera scan did not
        // start although permission is granted.
        new EncounterRunnable(this, encounter, 0).run();
    }

    @Override
    public void goBack() {
        // An open popup closes first.
        if (pendingAction != null) {
            // The popup is removed from the stage and forgotten; this press goes no further.
            pendingAction.remove();
            pendingAction = null;
            return;
        }
        game.onBackPressed();
    }

    @Override
    public void onDispose() {
        // Only the portrait is released here; it may be null when build returned early.
        if (portrait != null) portrait.dispose();
    }
}
