/*
 * Shows the current beast's training screen: a portrait, level, bond and energy cards, an energy
 * bar, an XP bar, and a fixed train button with a line for the sessions left. build creates the
 * widgets and keeps them in fields, and refresh reads player data into them; the train listener
 * runs a session, writes the outcome to the status label and calls refresh again. refresh depends
 * on build having run, and it does nothing when build handed off to the egg incubator. Energy,
 * bond and level shown are per beast, and the session cost and the daily limit come from
 * PlayerData constants.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public final class TrainingScreen extends BaseScreen {
    /**
     * The screen owns this portrait: onDispose releases it, and a successful session sets its
     * mood.
     */
    public BeastPortrait companion;
    public Label levelLabel;
    public Label bondLabel;
    public Label energyLabel;
    public Label statusLabel;
    public ProgressBar energyBar;
    public ProgressBar xpBar;
    public Label xpLabel;
    public TextButton trainButton;
    public Label costLabel;

    public TrainingScreen(BeastsGame game) { super(game); }

    @Override
    public void build() {
        // With no current beast, this goes straight to the egg incubator and returns before any
        // field is assigned. refresh() and onDispose() both allow for that.
        Beast beast = game.playerData.currentBeast;
        if (beast == null) {
            game.setScreen(new EggIncubatorScreen(game));
            return;
        }
        // The root panel is anchored at the top.
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f)
                .padBottom(14f);
        stage.addActor(root);

        root.add(UiStyles.navigationHeader(Strings.get("battle.train.eyebrow"),
                Strings.get("battle.train.title"), 1.22f, skin, new ScreenActionRunnable(game, 4))).growX().row();

        // All training information shares one scroll pane above the fixed action button.
        Table content = new Table(skin);
        content.top();
        Table companionPanel = UiStyles.panelTable(skin);
        // The asset path is the beast's image name prefixed with "beasts/".
        companion = new BeastPortrait(AlphanumericFieldFilter.appendString("beasts/", beast.image), 0.19f);
        companion.setAnimated(false);
        companionPanel.add(UiStyles.overlayStack(companion, skin, "bb-companion-frame")).size(172f, 172f).row();
        Label name = new Label(beast.displayName, skin, "bb-body");
        name.setFontScale(1.08f);
        name.setAlignment(Align.center);
        companionPanel.add(name).growX().center().padTop(2f).row();
        // The session cost and the daily limit are PlayerData's, which trainCompanion and
        // trainingsLeftToday apply.
        Label flow = UiStyles.mutedLabel(skin, Strings.format("battle.train.explainer",
                PlayerData.TRAINING_ENERGY_COST, PlayerData.DAILY_TRAINING_LIMIT));
        flow.setWrap(true);
        flow.setAlignment(Align.center);
        flow.setFontScale(0.80f);
        companionPanel.add(flow).growX().center().padTop(5f).row();
        content.add(companionPanel).growX().padTop(12f).row();

        Table stats = new Table(skin);
        stats.defaults().expandX().fillX();
        levelLabel = new Label("", skin, "bb-body");
        bondLabel = new Label("", skin, "bb-body");
        energyLabel = new Label("", skin, "bb-body");
        stats.add(statCard(Strings.get("battle.train.metric_level"), "trophy", levelLabel)).padRight(4f);
        stats.add(statCard(Strings.get("battle.train.metric_bond"), "profile", bondLabel)).padLeft(4f).padRight(4f);
        stats.add(statCard(Strings.get("battle.train.metric_energy"), "energy", energyLabel)).padLeft(4f);
        content.add(stats).growX().padTop(10f).row();

        Table progress = UiStyles.cardTable(skin);
        Table energyLine = new Table(skin);
        Label energyTitle = new Label(Strings.get("battle.train.energy"), skin, "bb-body");
        energyTitle.setFontScale(0.80f);
        Label trainingCost = UiStyles.mutedLabel(skin, Strings.format("battle.train.per_session",
                PlayerData.TRAINING_ENERGY_COST));
        trainingCost.setFontScale(0.80f);
        energyLine.add(energyTitle).expandX().left();
        energyLine.add(trainingCost).right();
        progress.add(energyLine).growX().row();
        // The range 0 to 100 in steps of 1 matches the percentage energy that refresh writes to
        // the bar.
        energyBar = new ProgressBar(0, 100, 1f, false, skin, "default-horizontal");
        progress.add(energyBar).growX().height(8f).padTop(9f).row();

        Table xpLine = new Table(skin);
        Label xpTitle = UiStyles.mutedLabel(skin, Strings.get("battle.train.beast_xp"));
        xpTitle.setFontScale(0.80f);
        xpLabel = UiStyles.mutedLabel(skin, "0 / 0");
        xpLabel.setFontScale(0.80f);
        xpLine.add(xpTitle).expandX().left();
        xpLine.add(xpLabel).right();
        progress.add(xpLine).growX().padTop(12f).row();
        // This bar holds a fraction from 0 to 1 of the XP needed for the next level, not raw XP.
        xpBar = new ProgressBar(0, 1, 0.01f, false, skin, "default-horizontal");
        progress.add(xpBar).growX().height(8f).padTop(5f).row();
        statusLabel = UiStyles.mutedLabel(skin, Strings.get("battle.train.ready"));
        statusLabel.setWrap(true);
        statusLabel.setAlignment(Align.center);
        statusLabel.setFontScale(0.80f);
        progress.add(statusLabel).growX().padTop(10f).row();
        content.add(progress).growX().padTop(10f).padBottom(10f).row();
        root.add(UiStyles.wrapScrollPane(content, skin)).grow().padTop(2f).row();

        // Full-width training command with the remaining sessions line below it.
        Table actionSection = new Table(skin);
        actionSection.setBackground("bb-soft");
        actionSection.pad(10f);
        trainButton = UiStyles.primaryButton(skin, Strings.get("battle.train.start"));
        trainButton.addListener(new TrainingClickListener());
        actionSection.add(trainButton).growX().height(56f).row();
        costLabel = UiStyles.mutedLabel(skin, "");
        costLabel.setAlignment(Align.center);
        costLabel.setFontScale(0.80f);
        actionSection.add(costLabel).growX().center().padTop(5f);
        root.add(actionSection).growX().padTop(8f).row();
        // The stat labels start empty and the XP label starts at "0 / 0", so this first refresh
        // fills them with live values.
        refresh();
    }

    @Override
    public void onDispose() {
        if (companion != null) companion.dispose();
    }

    /**
     * Builds one small stat card from an optional icon, the value label passed in and a muted
     * title. Taking the label from the caller lets refresh update it later. The icon is left out
     * when iconImage returns null, and the title is fitted to a width of 70.
     */
    public Table statCard(String label, String icon, Label value) {
        Table card = new Table(skin);
        card.setBackground("bb-card-2");
        card.pad(9f);

        Image badge = UiStyles.iconImage(UiStyles.HIGHLIGHT, skin, icon);
        if (badge != null) card.add(badge).size(20f, 20f).padRight(5f);

        Table text = new Table(skin);
        value.setFontScale(0.96f);
        Label title = UiStyles.mutedLabel(skin, label);
        title.setFontScale(0.80f);
        UiStyles.fitLabelWidth(title, 70f, 0.70f);
        text.add(value).left().row();
        text.add(title).left().padTop(1f);
        card.add(text).growX().left();
        return card;
    }

    public void refresh() {
        // levelLabel is assigned in the same build pass as the other widgets, so its presence
        // shows that all of them exist.
        if (levelLabel == null) return;
        PlayerData data = game.playerData;
        Beast beast = data.currentBeast;
        // Without a beast the level shows 1 instead of a stored value.
        levelLabel.setText(String.valueOf(beast == null ? 1 : data.beastLevel(beast.id)));

        if (beast != null && xpBar != null && xpLabel != null) {
            int level = game.playerData.beastLevel(beast.id);
            int xp = game.playerData.beastExperience(beast.id);
            // The fraction is current XP over what the next level needs; e.g. 30 XP with 120
            // required fills a quarter of the bar and reads "30 / 120".
            int required = PlayerData.getBeastXpForNextLevel(level);
            // Level 50 is the cap, so the bar shows full there.
            xpBar.setValue(level >= 50 ? 1f : xp / (float) required);
            xpLabel.setText(level >= 50 ? Strings.get("battle.train.max")
                    : AlphanumericFieldFilter.appendStrings(Strings.number(xp), " / ", Strings.number(required)));
        }
        // Bond and energy fall back to the account-wide values when there is no current beast, and
        // use the beast's own values otherwise.
        bondLabel.setText(String.valueOf(beast == null ? game.playerData.bond : game.playerData.companionBond(beast.id)));
        int energy = beast == null ? game.playerData.stamina : game.playerData.companionStamina(beast.id);
        energyLabel.setText(energy + "%");
        energyBar.setValue(energy);
        int sessionsLeft = game.playerData.trainingsLeftToday();
        // The button is blocked below the energy one session costs, or when no sessions remain
        // today.
        trainButton.setDisabled(energy < PlayerData.TRAINING_ENERGY_COST || sessionsLeft <= 0);
        // At the daily limit the line states the limit; otherwise it shows the cost together with
        // the sessions left out of the daily limit.
        costLabel.setText(sessionsLeft <= 0
                ? Strings.format("battle.train.limit", PlayerData.DAILY_TRAINING_LIMIT)
                : Strings.format("battle.train.cost_line", PlayerData.TRAINING_ENERGY_COST,
                sessionsLeft, PlayerData.DAILY_TRAINING_LIMIT));
    }

    // Runs a training session and shows its result.
    private final class TrainingClickListener extends ClickListener {
        @Override public void clicked(InputEvent event, float x, float y) {
            // The beast is read again at click time, and the click does nothing if there is none.
            Beast beast = game.playerData.currentBeast;
            if (beast == null) return;
            PlayerData.TrainingResult result = game.playerData.trainCompanion();
            if (!result.ok()) {
                // A failure reason of "limit" shows the daily-limit text, and any other failure
                // shows the no-energy text; refresh then brings the bars and button state back in
                // line.
                statusLabel.setText("limit".equals(result.failure)
                        ? Strings.format("battle.train.limit", PlayerData.DAILY_TRAINING_LIMIT)
                        : Strings.get("battle.train.no_energy"));
                refresh();
                return;
            }

            companion.setMood(BeastPortrait.Mood.HAPPY);
            // The message always carries the XP and bond gained. Bonus XP and a level-up are added
            // only when they are above zero, and the level is read after training, so it shows the
            // new level.
            String message = Strings.format("battle.train.done", result.xp, result.bond);
            if (result.bonusXp > 0) {
                message = AlphanumericFieldFilter.appendStrings(message, " · ",
                        Strings.format("battle.train.bonus", result.bonusXp));
            }
            if (result.levelsGained > 0) {
                message = AlphanumericFieldFilter.appendStrings(message, " · ",
                        Strings.format("battle.train.level_up", game.playerData.beastLevel(beast.id)));
            }
            statusLabel.setText(message);
            // Updates the bars, labels and button state to the values left after the session.
            refresh();
        }
    }
}
