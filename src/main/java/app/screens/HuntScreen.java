/*
 * Runs the rift-hunting screen: build() lays out a fixed header, a bottom section panel and one
 * scrolling content table, then refresh() decides whether that content must be rebuilt, for home
 * mode (room rift card, pinned and echo rift rows, data cache) or for the walking detector
 * (compass plus details panel), and writes the current values into it. update() calls refresh()
 * every 0.9 s (2.4 s with battery saver) and between refreshes only feeds the compass a new
 * heading; updateDetails() fills the detector from trackedEncounter. Fields such as lastHomeMode,
 * lastDistance, wasInRange and scanHereShown carry state between refreshes, so rebuilds, toasts
 * and trend text happen only on changes. startScan() hands a chosen rift to the platform camera
 * scan or to RiftScanScreen.
 */
package app.screens;

import static text.Strings.upper;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.world.FieldEvent;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.world.WorldPlatform;
import at.solmerel.bytebeasts.world.WorldService;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastSectionPanel;
import at.solmerel.bytebeasts.ui.ClickAction;
import at.solmerel.bytebeasts.ui.CompassActor;
import at.solmerel.bytebeasts.ui.DialogClickListener;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Detector-first hunting screen: a compass pointing at the tracked rift while
 * walking, and room rifts, echoes and the data cache while at home.
 */
public final class HuntScreen extends BaseScreen {
    /**
     * Rifts listed in the signals overlay; cleared and refilled on every refresh, from homeRifts
     * at home or from the world service's hunt signals while walking.
     */
    public final ArrayList<RiftEncounter> signals = new ArrayList<RiftEncounter>();
    /**
     * Pinned rifts (after TutorialPredicate filtering) followed by echo rifts, in the same order
     * as the home rows were built; index i here matches index i of homeButtons and homeLabels.
     */
    public final ArrayList<RiftEncounter> homeRifts = new ArrayList<RiftEncounter>();
    /**
     * Open buttons of the home rift rows, parallel to homeRifts; refresh() rewrites their text and
     * disabled state by index.
     */
    public final ArrayList<TextButton> homeButtons = new ArrayList<TextButton>();
    /**
     * Meta labels of the home rift rows, parallel to homeRifts and homeButtons.
     */
    public final ArrayList<Label> homeLabels = new ArrayList<Label>();
    /**
     * Scrolling table under the header; cleared and refilled on every rebuild in refresh().
     */
    public Table content;
    public CompassActor compass;
    /**
     * Replaced on each rebuild; nameLabel stays null while the detector panel is not built, which
     * makes updateDetails() return at once.
     */
    public Label signalLabel, heatLabel, nameLabel, metaLabel, timerLabel, directionLabel,
            distanceLabel, trendLabel, companionLabel, calmLabel, sourceLabel, locatingLabel, countLabel;
    public ProgressBar signalBar;
    public TextButton scanButton;
    public TextButton scanHereButton;
    public Cell<TextButton> scanHereCell;
    /**
     * Tri-state: null forces the next updateDetails() to apply the scan-here visibility even if it
     * has not changed; a rebuild resets it to null.
     */
    public Boolean scanHereShown;
    /**
     * Set by whichever of homeControls() or detailsPanel() ran last, so they always point at the
     * room widgets of the current layout.
     */
    public Label roomBodyLabel, roomMetaLabel;
    public TextButton roomButton;
    public TextButton cacheButton;
    public Label cacheLabel;
    /**
     * Non-null only while the overlay is on the stage; showSignals() refuses to open a second one
     * and goBack() closes it before leaving the screen.
     */
    public Table signalsOverlay;
    /**
     * Rift the detector points at; chosen in refresh() from the saved track or the nearest usable
     * signal, and null when nothing qualifies.
     */
    public RiftEncounter trackedEncounter;
    public RiftEncounter roomRift;
    /**
     * Field event of the walking view; null in home mode, which also turns off the
     * static-interference jitter in signalStrength().
     */
    public FieldEvent fieldEvent;
    public TextButton trackButton;
    /**
     * Cell holding trackButton; a height of 0 collapses the row without removing the button from
     * the table.
     */
    public Cell<TextButton> trackCell;
    /**
     * Seconds accumulated by update(); each resets to 0 when its threshold is reached.
     */
    public float refreshTimer, saveTimer;
    /**
     * Distance from the previous updateDetails() call; -1 means no reading yet, so no closer/away
     * trend can be computed.
     */
    public int lastDistance = -1;
    /**
     * In-range state from the previous update, so the in-range toast fires only on the transition
     * from out of range to in range.
     */
    public boolean wasInRange;
    /**
     * True while a platform camera scan this screen started is running; cleared by update() and
     * resume() once the platform reports it finished.
     */
    public boolean scanInFlight;
    /**
     * Null until the first refresh, which guarantees that first call rebuilds the layout.
     */
    public Boolean lastHomeMode;
    public WorldService.HomeReason lastReason;
    /**
     * Whether the last rebuild included the starter row; refresh() rebuilds when this no longer
     * matches starterEncounter().
     */
    public boolean starterShown;

    public HuntScreen(BeastsGame game) { super(game); }

    @Override public final void build() {
        // Connects the world service to the player data, then stores today's step count and prunes
        // world history before the first refresh reads them.
        game.worldService.attach(game.playerData);
        game.playerData.syncSteps(platform().getStepsToday());
        game.playerData.pruneWorldHistory();

        compass = new CompassActor(skin.getFont("bb-readable-font"));
        Table root = new Table(skin);
        root.setFillParent(true);
        stage.addActor(root);

        // Holds the header and the content scroll pane; the root's second row is the section
        // panel, kept at a fixed 69 px below it.
        Table scroll = new Table(skin);
        scroll.top().padTop(10f).padLeft(4f).padRight(4f).padBottom(5f);
        root.add(scroll).grow().row();
        root.add(BeastSectionPanel.create(skin, game, BeastSectionPanel.BeastSection.HUNT)).growX().height(69f).row();

        Actor backIcon = UiStyles.iconButton(23f, skin, "back");
        // The integer passed to RiftButtonListener selects which screen action the click runs.
        backIcon.addListener(new RiftButtonListener(this, 0));
        Actor signalsIcon = UiStyles.iconButton(25f, skin, "signals");
        signalsIcon.addListener(new RiftButtonListener(this, 1));
        // Shows the number of home rifts, or of reachable signals while walking; refresh() keeps
        // it current.
        countLabel = new Label("0", skin, "bb-accent-text"); countLabel.setFontScale(0.78f);

        String eyebrow = upper(Strings.get("world.hunt.eyebrow"));
        String title = Strings.get("world.hunt.title");
        Label count = countLabel;
        Table countBadge = new Table(skin);
        countBadge.top().right(); Table chip = new Table(skin); chip.setBackground("bb-chip-accent");
        // The badge sits above the icon in the Stack, so it is made untouchable to let taps reach
        // the icon beneath.
        chip.add(count).pad(2f, 6f, 2f, 6f); countBadge.add(chip); countBadge.setTouchable(Touchable.disabled);
        Stack signalsStack = new Stack(signalsIcon, countBadge);

        Table header = new Table(skin);
        Table backCell = new Table(skin);
        backCell.add(backIcon).size(50f);
        Table titleBox = new Table(skin);
        Label eyebrowLabel = UiStyles.titleLabel(skin, eyebrow); eyebrowLabel.setAlignment(Align.center);
        titleBox.add(eyebrowLabel).center().row();
        Label titleLabel = UiStyles.displayLabel(skin, title); titleLabel.setFontScale(1.12f);
        titleLabel.setAlignment(Align.center); titleLabel.setEllipsis(true);
        titleBox.add(titleLabel).growX().center().padTop(2f);
        Table signalsCell = new Table(skin);
        signalsCell.add(signalsStack).size(50f);
        header.add(backCell).size(54f);
        header.add(titleBox).growX().center().padLeft(6f).padRight(6f);
        header.add(signalsCell).size(54f);
        // 382 px matches the width every content row uses, keeping header and cards aligned.
        scroll.add(header).width(382f).center().row();

        content = new Table(skin); content.top();
        scroll.add(UiStyles.wrapScrollPane(content, skin)).width(382f).growY().padTop(1f).row();
        // lastHomeMode is still null here, so this call always rebuilds the content and runs with
        // force set.
        refresh(true);
    }

    /**
     * Each call re-reads mode and location reason, rebuilds the layout only when something
     * structural changed, then refreshes all dynamic text; force suppresses collapse vibration,
     * in-range toasts and distance trends for the call.
     */
    public final void refresh(boolean force) {
        // Steps are re-synced on every refresh, not only in build(), so the count follows the
        // platform while the screen is open.
        game.playerData.syncSteps(platform().getStepsToday());
        boolean home = game.worldService.isHomeMode();
        WorldService.HomeReason reason = game.worldService.homeReason();
        // Rebuild the layout only when the mode, the location reason or the home rift list changed.
        boolean rebuild = lastHomeMode == null || lastHomeMode != home || lastReason != reason;
        // At home the rift list is compared by id in order; an added, removed or reordered echo
        // rift, or the starter appearing or disappearing, rebuilds because the rows are created
        // once per build.
        if (!rebuild && home) {
            ArrayList<RiftEncounter> nextRifts = pinnedAndEchoSignals();
            if (nextRifts.size() != homeRifts.size()) rebuild = true;
            else {
                for (int i = 0; i < nextRifts.size(); i++) if (!nextRifts.get(i).id().equals(homeRifts.get(i).id())) { rebuild = true; break; }
                if (!rebuild && starterShown != (starterEncounter() != null)) rebuild = true;
            }
        }
        if (rebuild) {
            // Nulling the panel references lets later code tell which layout exists: nameLabel
            // null means home mode, cacheLabel only gets a value from homeControls(), and
            // scanHereShown null forces a visibility update.
            lastHomeMode = home; lastReason = reason; content.clear();
            homeButtons.clear(); homeLabels.clear(); cacheLabel = null; cacheButton = null;
            nameLabel = null; scanHereShown = null;
            Label status = UiStyles.mutedLabel(skin, Strings.get("world.hunt.locating"));
            status.setFontScale(0.76f); status.setEllipsis(true); locatingLabel = status;
            sourceLabel = UiStyles.mutedLabel(skin, ""); sourceLabel.setFontScale(0.70f);
            sourceLabel.setAlignment(Align.right);
            calmLabel = UiStyles.mutedLabel(skin, Strings.get("world.hunt.calm")); calmLabel.setFontScale(0.72f); calmLabel.setEllipsis(true);
            trackButton = UiStyles.ghostButton(skin, "");
            trackButton.getLabel().setFontScale(0.70f); trackButton.setVisible(false); trackButton.addListener(new RiftButtonListener(this, 2));
            Table title = UiStyles.cardTable(skin);
            title.pad(8f, 10f, 8f, 10f); title.add(locatingLabel).width(226f).left(); title.add(sourceLabel).width(116f).right().row();
            // The action cell starts at zero height; setActionVisible() opens it when a claimable
            // field event appears.
            title.add(calmLabel).width(246f).left().padTop(5f); trackCell = title.add(trackButton).width(96f).height(0f).padTop(0f);
            content.add(title).width(382f).padTop(7f).row();

            RiftEncounter starter = home ? starterEncounter() : null;
            starterShown = starter != null;
            if (starter != null) { content.add(starterRow(starter, UiStyles.cardTable(skin))).width(382f).padTop(7f).row(); }
            // The location card explains the home reason and offers a permission action, but is
            // left out when remote scanning is allowed.
            if (reason != WorldService.HomeReason.NONE && !game.worldService.allowsRemoteScan()) {
                content.add(locationRow(reason, home, UiStyles.cardTable(skin))).width(382f).padTop(7f).row();
            }
            if (home) {
                content.add(homeControls(new Table(skin))).width(382f).padTop(7f).padBottom(8f).row();
            } else {
                content.add(detectorPanel(UiStyles.cardTable(skin))).width(382f).height(300f).padTop(7f).row();
                content.add(detailsPanel(UiStyles.cardTable(skin))).width(382f).padTop(7f).padBottom(8f).row();
            }
            // Freshly created labels need a full fill, and forcing it keeps this first pass from
            // showing toasts or trend deltas.
            force = true;
        }

        // Read every refresh because room rift availability can change without a rebuild.
        roomRift = game.worldService.roomRift(game.playerData);
        // Home shows a fixed source text; otherwise the platform's source label gets at most one
        // suffix, chosen in order: debug when remote scan is allowed, then compass, then course
        // heading, else none.
        locatingLabel.setText(home ? Strings.get("world.hunt.source.home")
                : platform().getSourceLabel()
                + (game.worldService.allowsRemoteScan() ? " · " + Strings.get("world.hunt.source.debug")
                : platform().hasCompass() ? " · " + Strings.get("world.hunt.source.compass")
                : platform().hasCourseHeading() ? " · " + Strings.get("world.hunt.source.course") : ""));

        signals.clear();
        if (home) {
            signals.addAll(homeRifts);
            countLabel.setText(String.valueOf(homeRifts.size()));
            fieldEvent = null;
            calmLabel.setText(Strings.get("world.home.statusLine"));
            setActionVisible(false);
            // Bounded by both lists so a rift list that grew since the last build cannot index
            // past the built rows.
            for (int i = 0; i < homeRifts.size() && i < homeButtons.size(); i++) {
                RiftEncounter encounter = homeRifts.get(i); TextButton button = homeButtons.get(i); Label meta = homeLabels.get(i);
                long lockout = game.playerData.riftLockoutRemainingMs(encounter.id());
                boolean cleared = game.playerData.isRiftCompleted(encounter.id());
                // Tutorial and lead rows have their own text; echo rows show the reward multiplier
                // as a percent, e.g. 1.25 becomes 125, plus the time left.
                meta.setText(encounter.isTutorial() ? Strings.get("world.home.tutorialMeta")
                        : encounter.isExpeditionTrace() ? Strings.format("world.home.leadMeta", expiryText(encounter))
                        : Strings.format("world.echo.meta", Math.round(encounter.rewardMultiplier * 100f), expiryText(encounter)));
                // Button state by priority: cleared beats an active lockout countdown, which beats
                // the open state.
                if (cleared) { button.setText(upper(Strings.get("world.hunt.cleared"))); button.setDisabled(true); }
                else if (lockout > 0L) { button.setText(formatDuration(lockout)); button.setDisabled(true); }
                else { button.setText(upper(Strings.get("world.hunt.open"))); button.setDisabled(false); }
            }
            FieldEvent cache = game.worldService.homeCache();
            boolean claimed = game.playerData.isFieldEventCompleted(cache.id);
            // Clamped at 0 so a cache whose expiry has passed shows 00:00 instead of a negative
            // time.
            long remainingCache = Math.max(0L, cache.expiresAt - WorldService.now());
            // After a claim the label counts down to the next cache instead of to the current
            // one's expiry.
            cacheLabel.setText(claimed ? Strings.format("world.cache.next", formatDuration(remainingCache))
                    : Strings.format("world.cache.ready", formatDuration(remainingCache)));
            cacheButton.setText(claimed ? "✓" : Strings.format("world.bytes", cache.rewardBytes));
            cacheButton.setDisabled(claimed);
        } else {
            fieldEvent = game.worldService.currentFieldEvent();
            // The anchor window is recorded before huntSignals() runs, so player data is saved
            // only when that call changed it.
            long anchorRank = game.playerData.fieldAnchorWindow;
            signals.addAll(game.worldService.huntSignals(game.playerData));
            if (game.playerData.fieldAnchorWindow != anchorRank) game.playerData.save();
            RiftEncounter savedTrack = game.playerData.trackedRift();
            RiftEncounter selected = null;
            // A saved track missing from the current signals is dropped with a collapse toast
            // (vibrating only on unforced refreshes); a completed one is dropped silently.
            if (savedTrack != null) {
                String trackedId = savedTrack.id();
                for (RiftEncounter candidate : signals) if (candidate.id().equals(trackedId)) { selected = candidate; break; }
                if (selected == null) {
                    showToast(Strings.get("world.toast.collapsed")); if (!force && game.playerData.vibrationEnabled) platform().pulse(40, 0.5f);
                    game.playerData.setTrackedRift(null);
                } else if (game.playerData.isRiftCompleted(selected.id())) { game.playerData.setTrackedRift(null); selected = null; }
            }
            // Auto-selection skips unreachable and locked-out rifts, takes the first tutorial or
            // lead at once, and otherwise tracks both the nearest eligible rift and the nearest
            // one not about to fade.
            if (selected == null) {
                ArrayList<RiftEncounter> walkable = new ArrayList<RiftEncounter>();
                RiftEncounter selectable = null, blockedSelectable = null;
                for (RiftEncounter candidate : signals) {
                    if (!isReachable(candidate) || game.playerData.riftLockoutRemainingMs(candidate.id()) > 0L) continue;
                    // Tutorial rifts and companion leads are picked right away.
                    if (candidate.isTutorial() || candidate.isExpeditionTrace()) { selected = candidate; break; }
                    if (blockedSelectable == null || candidate.distanceMeters < blockedSelectable.distanceMeters) blockedSelectable = candidate;
                    // Skip signals that would fade before they can be reached on foot.
                    boolean nearlyGone = candidate.expiresAt != Long.MAX_VALUE && !candidate.inScanRange()
                            && candidate.expiresAt + 600000L - WorldService.now() <= (long) (Math.max(0, candidate.distanceMeters - candidate.scanRadiusMeters) / 1.1f * 1000f) + 90000L;
                    // E.g. a rift 400 m away with a 50 m radius needs 350/1.1 ≈ 318 s plus 90 s;
                    // it is skipped when its expiry plus the 600000 ms fade is at most about 408 s
                    // away.
                    if (!nearlyGone) {
                        walkable.add(candidate);
                        if (selectable == null || candidate.distanceMeters < selectable.distanceMeters) selectable = candidate;
                    }
                }
                if (selected == null) {
                    // If every eligible rift is fading, the nearest of them is used anyway; if all
                    // are locked out, the first reachable rift in list order becomes the target.
                    RiftEncounter nearestSignal = walkable.isEmpty() ? blockedSelectable : selectable;
                    if (nearestSignal == null) for (RiftEncounter candidate : signals) if (isReachable(candidate)) { nearestSignal = candidate; break; }
                    selected = nearestSignal;
                }
            }
            // A new target resets lastDistance and wasInRange so the trend and in-range toast
            // don't compare against the previous rift.
            if (selected != null && (trackedEncounter == null || !selected.id().equals(trackedEncounter.id()))) { lastDistance = -1; wasInRange = selected.inScanRange(); }
            trackedEncounter = selected;
            // Written only when the target id differs from the stored one, avoiding a write on
            // every refresh.
            if (trackedEncounter != null && (savedTrack == null || !savedTrack.id().equals(trackedEncounter.id())))
                game.playerData.setTrackedRift(trackedEncounter);
            // Counts rifts that are neither rank-locked nor completed, including ones under a
            // lockout.
            int openCount = 0; for (RiftEncounter encounter : signals) if (isReachable(encounter)) openCount++;
            countLabel.setText(String.valueOf(openCount));
            // No field event: show the calm text and hide and disable the action button.
            if (fieldEvent == null) { calmLabel.setText(Strings.get("world.hunt.calm")); setActionVisible(false); trackButton.setDisabled(true); }
            else {
                long remaining = Math.max(0L, fieldEvent.expiresAt - WorldService.now());
                // The event kind picks the suffix of the short-text key; a null or unlisted kind
                // falls back to "static".
                calmLabel.setText(fieldEvent.title + " · " + formatDuration(remaining) + " · " + Strings.get("world.event." + (fieldEvent == null || fieldEvent.kind == null ? "static" : (switch (fieldEvent.kind) { case DATA_CACHE -> "cache"; case BEAST_TRACE -> "trace"; case RIFT_SURGE -> "surge"; case SIGNAL_ECHO -> "echo"; default -> "static"; })) + ".short"));
                boolean claimed = game.playerData.isFieldEventCompleted(fieldEvent.id);
                // The action row is shown only for claimable events and disabled once that event
                // is completed.
                setActionVisible(fieldEvent.claimable()); trackButton.setDisabled(!fieldEvent.claimable() || claimed);
                if (fieldEvent.claimable()) trackButton.setText(claimed ? "✓" : Strings.format("world.bytes", fieldEvent.rewardBytes));
            }
            // Returns early at once if the detector panel was not built.
            updateDetails(force);
        }
        // roomButton exists in both layouts; pips show three slots, e.g. 2 charges left gives ●●○.
        if (roomButton != null) {
            int charges = game.worldService.roomRiftChargesLeft(game.playerData);
            StringBuilder pips = new StringBuilder(); for (int i = 0; i < 3; i++) pips.append(i < charges ? '●' : '○');
            if (roomRift == null) {
                roomBodyLabel.setText(Strings.get("world.room.unavailable")); roomMetaLabel.setText("");
                roomButton.setText(upper(Strings.get("world.room.unavailableShort"))); roomButton.setDisabled(true);
            } else {
                long recharge = game.worldService.millisUntilRoomRecharge();
                roomBodyLabel.setText(Strings.get(home ? "world.room.body" : "world.room.short"));
                long lockout = game.playerData.riftLockoutRemainingMs(roomRift.id());
                // Priority: no charges shows the recharge countdown, an active lockout shows the
                // retry time, otherwise the open text, disabled while a camera scan is in flight.
                if (charges <= 0) { roomMetaLabel.setText(pips + "  " + Strings.format("world.room.recharge", formatDuration(recharge))); roomButton.setText(upper(Strings.get("world.room.synced"))); roomButton.setDisabled(true); }
                else if (lockout > 0L) { roomMetaLabel.setText(pips + "  " + Strings.format("world.room.charges", charges)); roomButton.setText(upper(Strings.format("world.hunt.retryIn", formatDuration(lockout)))); roomButton.setDisabled(true); }
                else { roomMetaLabel.setText(pips + "  " + Strings.format("world.room.charges", charges)); roomButton.setText(upper(Strings.get(home ? "world.room.open" : "world.room.openShort"))); roomButton.setDisabled(scanInFlight); }
                // Fit widths match the two room buttons: 350 px in the home card, 142 px in the
                // detector row.
                UiStyles.fitButtonLabel(roomButton, home ? 350f : 142f);
            }
        }
        // The new-signals countdown appears only in walking mode; at home the label is cleared.
        if (sourceLabel == null) return;
        if (Boolean.TRUE.equals(lastHomeMode)) sourceLabel.setText("");
        else sourceLabel.setText(Strings.format("world.hunt.newIn", formatDuration(game.worldService.millisUntilRefresh())));
    }

    /**
     * Collapses or opens trackCell only when its current pref height disagrees with the requested
     * state, so repeated refreshes don't relayout the hierarchy each time.
     */
    public final void setActionVisible(boolean visible) {
        if (trackButton == null) return; trackButton.setVisible(visible); if (trackCell == null) return;
        boolean currentlyShown = trackCell.getPrefHeight() > 0f;
        if (currentlyShown != visible) { trackCell.height(visible ? 44f : 0f).padTop(visible ? 4f : 0f); trackButton.invalidateHierarchy(); }
    }

    /**
     * Builds a modal sheet listing open rifts first, then a locked section; the list height is 80
     * px per row clamped to 130–460, e.g. 3 open + 2 locked + header = 6 rows gives 480, capped at
     * 460.
     */
    public final void showSignals() {
        if (signalsOverlay != null) return;
        signalsOverlay = new Table(skin); signalsOverlay.setFillParent(true); signalsOverlay.setBackground("bb-dim");
        signalsOverlay.center();
        Table sheet = UiStyles.cardTable(skin); sheet.pad(14f);
        Table header = new Table(skin); Table copy = new Table(skin);
        copy.add(UiStyles.titleLabel(skin, upper(Strings.get("world.signals.eyebrow")))).left().row();
        Label signalsTitle = new Label(Strings.get("world.signals.title"), skin, "bb-body"); signalsTitle.setFontScale(1.08f); copy.add(signalsTitle).left().padTop(1f);
        TextButton close = UiStyles.ghostButton(skin, upper(Strings.get("common.close")));
        // Closing removes the overlay and nulls the field so showSignals() can open it again.
        close.getLabel().setFontScale(0.80f); close.addListener(new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { if (signalsOverlay != null) { signalsOverlay.remove(); signalsOverlay = null; } } });
        header.add(copy).growX().left(); header.add(close).width(96f).height(46f); sheet.add(header).growX().padBottom(9f).row();
        boolean home = Boolean.TRUE.equals(lastHomeMode);
        Label note = UiStyles.mutedLabel(skin, Strings.get(home ? "world.signals.noteHome" : "world.signals.note")); note.setWrap(true); note.setFontScale(0.74f);
        sheet.add(note).width(326f).left().padBottom(8f).row(); Table list = new Table(skin); list.top();
        ArrayList<RiftEncounter> open = new ArrayList<RiftEncounter>(), locked = new ArrayList<RiftEncounter>();
        // Split only by rank, so completed rifts appear in the open list and show their cleared
        // state there.
        for (RiftEncounter encounter : signals) (isLocked(encounter) ? locked : open).add(encounter);
        if (open.isEmpty()) { Label empty = UiStyles.mutedLabel(skin, Strings.get("world.signals.empty")); empty.setWrap(true); list.add(empty).width(320f).pad(18f).row(); }
        for (RiftEncounter encounter : open) list.add(buildEncounterRow(encounter, home)).width(326f).padBottom(7f).row();
        if (!locked.isEmpty()) { list.add(UiStyles.titleLabel(skin, upper(Strings.get("world.signals.locked")))).left().padTop(6f).padBottom(5f).row();
            for (RiftEncounter encounter : locked) list.add(buildEncounterRow(encounter, home)).width(326f).padBottom(7f).row(); }
        // One extra row for the locked section header.
        ScrollPane pane = UiStyles.wrapScrollPane(list, skin); int rows = open.size() + locked.size() + (locked.isEmpty() ? 0 : 1);
        sheet.add(pane).growX().height(Math.min(460, Math.max(130, rows * 80))).row(); signalsOverlay.add(sheet).width(366f).maxHeight(680f); stage.addActor(signalsOverlay);
    }

    /**
     * Locked hidden rifts get the strongest unknown name first; then type checks run in order, so
     * a lead is named as a lead before the general trace check, and only unhidden plain rifts
     * reveal their definition name.
     */
    public final String encounterName(RiftEncounter e) {
        if (e == null) return Strings.get("world.name.unknown");
        if (isLocked(e) && e.hiddenIdentity) return Strings.get("world.name.strongUnknown");
        return e.isTutorial() ? Strings.get("world.name.tutorial") :
                e.isMajorRift() ? Strings.get("world.name.major") :
                        e.isAnomaly() ? Strings.get("world.name.anomaly") :
                                e.isExpeditionTrace() ? Strings.get("world.name.companionTrace") :
                                        e.isTrace() ? Strings.get("world.name.beastTrace") :
                                                e.hiddenIdentity ? (e.echoRift ? Strings.get("world.name.unknownEcho") : Strings.get("world.name.unknown")) :
                                                        e.echoRift ? Strings.format("world.name.echoOf", e.definition.displayName) : e.definition.displayName;
    }

    /**
     * In range gives 1; otherwise strength falls linearly from the scan radius to the signal
     * range, clamped to 0.04–1, then is raised to 0.82 to lift middle values. E.g. radius 50,
     * range 550, distance 300: 1 − 250/500 = 0.5, and 0.5^0.82 ≈ 0.567.
     */
    public final float signalStrength(RiftEncounter e) {
        if (e == null) return 0f;
        if (e.inScanRange()) return 1f;
        // The range is at least radius + 1, so the divisor below is never zero or negative.
        int range = Math.max(e.scanRadiusMeters + 1, WorldService.signalRangeFor(e.huntProfile));
        float raw = Math.max(0.04f, Math.min(1f, 1f - ((float) (e.distanceMeters - e.scanRadiusMeters) / (float) (range - e.scanRadiusMeters))));
        raw = (float) Math.pow(raw, 0.82);
        // Drifting rifts and static interference add a jitter that changes in fixed time slots.
        if (e.drifting) {
            // The hash mod 101 gives 0..100, mapped to ±0.5 and scaled to ±0.04; it is stable
            // within each 5 s slot so the value doesn't flicker frame to frame, and the 0.98 cap
            // keeps an out-of-range rift below 100%.
            long slot = WorldService.now() / 5000L;
            raw = Math.max(0.04f, Math.min(0.98f, raw + ((int) Math.floorMod(WorldService.stableHash(e.id() + ":signal:" + slot), 101L) / 100f - 0.5f) * 0.08f));
        }
        FieldEvent eventState = fieldEvent;
        // Static interference adds up to ±0.06 in 2.6 s slots, never to room rifts, and never at
        // home because fieldEvent is null there.
        if (eventState != null && eventState.kind == FieldEvent.Kind.STATIC_INTERFERENCE && !e.roomRift) {
            long slot = WorldService.now() / 2600L;
            raw = Math.max(0.04f, Math.min(0.98f, raw + ((int) Math.floorMod(WorldService.stableHash(e.id() + ":static:" + slot), 101L) / 100f - 0.5f) * 0.12f));
        }
        return raw;
    }

    /**
     * Fills the given card with the first-rift prompt; its button passes the rift and action code
     * 4 to DialogClickListener.
     */
    private Table starterRow(RiftEncounter e, Table row) {
        row.pad(12f); row.add(UiStyles.titleLabel(skin, upper(Strings.get("world.first.eyebrow")))).left().row();
        Label title = new Label(Strings.get("world.name.tutorial"), skin, "bb-body"); title.setFontScale(1.04f); row.add(title).width(350f).left().padTop(3f).row();
        Label body = UiStyles.mutedLabel(skin, Strings.get("world.first.body")); body.setWrap(true); body.setFontScale(0.74f);
        row.add(body).width(350f).left().padTop(4f).row(); TextButton open = UiStyles.primaryButton(skin, upper(Strings.get("world.first.open")));
        UiStyles.fitButtonLabel(open, 350f); open.addListener(new DialogClickListener(this, e, 4));
        row.add(open).width(350f).height(52f).padTop(10f).row(); return row;
    }

    /**
     * Title and body keys come from reasonKey(); only four reasons get an action button, each with
     * its own PermissionAction code, and any other reason gets text only.
     */
    private Table locationRow(WorldService.HomeReason reason, boolean home, Table row) {
        row.pad(12f); row.add(UiStyles.titleLabel(skin, upper(Strings.get(home ? "world.home.eyebrow" : "world.loc.eyebrow")))).left().row();
        Label title = new Label(Strings.get("world.loc." + reasonKey(reason) + ".title"), skin, "bb-body"); title.setFontScale(0.98f); title.setWrap(true); row.add(title).width(350f).left().padTop(3f).row();
        Label body = UiStyles.mutedLabel(skin, Strings.get("world.loc." + reasonKey(reason) + ".body")); body.setFontScale(0.74f); body.setWrap(true); row.add(body).width(350f).left().padTop(4f).row();
        if (home) { Label walk = new Label(Strings.get("world.home.walkersGetMore"), skin, "bb-accent-text"); walk.setFontScale(0.70f); walk.setWrap(true); row.add(walk).width(350f).left().padTop(6f).row(); }
        String labelKey = null; PermissionAction action = null;
        switch (reason) {
            case NO_PERMISSION -> { action = new PermissionAction(this, 0); labelKey = "world.loc.action.allow"; }
            case COARSE_ONLY -> { action = new PermissionAction(this, 1); labelKey = "world.loc.action.precise"; }
            case PERMISSION_BLOCKED -> { action = new PermissionAction(this, 2); labelKey = "world.loc.action.settings"; }
            case SERVICES_OFF -> { action = new PermissionAction(this, 3); labelKey = "world.loc.action.services"; }
            default -> {}
        }
        if (action != null) { TextButton button = UiStyles.primaryButton(skin, upper(Strings.get(labelKey))); UiStyles.fitButtonLabel(button, 350f); button.addListener(new RunnableClickListener(action)); row.add(button).width(350f).height(50f).padTop(10f).row(); }
        return row;
    }

    /**
     * The compass fills the field; the title layer above it is untouchable so it takes no input
     * meant for the compass layer beneath.
     */
    private Table detectorPanel(Table panel) {
        panel.pad(8f);
        Stack face = new Stack();
        Table field = new Table(skin); field.setBackground("bb-field-neutral"); field.add(compass).grow();
        face.add(field);
        Table labels = new Table(skin); labels.top().pad(10f);
        Label title = UiStyles.titleLabel(skin, upper(Strings.get("world.hunt.trackSignal"))); title.setAlignment(Align.center);
        labels.add(title).growX().center().row(); labels.add().expandY(); labels.setTouchable(Touchable.disabled); face.add(labels);
        panel.add(face).grow().row();
        return panel;
    }

    /**
     * Creates every label updateDetails() writes; setting nameLabel here is what marks the
     * detector layout as present.
     */
    private Table detailsPanel(Table details) {
        details.pad(10f);
        Table row = new Table(skin);
        Table identity = new Table(skin); nameLabel = new Label(Strings.get("world.hunt.scanning"), skin, "bb-body"); nameLabel.setFontScale(1.04f); nameLabel.setEllipsis(true);
        metaLabel = new Label("", skin, "bb-accent-text"); metaLabel.setFontScale(0.70f); metaLabel.setEllipsis(true);
        identity.add(nameLabel).width(236f).left().row(); identity.add(metaLabel).width(236f).left().padTop(1f);
        row.add(identity).width(240f).left();
        heatLabel = UiStyles.bodyLabel(UiStyles.HIGHLIGHT, skin, ""); heatLabel.setFontScale(0.70f); heatLabel.setAlignment(Align.center);
        row.add(heatLabel).width(106f).right(); details.add(row).width(350f).row();
        timerLabel = UiStyles.mutedLabel(skin, ""); timerLabel.setFontScale(0.70f); timerLabel.setEllipsis(true);
        details.add(timerLabel).width(350f).left().padTop(3f).row();

        Table directionBox = UiStyles.softCard(skin); directionBox.pad(7f, 9f, 7f, 9f);
        Label direction = UiStyles.mutedLabel(skin, upper(Strings.get("world.hunt.direction"))); direction.setFontScale(0.62f); directionBox.add(direction).center().row();
        directionLabel = new Label("", skin, "bb-accent-text"); directionLabel.setFontScale(1.08f); directionLabel.setAlignment(Align.center); directionLabel.setEllipsis(true); directionBox.add(directionLabel).width(324f).center().padTop(2f).row();
        details.add(directionBox).width(350f).padTop(7f).row();

        Table stats = new Table(skin);
        Table distanceBox = UiStyles.softCard(skin); distanceBox.pad(6f, 8f, 6f, 8f);
        Label distanceHeader = UiStyles.mutedLabel(skin, upper(Strings.get("world.hunt.distance"))); distanceHeader.setFontScale(0.60f); distanceBox.add(distanceHeader).center().row();
        distanceLabel = new Label("-", skin, "bb-body"); distanceLabel.setFontScale(1.02f); distanceLabel.setAlignment(Align.center); distanceBox.add(distanceLabel).width(150f).center().padTop(1f);
        stats.add(distanceBox).width(170f).height(54f);
        Table signalBox = UiStyles.softCard(skin); signalBox.pad(6f, 8f, 6f, 8f);
        Label signalHeader = UiStyles.mutedLabel(skin, upper(Strings.get("world.hunt.signal"))); signalHeader.setFontScale(0.60f); signalBox.add(signalHeader).center().row();
        signalLabel = new Label("0%", skin, "bb-accent-text"); signalLabel.setFontScale(1.02f); signalLabel.setAlignment(Align.center); signalBox.add(signalLabel).width(150f).center().padTop(1f);
        stats.add(signalBox).width(170f).height(54f).padLeft(10f); details.add(stats).width(350f).padTop(7f).row();

        signalBar = new ProgressBar(0f, 1f, 0.01f, false, skin, "default-horizontal");
        details.add(signalBar).width(350f).height(10f).padTop(8f).row();
        trendLabel = UiStyles.mutedLabel(skin, ""); trendLabel.setFontScale(0.76f); trendLabel.setWrap(true); trendLabel.setAlignment(Align.center);
        details.add(trendLabel).width(350f).center().padTop(5f).row();
        companionLabel = new Label("", skin, "bb-accent-text"); companionLabel.setFontScale(0.70f); companionLabel.setWrap(true); companionLabel.setAlignment(Align.center);
        details.add(companionLabel).width(350f).center().padTop(3f).row();

        scanButton = UiStyles.primaryButton(skin, ""); scanButton.addListener(new RiftButtonListener(this, 3));
        details.add(scanButton).width(350f).height(52f).padTop(9f).row();
        scanHereButton = UiStyles.ghostButton(skin, upper(Strings.get("world.hunt.scanHere")));
        UiStyles.fitButtonLabel(scanHereButton, 350f); scanHereButton.addListener(new RiftButtonListener(this, 4));
        // The cell is kept so updateDetails() can collapse it, which is why the row break is added
        // separately.
        scanHereCell = details.add(scanHereButton).width(350f).height(46f).padTop(6f); details.row();

        Table roomRow = new Table(skin);
        Table roomText = new Table(skin); roomBodyLabel = UiStyles.mutedLabel(skin, ""); roomBodyLabel.setFontScale(0.68f); roomBodyLabel.setEllipsis(true);
        roomMetaLabel = new Label("", skin, "bb-accent-text"); roomMetaLabel.setFontScale(0.68f); roomMetaLabel.setEllipsis(true);
        roomText.add(roomBodyLabel).width(196f).left().row(); roomText.add(roomMetaLabel).width(196f).left().padTop(1f);
        roomButton = UiStyles.ghostButton(skin, ""); roomButton.getLabel().setFontScale(0.70f); roomButton.addListener(new RiftButtonListener(this, 5));
        roomRow.add(roomText).width(200f).left(); roomRow.add(roomButton).width(142f).height(46f).padLeft(8f); details.add(roomRow).width(350f).padTop(8f).row();
        return details;
    }

    /**
     * Builds the room card, one row per home rift with its button and meta label stored by index,
     * and the data cache row; refresh() fills their text afterwards.
     */
    private Table homeControls(Table home) {
        home.top();

        Table roomCard = UiStyles.cardTable(skin);
        roomCard.pad(12f); roomCard.add(UiStyles.titleLabel(skin, upper(Strings.get("world.room.eyebrow")))).left().row();
        Label roomTitle = new Label(Strings.get("world.room.title"), skin, "bb-body"); roomTitle.setFontScale(1.0f); roomCard.add(roomTitle).width(350f).left().padTop(3f).row();
        roomBodyLabel = UiStyles.mutedLabel(skin, ""); roomBodyLabel.setFontScale(0.74f); roomBodyLabel.setWrap(true); roomCard.add(roomBodyLabel).width(350f).left().padTop(3f).row();
        roomMetaLabel = new Label("", skin, "bb-accent-text"); roomMetaLabel.setFontScale(0.80f); roomCard.add(roomMetaLabel).width(350f).left().padTop(4f).row();
        roomButton = UiStyles.primaryButton(skin, ""); roomButton.addListener(new RiftButtonListener(this, 6));
        roomCard.add(roomButton).width(350f).height(52f).padTop(9f).row();
        home.add(roomCard).width(382f).row();

        Table echoCard = UiStyles.cardTable(skin); echoCard.pad(12f);
        echoCard.add(UiStyles.titleLabel(skin, upper(Strings.get("world.echo.eyebrow")))).left().row();
        Label echoBody = UiStyles.mutedLabel(skin, Strings.get("world.echo.body")); echoBody.setWrap(true); echoBody.setFontScale(0.72f);
        echoCard.add(echoBody).width(350f).left().padTop(3f).row();
        // The only place homeRifts is filled, so refresh() compares against the list this layout
        // was built from.
        homeRifts.clear(); homeRifts.addAll(pinnedAndEchoSignals());
        for (RiftEncounter encounter : homeRifts) {
            Table row = UiStyles.softCard(skin); row.pad(9f);
            Table text = new Table(skin);
            Label name = new Label(encounterName(encounter), skin, "bb-body"); name.setFontScale(0.86f); name.setEllipsis(true);
            Label meta = UiStyles.mutedLabel(skin, ""); meta.setFontScale(0.68f); meta.setEllipsis(true);
            text.add(name).width(200f).left().row(); text.add(meta).width(200f).left().padTop(2f);
            TextButton open = UiStyles.primaryButton(skin, ""); open.getLabel().setFontScale(0.74f); open.addListener(new ClickAction(this, open, encounter, 2));
            row.add(text).width(212f).left(); row.add(open).width(114f).height(46f).padLeft(6f);
            homeButtons.add(open); homeLabels.add(meta); echoCard.add(row).width(350f).padTop(8f).row();
        }

        Table cacheRow = UiStyles.softCard(skin); cacheRow.pad(9f); Table cacheText = new Table(skin);
        Label cacheTitle = new Label(Strings.get("world.event.cache.title"), skin, "bb-body"); cacheTitle.setFontScale(0.84f);
        cacheLabel = UiStyles.mutedLabel(skin, ""); cacheLabel.setFontScale(0.68f); cacheLabel.setEllipsis(true);
        cacheText.add(cacheTitle).width(200f).left().row(); cacheText.add(cacheLabel).width(200f).left().padTop(2f);
        cacheButton = UiStyles.ghostButton(skin, ""); cacheButton.getLabel().setFontScale(0.72f); cacheButton.addListener(new RiftButtonListener(this, 7));
        cacheRow.add(cacheText).width(212f).left(); cacheRow.add(cacheButton).width(114f).height(46f).padLeft(6f); echoCard.add(cacheRow).width(350f).padTop(10f).row();
        home.add(echoCard).width(382f).padTop(7f).row();
        return home;
    }

    /**
     * Builds one overlay row; the state line checks, in order, cleared, rank lock, lockout
     * countdown, no expiry, then time left.
     */
    public final Table buildEncounterRow(RiftEncounter e, boolean homeMode) {
        Table row = UiStyles.softCard(skin); row.pad(10f);
        Table identity = new Table(skin);
        String name = encounterName(e);
        Label nameLabel = new Label(name, skin, "bb-body"); nameLabel.setFontScale(0.86f); nameLabel.setEllipsis(true);
        String routeType = e.hiddenIdentity
                ? (e.isMajorRift() ? Strings.get("world.meta.major") : e.isTrace() ? Strings.get("world.meta.lifeTrace") : Strings.get(e.isAnomaly() ? "world.meta.anomaly" : "world.meta.typeUnknown"))
                : KeyBuilder.label("field.", e.definition.type);
        // Home rows and local rifts say "here"; others show distance, compass point and a drifting
        // marker.
        String distanceMeta = homeMode || e.isLocal() ? Strings.get("world.hunt.here") : formatDistance(e.distanceMeters) + " " + WorldService.cardinal(e.bearingDegrees) + (e.drifting ? " · " + Strings.get("world.meta.drifting") : "");
        Label meta = UiStyles.mutedLabel(skin, routeType + " · " + distanceMeta);
        meta.setFontScale(0.70f); meta.setEllipsis(true);
        String state;
        if (game.playerData.isRiftCompleted(e.id())) state = Strings.get("world.state.cleared");
        else if (isLocked(e)) state = e.hiddenIdentity ? Strings.get("world.state.lockedHidden") : Strings.format("world.state.locked", e.requiredRank);
        else {
            long lockout = game.playerData.riftLockoutRemainingMs(e.id());
            state = lockout > 0L ? Strings.format("world.state.lockout", formatDuration(lockout))
                    : e.expiresAt == Long.MAX_VALUE ? Strings.get("world.timer.none") : Strings.format("world.state.left", expiryText(e));
        }
        Label stateLabel = new Label(state, skin, "bb-accent-text"); stateLabel.setFontScale(0.66f); stateLabel.setEllipsis(true);
        identity.add(nameLabel).width(196f).left().row(); identity.add(meta).width(196f).left().padTop(2f).row();
        identity.add(stateLabel).width(196f).left().padTop(1f);
        boolean tracking = trackedEncounter != null && trackedEncounter.id().equals(e.id());
        // Tracking needs a reachable rift with no active lockout; otherwise the button is
        // disabled.
        boolean canTrack = isReachable(e) && game.playerData.riftLockoutRemainingMs(e.id()) <= 0L;
        // Unreachable rows show ✓ when completed and the locked text otherwise.
        String actionLabel = !isReachable(e) ? (game.playerData.isRiftCompleted(e.id()) ? "✓" : Strings.get("common.locked"))
                : Strings.get(homeMode ? "world.hunt.open" : tracking ? "world.signals.tracking" : "world.signals.track");
        // Only an untracked, trackable rift gets the primary style, drawing attention to rows that
        // can be selected.
        TextButton action = !tracking && canTrack ? UiStyles.primaryButton(skin, upper(actionLabel)) : UiStyles.ghostButton(skin, upper(actionLabel));
        action.getLabel().setFontScale(0.72f); UiStyles.fitButtonLabel(action, 96f); action.setDisabled(!canTrack);
        action.addListener(new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) {
            // Listeners added with addListener still receive clicks on a disabled button, so the
            // state is checked here.
            if (action.isDisabled()) return;
            if (signalsOverlay != null) { signalsOverlay.remove(); signalsOverlay = null; }
            // At home the rift opens directly with the range check bypassed; while walking it
            // becomes the target and a forced update redraws it without trend or toast.
            if (homeMode) startScan(e, true);
            else { trackedEncounter = e; game.playerData.setTrackedRift(e); lastDistance = -1; wasInRange = e.inScanRange(); updateDetails(true); if (game.playerData.vibrationEnabled) platform().pulse(22, 0.3f); }
        }});
        row.add(identity).width(200f).left(); row.add(action).width(96f).height(46f); return row;
    }

    /**
     * Centres a toast 96 px below the top edge, fades in over 0.18 s, holds 2.8 s, fades out over
     * 0.4 s, then removes itself; blank or null text shows nothing.
     */
    public final void showToast(String message) {
        if (isBlank(message)) return;
        Table toast = new Table(skin); toast.setBackground("bb-card-2"); toast.pad(10f, 14f, 10f, 14f);
        Label label = new Label(message, skin, "bb-body"); label.setFontScale(0.80f); label.setWrap(true); label.setAlignment(Align.center); toast.add(label).width(300f);
        toast.pack(); toast.setPosition((stage.getWidth() - toast.getWidth()) / 2f, stage.getHeight() - toast.getHeight() - 96f);
        // Alpha starts at 0 so the fade-in begins from invisible; the toast ignores touches so it
        // never blocks buttons under it.
        toast.setTouchable(Touchable.disabled); toast.getColor().a = 0f;
        toast.addAction(Actions.sequence(Actions.fadeIn(0.18f), Actions.delay(2.8f), Actions.fadeOut(0.40f), Actions.removeActor()));
        stage.addActor(toast);
    }

    /**
     * The scan-here row appears only for a tutorial rift out of range when remote scanning is off.
     */
    public final void updateDetails(boolean force) {
        if (nameLabel == null) return;
        boolean startScanRow = trackedEncounter != null && trackedEncounter.isTutorial()
                && !trackedEncounter.inScanRange() && !game.worldService.allowsRemoteScan();
        // Visibility and cell height change only when the state flips or was reset to null,
        // avoiding a relayout on every call.
        if (scanHereButton != null && scanHereCell != null && (scanHereShown == null || scanHereShown != startScanRow)) {
            scanHereShown = startScanRow; scanHereButton.setVisible(startScanRow);
            scanHereButton.setTouchable(startScanRow ? Touchable.enabled : Touchable.disabled);
            scanHereCell.height(startScanRow ? 46f : 0f).padTop(startScanRow ? 6f : 0f);
            scanHereButton.invalidateHierarchy();
        }
        // With no target every readout shows a placeholder and the scan button stays enabled with
        // the show-signals text.
        if (trackedEncounter == null) {
            nameLabel.setText(Strings.get("world.hunt.none.title")); metaLabel.setText(upper(Strings.get("world.hunt.none.meta")));
            timerLabel.setText(Strings.format("world.hunt.newSignalsIn", formatDuration(game.worldService.millisUntilRefresh())));
            directionLabel.setText("—"); distanceLabel.setText("—"); signalLabel.setText("0%"); heatLabel.setText(upper(Strings.get("world.heat.quiet")));
            trendLabel.setText(Strings.get("world.hunt.none.body")); companionLabel.setText(""); signalBar.setValue(0f);
            scanButton.setText(upper(Strings.get("world.hunt.showSignals"))); scanButton.setDisabled(false);
            compass.setState(platform().getHeadingDegrees(), 0f, 0f, "CORE", hasDirectionSensor());
            compass.setLabels(upper(Strings.get("world.heat.quiet")), "", "");
            return;
        }
        float heading = platform().getHeadingDegrees(); float strength = signalStrength(trackedEncounter); boolean hasSensor = hasDirectionSensor();
        compass.setState(heading, trackedEncounter.bearingDegrees, strength, trackedEncounter.hiddenIdentity ? "CORE" : trackedEncounter.definition.type, hasSensor);
        // Bearing relative to the current heading, in -180..180 degrees.
        float relative = (compass.targetHeading - compass.headingOffset) % 360f; if (relative < 0f) relative += 360f; if (relative > 180f) relative -= 360f;
        // E.g. a difference of 350° gives −10°, inside the ±12° window treated as straight ahead;
        // 200° gives −160°, a left turn.
        String cardinal = WorldService.cardinal(trackedEncounter.bearingDegrees); boolean here = trackedEncounter.inScanRange();

        // Locked rifts show the rank or hidden lock text; hidden rifts show their category and
        // stability; others show field type, rarity and stability, with a blank stability shown as
        // QUIET.
        nameLabel.setText(encounterName(trackedEncounter)); metaLabel.setText(trackedEncounter == null ? "" : isLocked(trackedEncounter)
                ? upper(trackedEncounter.hiddenIdentity ? Strings.get("world.locked.hidden") : Strings.format("world.locked.rank", trackedEncounter.requiredRank))
                : trackedEncounter.hiddenIdentity ? upper((trackedEncounter.isMajorRift() ? Strings.get("world.meta.major") : trackedEncounter.isAnomaly() ? Strings.get("world.meta.threatUnknown") : trackedEncounter.isExpeditionTrace() ? Strings.get("world.meta.lead") : trackedEncounter.isTrace() ? Strings.get("world.meta.lifeTrace") : Strings.get("world.meta.typeUnknown")) + " · " + KeyBuilder.label("stability.", isBlank(trackedEncounter.stability) ? "QUIET" : trackedEncounter.stability))
                + (trackedEncounter.drifting ? " · " + upper(Strings.get("world.meta.drifting")) : "")
                : upper(KeyBuilder.label("field.", trackedEncounter.definition.type) + " · " + KeyBuilder.label("rarity.", trackedEncounter.definition.rarity) + " · " + KeyBuilder.label("stability.", isBlank(trackedEncounter.stability) ? "QUIET" : trackedEncounter.stability))
                + (trackedEncounter.drifting ? " · " + upper(Strings.get("world.meta.drifting")) : ""));
        long now = WorldService.now();
        // No expiry shows a tutorial or no-timer text; after expiry it counts down the 10-minute
        // fade; otherwise the time left.
        timerLabel.setText(trackedEncounter.expiresAt == Long.MAX_VALUE ? Strings.get(trackedEncounter.isTutorial() ? "world.timer.tutorial" : "world.timer.none")
                : now >= trackedEncounter.expiresAt ? Strings.format("world.timer.fading", formatDuration(trackedEncounter.expiresAt + 600000L - now))
                : Strings.format("world.timer.left", formatDuration(trackedEncounter.expiresAt - now)));
        // Amber below 5 minutes left, which also covers the fade period where the difference is
        // negative.
        timerLabel.setColor(trackedEncounter.expiresAt != Long.MAX_VALUE && trackedEncounter.expiresAt - WorldService.now() < 5L * 60L * 1000L
                ? UiStyles.AMBER : Color.WHITE);
        // In range shows "here"; without a heading sensor it gives compass point and bearing;
        // otherwise straight ahead within 12°, else turn left or right by the rounded angle.
        directionLabel.setText(here ? upper(Strings.get("world.dir.here")) : !hasSensor ? upper(Strings.format("world.dir.head", cardinal, Math.round(trackedEncounter.bearingDegrees))) :
                Math.abs(relative) <= 12f ? upper(Strings.format("world.dir.straight", cardinal)) :
                        upper(Strings.format(relative > 0f ? "world.dir.right" : "world.dir.left", Math.round(Math.abs(relative)))));
        // The second compass label stays empty with a real compass, and otherwise says whether the
        // heading comes from course or is north-up.
        compass.setLabels(here ? upper(Strings.get("world.compass.here")) : !hasSensor ? cardinal :
                Math.abs(relative) <= 12f ? upper(Strings.get("world.compass.ahead")) : upper(Strings.get(relative > 0f ? "world.compass.right" : "world.compass.left")),
                platform().hasCompass() ? "" : platform().hasCourseHeading() ? upper(Strings.get("world.compass.course")) : upper(Strings.get("world.compass.northUp")),
                Strings.format("world.hunt.signalPct", Math.round(strength * 100f)));
        distanceLabel.setText(here && trackedEncounter.isLocal() ? Strings.get("world.hunt.here") : formatDistance(trackedEncounter.distanceMeters));
        signalLabel.setText(Math.round(strength * 100f) + "%"); signalBar.setValue(strength);
        // Thresholds: 0.72 hot, 0.48 warm, 0.25 trace, below that cold; the 0.567 example above
        // reads warm.
        heatLabel.setText(upper(here ? Strings.get("world.heat.inRange") : strength >= 0.72f ? Strings.get("world.heat.hot")
                : strength >= 0.48f ? Strings.get("world.heat.warm") : strength >= 0.25f ? Strings.get("world.heat.trace") : Strings.get("world.heat.cold")));
        // The in-range toast needs a real transition, an unforced update and no lockout.
        if (here && !wasInRange && !force && game.playerData.riftLockoutRemainingMs(trackedEncounter.id()) <= 0L) { showToast(Strings.get("world.toast.inRange")); if (game.playerData.vibrationEnabled) platform().pulse(90, 0.9f); }
        wasInRange = here;

        // A lockout overrides all trend text. A trend needs a previous reading and an unforced
        // call: e.g. 120 m then 114 m gives delta 6, "closer 6"; changes under 3 m fall back to
        // steering hints.
        if (game.playerData.riftLockoutRemainingMs(trackedEncounter.id()) > 0L) { trendLabel.setText(Strings.get("world.trend.lockout")); compass.setLabels(upper(Strings.get("world.compass.wait")), "", Strings.format("world.hunt.signalPct", Math.round(strength * 100f))); }
        else if (here) trendLabel.setText(Strings.get(trackedEncounter.hiddenIdentity ? "world.trend.inRangeHidden" : "world.trend.inRange"));
        else if (!force && lastDistance >= 0) { int delta = lastDistance - trackedEncounter.distanceMeters; if (delta >= 3) trendLabel.setText(Strings.format("world.trend.closer", delta)); else if (delta <= -3) trendLabel.setText(Strings.format("world.trend.away", Math.abs(delta))); else if (!hasSensor) trendLabel.setText(Strings.format("world.trend.walkToward", cardinal)); else if (Math.abs(relative) <= 12f) trendLabel.setText(Strings.get("world.trend.hold")); else trendLabel.setText(Strings.get(relative > 0f ? "world.trend.turnRight" : "world.trend.turnLeft")); }
        else if (trackedEncounter.isTutorial()) trendLabel.setText(Strings.format("world.trend.tutorial", formatDistance(Math.max(0, trackedEncounter.distanceMeters - trackedEncounter.scanRadiusMeters))));
        else if (trackedEncounter.isAnomaly()) trendLabel.setText(Strings.get("world.trend.anomaly"));
        else if (trackedEncounter.isTrace()) trendLabel.setText(Strings.get("world.trend.trace"));
        else if (trackedEncounter.drifting) trendLabel.setText(Strings.get("world.trend.drifting"));
        else if (strength < 0.25f) trendLabel.setText(Strings.get("world.trend.cold")); else if (strength < 0.55f) trendLabel.setText(Strings.get("world.trend.warm")); else trendLabel.setText(Strings.get("world.trend.hot"));

        // A companion line needs a current beast and strength of at least 0.36; major, lead and
        // hidden rifts use a close variant from 0.70.
        Beast primary = game.playerData.currentBeast; String companionText = "";
        if (primary != null && strength >= 0.36f) {
            String name = primary.displayName;
            if (trackedEncounter.isMajorRift()) companionText = Strings.format(strength >= 0.70f ? "world.companion.majorClose" : "world.companion.major", name);
            else if (trackedEncounter.isExpeditionTrace()) companionText = Strings.format(strength >= 0.70f ? "world.companion.leadClose" : "world.companion.lead", name);
            else if (trackedEncounter.hiddenIdentity) companionText = Strings.format(strength >= 0.70f ? "world.companion.hiddenClose" : "world.companion.hidden", name);
            else if (primary.riftAffinity != null && primary.riftAffinity.stream().filter(java.util.Objects::nonNull)
                    .anyMatch(type -> type.equalsIgnoreCase("ANY") || type.equalsIgnoreCase(trackedEncounter.definition.type)))
                companionText = Strings.format("world.companion.resonates", name, KeyBuilder.label("field.", trackedEncounter.definition.type));
            else if (trackedEncounter.isAnomaly()) companionText = Strings.format("world.companion.anomaly", name);
        }
        // Stored after the trend so the next call compares against this reading.
        companionLabel.setText(companionText); lastDistance = trackedEncounter.distanceMeters;

        // Scan button priority: cleared, rank lock, lockout, out of range, then scan.
        boolean completed = game.playerData.isRiftCompleted(trackedEncounter.id()), locked = isLocked(trackedEncounter);
        long lockout = game.playerData.riftLockoutRemainingMs(trackedEncounter.id()); boolean remoteTest = game.worldService.allowsRemoteScan();
        if (completed) { scanButton.setText(upper(Strings.get("world.hunt.cleared"))); scanButton.setDisabled(true); }
        else if (locked) { scanButton.setText(upper(trackedEncounter.hiddenIdentity ? Strings.get("world.locked.hidden") : Strings.format("world.locked.rank", trackedEncounter.requiredRank))); scanButton.setDisabled(true); }
        else if (lockout > 0L) { scanButton.setText(upper(Strings.format("world.hunt.retryIn", formatDuration(lockout)))); scanButton.setDisabled(true); }
        else if (!here && !remoteTest) { scanButton.setText(upper(Strings.format("world.action.walk", formatDistance(trackedEncounter.distanceMeters - trackedEncounter.scanRadiusMeters), cardinal))); scanButton.setDisabled(true); }
        else {
            String action = trackedEncounter.hiddenIdentity ? Strings.get(trackedEncounter.isTrace() ? "world.action.scanTrace" : trackedEncounter.isAnomaly() ? "world.action.enterAnomaly" : "world.action.resolve")
                    : platform().supportsRiftCamera() ? Strings.get("world.action.arScan") : Strings.get("world.action.scan");
            // Out of range with remote scan allowed wraps the action in the debug text; the button
            // stays disabled while a camera scan runs.
            scanButton.setText(upper(here ? action : Strings.format("world.action.debug", action))); scanButton.setDisabled(scanInFlight);
        }
        UiStyles.fitButtonLabel(scanButton, 350f);
    }

    @Override public final void onDispose() {
        // The compass font is the shared skin's bb-readable-font: the skin owns and disposes it.
    }

    /**
     * Back first closes the signals overlay if open and only otherwise leaves the screen.
     */
    @Override public final void goBack() {
        if (signalsOverlay != null) { signalsOverlay.remove(); signalsOverlay = null; return; }
        game.onBackPressed();
    }

    /**
     * Clears scanInFlight once the platform reports no active scan, refreshes on the interval,
     * between refreshes updates only the compass, and saves player data every 30 s.
     */
    @Override public final void update(float delta) {
        if (scanInFlight && !platform().isRiftScanInFlight()) scanInFlight = false;
        refreshTimer += delta; saveTimer += delta;
        if (refreshTimer >= (game.playerData.batterySaver ? 2.4f : 0.9f)) { refreshTimer = 0f; refresh(false); }
        else if (trackedEncounter != null && nameLabel != null) {
            compass.setState(platform().getHeadingDegrees(), trackedEncounter.bearingDegrees, signalStrength(trackedEncounter),
                    trackedEncounter.hiddenIdentity ? "CORE" : trackedEncounter.definition.type, hasDirectionSensor());
        }
        if (saveTimer > 30f) { saveTimer = 0f; game.playerData.save(); }
    }

    /**
     * Either a compass or a course heading counts as a direction sensor for the turn hints.
     */
    public final boolean hasDirectionSensor() { return platform().hasCompass() || platform().hasCourseHeading(); }

    /**
     * Copies the pinned list into a new ArrayList so removeIf works on the copy, then appends echo
     * rifts after the pinned ones.
     */
    public final ArrayList<RiftEncounter> pinnedAndEchoSignals() {
        ArrayList<RiftEncounter> result = new ArrayList<RiftEncounter>(game.worldService.pinnedSignals(game.playerData));
        result.removeIf(new TutorialPredicate());
        result.addAll(game.worldService.echoRifts(game.playerData)); return result;
    }

    /**
     * A starter rift is offered only at onboarding stage 2 and only until it is completed.
     */
    public final RiftEncounter starterEncounter() {
        if (game.playerData.onboardingStage != 2) return null;
        RiftEncounter starter = game.worldService.starterRift(game.playerData);
        return starter == null || game.playerData.isRiftCompleted(starter.id()) ? null : starter;
    }

    /**
     * Rank is the only lock condition; lockouts are checked separately.
     */
    public final boolean isLocked(RiftEncounter encounter) { return encounter.requiredRank > game.playerData.hunterRank(); }
    /**
     * Reachable means not null, not rank-locked and not completed; an active lockout still counts
     * as reachable.
     */
    public final boolean isReachable(RiftEncounter encounter) { return encounter != null && !isLocked(encounter) && !game.playerData.isRiftCompleted(encounter.id()); }

    /**
     * Returns quietly when the rift is null, completed or locked, or a scan is already running; a
     * lockout gets a toast instead, and out-of-range rifts are refused unless bypassRange or
     * remote scan allows them.
     */
    public final void startScan(RiftEncounter encounter, boolean bypassRange) {
        if (encounter == null || scanInFlight || platform().isRiftScanInFlight() || game.playerData.isRiftCompleted(encounter.id()) || isLocked(encounter)) return;
        long lockout = game.playerData.riftLockoutRemainingMs(encounter.id());
        if (lockout > 0L) { showToast(Strings.format("world.toast.lockout", formatDuration(lockout))); return; }
        if (!bypassRange && !encounter.inScanRange() && !game.worldService.allowsRemoteScan()) return;
        // Non-local rifts become the saved track so the hunt points back to them after the scan.
        if (!encounter.isLocal()) game.playerData.setTrackedRift(encounter);
        if (platform().supportsRiftCamera()) {
            String type = encounter.hiddenIdentity ? "UNKNOWN" : encounter.definition.type, name = encounterName(encounter);
            // scanInFlight is set only when the platform accepts the camera scan. The two callback
            // tasks differ only in their last argument.
            if (platform().startRiftCameraScan(type, name, encounter.seed, encounter.stability, encounter.drifting,
                    new RiftCameraCallback(this, encounter, 0), new RiftCameraCallback(this, encounter, 1))) { scanInFlight = true; return; }
            // If the camera scan was not accepted and camera permission is missing, the fallback
            // scan screen gets a notice; otherwise the plain scan screen opens below.
            if (!platform().hasCameraPermission()) { RiftScanScreen scan = new RiftScanScreen(game, encounter, false); scan.notice = Strings.get("world.toast.cameraFallback"); game.setScreen(scan); return; }
        }
        game.setScreen(new RiftScanScreen(game, encounter, false));
    }

    /**
     * NONE and any unlisted reason map to "noFix".
     */
    public static String reasonKey(WorldService.HomeReason reason) {
        return switch (reason) { case NO_PERMISSION -> "noPermission"; case PERMISSION_BLOCKED -> "blocked";
            case SERVICES_OFF -> "servicesOff"; case COARSE_ONLY -> "coarse"; default -> "noFix"; };
    }

    /**
     * E.g. 3725000 ms → 3725 s → 1:02:05; 65000 ms → 01:05; negative input clamps to 00:00.
     */
    public static String formatDuration(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L), hours = totalSeconds / 3600L, minutes = (totalSeconds / 60L) % 60L, seconds = totalSeconds % 60L;
        return hours > 0L ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    /**
     * Negative distances clamp to 0; 1000 m and up show one decimal of kilometres in
     * Strings.locale, e.g. 2340 m → 2.3.
     */
    public static String formatDistance(int meters) {
        int safeMeters = Math.max(0, meters);
        return safeMeters < 1000 ? Strings.format("world.dist.m", safeMeters) : Strings.format("world.dist.km", String.format(Strings.locale, "%.1f", safeMeters / 1000f));
    }

    // Expired rifts stay visible for a ten-minute fade window.
    public static String expiryText(RiftEncounter encounter) {
        // A rift that expired 4 minutes ago has 6 minutes of fade left and shows 06:00; rifts with
        // no expiry show ∞.
        if (encounter.expiresAt == Long.MAX_VALUE) return "∞";
        long now = WorldService.now();
        return formatDuration(Math.max(0L, (now >= encounter.expiresAt ? encounter.expiresAt + 600000L : encounter.expiresAt) - now));
    }

    /**
     * Walks by code point so whitespace outside the basic plane is handled; empty text counts as
     * blank.
     */
    private static boolean isBlank(String text) {
        if (text == null) return true;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        return true;
    }

    public final WorldPlatform platform() { return game.worldService.platform(); }
    /**
     * Keeps scanInFlight only if the platform still reports a scan, and sets the timer past its
     * threshold so the next update() refreshes at once.
     */
    @Override public final void resume() { scanInFlight = scanInFlight && platform().isRiftScanInFlight(); refreshTimer = 99f; }

    /**
     * Shows the reward toast, vibrates and refreshes only when completeFieldEvent reports success.
     */
    public static void claimFieldEvent(HuntScreen screen, FieldEvent event) {
        if (event == null || !event.claimable()) return;
        if (screen.game.playerData.completeFieldEvent(event.id, event.rewardBytes)) {
            if (screen.game.playerData.vibrationEnabled) screen.platform().pulse(28, 0.45f);
            screen.showToast(Strings.format("world.toast.cache", event.rewardBytes));
            screen.refresh(false);
        }
    }

    public static void tryRoomRift(HuntScreen screen) {
        // The disabled button already reflects charges, lockout and in-flight state from
        // refresh(); charges are checked again before scanning with the range check bypassed.
        if (screen.roomRift == null || screen.roomButton.isDisabled()) return;
        if (screen.game.worldService.roomRiftChargesLeft(screen.game.playerData) > 0) screen.startScan(screen.roomRift, true);
    }
}
