/*
 * Builds the care screen for the player's current beast and keeps its readouts in step with
 * PlayerData. build lays out a scrollable column of cards and keeps the widgets it must update in
 * fields and maps. refreshDisplay writes current values into those widgets. It runs at the end of
 * build, once a second from update, and after each performCare. performCare runs when a care
 * button is clicked: it applies the action through PlayerData, sets the portrait mood and plays a
 * short floating reaction. With no current beast, build posts a screen change and creates no
 * widgets, and refreshDisplay and onDispose check for that.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.manager.EvolutionQuest;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import text.KeyBuilder;
import text.Strings;

/** Companion care screen: current beast, three need bars, care actions, tendency readout and evolution hints. */
public final class CareScreen extends BaseScreen {
    // Tendencies paired by index with CARE_ACTIONS.
    public static final String[] TENDENCY_NAMES = {"TRUSTING", "NURTURED", "DRIVEN", "CALM"};
    /**
     * build and refreshDisplay loop over indexes 0 to 3 with a literal bound, so this array and
     * TENDENCY_NAMES must both keep exactly four entries in matching order.
     */
    public static final PlayerData.CareAction[] CARE_ACTIONS = {
            PlayerData.CareAction.PET, PlayerData.CareAction.FEED,
            PlayerData.CareAction.PLAY, PlayerData.CareAction.REST
    };

    /**
     * Index 0, 1 and 2 are fullness, mood and energy, the same order as needKeys in build and as
     * the hunger, fun and stamina values read in refreshDisplay.
     */
    public final ProgressBar[] needBars = new ProgressBar[3];
    /**
     * Each label shows the need as "value% · word", written by refreshDisplay.
     */
    public final Label[] needLabels = new Label[3];
    /**
     * Keyed by tendency name from TENDENCY_NAMES. The map is raw-typed, so refreshDisplay casts
     * each value it gets.
     */
    public final HashMap tendencyBars = new HashMap<String, ProgressBar>();
    public final HashMap tendencyLabels = new HashMap<String, Label>();
    /**
     * build puts one label for every CareAction constant, but refreshDisplay only writes the FEED,
     * REST and PLAY notes, so the PET note stays empty.
     */
    public final EnumMap noteLabels = new EnumMap<PlayerData.CareAction, Label>(PlayerData.CareAction.class);
    /**
     * Keyed by evolution target id. The map stays empty for a final form, and then
     * refreshDisplay's branch loop does nothing.
     */
    public final HashMap branchLabels = new HashMap<String, Label>();

    /**
     * Stays null when build returns early for a missing beast.
     */
    public BeastPortrait companionView;
    public Label feedbackLabel;
    public Label heartsLabel;
    public Label tapHintLabel;
    public Label evolutionLabel;
    /**
     * Seconds added up since the last timed refresh in update.
     */
    public float idleTimer;

    public CareScreen(BeastsGame game) {
        super(game);
    }

    @Override
    public final void build() {
        Beast beast = game.playerData.currentBeast;
        if (beast == null) {
            // The screen change is posted to run later rather than inside build.
            Gdx.app.postRunnable(new ScreenActionRunnable(game, 5));
            // Returning here leaves every widget field null, which is why refreshDisplay checks
            // heartsLabel and onDispose checks companionView.
            return;
        }
        Skin skin = this.skin;
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(10f);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader(Strings.get("meta.care.eyebrow"),
                Strings.get("meta.care.title"), 1.1f, skin, new ScreenActionRunnable(game, 4)))
                .growX().row();

        Table content = new Table(skin);
        content.top();

        // Companion card.
        Table hero = UiStyles.cardTable(skin);
        hero.pad(12f);
        Stack heroStack = new Stack();
        // The skin.has check avoids asking for a drawable the skin lacks. Without the frame, the
        // stack holds only the portrait and the feedback label.
        Drawable frame = skin.has("bb-companion-frame", Drawable.class) ? skin.getDrawable("bb-companion-frame") : null;
        if (frame != null) heroStack.add(new Image(frame));
        String spritePath = AlphanumericFieldFilter.concatStrings("beasts/", beast.image);
        // The portrait loads "beasts/" joined with the beast's image path.
        companionView = new BeastPortrait(spritePath, 0.19f);
        heroStack.add(companionView);
        feedbackLabel = new Label("", skin, "bb-accent-text");
        feedbackLabel.setAlignment(Align.center);
        feedbackLabel.setFontScale(0.8f);
        feedbackLabel.setTouchable(Touchable.disabled);
        // The reaction label starts fully transparent and untouchable. It sits on top of the
        // portrait in the stack, so disabling touch lets taps reach the portrait's listener below
        // it.
        feedbackLabel.getColor().a = 0f;
        heroStack.add(feedbackLabel);
        companionView.addListener(new PetCareListener(this, beast));
        // The stack gets a fixed 160 by 146 cell, so the portrait and frame scale to that size
        // whatever the art size.
        hero.add(heroStack).size(160f, 146f).row();
        Label name = new Label(beast.displayName, skin, "bb-body");
        name.setFontScale(1.12f);
        hero.add(name).center().row();
        // heartsLabel is created empty, and refreshDisplay fills it with bond and heart text. Its
        // being non-null also tells refreshDisplay that the UI exists.
        heartsLabel = new Label("", skin, "bb-accent-text");
        heartsLabel.setFontScale(0.74f);
        heartsLabel.setWrap(true);
        heartsLabel.setAlignment(Align.center);
        hero.add(heartsLabel).growX().center().padTop(3f).row();
        // Favorite and avoided care action.
        Label likes = UiStyles.mutedLabel(skin, Strings.format("meta.care.likes",
                KeyBuilder.label("care.", game.playerData.favoriteCareAction(beast.id).name()),
                KeyBuilder.label("care.", game.playerData.avoidedCareAction(beast.id).name())));
        likes.setWrap(true);
        likes.setAlignment(Align.center);
        likes.setFontScale(0.72f);
        hero.add(likes).growX().center().padTop(4f).row();
        // performCare replaces this hint with the message of each care result.
        tapHintLabel = UiStyles.mutedLabel(skin, Strings.get("meta.care.tap_hint"));
        tapHintLabel.setWrap(true);
        tapHintLabel.setAlignment(Align.center);
        tapHintLabel.setFontScale(0.74f);
        hero.add(tapHintLabel).growX().center().padTop(8f).row();
        // Each card uses the 358 width that the scroll pane is given at the end of build.
        content.add(hero).width(358f).padTop(8f).row();

        Table heroNeeds = UiStyles.cardTable(skin);
        heroNeeds.add(UiStyles.titleLabel(skin, Strings.get("meta.care.needs"))).growX().left().padBottom(2f).row();
        // Keys are in the same order as the needBars indexes.
        String[] needKeys = {"meta.need.fullness", "meta.need.mood", "meta.need.energy"};
        for (int i = 0; i < 3; i++) {
            Table labelRow = new Table(skin);
            Label label = new Label(Strings.get(needKeys[i]), skin, "bb-body");
            label.setFontScale(0.78f);
            needLabels[i] = UiStyles.mutedLabel(skin, "");
            needLabels[i].setFontScale(0.72f);
            labelRow.add(label).growX().left();
            labelRow.add(needLabels[i]).right();
            heroNeeds.add(labelRow).growX().padTop(6f).row();
            // The bar range is 0 to 100 in steps of 1. libGDX clamps setValue to this range, so a
            // need value outside it shows as an empty or full bar.
            needBars[i] = new ProgressBar(0f, 100f, 1f, false, skin, "default-horizontal");
            heroNeeds.add(needBars[i]).growX().height(8f).padTop(3f).row();
        }
        Label decay = UiStyles.mutedLabel(skin,
                Strings.format("meta.care.drift", 25, 30));
        decay.setWrap(true);
        decay.setFontScale(0.68f);
        heroNeeds.add(decay).growX().left().padTop(9f).row();
        content.add(heroNeeds).width(358f).padTop(8f).row();

        Table actions = UiStyles.cardTable(skin);
        actions.add(UiStyles.titleLabel(skin, Strings.get("meta.care.actions"))).growX().left().padBottom(6f).row();
        // This loops over every CareAction constant rather than CARE_ACTIONS, so each constant
        // gets a row, a button and an entry in noteLabels.
        for (PlayerData.CareAction action : PlayerData.CareAction.values()) {
            Table row = UiStyles.softCard(skin);
            row.pad(9f);
            Table text = new Table(skin);
            String actionLabel = KeyBuilder.label("care.", action.name());
            Label strong = new Label(actionLabel, skin, "bb-body");
            strong.setFontScale(0.84f);
            text.add(strong).left().row();
            // Lower-casing with Locale.ROOT keeps the key the same on every device locale. For
            // example, FEED becomes "meta.care.effect.feed".
            Label effect = UiStyles.mutedLabel(skin, Strings.get("meta.care.effect." + action.name().toLowerCase(Locale.ROOT)));
            effect.setWrap(true);
            effect.setFontScale(0.68f);
            text.add(effect).growX().left().padTop(2f).row();
            Label note = new Label("", skin, "bb-accent-text");
            note.setFontScale(0.64f);
            note.setWrap(true);
            noteLabels.put(action, note);
            text.add(note).growX().left().padTop(2f).row();
            TextButton button = UiStyles.primaryButton(skin, Strings.upper(actionLabel));
            button.getLabel().setFontScale(0.7f);
            // The label is fitted to 96, the same width the button's cell gets below.
            UiStyles.fitButtonLabel(button, 96f);
            button.addListener(new CareActionListener(this, beast, action));
            // A minimum width of 0 lets the wrapped text column shrink, so the button keeps its
            // full 96 width on narrow rows.
            row.add(text).growX().left().minWidth(0f);
            row.add(button).width(96f).height(46f).right().padLeft(8f);
            actions.add(row).growX().padBottom(6f).row();
        }
        content.add(actions).width(358f).padTop(8f).row();

        Table tendencies = UiStyles.cardTable(skin);
        tendencies.add(UiStyles.titleLabel(skin, Strings.get("meta.care.tendencies"))).growX().left().row();
        Label note = UiStyles.mutedLabel(skin, Strings.get("meta.care.tendencies.sub"));
        note.setWrap(true);
        note.setFontScale(0.72f);
        tendencies.add(note).growX().left().padTop(4f).padBottom(4f).row();
        // Index i pairs TENDENCY_NAMES[i] with CARE_ACTIONS[i]. For example, index 1 shows
        // NURTURED with the FEED verb.
        for (int i = 0; i < 4; i++) {
            String tendency = TENDENCY_NAMES[i];
            // Show the care verb itself beside the tendency name.
            String careVerb = KeyBuilder.label("care.", CARE_ACTIONS[i].name());
            Table textRow = new Table(skin);
            Label label = new Label(Strings.format("meta.care.tendency_row",
                    PlayerData.careStyleName(tendency), careVerb), skin, "bb-body");
            label.setFontScale(0.76f);
            // The "0%" placeholder is replaced by the refreshDisplay call at the end of build.
            Label value = new Label("0%", skin, "bb-accent-text");
            value.setFontScale(0.72f);
            textRow.add(label).growX().left();
            textRow.add(value).right();
            tendencies.add(textRow).growX().padTop(5f).row();
            ProgressBar bar = new ProgressBar(0f, 100f, 1f, false, skin, "default-horizontal");
            tendencies.add(bar).growX().height(7f).padTop(3f).row();
            // Stored by tendency name so refreshDisplay can look up the bar and percent label for
            // each name.
            tendencyBars.put(tendency, bar);
            tendencyLabels.put(tendency, value);
        }
        content.add(tendencies).width(358f).padTop(8f).row();

        // Evolution shelf: readiness plus branch hints.
        Table evoSection = UiStyles.softCard(skin);
        evoSection.add(UiStyles.titleLabel(skin, Strings.get("meta.care.evolution"))).growX().left().row();
        evolutionLabel = new Label("", skin, "bb-body");
        evolutionLabel.setWrap(true);
        evolutionLabel.setFontScale(0.76f);
        evoSection.add(evolutionLabel).growX().left().padTop(6f).row();
        // A null evolution and a null or empty next list both count as a final form.
        java.util.List next = beast.evolution == null ? null : beast.evolution.next;
        if (next == null || next.isEmpty()) {
            Label none = UiStyles.mutedLabel(skin, Strings.get("meta.care.final_form"));
            none.setWrap(true);
            none.setFontScale(0.74f);
            evoSection.add(none).growX().left().padTop(7f).row();
        } else {
            for (String target : (java.util.List<String>) next) {
                Table branchRow = UiStyles.cardTable(skin);
                branchRow.pad(8f);
                // A target id with no entry in ResourceLoader.beasts is shown by its raw id.
                Beast data = ResourceLoader.beasts.get(target);
                String targetName = data == null ? target : data.displayName;
                Label targetLabel = new Label(AlphanumericFieldFilter.concatStrings("→ ", targetName), skin, "bb-body");
                targetLabel.setFontScale(0.76f);
                // Ellipsis with minWidth 0 below truncates a long name instead of pushing the hint
                // off the row.
                targetLabel.setEllipsis(true);
                Label hint = new Label(EvolutionQuest.branchHint(target, beast, game.playerData),
                        skin, "bb-accent-text");
                hint.setFontScale(0.7f);
                // If next holds the same id twice, the later label replaces the earlier one in the
                // map, and only that later label is refreshed afterwards.
                branchLabels.put(target, hint);
                branchRow.add(targetLabel).growX().left().minWidth(0f);
                branchRow.add(hint).right().padLeft(8f);
                AlphanumericFieldFilter.addGrowX(evoSection, branchRow, 5f);
            }
            Label branchNote = UiStyles.mutedLabel(skin, Strings.get("meta.care.branch_rule"));
            branchNote.setWrap(true);
            branchNote.setFontScale(0.7f);
            evoSection.add(branchNote).growX().left().padTop(8f).row();
        }
        content.add(evoSection).width(358f).padTop(8f).padBottom(24f).row();

        root.add(UiStyles.wrapScrollPane(content, skin)).width(358f).growY().padTop(4f).row();
        // This must run after every widget and map is filled, since refreshDisplay writes into all
        // of them.
        refreshDisplay(beast);
    }

    @Override
    public final void onDispose() {
        // companionView is null when build returned early.
        if (companionView != null) companionView.dispose();
    }

    @Override
    public final void update(float delta) {
        // Refresh the readouts once a second without rebuilding the scene.
        idleTimer += delta;
        // The timer is reset to 0 rather than reduced by 1, so time past the second is dropped. At
        // a 0.016 delta, the refresh fires on about every 63rd frame.
        if (idleTimer < 1f) return;
        idleTimer = 0f;
        Beast beast = game.playerData.currentBeast;
        // The beast is read again on each tick rather than kept from build.
        if (beast != null) refreshDisplay(beast);
    }

    public final void refreshDisplay(Beast beast) {
        // Guards against refresh before the UI exists or after the early return in build.
        if (heartsLabel == null) return;
        String id = beast.id;
        // The order matches needBars: hunger into fullness, fun into mood, stamina into energy.
        int[] v = {
            game.playerData.companionHunger(id),
            game.playerData.companionFun(id),
            game.playerData.companionStamina(id)
        };
        // One row per need. The columns are the word for high, middle and low values.
        String[][] words = {
                {"meta.care.word.full", "meta.care.word.ok", "meta.care.word.hungry"},
                {"meta.care.word.happy", "meta.care.word.content", "meta.care.word.low"},
                {"meta.care.word.rested", "meta.care.word.ready", "meta.care.word.tired"}
        };
        int hearts = game.playerData.careHeartsRemainingToday(id);
        // The first line shows bond tier and bond value. The second line shows the hearts left
        // today, or the done text once the count is 0 or less.
        heartsLabel.setText("♥ " + game.playerData.bondTierName(id) + " · "
                + Strings.format("meta.home.bond_value", game.playerData.companionBond(id)) + "\n"
                + (hearts > 0 ? Strings.format("meta.care.hearts_left", hearts)
                        : Strings.get("meta.care.hearts_done")));
        for (int i = 0; i < 3; i++) {
            needBars[i].setValue(v[i]);
            // A value of 75 or more picks the first word, 35 to 74 the second, and below 35 the
            // third. For example, a mood of 50 gives "50% · " followed by the content word.
            String word = Strings.get(v[i] >= 75 ? words[i][0] : v[i] >= 35 ? words[i][1] : words[i][2]);
            needLabels[i].setText(v[i] + "% · " + word);
        }
        // Per-action availability notes.
        Label foodNote = (Label) noteLabels.get(PlayerData.CareAction.FEED);
        if (foodNote != null) {
            java.util.List foods = game.playerData.foodInPack();
            // An empty pack shows the no-food note. Otherwise the note shows the display name of
            // the first item in foodInPack together with foodCount.
            foodNote.setText(foods.isEmpty()
                    ? Strings.get("meta.care.note.no_food")
                    : Strings.format("meta.care.note.food", ((at.solmerel.bytebeasts.model.Item) foods.get(0)).displayName,
                            game.playerData.foodCount()));
        }
        Label restNote = (Label) noteLabels.get(PlayerData.CareAction.REST);
        if (restNote != null) {
            long cooldown = game.playerData.restCooldownRemainingMs(id);
            // A positive remaining cooldown in milliseconds shows the wait text with the formatted
            // duration. Zero or less shows the ready text.
            restNote.setText(cooldown > 0L
                    ? Strings.format("meta.care.note.rest_wait", PlayerData.formatDuration(cooldown))
                    : Strings.get("meta.care.note.rest_ready"));
        }
        Label playNote = (Label) noteLabels.get(PlayerData.CareAction.PLAY);
        if (playNote != null) {
            // Energy below 8 shows the too-tired note: 7 shows it, 8 clears it to an empty string.
            boolean tooTired = v[2] < 8;
            playNote.setText(tooTired ? Strings.get("meta.care.note.too_tired") : "");
        }
        for (int i = 0; i < 4; i++) {
            String tendency = TENDENCY_NAMES[i];
            int percent = game.playerData.careTendencyPercent(id, tendency);
            ((ProgressBar) tendencyBars.get(tendency)).setValue(percent);
            ((Label) tendencyLabels.get(tendency)).setText(percent + "%");
        }
        // Branch hints are recomputed on every refresh, so they follow changes to the player data
        // without a rebuild.
        for (Map.Entry<String, Label> branch : (Set<Map.Entry<String, Label>>) branchLabels.entrySet()) {
            branch.getValue().setText(EvolutionQuest.branchHint(branch.getKey(), beast, game.playerData));
        }
        // The text reads as title, then "percent%", then the progress text on a second line.
        if (evolutionLabel != null) {
            evolutionLabel.setText(EvolutionQuest.title(beast) + " · "
                    + EvolutionQuest.percent(beast, game.playerData) + "%\n"
                    + EvolutionQuest.progress(beast, game.playerData));
        }
    }

    /** The portrait's mood after a care action that worked. */
    public static BeastPortrait.Mood careMood(PlayerData.CareAction action) {
        BeastPortrait.Mood mood;
        // PLAY and any other constant fall through to HAPPY. Switching on a null action throws a
        // NullPointerException.
        switch (action) {
            case FEED:
                mood = BeastPortrait.Mood.FED;
                break;
            case REST:
                mood = BeastPortrait.Mood.SLEEP;
                break;
            case PET:
                mood = BeastPortrait.Mood.PETTED;
                break;
            case PLAY:
            default:
                mood = BeastPortrait.Mood.HAPPY;
                break;
        }
        return mood;
    }

    /**
     * This dereferences tapHintLabel, companionView and feedbackLabel, so it needs a screen whose
     * build got past the missing-beast check.
     */
    public static void performCare(CareScreen screen, Beast beast, PlayerData.CareAction action) {
        BeastsGame game = screen.game;
        PlayerData.CareResult result = game.playerData.care(beast, action, null);
        // The result message is shown whether or not the action succeeded.
        screen.tapHintLabel.setText(result.message());
        if (result.success) {
            screen.companionView.setMood(careMood(action));
            // Mood and vibration happen only on success, and vibration only when the player has it
            // enabled.
            if (game.playerData.vibrationEnabled) game.worldService.platform().pulse(28, 0.4f);
        }
        // Floating reaction line: brief feedback, then fades.
        String reaction = result.reaction();
        // Clearing running actions and resetting scale and alpha lets a quick second tap restart
        // the reaction cleanly instead of blending with a fade still in progress.
        screen.feedbackLabel.clearActions();
        screen.feedbackLabel.setText(reaction);
        screen.feedbackLabel.setScale(1f);
        screen.feedbackLabel.getColor().a = 0f;
        // The timeline: the first parallel step lasts 0.12 seconds, its longer child. It holds for
        // 0.65, then fades and shrinks over 0.32, about 1.09 seconds in all.
        screen.feedbackLabel.addAction(Actions.sequence(
                Actions.parallel(Actions.fadeIn(0.1f), Actions.scaleTo(1.06f, 1.06f, 0.12f)),
                Actions.delay(0.65f),
                Actions.parallel(Actions.fadeOut(0.32f), Actions.scaleTo(0.96f, 0.96f, 0.32f))));
        // The refresh runs after every attempt, so needs, notes and hearts reflect whatever care
        // changed.
        screen.refreshDisplay(beast);
    }
}
