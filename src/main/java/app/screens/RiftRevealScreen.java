/*
 * Builds the reveal of a rift encounter's beast. It resolves the encounter, records it into the
 * player's research, saves, and then lays out a stack of background, a dim layer that fades away,
 * and a sheet. On the sheet the portrait and the detail labels fade in on a staggered timeline.
 * Research percent is sampled before and after recording so the sheet can show the gain. The close
 * button starts disabled and hidden. On a click it plays a confirm cue, may pulse, and fades a
 * full-screen dim in before running a task. The screen owns the portrait and disposes it with
 * itself.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResearchProgress;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.android.UiActionTask;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.UiStyles;
import app.context.BeastsGame;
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

public final class RiftRevealScreen extends BaseScreen {

    public final RiftEncounter encounter;
    public final Beast beast;
    public BeastPortrait portrait;

    public RiftRevealScreen(BeastsGame game, RiftEncounter encounter, Beast beast) {
        super(game);
        this.encounter = encounter;
        this.beast = beast;
    }

    @Override
    public final void build() {
        // Resolved first, before any of the encounter's fields are read below.
        encounter.resolve();
        int before = ResearchProgress.percent(game.playerData, beast);
        // The encounter is recorded only when markEncounterRevealed returns true.
        if (game.playerData.markEncounterRevealed(encounter.id())) {
            game.playerData.recordBeastEncounter(
                    beast.id,
                    encounter.definition != null ? encounter.definition.type : null,
                    encounter.daypart,
                    encounter.biomeTag,
                    encounter.phenomenon);
        }
        int after = ResearchProgress.percent(game.playerData, beast);
        int gain = Math.max(0, after - before);
        // Saved before any UI is built, so the recorded state is written before the reveal
        // animation plays.
        game.playerData.save();

        // A Stack layers its children in add order: background at the bottom, then the dim layer,
        // then the sheet on top.
        Stack root = new Stack();
        root.setFillParent(true);
        stage.addActor(root);

        Table background = new Table(skin);
        background.setBackground("bb-field-neutral");
        root.add(background);

        Table dim = new Table(skin);
        dim.setBackground("bb-dim");
        // The dim layer starts fully opaque over the background. After 0.14 s (0.03 s with reduced
        // motion) it fades out over 0.24 s (0.05 s) and removes itself from the stage.
        dim.getColor().a = 1f;
        root.add(dim);
        dim.addAction(Actions.sequence(
                Actions.delay(game.playerData.reduceMotion ? 0.03f : 0.14f),
                Actions.fadeOut(game.playerData.reduceMotion ? 0.05f : 0.24f),
                Actions.removeActor()));

        Table sheet = new Table(skin);
        sheet.pad(18f, 16f, 16f, 16f);
        sheet.top();
        root.add(sheet);

        Actor eyebrow = UiStyles.titleLabel(skin, Strings.upper(
                Strings.get(encounter.isMajorRift() ? "world.reveal.eyebrowMajor" : "world.reveal.eyebrow")));
        eyebrow.setColor(UiStyles.typeColor(encounter.definition.type));
        sheet.add(eyebrow).padTop(8f).row();
        // The rarity checks call equalsIgnoreCase on the literal, so a null rarity counts as not
        // rare and "epic" matches as well.
        boolean rare = encounter.isMajorRift()
                || "RARE".equalsIgnoreCase(encounter.definition.rarity)
                || "EPIC".equalsIgnoreCase(encounter.definition.rarity)
                || "LEGENDARY".equalsIgnoreCase(encounter.definition.rarity);
        Label resolving = UiStyles.displayLabel(skin, Strings.get(rare ? "world.reveal.rareResolving" : "world.reveal.resolving"));
        resolving.setFontScale(1.18f);
        sheet.add(resolving).padTop(5f).row();
        Label stability = new Label(Strings.upper(KeyBuilder.label("field.", encounter.definition.type) + " · " + KeyBuilder.label("stability.", encounter.stability) + " · " + KeyBuilder.label("rarity.", encounter.definition.rarity)), skin, "bb-muted");
        stability.setFontScale(0.76f);
        sheet.add(stability).padTop(4f).row();

        Table revealPanel = UiStyles.panelTable(skin);
        revealPanel.getColor().a = 0.94f;
        Table content = new Table(skin);
        // Kept in a field so the close handler can animate it and onDispose can release it.
        portrait = new BeastPortrait("beasts/" + beast.image, 0.28f);
        portrait.setTouchable(Touchable.disabled);
        portrait.getColor().a = 0f;
        portrait.setScale(game.playerData.reduceMotion ? 0.92f : 0.45f);
        content.add(UiStyles.overlayStack(portrait, skin, "bb-target-frame")).size(244f, 244f).row();
        Label name = new Label(beast.displayName, skin, "bb-body");
        name.setFontScale(1.42f);
        name.getColor().a = 0f;
        content.add(name).padTop(5f).row();
        Label mark = new Label(Strings.upper(Strings.get("world.reveal.identity")), skin, "bb-accent-text");
        mark.setFontScale(0.76f);
        mark.getColor().a = 0f;
        content.add(mark).padTop(1f).row();
        Table badgeRow = new Table(skin);
        badgeRow.getColor().a = 0f;
        // A null type or processClass falls back to the CORE or LOGIC key before the label lookup.
        badgeRow.add(UiStyles.chip(Strings.upper(KeyBuilder.label("type.", beast.type != null ? beast.type : "CORE")), skin, true)).pad(3f);
        badgeRow.add(UiStyles.chip(Strings.upper(KeyBuilder.label("process.", beast.processClass != null ? beast.processClass : "LOGIC")), skin, false)).pad(3f);
        badgeRow.add(UiStyles.chip(Strings.upper(KeyBuilder.label("rarity.", beast.rarity)), skin, false)).pad(3f);
        content.add(badgeRow).padTop(7f).row();
        // a passive counts only if it has at least one non-whitespace code point
        boolean hasPassive = false;
        if (beast.passive != null) {
            // Steps by code point, so a surrogate pair advances two chars. Null, empty or
            // all-whitespace text leaves hasPassive false, and the no-passive text is shown.
            for (int i = 0; i < beast.passive.length(); i += Character.charCount(beast.passive.codePointAt(i))) {
                if (!Character.isWhitespace(beast.passive.codePointAt(i))) {
                    hasPassive = true;
                    break;
                }
            }
        }
        Label passive = UiStyles.mutedLabel(skin, Strings.format("world.reveal.passive", hasPassive ? Strings.upper(KeyBuilder.passiveName(beast.passive)) : Strings.upper(Strings.get("world.reveal.noPassive"))));
        passive.setFontScale(0.76f);
        passive.getColor().a = 0f;
        content.add(passive).padTop(6f).row();
        // A gain of 15 with after 55 formats the gain text with both numbers. A gain of 0 shows
        // only the current percent.
        Label mastery = new Label(gain > 0
                ? Strings.format("world.reveal.researchGain", gain, after)
                : Strings.format("world.reveal.research", after), skin, "bb-accent-text");
        mastery.setFontScale(0.76f);
        mastery.getColor().a = 0f;
        content.add(mastery).padTop(6f).row();
        revealPanel.add(content).grow();
        sheet.add(revealPanel).growX().expandY().fillY().padTop(14f).row();

        Label hint = UiStyles.mutedLabel(skin, Strings.get(encounter.isMajorRift() ? "world.reveal.bodyMajor" : "world.reveal.body"));
        hint.setWrap(true);
        hint.setAlignment(com.badlogic.gdx.utils.Align.center);
        hint.setFontScale(0.76f);
        hint.getColor().a = 0f;
        sheet.add(hint).width(332f).padTop(10f).row();

        TextButton close = UiStyles.primaryButton(skin, Strings.upper(Strings.get(encounter.isMajorRift() ? "world.reveal.enterMajor" : "world.reveal.enter")));
        close.setDisabled(true);
        close.getColor().a = 0f;
        close.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Checking the disabled flag and disabling at once makes a second tap during the
                // exit fade do nothing, so the exit task is scheduled only once.
                if (close.isDisabled()) return;
                close.setDisabled(true);
                game.audio.playCue(AudioCues.AudioCue.UI_CONFIRM, game.playerData.soundEnabled);
                if (game.playerData.vibrationEnabled) {
                    game.worldService.platform().pulse(24, 0.42f);
                }
                float duration = game.playerData.reduceMotion ? 0.05f : 0.22f;
                // With reduced motion the portrait is left in place, and only the overlay fades
                // in, taking 0.05 s instead of 0.22 s.
                if (portrait != null && !game.playerData.reduceMotion) {
                    portrait.addAction(Actions.parallel(
                            Actions.moveBy(0f, 18f, duration),
                            Actions.scaleTo(1.16f, 1.16f, duration),
                            Actions.fadeOut(duration)));
                }
                // A new full-screen dim is added above everything. The task runs only after its
                // fade-in has finished.
                Table exit = new Table(skin);
                exit.setFillParent(true);
                exit.setBackground("bb-dim");
                exit.getColor().a = 0f;
                stage.addActor(exit);
                exit.addAction(Actions.sequence(Actions.fadeIn(duration), Actions.run(new RiftActionTask(RiftRevealScreen.this, 2))));
            }
        });
        sheet.add(close).growX().height(60f).padTop(11f).row();

        // After 0.38 s the portrait fades in while growing to 1.16 (rare) or 1.06, then settles
        // back to 1. A rare reveal without reduced motion first shakes -7, +14 and -7 px, for a
        // net offset of zero, then settles in 0.14 s.
        float commitDuration = game.playerData.reduceMotion ? 0.12f : 0.42f;
        portrait.addAction(Actions.sequence(
                Actions.delay(0.38f),
                Actions.parallel(
                        Actions.fadeIn(commitDuration),
                        Actions.scaleTo(rare ? 1.16f : 1.06f, rare ? 1.16f : 1.06f, commitDuration)),
                rare && !game.playerData.reduceMotion
                        ? Actions.sequence(Actions.moveBy(-7f, 0f, 0.05f), Actions.moveBy(14f, 0f, 0.07f), Actions.moveBy(-7f, 0f, 0.05f), Actions.scaleTo(1f, 1f, 0.14f))
                        : Actions.scaleTo(1f, 1f, game.playerData.reduceMotion ? 0.05f : 0.16f)));
        // Delays stagger the details after the portrait: name at 0.76 s, mark at 0.84, badges at
        // 0.94, passive at 1.03, research at 1.09 and hint at 1.16, each fading in over about 0.2
        // s.
        name.addAction(Actions.sequence(Actions.delay(0.76f), Actions.fadeIn(0.18f)));
        mark.addAction(Actions.sequence(Actions.delay(0.84f), Actions.fadeIn(0.18f)));
        badgeRow.addAction(Actions.sequence(Actions.delay(0.94f), Actions.fadeIn(0.20f)));
        passive.addAction(Actions.sequence(Actions.delay(1.03f), Actions.fadeIn(0.2f)));
        mastery.addAction(Actions.sequence(Actions.delay(1.09f), Actions.fadeIn(0.2f)));
        hint.addAction(Actions.sequence(Actions.delay(1.16f), Actions.fadeIn(0.2f)));
        // The task runs on the button at 1.24 s, just as its fade-in starts.
        close.addAction(Actions.sequence(Actions.delay(1.24f), Actions.run(new UiActionTask(1, close)), Actions.fadeIn(0.22f)));
        // A stage-level timeline runs three tasks at 0.10, 0.40 and 0.67 s after build. Only the
        // last one receives the resolving label and the rare flag.
        stage.addAction(Actions.sequence(
                Actions.delay(0.10f),
                Actions.run(new RiftActionTask(this, 0)),
                Actions.delay(0.30f),
                Actions.run(new RiftActionTask(this, 1)),
                Actions.delay(0.27f),
                Actions.run(new RevealTask(this, resolving, rare, 0))));
    }

    @Override
    public final void onDispose() {
        // The null check covers a dispose that happens before build has created the portrait.
        if (portrait != null) portrait.dispose();
    }

}
