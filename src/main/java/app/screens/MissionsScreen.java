/*
 * Builds a scrollable screen of daily mission and weekly goal cards from the player's progress,
 * and each card's button runs a UiTask through ClaimClickListener. build syncs today's step count
 * before reading any progress and records the step day key. Once a second, update resyncs steps
 * and rebuilds the whole screen when that key has changed; otherwise it only refreshes the two
 * reset countdown labels. rebuild clears the stage, builds again and restores the scroll offset.
 * showClaimToast plays the reward cue, rebuilds so the card shows its claimed state, then shows a
 * toast.
 */
package app.screens;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.DailyMissions;
import at.solmerel.bytebeasts.model.GameClock;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.model.WeeklyGoals;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;

import app.context.BeastsGame;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

/**
 * Lists today's daily missions and the weekly goals with their progress,
 * rewards and claim buttons, plus the time left until each resets.
 */
public final class MissionsScreen extends BaseScreen {

    /**
     * Step day key seen at the last build; when update finds a different key after syncing, the
     * cards are rebuilt from fresh progress.
     */
    public long lastStepDayKey;
    public ScrollPane scrollPane;
    /**
     * Seconds gathered since the last refresh in update, reset to zero each time it reaches one
     * second.
     */
    public float refreshTimer;
    /**
     * Filled by updateResetTimers, which checks for null because these labels only exist once
     * build has run.
     */
    public Label resetDailyLabel;
    public Label resetWeeklyLabel;

    public MissionsScreen(BeastsGame game) { super(game); }

    @Override
    public final void build() {
        BeastsGame g = game;
        // Steps are synced first so the mission progress read below reflects the platform's
        // current count.
        g.playerData.syncSteps(g.worldService.platform().getStepsToday());
        lastStepDayKey = g.playerData.stepDayKey;
        Skin s = skin;
        Table root = new Table(s);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(14f);
        stage.addActor(root);
        root.add(UiStyles.navigationHeader(Strings.get("meta.missions.eyebrow"),
            Strings.get("meta.missions.title"), 1.2f, s, new ScreenActionRunnable(g, 4))).growX().row();

        Table content = new Table(s);
        content.top();

        resetDailyLabel = UiStyles.mutedLabel(s, "");
        content.add(buildSectionHeader(Strings.get("meta.missions.daily"), "trophy", resetDailyLabel)).growX().left().padTop(10f).padBottom(2f).row();
        // A mission counts as complete when progress reaches its target; claimed defaults to false
        // for ids missing from claimedMissions. For example, progress 7 against target 5 is
        // complete, and if it is unclaimed the card gets an enabled claim button.
        for (DailyMissions.Mission m : DailyMissions.today) {
            PlayerData pd = g.playerData;
            int progress = pd.dailyMissionProgress(m.id);
            boolean complete = progress >= m.target;
            boolean claimed = pd.claimedMissions.getOrDefault(m.id, false);
            // The UiTask becomes the card's claim runnable, which ClaimClickListener runs when the
            // enabled button is clicked.
            AlphanumericFieldFilter.addGrowX(content,
                buildMissionCard(m.displayText(), rewardText(m.reward, m.rewardItem), progress, m.target, complete, claimed, new UiTask(this, pd, m, 2)),
                8f);
        }

        resetWeeklyLabel = UiStyles.mutedLabel(s, "");
        content.add(buildSectionHeader(Strings.get("meta.missions.weekly"), "archive", resetWeeklyLabel)).growX().left().padTop(18f).padBottom(2f).row();
        for (WeeklyGoals.Goal goal : WeeklyGoals.goals) {
            PlayerData pd = g.playerData;
            int progress = pd.weeklyGoalProgress(goal.id);
            boolean complete = progress >= goal.target;
            boolean claimed = pd.claimedWeeklyGoals.getOrDefault(goal.id, false);
            // Weekly goals follow the same complete and claimed rules, but read claimedWeeklyGoals
            // and pass rewardBytes as the reward amount.
            AlphanumericFieldFilter.addGrowX(content,
                buildMissionCard(goal.displayText(), rewardText(goal.rewardBytes, goal.rewardItem), progress, goal.target, complete, claimed, new UiTask(this, pd, goal, 1)),
                8f);
        }
        // Empty spacer row that keeps the last card clear of the scroll pane's bottom edge.
        content.add().height(12f).row();
        scrollPane = UiStyles.wrapScrollPane(content, s);
        root.add(scrollPane).grow().padTop(2f).row();
        // The labels were created with empty text, so they are filled here instead of waiting for
        // the first tick of update.
        updateResetTimers();
    }

    @Override
    public final void update(float delta) {
        refreshTimer += delta;
        // Work runs at most once per second. Any fraction past one second is dropped, because the
        // timer is set to zero rather than reduced by one.
        if (refreshTimer < 1.0f) return;
        refreshTimer = 0f;
        BeastsGame g = game;
        g.playerData.syncSteps(g.worldService.platform().getStepsToday());
        // Returning right after rebuild skips updateResetTimers, since build already calls it.
        if (g.playerData.stepDayKey != lastStepDayKey) { rebuild(); return; }
        updateResetTimers();
    }

    /**
     * A null or unknown item id falls back to the bytes-only text. For example, reward 20 with a
     * known item uses the reward_item text together with that item's display name.
     */
    public static String rewardText(int reward, String rewardItem) {
        Item item = rewardItem == null ? null : ResourceLoader.items.get(rewardItem);
        if (item == null) return Strings.format("meta.missions.reward", reward);
        return Strings.format("meta.missions.reward_item", reward, item.displayName);
    }

    public final Table buildMissionCard(String desc, String reward, int progress, int target, boolean complete, boolean claimed, Runnable claim) {
        Skin s = skin;
        Table t = UiStyles.cardTable(s);
        // The highlighted background is used only for cards that are complete and not yet claimed.
        t.setBackground(complete && !claimed ? "bb-card-3" : "bb-card-2");
        t.pad(12f);
        Label d = new Label(desc, s, "bb-body");
        d.setWrap(true);
        d.setFontScale(0.8f);
        t.add(d).growX().left().row();
        Label rw = new Label(reward, s, "bb-accent-text");
        rw.setFontScale(0.66f);
        rw.setWrap(true);
        t.add(rw).growX().left().padTop(3f).row();
        // Math.max keeps the bar's maximum above its minimum of 0 even when the target is 0.
        // Progress is clamped, so 12 of 10 shows a full bar and reads "10 / 10".
        ProgressBar pb = new ProgressBar(0, Math.max(1, target), 1, false, skin, "default-horizontal");
        pb.setValue(Math.min(progress, target));
        t.add(pb).growX().height(7f).padTop(10f).row();
        Table bottom = new Table(s);
        Label prog = UiStyles.mutedLabel(s, Strings.number(Math.min(progress, target)) + " / " + Strings.number(target));
        prog.setFontScale(0.72f);
        bottom.add(prog).expandX().left();
        // Claimed takes priority over complete, so a finished and claimed card shows the claimed
        // text rather than the claim prompt.
        String state = Strings.get(claimed ? "meta.missions.claimed" : complete ? "common.claim" : "meta.missions.in_progress");
        TextButton b = complete && !claimed ? UiStyles.primaryButton(s, Strings.upper(state)) : UiStyles.ghostButton(s, Strings.upper(state));
        // The button is enabled only when the card is complete and unclaimed. ClaimClickListener
        // ignores disabled buttons, so no other state runs the claim.
        b.setDisabled(claimed || !complete);
        b.getLabel().setFontScale(0.74f);
        // The fit width of 128 matches the width the button cell is given below.
        UiStyles.fitButtonLabel(b, 128f);
        b.addListener(new ClaimClickListener(b, claim));
        bottom.add(b).width(128f).height(44f);
        t.add(bottom).growX().padTop(8f).row();
        return t;
    }

    public final void showClaimToast(String rewardText) {
        game.audio.playCue(AudioCues.AudioCue.REWARD, game.playerData.soundEnabled);
        // Rebuilding comes before the toast because rebuild clears every actor from the stage.
        rebuild();
        String msg = Strings.format("meta.missions.claimed_toast", rewardText);
        UiStyles.showToast(stage, skin, msg);
    }

    public final void rebuild() {
        // The scroll offset is saved before the stage is cleared; on the very first call there is
        // no pane yet, so it is 0.
        float sy = scrollPane == null ? 0f : scrollPane.getScrollY();
        stage.clear();
        build();
        if (scrollPane != null) {
            // Acting and laying out first gives the new pane its size, so setScrollY is not
            // clamped against an empty layout. updateVisualScroll then jumps straight to the
            // offset instead of animating to it.
            stage.act(0f);
            scrollPane.layout();
            scrollPane.setScrollY(sy);
            scrollPane.updateVisualScroll();
        }
    }

    public final void updateResetTimers() {
        if (resetDailyLabel != null)
            resetDailyLabel.setText(Strings.format("meta.missions.resets", PlayerData.formatDuration(GameClock.millisUntilNextDay())));
        if (resetWeeklyLabel != null) {
            long weekMs = GameClock.millisUntilNextWeek();
            // Integer division gives whole days left. For example, 2.5 days remaining shows as 2
            // days, and anything under one day shows the formatted duration instead.
            long days = weekMs / 86400000L;
            String text = days >= 1 ? Strings.format("meta.missions.days", days) : PlayerData.formatDuration(weekMs);
            resetWeeklyLabel.setText(Strings.format("meta.missions.resets", text));
        }
    }

    public final Table buildSectionHeader(String title, String icon, Label resetLabel) {
        Skin s = skin;
        Table t = new Table(s);
        Image iconImg = UiStyles.iconImage(UiStyles.HIGHLIGHT, s, icon);
        // iconImage can return null, and in that case the header simply has no icon column.
        if (iconImg != null) t.add(iconImg).size(22f, 22f).padRight(8f);
        Label label = UiStyles.titleLabel(s, title);
        label.setFontScale(0.78f);
        t.add(label).left();
        Image line = new Image(s.newDrawable("white", UiStyles.BORDER));
        // The divider is made untouchable so it does not take input meant for the screen.
        line.setTouchable(Touchable.disabled);
        t.add(line).growX().height(1f).padLeft(10f).padRight(10f);
        // The reset label passed in is scaled here, which keeps the daily and weekly headers
        // alike.
        resetLabel.setFontScale(0.64f);
        t.add(resetLabel).right();
        return t;
    }
}
