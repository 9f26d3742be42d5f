/*
 * Onboarding step that shows the player's current beast with a heading, a portrait, body text, a
 * tip card and a start button. The start button saves onboardingStage 2 before handing off to a
 * screen action. The portrait made in build is released in onDispose, and back navigation does
 * nothing here.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import app.context.BeastsGame;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastPortrait;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import text.Strings;

public final class OnboardingScreen extends BaseScreen {
    public OnboardingScreen(BeastsGame game) { super(game); }

    public BeastPortrait beastImage;

    @Override public final void build() {
        Beast beast = game.playerData.currentBeast;
        // With no current beast, no widgets are built and action 5 is posted to run on a later
        // frame instead of during build.
        if (beast == null) {
            com.badlogic.gdx.Gdx.app.postRunnable(new ScreenActionRunnable(game, 5));
            return;
        }
        Table root = new Table(skin);
        root.setFillParent(true);
        root.pad(16f);
        stage.addActor(root);

        root.add(UiStyles.titleLabel(skin, Strings.get("meta.onboarding.eyebrow")))
                .left().row();
        Label heading = UiStyles.displayLabel(skin,
                Strings.format("meta.onboarding.title", beast.displayName));
        heading.setFontScale(1.2f);
        heading.setWrap(true);
        root.add(heading).growX().left().padTop(6f).row();
        Table portrait = UiStyles.cardTable(skin);
        // Owned by this screen and disposed in onDispose.
        beastImage = new BeastPortrait(AlphanumericFieldFilter.concatStrings("beasts/", beast.image), 0.19f);
        portrait.add(beastImage).size(220f, 220f).row();
        Label body = UiStyles.mutedLabel(skin, Strings.get("meta.onboarding.body"));
        body.setWrap(true);
        body.setAlignment(Align.center);
        body.setFontScale(0.78f);
        portrait.add(body).growX().padTop(8f).row();
        root.add(portrait).growX().expandY().fillY().padTop(14f).row();
        Table tip = UiStyles.softCard(skin);
        // The tip title uses the accent text style and is upper-cased through Strings.upper, like
        // the button labels.
        Label tipTitle = new Label(Strings.upper(Strings.get("meta.onboarding.tip.title")), skin,
                "bb-accent-text");
        tipTitle.setFontScale(0.7f);
        tip.add(tipTitle).growX().left().row();
        Label tipBody = UiStyles.mutedLabel(skin, Strings.get("meta.onboarding.tip.body"));
        tipBody.setWrap(true);
        tipBody.setFontScale(0.76f);
        tip.add(tipBody).growX().left().padTop(4f).row();
        root.add(tip).growX().padTop(10f).row();

        TextButton start = UiStyles.primaryButton(skin, Strings.upper(Strings.get("meta.onboarding.go")));
        UiStyles.fitButtonLabel(start, 358f);
        start.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                // The stage is saved before action 13 is queued, so the progress is stored even if
                // the next screen fails to load.
                game.playerData.onboardingStage = 2;
                game.playerData.save();
                game.runOnceOnMainThread(new ScreenActionRunnable(game, 13));
            }
        });
        root.add(start).growX().height(60f).padTop(10f).row();
    }

    @Override public final void onDispose() {
        // beastImage is still null when build returned early for a missing beast.
        if (beastImage != null) beastImage.dispose();
    }

    @Override public final void goBack() {
        // Back is ignored during onboarding.
    }
}
