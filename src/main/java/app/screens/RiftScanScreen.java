/*
 * Screen that finds a rift before its beast is revealed. build checks the encounter, whether it is
 * already cleared, the hunter rank and any lockout, then opens one of three views: a camera entry
 * for room rifts, a slider search, or a delayed RitualBuildTask when autoStart is set. In the
 * search, the player moves a slider toward a target derived from the seed; a strong enough signal
 * enables a lock button that schedules the next RitualBuildTask. completeScan records the
 * discovery, saves, and moves to RiftRevealScreen. The ritual, completed and portal fields are
 * shared between update, ScanMeterActor and onDispose.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.RiftPortalActor;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.world.RitualEngine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

import text.KeyBuilder;
import text.Strings;

public final class RiftScanScreen extends BaseScreen {
    public final RiftEncounter encounter;
    public Table content;
    public RiftPortalActor portal;
    public final boolean autoStart;
    public RitualEngine.FrequencyRitual ritual;
    public boolean completed;
    public boolean cameraRequested;
    public long lastPulse;
    public String notice;
    public Label noticeLabel;
    public TextButton assistButton;

    /**
     * Builds a row of three circles separated by two spaces, filled for each index below total and
     * empty for the rest. For example, total 2 gives two filled circles and one empty one. A total
     * of zero or less gives three empty circles, and three or more gives three filled ones.
     */
    public static String renderPips(int total) {
        StringBuilder sb = new StringBuilder();
        int slots = 3;
        for (int i = 0; i < slots; i++) {
            if (i > 0) sb.append("  ");
            sb.append(i < total ? '\u25CF' : '\u25CB');
        }
        return sb.toString();
    }

    /**
     * A null encounter is allowed here and is not resolved; build checks for it before reading any
     * field.
     */
    public RiftScanScreen(BeastsGame game, RiftEncounter encounter, boolean autoStart) {
        super(game);
        this.encounter = encounter;
        this.autoStart = autoStart;
        if (encounter != null) encounter.resolve();
    }

    @Override
    public void build() {
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(12f);
        stage.addActor(root);
        final float contentWidth = 358f;
        // The empty root stays on the stage, and content, portal and ritual stay null, so update
        // returns early and onDispose skips the portal.
        if (encounter == null || encounter.definition == null) {
            // The action runs later on the render thread, after build has returned and left only
            // the empty root on the stage.
            Gdx.app.postRunnable(new ScreenActionRunnable(game, 13));
            return;
        }
        Table meta = new Table(skin);
        Actor back = UiStyles.iconButton(23f, skin, "back");
        back.addListener(
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent e, float x, float y) {
                        game.showLevelSelect();
                    }
                });
        boolean unknown = encounter.hiddenIdentity;
        Table titles = new Table(skin);
        // The checks run in this order, so a major rift is labelled major even if it is also a
        // room or echo rift, and trace is tested only after every other kind has failed.
        String kind = encounter.isMajorRift()
                ? "world.scan.kind.major"
                : encounter.roomRift
                        ? "world.scan.kind.room"
                        : encounter.echoRift
                                ? "world.scan.kind.echo"
                                : encounter.isAnomaly()
                                        ? "world.scan.kind.anomaly"
                                        : encounter.isTrace() ? "world.scan.kind.trace" : "world.scan.kind.rift";
        // The eyebrow joins the kind with either the rarity label or the unknown text, so a hidden
        // identity never shows the rarity. The whole string is upper-cased.
        Label category =
                UiStyles.titleLabel(
                        skin,
                        Strings.upper(
                                Strings.get(kind)
                                        + " \u00B7 "
                                        + (unknown
                                                ? Strings.get("world.scan.unknown")
                                                : KeyBuilder.label("rarity.", encounter.definition.rarity))));
        UiStyles.fitLabelWidth(category, 270f, 0.7f);
        titles.add(category).left().row();
        Label name = UiStyles.displayLabel(skin, unknown ? Strings.get("world.name.unknown") : encounter.definition.displayName);
        UiStyles.fitLabelWidth(name, 270f, 0.7f);
        titles.add(name).left().padTop(2f);

        meta.add(back).size(54f).padRight(10f);
        meta.add(titles).expandX().left();
        root.add(meta).width(contentWidth).row();

        // The meta line always shows the type (or the unknown text), the stability and the
        // daypart. The reward suffix appears only when the multiplier is below 0.99; for example,
        // 0.75 rounds to 75 for the rewardPct text, while 0.995 adds nothing.
        String metaLine = unknown ? Strings.get("world.meta.typeUnknown") : KeyBuilder.label("field.", encounter.definition.type);
        metaLine += " \u00B7 " + KeyBuilder.label("stability.", encounter.stability)
              + " \u00B7 " + KeyBuilder.label("daypart.", encounter.daypart);
        if (encounter.rewardMultiplier < 0.99f) {
            int rewardPercent = Math.round(encounter.rewardMultiplier * 100f);
            metaLine += AlphanumericFieldFilter.concatStrings(" \u00B7 ", Strings.format("world.scan.rewardPct", rewardPercent));
        }
        Label typeLabel = UiStyles.mutedLabel(skin, metaLine);
        typeLabel.setFontScale(0.76f);
        typeLabel.setEllipsis(true);
        root.add(typeLabel).width(contentWidth).left().padTop(6f).row();
        // At this point notice is normally null unless tryStartCameraScan has already failed. In
        // that case the label keeps the fallback text, and the zero top padding collapses the row
        // when there is nothing to show.
        noticeLabel = new Label(notice == null ? "" : notice, skin, "bb-accent-text");
        noticeLabel.setFontScale(0.72f);
        noticeLabel.setWrap(true);
        root.add(noticeLabel).width(contentWidth).left().padTop(notice == null ? 0f : 6f).row();

        content = new Table(skin);
        content.top();
        root.add(content).width(contentWidth).expand().fill().padTop(12f).row();

        // The checks are in priority order: a cleared rift shows the cleared card even when the
        // rank is too low, and the rank check comes before the lockout check. Each check returns
        // early so that content holds one view only.
        long lockRemaining = game.playerData.riftLockoutRemainingMs(encounter.id());
        if (game.playerData.isRiftCompleted(encounter.id())) {
            showAlreadyCleared();
            return;
        }
        if (encounter.requiredRank > game.playerData.hunterRank()) {
            showBlocked(Strings.format("world.locked.rank", encounter.requiredRank));
            return;
        }
        if (lockRemaining > 0L) {
            showBlocked(Strings.format("world.scan.lockout", HuntScreen.formatDuration(lockRemaining)));
            return;
        }
        // autoStart skips both the camera entry and the search and hands off to RitualBuildTask
        // code 1 after a short delay, which is shorter when reduceMotion is on.
        if (autoStart) {
            content.clear();
            stage.addAction(Actions.sequence(Actions.delay(game.playerData.reduceMotion ? 0.01f : 0.05f), Actions.run(new RitualBuildTask(this, 1))));
        } else if (encounter.roomRift
                && notice == null
                && game.worldService.platform().supportsRiftCamera()) {
            // The camera entry is offered only for room rifts on a platform that supports it, and
            // only when notice is null, so once a camera fallback has set notice a rebuild goes
            // straight to the search. RitualBuildTask code 0 is also queued 0.06 seconds later.
            showCameraEntry();
            stage.addAction(Actions.sequence(Actions.delay(0.06f), Actions.run(new RitualBuildTask(this, 0))));
        } else {
            showSearch();
        }
    }

    /**
     * Card offering the camera scan. Its primary button runs ScanActionListener action 1
     * (tryStartCameraScan), and the ghost button runs action 2, which opens the built-in search
     * unless a camera scan was already requested.
     */
    private void showCameraEntry() {
        content.clear();
        Table panel = UiStyles.cardTable(skin);
        panel.pad(18f);
        panel.add(UiStyles.titleLabel(skin, Strings.upper(Strings.get("world.scan.roomAr.eyebrow")))).row();
        Label titleLabel = new Label(Strings.get("world.scan.roomAr.title"), skin, "bb-body");
        titleLabel.setFontScale(1.18f);
        panel.add(titleLabel).padTop(5f).row();
        Label copy = UiStyles.mutedLabel(skin, Strings.get("world.scan.roomAr.body"));
        copy.setWrap(true);
        copy.setAlignment(Align.center);
        panel.add(copy).width(272f).padTop(8f).row();
        TextButton ar = UiStyles.primaryButton(skin, Strings.upper(Strings.get("world.scan.roomAr.open")));
        UiStyles.fitButtonLabel(ar, 272f);
        ar.addListener(
                new ScanActionListener(this, 1));
        panel.add(ar).width(272f).height(56f).padTop(16f).row();
        TextButton fallback = UiStyles.ghostButton(skin, Strings.upper(Strings.get("world.scan.useBuiltIn")));
        UiStyles.fitButtonLabel(fallback, 272f);
        fallback.addListener(
                new ScanActionListener(this, 2));
        panel.add(fallback).width(272f).height(48f).padTop(8f).row();
        content.add(panel).width(358f).top();
    }

    /**
     * Terminal card for a rift the player data marks as completed. Its only button, action 0,
     * returns to level select. The text differs for room and field rifts.
     */
    private void showAlreadyCleared() {
        content.clear();
        Table p = UiStyles.cardTable(skin);
        p.pad(18f);
        p.add(UiStyles.titleLabel(skin, Strings.upper(Strings.get("world.scan.cleared.eyebrow")))).row();
        Label body = UiStyles.mutedLabel(skin, Strings.get(encounter.roomRift ? "world.scan.cleared.room" : "world.scan.cleared.field"));
        body.setWrap(true);
        body.setAlignment(Align.center);
        p.add(body).width(280f).padTop(12f).row();
        TextButton back = UiStyles.primaryButton(skin, Strings.upper(Strings.get("world.scan.backToHunt")));
        UiStyles.fitButtonLabel(back, 280f);
        back.addListener(
                new ScanActionListener(this, 0));
        p.add(back).width(280f).height(56f).padTop(18f).row();
        content.add(p).width(358f).center();
    }

    /**
     * Shows message in a card whose only exit is the back button (action 0). It is used for the
     * rank and lockout blocks, with the text already formatted by the caller.
     */
    public void showBlocked(String message) {
        content.clear();
        Table p = UiStyles.cardTable(skin);
        p.pad(18f);
        p.add(UiStyles.titleLabel(skin, Strings.upper(Strings.get("world.scan.blocked.eyebrow")))).row();
        Label body = new Label(message, skin, "bb-body");
        body.setWrap(true);
        body.setAlignment(Align.center);
        p.add(body).width(280f).padTop(12f).row();
        TextButton back = UiStyles.primaryButton(skin, Strings.upper(Strings.get("world.scan.backToHunt")));
        UiStyles.fitButtonLabel(back, 280f);
        back.addListener(
                new ScanActionListener(this, 0));
        p.add(back).width(280f).height(56f).padTop(18f).row();
        content.add(p).width(358f).center();
    }

    /**
     * Rebuilds the slider search from scratch on every call: content is cleared, a new portal
     * replaces any earlier one, and the lock button starts disabled until the signal is strong
     * enough. It is called from build, from ScanActionListener action 2, and from the camera
     * fallback.
     */
    public void showSearch() {
        content.clear();
        Table ritualPanel = UiStyles.cardTable(skin);
        ritualPanel.pad(16f);
        ritualPanel.add(UiStyles.titleLabel(skin, Strings.upper(Strings.get("world.scan.search.eyebrow")))).left().row();
        Label riftTitle = new Label(Strings.get("world.scan.search.title"), skin, "bb-body");
        riftTitle.setFontScale(1.2f);
        UiStyles.fitLabelWidth(riftTitle, 290f, 0.75f);
        ritualPanel.add(riftTitle).left().padTop(6f).row();
        Label sub =
                UiStyles.mutedLabel(
                        skin,
                        Strings.get(
                                encounter.isMajorRift()
                                        ? "world.scan.search.major"
                                        : encounter.roomRift || encounter.isLocal()
                                                ? "world.scan.search.room"
                                                : encounter.hiddenIdentity ? "world.scan.search.hidden" : "world.scan.search.body"));
        sub.setWrap(true);
        sub.setFontScale(0.86f);
        ritualPanel.add(sub).width(290f).left().padTop(7f).row();
        portal = new RiftPortalActor();
        // A hidden identity forces the UNKNOWN element, a null type falls back to CORE, and
        // anything else is upper-cased. loadFrames runs only when this value or the major flag
        // differs from the fresh portal's current settings.
        String element = encounter.hiddenIdentity ? "UNKNOWN" : encounter.definition.type;
        String normalizedElement = element == null ? "CORE" : element.toUpperCase();
        if (!normalizedElement.equals(portal.element)) {
            portal.element = normalizedElement;
            portal.loadFrames();
        }
        boolean majorRift = encounter.isMajorRift();
        if (portal.major != majorRift) {
            portal.major = majorRift;
            portal.loadFrames();
        }
        ritualPanel.add(portal).width(274f).height(196f).padTop(8f).row();
        // Hidden target position on the slider, derived from the rift seed
        float target = 0.14f + (Math.abs(encounter.seed % 710L) / 1000f);
        Slider slider = new Slider(0f, 1f, 0.01f, false, skin);
        // The value is set before the listener is attached, so the signal text stays at 0 percent
        // until the player first moves the slider.
        slider.setValue(0.5f);
        ritualPanel.add(slider).width(290f).height(46f).padTop(12f).row();
        ProgressBar progress = new ProgressBar(0f, 1f, 0.01f, false, skin, "default-horizontal");
        progress.setValue(0f);
        ritualPanel.add(progress).width(290f).height(14f).padTop(8f).row();
        Label signal = new Label(Strings.format("world.scan.signalPct", 0), skin, "bb-accent-text");
        signal.setFontScale(1.05f);
        ritualPanel.add(signal).padTop(10f).row();
        Label hint = UiStyles.mutedLabel(skin, Strings.get("world.scan.hint.start"));
        hint.setFontScale(0.78f);
        ritualPanel.add(hint).padTop(4f).row();
        TextButton lock = UiStyles.primaryButton(skin, Strings.upper(Strings.get("world.scan.lock")));
        lock.setDisabled(true);
        ritualPanel.add(lock).width(290f).height(56f).padTop(12f).row();
        slider.addListener(
                new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // Signal strength falls off linearly with the distance to the target
                        float distance = Math.abs(slider.getValue() - target);
                        // The signal reaches zero once the distance is 0.28 or more. For example,
                        // with target 0.664 and slider 0.5 the distance is 0.164, giving a signal
                        // of about 0.414: 41 percent, a weak hint pointing up because the slider
                        // is below the target.
                        float signalValue = Math.max(0f, 1f - distance / 0.28f);
                        progress.setValue(signalValue);
                        if (portal != null) portal.charge = MathUtils.clamp(signalValue, 0f, 1f);
                        signal.setText(Strings.format("world.scan.signalPct", Math.round(signalValue * 100f)));
                        // A signal of 0.86 is the lock threshold and means a distance of at most
                        // about 0.039. Between 0.55 and 0.86 the hint says the signal is stronger,
                        // and below 0.55 it says it is weak; either way the hint tells which
                        // direction to move.
                        lock.setDisabled(signalValue < 0.86f);
                        if (signalValue >= 0.86f) hint.setText(Strings.get("world.scan.hint.found"));
                        else if (signalValue >= 0.55f) hint.setText(Strings.get(slider.getValue() < target ? "world.scan.hint.strongerUp" : "world.scan.hint.strongerDown"));
                        else hint.setText(Strings.get(slider.getValue() < target ? "world.scan.hint.weakUp" : "world.scan.hint.weakDown"));
                        long now = System.currentTimeMillis();
                        // Haptic pulses start at a signal of 0.28 and are rate-limited through
                        // lastPulse. The gap is 390 minus signal times 260 milliseconds, but never
                        // below 120: a signal of 0.5 waits 260 ms, and a full signal waits 130 ms.
                        // Longer and stronger pulses come with a stronger signal.
                        if (game.playerData.vibrationEnabled
                                && signalValue >= 0.28f
                                && now - lastPulse > Math.max(120, 390 - (int) (signalValue * 260f))) {
                            lastPulse = now;
                            game.worldService.platform().pulse(18 + Math.round(signalValue * 28f), 0.18f + signalValue * 0.72f);
                        }
                    }
                });
        lock.addListener(
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // The guard, together with disabling the lock button and the slider right
                        // away, makes sure a second tap cannot schedule another RitualBuildTask
                        // while the delayed one is still pending.
                        if (lock.isDisabled() || completed) return;
                        lock.setDisabled(true);
                        slider.setDisabled(true);
                        signal.setText(Strings.upper(Strings.get("world.scan.locked")));
                        hint.setText(Strings.get("world.scan.opening"));
                        if (portal != null) {
                            // The portal is forced to full charge, and the scale bounce is skipped
                            // under reduceMotion.
                            portal.charge = MathUtils.clamp(1f, 0f, 1f);
                            if (!game.playerData.reduceMotion) {
                                portal.addAction(
                                        Actions.sequence(
                                                Actions.scaleTo(1.1f, 1.1f, 0.22f),
                                                Actions.scaleTo(1.04f, 1.04f, 0.16f)));
                            }
                        }
                        game.audio.playCueAdjusted(AudioCues.AudioCue.RIFT_LOCK, game.playerData.soundEnabled, 0.86f, 0f);
                        if (game.playerData.vibrationEnabled) game.worldService.platform().pulse(70, 0.82f);
                        // The handoff to RitualBuildTask code 6 waits 0.48 seconds, or 0.12 with
                        // reduceMotion, so the lock cue and portal bounce are seen first.
                        stage.addAction(
                                Actions.sequence(
                                        Actions.delay(game.playerData.reduceMotion ? 0.12f : 0.48f),
                                        Actions.run(new RitualBuildTask(RiftScanScreen.this, 6))));
                    }
                });
        content.add(ritualPanel).width(358f).top();
    }

    @Override
    public void update(float delta) {
        // Does nothing until a ritual has been assigned and stops once the scan has completed.
        if (ritual == null || completed) return;
        ritual.update(delta);
        // The visibility check makes the fade-in run only once: after the assist button appears it
        // stays visible and is not animated again.
        if (assistButton != null && !assistButton.isVisible() && ritual.assistAvailable()) {
            assistButton.setVisible(true);
            assistButton.getColor().a = 0f;
            assistButton.addAction(Actions.fadeIn(0.3f));
        }
    }

    /**
     * Does nothing if a camera request is already pending, if the scan is completed, if the rift
     * is not a room rift, if the camera is unsupported, or if the platform reports a scan already
     * in flight.
     */
    public void tryStartCameraScan() {
        if (cameraRequested || completed || !encounter.roomRift || !game.worldService.platform().supportsRiftCamera()) return;
        if (game.worldService.platform().isRiftScanInFlight()) return;
        // A hidden identity is masked here too, so the platform receives UNKNOWN and the unknown
        // name text rather than the real definition.
        String type = encounter.hiddenIdentity ? "UNKNOWN" : encounter.definition.type;
        String name = encounter.hiddenIdentity ? Strings.get("world.name.unknown") : encounter.definition.displayName;
        // The platform is given two RitualBuildTask callbacks, codes 2 and 3, and its return value
        // records whether the request started.
        cameraRequested =
                game.worldService.platform().startRiftCameraScan(
                        type,
                        name,
                        encounter.seed,
                        encounter.stability,
                        encounter.drifting,
                        new RitualBuildTask(this, 2),
                        new RitualBuildTask(this, 3));
        // When the start fails, the fallback text is stored in notice, so a later build skips the
        // camera entry, and the player is moved straight to the slider search.
        if (!cameraRequested && !completed) {
            notice = Strings.get("world.toast.cameraFallback");
            if (noticeLabel != null) noticeLabel.setText(notice);
            showSearch();
        }
    }

    public void completeScan() {
        // Runs at most once per screen, and only while this screen is still current and not
        // disposed, so a late callback after leaving the screen is ignored.
        if (completed || disposed || game.getScreen() != this) return;
        completed = true;
        // The discovery count rises only for encounters not already in revealedEncounters, while
        // the definition id is added to discoveredRiftTypes every time. The data is saved before
        // any screen change.
        if (!game.playerData.revealedEncounters.containsKey(encounter.id())) game.playerData.riftsDiscovered++;
        game.playerData.discoveredRiftTypes.add(encounter.definition.id);
        game.playerData.save();
        Beast beast = game.worldService.beastFor(encounter);
        game.audio.playCue(AudioCues.AudioCue.RIFT_OPEN, game.playerData.soundEnabled);
        if (game.playerData.vibrationEnabled) game.worldService.platform().pulse(70, 1.0f);
        // Without a beast for the encounter the flow goes back to level select instead of the
        // reveal screen.
        if (beast == null) {
            game.showLevelSelect();
            return;
        }
        game.setScreen(new RiftRevealScreen(game, encounter, beast));
    }

    /**
     * Meter drawn with a single white drawable, tinted per part and positioned as fractions of the
     * actor's size: a track from 30 to 70 percent of the height, nine tick marks at each tenth of
     * the width, the ritual's zone band, and a full-height needle. The zone colour uses CORE when
     * the identity is hidden.
     */
    public final class ScanMeterActor extends Actor {
        public final Drawable pixel = skin.getDrawable("white");
        public final RitualEngine.FrequencyRitual ritual;
        public final Color zone;

        public ScanMeterActor(RitualEngine.FrequencyRitual ritual) {
            this.ritual = ritual;
            this.zone = new Color(UiStyles.typeColor(encounter.hiddenIdentity ? "CORE" : encounter.definition.type));
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            float x = getX();
            float y = getY();
            float w = getWidth();
            float h = getHeight();
            // The batch colour is copied before the tints and restored at the end, so later actors
            // draw with the original tint.
            Color old = new Color(batch.getColor());
            batch.setColor(UiStyles.CARD_RAISED.r, UiStyles.CARD_RAISED.g, UiStyles.CARD_RAISED.b, parentAlpha);
            pixel.draw(batch, x, y + h * 0.30f, w, h * 0.40f);
            batch.setColor(UiStyles.BORDER.r, UiStyles.BORDER.g, UiStyles.BORDER.b, parentAlpha);
            for (int i = 1; i < 10; i++) pixel.draw(batch, x + i * w / 10f - 1f, y + h * 0.30f, 2f, h * 0.12f);
            float half = ritual.zoneHalfWidth();
            float center = ritual.zoneCenter();
            float zoneAlpha = ritual.inZone() ? 0.78f : 0.42f;
            // The zone is brighter while the needle is inside it, and the ritual's flash adds up
            // to 0.3 on top, capped at 1. For example, centre 0.5 and half-width 0.1 on a width of
            // 300 draw the band from 120 to 180 pixels past x.
            float flash = Math.min(1f, zoneAlpha + ritual.flash() * 0.30f);
            batch.setColor(zone.r, zone.g, zone.b, flash * parentAlpha);
            pixel.draw(batch, x + (center - half) * w, y + h * 0.18f, half * 2f * w, h * 0.64f);
            float needleX = x + ritual.needle() * w;
            batch.setColor(UiStyles.TEXT_PRIMARY.r, UiStyles.TEXT_PRIMARY.g, UiStyles.TEXT_PRIMARY.b, parentAlpha);
            // The needle is centred on its position, 2.5 pixels either side, and spans the full
            // height.
            pixel.draw(batch, needleX - 2.5f, y, 5f, h);
            batch.setColor(old);
        }
    }

    @Override
    public void goBack() {
        game.showLevelSelect();
    }

    @Override
    public void onDispose() {
        // The portal exists only after showSearch has run.
        if (portal != null) {
            // The texture is set to null after disposal so that it is not disposed a second time;
            // the portal's shapes are disposed unconditionally.
            if (portal.texture != null) {
                portal.texture.dispose();
                portal.texture = null;
            }
            portal.shapes.dispose();
        }
    }
}
