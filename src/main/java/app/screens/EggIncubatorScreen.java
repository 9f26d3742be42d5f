/*
 * Lists eggs that have a seed beast and lets the player hatch one, either as the first-run starter
 * or later in the incubator by paying bytes. The constructor filters and sorts the list once.
 * build lays out the widgets and calls refreshView, which redraws the detail card, page label and
 * hatch button for selectedIndex after every selection change. A first-run click goes straight to
 * startHatchAnimation, while an incubator click first opens a confirm dialog. The animation locks
 * navigation and ends by running a GameActionTask, and finishHatch records the beast and either
 * moves to onboarding or switches the screen to a done state. The hatching and hatched flags gate
 * clicks, navigation and back.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Egg;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.world.WorldMapper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.Comparator;

import text.KeyBuilder;
import text.Strings;

/**
 * Egg selection screen: first-run starter hatch and returning-player incubator.
 */
public final class EggIncubatorScreen extends BaseScreen {

    /**
     * Byte price of an incubator hatch, used in the rule text, the button labels, the
     * affordability check and the balance shown in the confirm dialog. The first-run path never
     * checks it.
     */
    private static final int HATCH_BYTE_COST = 150;

    /**
     * Filled and sorted once in the constructor; selectedIndex indexes into it.
     */
    public final ArrayList<Egg> eggs = new ArrayList<>();
    /**
     * True when there is no player data or no current beast. In that case every seed egg is
     * listed, back is ignored, and hatching skips both the byte cost and the dialog.
     */
    public final boolean firstRun;

    public Table detailTable;
    public Label pageLabel;
    public Label statusLabel;
    public Label bytesLabel;
    public TextButton hatchButton;
    public TextButton prevButton;
    public TextButton nextButton;
    public Image eggImage;
    /**
     * Sheet of the selected egg, created by this screen and disposed on each refreshView and in
     * onDispose.
     */
    public Texture eggTexture;
    public Texture spareTexture;
    /**
     * Zero-based position in eggs; shiftSelection keeps it in range by wrapping.
     */
    public int selectedIndex;
    /**
     * Set while the hatch animation runs; it blocks navigation, back and further hatch clicks.
     */
    public boolean hatching;
    /**
     * Set after an incubator hatch completes, so the button reads done and leads to the start
     * screen; any selection shift clears it.
     */
    public boolean hatched;
    /**
     * Beast chosen when the animation starts; finishHatch prefers it over resolving the seed
     * again.
     */
    public Beast pendingBeast;

    public EggIncubatorScreen(BeastsGame game) {
        super(game);
        PlayerData p = game.playerData;
        firstRun = p == null || p.currentBeast == null;
        for (Egg e : ResourceLoader.eggs.values()) {
            if (e == null) {
                continue;
            }
            if (PlayerData.seedBeast(e) == null) {
                continue;
            }
            // Outside first run, eggs whose seed is still locked are left out of the list.
            if (!firstRun && p != null && !p.isSeedUnlocked(e)) {
                continue;
            }
            eggs.add(e);
        }
        // First-run order uses a single WorldMapper key. Incubator order sorts by two player-bound
        // BeastSortKey ints, then uses a WorldMapper key as the tie-breaker.
        if (firstRun || p == null) {
            eggs.sort(Comparator.comparing(new WorldMapper(16)));
        } else {
            eggs.sort(Comparator.comparingInt(new BeastSortKey(0, p))
                    .thenComparingInt(new BeastSortKey(1, p))
                    .thenComparing(new WorldMapper(17)));
        }
    }

    @Override
    public void build() {
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(12f);
        stage.addActor(root);

        // Only the incubator branch creates bytesLabel, so it stays null on first run and later
        // updates check for that.
        if (firstRun) {
            Label eyebrow = UiStyles.titleLabel(skin, Strings.get("meta.egg.first.eyebrow"));
            eyebrow.setAlignment(Align.center);
            root.add(eyebrow).growX().center().row();
            Label title = UiStyles.displayLabel(skin, Strings.get("meta.egg.first.title"));
            title.setAlignment(Align.center);
            title.setWrap(true);
            root.add(title).growX().center().padTop(6f).row();
            Label intro = UiStyles.mutedLabel(skin, Strings.get("meta.egg.first.intro"));
            intro.setWrap(true);
            intro.setAlignment(Align.center);
            intro.setFontScale(0.78f);
            root.add(intro).width(340f).center().padTop(8f).padBottom(12f).row();
        } else {
            Table header = UiStyles.navigationHeader(
                    Strings.get("meta.egg.incubator.eyebrow"),
                    Strings.get("meta.menu.incubator"),
                    1.14f,
                    skin,
                    () -> game.onBackPressed());
            root.add(header).growX().row();
            Table costRow = UiStyles.softCard(skin);
            costRow.pad(10f, 12f, 10f, 12f);
            Label costText = UiStyles.mutedLabel(skin, Strings.format("meta.egg.incubator.rule", HATCH_BYTE_COST));
            costText.setWrap(true);
            costText.setFontScale(0.7f);
            costRow.add(costText).growX().left().minWidth(0f);
            bytesLabel = new Label("", skin, "bb-accent-text");
            bytesLabel.setFontScale(0.8f);
            costRow.add(bytesLabel).right().padLeft(8f);
            root.add(costRow).growX().padTop(8f).padBottom(10f).row();
        }

        detailTable = UiStyles.cardTable(skin);
        root.add(detailTable).width(358f).expandY().fillY().row();

        Table nav = new Table(skin);
        prevButton = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.egg.prev")));
        nextButton = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.egg.next")));
        prevButton.getLabel().setFontScale(0.8f);
        nextButton.getLabel().setFontScale(0.8f);
        UiStyles.fitButtonLabel(prevButton, 104f);
        UiStyles.fitButtonLabel(nextButton, 104f);
        pageLabel = new Label("", skin, "bb-body");
        pageLabel.setAlignment(Align.center);
        pageLabel.setFontScale(0.82f);
        prevButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                shiftSelection(EggIncubatorScreen.this, -1);
            }
        });
        nextButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                shiftSelection(EggIncubatorScreen.this, 1);
            }
        });
        nav.add(prevButton).width(104f).height(52f);
        nav.add(pageLabel).growX().height(52f).padLeft(8f).padRight(8f);
        nav.add(nextButton).width(104f).height(52f);
        root.add(nav).width(358f).padTop(12f).row();

        hatchButton = UiStyles.primaryButton(skin, "");
        hatchButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Checks run in order: an animation in flight or an empty list is ignored first.
                // Next, a finished hatch sends the player to the start screen. Only after that is
                // the disabled state honoured.
                if (hatching || eggs.isEmpty()) {
                    return;
                }
                if (hatched) {
                    game.runOnceOnMainThread(game::showStartScreen);
                    return;
                }
                if (hatchButton.isDisabled()) {
                    return;
                }
                Egg egg = eggs.get(selectedIndex);
                if (firstRun) {
                    startHatchAnimation(egg);
                } else if (game.playerData.seedHatchable(egg) && game.playerData.bytes >= HATCH_BYTE_COST) {
                    Beast newBeast = PlayerData.seedBeast(egg);
                    String title = Strings.format("meta.egg.confirm", egg.displayName, HATCH_BYTE_COST);
                    String body = Strings.format("meta.egg.confirm_body", game.playerData.bytes - HATCH_BYTE_COST);
                    UiStyles.showDialog(stage, skin, title, body, Strings.upper(Strings.get("meta.egg.incubate")), false,
                            new UiTask(EggIncubatorScreen.this, newBeast, egg, 0));
                }
            }
        });
        root.add(hatchButton).width(358f).height(60f).padTop(10f).padBottom(4f).row();

        // Initial fill of the card, page label and button for index zero.
        refreshView();
    }

    @Override
    public void onDispose() {
        // Nulling each texture after disposing it means a later refreshView or dispose never frees
        // it twice.
        if (eggTexture != null) {
            eggTexture.dispose();
            eggTexture = null;
        }
        if (spareTexture != null) {
            spareTexture.dispose();
            spareTexture = null;
        }
    }

    @Override
    public void goBack() {
        // Back is ignored for the whole first run, so a starter must be hatched, and also while
        // the animation plays.
        if (firstRun || hatching) {
            return;
        }
        game.onBackPressed();
    }

    public static void shiftSelection(EggIncubatorScreen screen, int direction) {
        if (screen.hatching || screen.eggs.isEmpty()) {
            return;
        }
        // Moving away clears hatched, so the button goes back from done to the state of the new
        // egg.
        screen.hatched = false;
        // Adding the size before the modulo makes negative steps wrap. With 5 eggs, index 0 and
        // direction -1 gives (0 - 1 + 5) % 5 = 4, and index 4 with +1 gives 0.
        screen.selectedIndex = (screen.selectedIndex + direction + screen.eggs.size()) % screen.eggs.size();
        screen.refreshView();
    }

    public void refreshView() {
        // The card is rebuilt from scratch, and the previous sheet is disposed before a new one
        // loads, so at most one egg sheet is held at a time.
        detailTable.clear();
        if (eggTexture != null) {
            eggTexture.dispose();
            eggTexture = null;
        }
        if (spareTexture != null) {
            spareTexture.dispose();
            spareTexture = null;
        }
        eggImage = null;

        PlayerData p = game.playerData;
        if (bytesLabel != null) {
            bytesLabel.setText(Strings.format("common.bytes", p.bytes));
        }

        // With no eggs the page reads 0 / 0 and the button is disabled. The hatch listener and
        // shiftSelection also return early on an empty list.
        if (eggs.isEmpty()) {
            Label empty = new Label(Strings.get("meta.egg.none"), skin, "bb-body");
            empty.setWrap(true);
            empty.setAlignment(Align.center);
            detailTable.add(empty).width(300f).expand().center();
            pageLabel.setText("0 / 0");
            hatchButton.setText(Strings.upper(Strings.get("meta.egg.hatch")));
            hatchButton.setDisabled(true);
            return;
        }

        Egg egg = eggs.get(selectedIndex);
        Beast seed = PlayerData.seedBeast(egg);
        pageLabel.setText((selectedIndex + 1) + " / " + eggs.size());

        // If the sheet cannot be loaded, an empty Image takes its place. When the texture was
        // never created, startHatchAnimation finishes the hatch without animating.
        try {
            eggTexture = new Texture(Gdx.files.internal("eggs/" + egg.image));
            eggTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            eggImage = new Image(frameRegion(0));
            eggImage.setScaling(Scaling.fit);
            eggImage.setOrigin(Align.center);
        } catch (Exception e) {
            eggImage = new Image();
        }
        // Outside first run, locked seeds are dimmed with a blue-grey tint.
        if (!firstRun && !p.isSeedUnlocked(egg)) {
            eggImage.setColor(0.35f, 0.4f, 0.48f, 1f);
        }
        detailTable.add(eggImage).size(196f, 196f).expandY().center().padTop(8f).padBottom(8f).row();

        Label name = new Label(egg.displayName, skin, "bb-body");
        name.setFontScale(1.08f);
        name.setAlignment(Align.center);
        name.setWrap(true);
        detailTable.add(name).growX().center().row();

        if (seed != null) {
            Label hint = new Label(Strings.format("meta.egg.hint",
                    KeyBuilder.label("type.", seed.type),
                    KeyBuilder.label("process.", seed.processClass)), skin, "bb-accent-text");
            hint.setFontScale(0.74f);
            hint.setAlignment(Align.center);
            hint.setWrap(true);
            detailTable.add(hint).growX().center().padTop(6f).row();
        }

        // Status text goes by precedence: first-run text, then locked (with the remaining bind
        // count when bindsNeededForSeed is positive), then already owned, and otherwise ready.
        String status;
        if (firstRun) {
            status = Strings.get("meta.egg.first.status");
        } else if (!p.isSeedUnlocked(egg)) {
            int need = p.bindsNeededForSeed(egg);
            status = need > 0
                    ? Strings.format("meta.egg.locked_binds", need)
                    : Strings.get("meta.egg.locked");
        } else if (seed != null && p.ownedBeasts.contains(seed.id)) {
            status = Strings.format("meta.egg.owned", seed.displayName);
        } else {
            status = Strings.get("meta.egg.ready");
        }
        statusLabel = UiStyles.mutedLabel(skin, status);
        statusLabel.setFontScale(0.72f);
        statusLabel.setAlignment(Align.center);
        statusLabel.setWrap(true);
        detailTable.add(statusLabel).growX().center().padTop(6f).padBottom(8f).row();

        // Button state goes by precedence: a finished hatch shows done, and first run always
        // allows hatching. Otherwise the seed must be hatchable and affordable, so with 120 bytes
        // the button is disabled and relabelled to say 150 are needed.
        if (hatched) {
            hatchButton.setText(Strings.upper(Strings.get("common.done")));
            hatchButton.setDisabled(false);
        } else if (firstRun) {
            hatchButton.setText(Strings.upper(Strings.get("meta.egg.hatch")));
            hatchButton.setDisabled(false);
        } else {
            if (!p.seedHatchable(egg)) {
                hatchButton.setText(Strings.upper(Strings.get(p.isSeedUnlocked(egg) ? "meta.egg.button.owned" : "common.locked")));
                hatchButton.setDisabled(true);
            } else {
                hatchButton.setText(Strings.upper(Strings.format("meta.egg.button.incubate", HATCH_BYTE_COST)));
                hatchButton.setDisabled(p.bytes < HATCH_BYTE_COST);
                if (p.bytes < HATCH_BYTE_COST) {
                    hatchButton.setText(Strings.upper(Strings.format("meta.egg.button.need", HATCH_BYTE_COST)));
                }
            }
            UiStyles.fitButtonLabel(hatchButton, 358f);
        }
    }

    public TextureRegion frameRegion(int index) {
        if (eggTexture == null) {
            return new TextureRegion();
        }
        // Egg sheets hold 16px frames side by side; clamp to the last frame.
        int fw = 16;
        // Frames holds the last valid frame index. A 64 px wide sheet gives 64 / 16 - 1 = 3, so
        // index 5 becomes 3 and -1 becomes 0. A sheet narrower than 16 px still yields frame 0,
        // and the height is capped at 16.
        int frames = Math.max(0, eggTexture.getWidth() / fw - 1);
        int fi = Math.min(Math.max(index, 0), frames);
        return new TextureRegion(eggTexture, fi * fw, 0, fw, Math.min(16, eggTexture.getHeight()));
    }

    public void startHatchAnimation(Egg egg) {
        Beast newBeast = PlayerData.seedBeast(egg);
        // Falls back to egg.toBeast when no seed beast resolves.
        pendingBeast = newBeast != null ? newBeast : egg.toBeast();
        // Every control is locked before animating; the incubator path of finishHatch unlocks prev
        // and next again.
        hatching = true;
        prevButton.setDisabled(true);
        nextButton.setDisabled(true);
        hatchButton.setDisabled(true);
        hatchButton.setText(Strings.upper(Strings.get("meta.egg.hatching")));
        if (eggImage == null || eggTexture == null) {
            finishHatch(egg);
            return;
        }
        // Pivot the egg around its centre so the wobble rocks in place
        // instead of orbiting the top-left corner.
        eggImage.setOrigin(eggImage.getWidth() / 2f, eggImage.getHeight() / 2f);
        // Drops earlier actions so a previous sequence cannot overlap this one.
        eggImage.clearActions();
        // The two wobbles each sum to zero rotation (-7+14-14+7 and -10+20-20+10), so the egg ends
        // upright. A PortraitLoader task runs before the first wobble and after the second. The
        // timed steps add up to about 1.44 s before the final GameActionTask runs.
        SequenceAction crackSequence = Actions.sequence(
                Actions.run(new PortraitLoader(this, 1)),
                Actions.sequence(
                        Actions.rotateBy(-7f, 0.07f),
                        Actions.rotateBy(14f, 0.14f),
                        Actions.rotateBy(-14f, 0.14f),
                        Actions.rotateBy(7f, 0.07f)),
                Actions.delay(0.12f),
                Actions.sequence(
                        Actions.rotateBy(-10f, 0.06f),
                        Actions.rotateBy(20f, 0.12f),
                        Actions.rotateBy(-20f, 0.12f),
                        Actions.rotateBy(10f, 0.06f)),
                Actions.delay(0.08f),
                Actions.run(new PortraitLoader(this, 2)),
                // Squash-and-pop on hatch: the egg stretches
                // ~12% then settles.
                Actions.scaleTo(1.12f, 1.12f, 0.16f),
                Actions.scaleTo(1f, 1f, 0.12f),
                Actions.delay(0.18f),
                Actions.run(new GameActionTask(this, egg, 6))
        );
        eggImage.addAction(crackSequence);
    }

    public void finishHatch(Egg egg) {
        PlayerData p = game.playerData;
        Beast seed = pendingBeast != null ? pendingBeast : PlayerData.seedBeast(egg);
        // Without a beast nothing is recorded and only the hatching flag is cleared.
        if (seed == null) {
            hatching = false;
            return;
        }
        p.addHatchedBeast(seed.id);
        p.beastAlive = true;
        game.audio.playCue(AudioCues.AudioCue.BEAST_REVEAL, p.soundEnabled);
        // First run makes the beast current and puts it at the front of the active team unless it
        // is already there. It then grants the starter pack, sets onboardingStage to 1 and saves
        // before switching to onboarding, leaving this screen's flags untouched.
        if (firstRun) {
            p.selectedEgg = egg;
            p.currentBeast = seed;
            if (!p.activeTeam.contains(seed.id)) {
                p.activeTeam.add(0, seed.id);
            }
            p.grantStarterPack();
            p.commitCareDrift(seed.id);
            p.onboardingStage = 1;
            p.save();
            game.setScreen(new OnboardingScreen(game));
            return;
        }
        // The incubator path saves, then turns the button into done so the next click leads to the
        // start screen. It updates the balance and status text in place instead of rebuilding the
        // card.
        p.save();
        hatching = false;
        hatched = true;
        prevButton.setDisabled(false);
        nextButton.setDisabled(false);
        hatchButton.setText(Strings.upper(Strings.get("common.done")));
        hatchButton.setDisabled(false);
        if (bytesLabel != null) {
            bytesLabel.setText(Strings.format("common.bytes", p.bytes));
        }
        if (statusLabel != null) {
            statusLabel.setText(Strings.format("meta.egg.joined", seed.displayName));
        }
    }
}
