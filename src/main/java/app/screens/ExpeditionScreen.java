/*
 * Builds the expedition screen in one of three modes, chosen once in build: a report for a
 * finished outcome, live progress for an active expedition, or a list of routes to start, with a
 * pending-lead card shown above the list. Today's platform step count is pushed into PlayerData at
 * build time and again about once a second in update. After each sync, refreshProgress redraws the
 * progress widgets and enables the report button once the expedition is complete. Buttons hand
 * integer action codes to ExpeditionClickListener, or to ClickAction for starting a route. The
 * portrait is released in onDispose.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ExpeditionCatalog;
import at.solmerel.bytebeasts.model.ExpeditionDefinition;
import at.solmerel.bytebeasts.model.ExpeditionOutcome;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResearchProgress;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.ClickAction;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.world.WorldService;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;

public final class ExpeditionScreen extends BaseScreen {
    /**
     * When non-null, this selects report mode and also stops update from polling steps.
     */
    public final ExpeditionOutcome outcome;
    /**
     * The portrait and the progress widgets below are assigned only by buildActiveExpedition and
     * stay null in the other modes; refreshProgress returns early while progressBar is null.
     */
    public BeastPortrait beastPortrait;
    public Label progressLabel;
    public Label remainingLabel;
    public ProgressBar progressBar;
    public TextButton keepWalkingButton;
    /**
     * Seconds gathered since the last step sync; it is reset to zero whenever it reaches one
     * second.
     */
    public float stepTimer;

    public ExpeditionScreen(BeastsGame game, ExpeditionOutcome outcome) {
        super(game);
        this.outcome = outcome;
    }

    @Override public final void build() {
        PlayerData player = game.playerData;
        // The sync runs before the mode is chosen, so the active view's first refreshProgress
        // starts from today's platform count.
        player.syncSteps(game.worldService.platform().getStepsToday());

        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(12f);
        stage.addActor(root);

        root.add(UiStyles.navigationHeader(Strings.upper(Strings.get("world.exp.eyebrow")), Strings.get("world.exp.title"),
                1.08f, skin, new ScreenActionRunnable(game, 7))).growX().row();

        Table body = new Table(skin);
        body.top();

        // Order matters: a present outcome shows the report even if PlayerData also reports an
        // active expedition.
        if (outcome != null) {
            buildReport(body);
        } else if (player.hasActiveExpedition()) {
            buildActiveExpedition(body);
        } else {
            // A waiting lead is shown above the intro and the route cards, not instead of them.
            if (player.hasExpeditionLead()) buildExpeditionLead(body);
            body.add(buildIntro()).width(358f).padTop(10f).row();
            // One card is built per catalog route; each start button receives the same current
            // beast, which may be null.
            for (ExpeditionDefinition route : ExpeditionCatalog.ROUTES) {
                Beast companion = player.currentBeast;
                Table routeCard = UiStyles.cardTable(skin);

                Table head = new Table(skin);
                Label route2 = new Label(route.displayName(), skin, "bb-body");
                route2.setFontScale(0.88f);
                Label field = new Label(Strings.upper(KeyBuilder.label("field.", route.type)), skin, "bb-accent-text");
                field.setFontScale(0.7f);
                head.add(route2).growX().left();
                head.add(field).right();
                routeCard.add(head).growX().row();

                Label description = UiStyles.mutedLabel(skin, route.displayDescription());
                description.setWrap(true);
                description.setFontScale(0.72f);
                routeCard.add(description).growX().left().padTop(5f).row();

                Table meta = new Table(skin);
                meta.add(metricCell(Strings.get("world.exp.metric.steps"), Strings.number(route.targetSteps))).expandX().fillX();
                meta.add(metricCell(Strings.get("world.exp.metric.bytes"), Strings.number(route.baseBytes))).expandX().fillX().padLeft(5f);
                // The link reads resonant only when a companion exists and the route type equals
                // its favourite rift type, ignoring case; with no companion it always reads
                // normal.
                String resonanceText = companion != null && route.type.equalsIgnoreCase(player.favoriteRiftType(companion.id))
                        ? Strings.get("world.exp.link.resonant")
                        : Strings.get("world.exp.link.normal");
                meta.add(metricCell(Strings.get("world.exp.metric.link"), Strings.upper(resonanceText))).expandX().fillX().padLeft(5f);
                routeCard.add(meta).growX().padTop(8f).row();

                TextButton start = UiStyles.primaryButton(skin, Strings.upper(Strings.get("world.exp.start")));
                start.getLabel().setFontScale(0.72f);
                // Code 1 is passed together with the companion and the route, so the listener
                // knows which route was chosen.
                start.addListener(new ClickAction(this, companion, route, 1));
                routeCard.add(start).growX().height(48f).padTop(8f).row();
                body.add(routeCard).width(358f).padTop(8f).row();
            }
        }

        // The body sits in a scroll pane so that a long route list or report can scroll under the
        // fixed header.
        root.add(UiStyles.wrapScrollPane(body, skin)).grow().padTop(2f).row();
    }

    /**
     * Builds the intro panel; the companion line, with temperament and favourite field, is added
     * only when a current beast is set.
     */
    public final Table buildIntro() {
        PlayerData player = game.playerData;
        Beast companion = player.currentBeast;

        Table intro = UiStyles.panelTable(skin);
        Label introTitle = new Label(Strings.upper(Strings.get("world.exp.intro.title")), skin, "bb-body");
        introTitle.setFontScale(0.92f);
        introTitle.setWrap(true);
        intro.add(introTitle).growX().left().row();
        Label text = UiStyles.mutedLabel(skin, Strings.get("world.exp.intro.body"));
        text.setWrap(true);
        text.setFontScale(0.76f);
        intro.add(text).growX().left().padTop(6f).row();
        if (companion != null) {
            Label bond = new Label(Strings.format("world.exp.intro.companion", companion.displayName,
                            KeyBuilder.label("temperament.", player.companionTemperament(companion.id)),
                            KeyBuilder.label("field.", player.favoriteRiftType(companion.id))),
                    skin, "bb-accent-text");
            bond.setWrap(true);
            bond.setFontScale(0.7f);
            intro.add(bond).growX().left().padTop(8f).row();
        }
        return intro;
    }

    private void buildExpeditionLead(Table body) {
        PlayerData player = game.playerData;
        Table lead = UiStyles.softCard(skin);
        lead.pad(12f);
        Label title = new Label(Strings.upper(Strings.get("world.exp.lead.waiting")), skin, "bb-body");
        title.setFontScale(0.84f);
        lead.add(title).growX().left().row();
        // The remaining time is clamped at zero, so an already expired lead shows a zero duration
        // rather than a negative one.
        Label body2 = UiStyles.mutedLabel(skin, Strings.format("world.exp.lead.waitingBody",
                HuntScreen.formatDuration(Math.max(0L, player.expeditionLeadExpiresAt() - WorldService.now()))));
        body2.setWrap(true);
        body2.setFontScale(0.72f);
        lead.add(body2).growX().left().padTop(4f).row();

        Table actions = new Table(skin);
        TextButton track = UiStyles.primaryButton(skin, Strings.upper(Strings.get("world.exp.lead.track")));
        track.getLabel().setFontScale(0.70f);
        UiStyles.fitButtonLabel(track, 200f);
        // The track and abandon buttons send codes 0 and 1 to the shared listener.
        track.addListener(new ExpeditionClickListener(this, 0));
        TextButton hold = UiStyles.ghostButton(skin, Strings.upper(Strings.get("world.exp.lead.abandon")));
        hold.getLabel().setFontScale(0.70f);
        UiStyles.fitButtonLabel(hold, 130f);
        hold.addListener(new ExpeditionClickListener(this, 1));
        actions.add(track).width(200f).height(46f);
        actions.add(hold).width(130f).height(46f).padLeft(8f);
        lead.add(actions).padTop(8f).row();
        body.add(lead).width(358f).padTop(10f).row();
    }

    private void buildActiveExpedition(Table body) {
        PlayerData player = game.playerData;
        ExpeditionDefinition definition = player.activeExpedition();
        Beast companion = ResourceLoader.beasts.get(player.activeExpeditionBeastId);
        // If the active route or its beast cannot be resolved, only the intro is shown and
        // progressBar stays null, so refreshProgress and update do nothing visible.
        if (definition == null || companion == null) {
            body.add(buildIntro()).width(358f).padTop(10f).row();
            return;
        }

        Table active = UiStyles.panelTable(skin);
        // The portrait holds its own resources and is released in onDispose.
        beastPortrait = new BeastPortrait(AlphanumericFieldFilter.concatStrings("beasts/", companion.image), 0.20f);
        active.add(beastPortrait).size(184f, 184f).row();
        Label title = new Label(definition.displayName(), skin, "bb-body");
        title.setFontScale(1.02f);
        title.setAlignment(Align.center);
        active.add(title).growX().padTop(5f).row();
        Label companionText = new Label(Strings.format("world.exp.active.meta", companion.displayName,
                        Strings.upper(KeyBuilder.label("field.", definition.type))),
                skin, "bb-accent-text");
        companionText.setFontScale(0.7f);
        active.add(companionText).padTop(2f).row();

        // The labels start empty and are filled by the refreshProgress call at the end of this
        // method.
        progressLabel = new Label("", skin, "bb-body");
        progressLabel.setFontScale(0.88f);
        remainingLabel = UiStyles.mutedLabel(skin, "");
        remainingLabel.setFontScale(0.70f);
        Table progressHead = new Table(skin);
        progressHead.add(progressLabel).growX().left();
        progressHead.add(remainingLabel).right();
        active.add(progressHead).growX().padTop(12f).row();

        // A floor of 1 keeps the bar's range non-empty even if a route defines zero target steps.
        float target = Math.max(1f, definition.targetSteps);
        progressBar = new ProgressBar(0f, target, 1f, false, skin, "default-horizontal");
        active.add(progressBar).growX().height(8f).padTop(5f).row();
        Label note = UiStyles.mutedLabel(skin, Strings.get("world.exp.active.note")
                + "\n" + game.worldService.platform().getStepSourceLabel());
        note.setWrap(true);
        note.setFontScale(0.72f);
        active.add(note).growX().left().padTop(9f).row();
        Label bond = new Label(player.personalityGameplayHint(companion.id), skin, "bb-accent-text");
        bond.setFontScale(0.68f);
        bond.setWrap(true);
        active.add(bond).growX().left().padTop(6f).row();

        keepWalkingButton = UiStyles.primaryButton(skin, Strings.upper(Strings.get("world.exp.keepWalking")));
        keepWalkingButton.getLabel().setFontScale(0.74f);
        // Code 2 is tied to this button, and refreshProgress rewrites its text and disabled state.
        keepWalkingButton.addListener(new ExpeditionClickListener(this, 2));
        active.add(keepWalkingButton).growX().height(50f).padTop(10f).row();
        TextButton abort = UiStyles.ghostButton(skin, Strings.upper(Strings.get("world.exp.abort")));
        abort.getLabel().setFontScale(0.68f);
        abort.addListener(new ExpeditionClickListener(this, 3));
        active.add(abort).growX().height(42f).padTop(6f).row();
        body.add(active).width(358f).padTop(10f).row();
        // This must run last, because refreshProgress writes to keepWalkingButton and the labels
        // assigned above.
        refreshProgress();
    }

    private void buildReport(Table body) {
        PlayerData player = game.playerData;
        Table report = UiStyles.panelTable(skin);
        Label eyebrow = new Label(Strings.upper(Strings.get("world.exp.report.eyebrow")), skin, "bb-accent-text");
        eyebrow.setFontScale(0.72f);
        report.add(eyebrow).row();
        Label title = new Label(outcome.routeName, skin, "bb-body");
        title.setFontScale(1.18f);
        report.add(title).padTop(3f).row();
        Label companion = UiStyles.mutedLabel(skin, Strings.format("world.exp.report.steps",
                outcome.steps, outcome.beastName));
        companion.setFontScale(0.76f);
        report.add(companion).padTop(3f).row();

        Table rewards = new Table(skin);
        // Each reward is shown as a gain with a leading plus, for example "+120" for 120 bytes.
        rewards.add(metricCell(Strings.get("world.exp.metric.bytesShort"), "+" + Strings.number(outcome.bytes))).expandX().fillX();
        rewards.add(metricCell(Strings.get("world.exp.metric.xp"), "+" + Strings.number(outcome.beastXp))).expandX().fillX().padLeft(5f);
        rewards.add(metricCell(Strings.get("world.exp.metric.bond"), "+" + Strings.number(outcome.bond))).expandX().fillX().padLeft(5f);
        report.add(rewards).growX().padTop(12f).row();
        // The found line appears only when itemId has a non-whitespace character. Without a
        // catalogued display name, the id is shown with underscores turned into spaces, so
        // "old_lens" reads "old lens".
        if (!isBlank(outcome.itemId)) {
            Item item = ResourceLoader.items.get(outcome.itemId);
            String name = item != null && item.displayName != null
                    ? item.displayName
                    : outcome.itemId.replace('_', ' ');
            Label found = new Label(Strings.format("world.exp.report.found", outcome.itemCount, name), skin, "bb-accent-text");
            found.setWrap(true);
            found.setFontScale(0.74f);
            report.add(found).growX().left().padTop(9f).row();
        }
        if (!isBlank(outcome.traceBeastId)) {
            Beast traced = ResourceLoader.beasts.get(outcome.traceBeastId);
            String name = traced == null ? Strings.get("world.exp.report.unknownSpecies")
                    : ResearchProgress.displayName(player, traced);
            // Research gain is clamped at zero. Going from 3 to 5 gives 2 and uses the gain text;
            // no change or a drop uses the plain trace text.
            int researchGain = Math.max(0, outcome.researchAfter - outcome.researchBefore);
            Label trace = new Label(researchGain > 0
                    ? Strings.format("world.exp.report.traceGain", name, researchGain)
                    : Strings.format("world.exp.report.trace", name), skin, "bb-accent-text");
            trace.setWrap(true);
            trace.setFontScale(0.72f);
            report.add(trace).growX().left().padTop(9f).row();
        }
        Label personality = UiStyles.mutedLabel(skin, outcome.personalityNote);
        personality.setWrap(true);
        personality.setFontScale(0.74f);
        report.add(personality).growX().left().padTop(8f).row();

        // The lead card, with its track button on code 4, is added only when the outcome produced
        // a field lead.
        if (outcome.fieldLead) {
            Table lead = UiStyles.softCard(skin);
            Label leadTitle = new Label(Strings.upper(Strings.get("world.exp.lead.title")), skin, "bb-body");
            leadTitle.setFontScale(0.82f);
            lead.add(leadTitle).growX().left().row();
            Label leadBody = UiStyles.mutedLabel(skin, Strings.get("world.exp.lead.body"));
            leadBody.setWrap(true);
            leadBody.setFontScale(0.72f);
            lead.add(leadBody).growX().left().padTop(4f).row();
            TextButton track = UiStyles.primaryButton(skin, Strings.upper(Strings.get("world.exp.lead.track")));
            track.getLabel().setFontScale(0.72f);
            track.addListener(new ExpeditionClickListener(this, 4));
            lead.add(track).growX().height(48f).padTop(8f).row();
            report.add(lead).growX().padTop(10f).row();
        }

        TextButton home = UiStyles.ghostButton(skin, Strings.upper(Strings.get("world.exp.backHome")));
        home.addListener(new ExpeditionClickListener(this, 5));
        report.add(home).growX().height(48f).padTop(10f).row();
        body.add(report).width(358f).padTop(10f).row();
    }

    /**
     * Polls the step source about once a second, not every frame. At 60 frames a second the timer
     * passes 1 after about 60 frames, and any overshoot is dropped by the reset.
     */
    @Override public final void update(float deltaSeconds) {
        if (outcome != null) {
            return;
        }
        stepTimer += deltaSeconds;
        if (stepTimer < 1f) {
            return;
        }
        stepTimer = 0f;
        game.playerData.syncSteps(game.worldService.platform().getStepsToday());
        refreshProgress();
    }

    /**
     * Redraws progress from PlayerData. With 1500 steps on a 1200-step route, the count is clamped
     * to 1200, the label reads 1200 of 1200 and zero left shows the locked text.
     */
    public final void refreshProgress() {
        PlayerData player = game.playerData;
        ExpeditionDefinition definition = player.activeExpedition();
        if (definition == null || progressBar == null) {
            return;
        }
        int current = Math.min(player.expeditionSteps(), definition.targetSteps);
        progressBar.setRange(0f, Math.max(1f, definition.targetSteps));
        progressBar.setValue(current);
        progressLabel.setText(Strings.format("world.exp.progress", current, definition.targetSteps));
        int left = Math.max(0, definition.targetSteps - current);
        remainingLabel.setText(left == 0 ? Strings.upper(Strings.get("world.exp.signalLocked"))
                : Strings.format("world.exp.left", left));
        // The button's text and disabled state follow expeditionComplete, not the clamped count,
        // so it enables only when PlayerData reports completion.
        boolean ready = player.expeditionComplete();
        keepWalkingButton.setText(Strings.upper(Strings.get(ready ? "world.exp.openReport" : "world.exp.keepWalking")));
        keepWalkingButton.setDisabled(!ready);
    }

    /**
     * Builds a centred soft card with the value on top and its smaller muted caption underneath.
     */
    public final Table metricCell(String label, String value) {
        Table cell = UiStyles.softCard(skin);
        Label number = new Label(value, skin, "bb-body");
        number.setFontScale(0.78f);
        number.setAlignment(Align.center);
        Label name = UiStyles.mutedLabel(skin, label);
        name.setFontScale(0.58f);
        name.setAlignment(Align.center);
        cell.add(number).growX().row();
        cell.add(name).growX().padTop(2f);
        return cell;
    }

    @Override public final void onDispose() {
        if (beastPortrait != null) beastPortrait.dispose();
    }

    /**
     * Walks the string by code points, so surrogate pairs are read whole. It returns true for
     * null, for an empty string and for a string made only of whitespace.
     */
    private static boolean isBlank(String value) {
        if (value == null) {
            return true;
        }
        int length = value.length();
        int codePoint;
        for (int index = 0; index < length; index += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }
}
