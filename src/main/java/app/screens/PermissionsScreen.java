/*
 * Builds a scrolling card of permission rows for location, motion and, where the platform supports
 * the rift camera, camera. Each row has a status label and an allow button that asks the platform
 * for that permission. An app-settings button and a privacy note follow the rows.
 * createPermissionRow stores each status label in a field chosen by its index, and refreshStatus
 * reads those fields back. update calls refreshStatus every 0.5 s, so the labels follow grants
 * made outside this screen.
 */
package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class PermissionsScreen extends BaseScreen {
    public Label locationLabel;
    public Label motionLabel;
    public Label cameraLabel; // only set where the platform supports the rift camera
    public float statusTimer;

    public PermissionsScreen(BeastsGame game) {
        super(game);
    }

    @Override public final void build() {
        BeastsGame g = game;

        PlayerData data = g.playerData;
        // The flag is set and the data marked dirty only on the first visit; later builds leave
        // the player data untouched.
        if (!data.permissionsIntroSeen) {
            data.permissionsIntroSeen = true;
            data.markDirty();
        }

        Table card = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(card, true, 10f, 16f, 16f).padBottom(14f);
        stage.addActor(card);
        // The header's back action is ScreenActionRunnable kind 4 on the game.
        card.add(UiStyles.navigationHeader(Strings.get("meta.perm.eyebrow"),
                Strings.get("meta.perm.title"),
                1.14f,
                skin, new ScreenActionRunnable(g, 4))).growX().row();

        Table settingsContent = new Table(skin);
        settingsContent.top();
        Label intro = UiStyles.mutedLabel(skin, Strings.get("meta.perm.intro"));
        intro.setWrap(true);
        intro.setFontScale(0.76f);
        settingsContent.add(intro).growX().left().padTop(10f).row();

        settingsContent.add(createPermissionRow(Strings.get("meta.perm.location"), Strings.get("meta.perm.location.sub"), 0)).growX().padTop(14f).row();
        settingsContent.add(createPermissionRow(Strings.get("meta.perm.motion"), Strings.get("meta.perm.motion.sub"), 1)).growX().padTop(10f).row();

        // The camera row is only offered where the platform supports the rift camera.
        if (g.worldService.platform().supportsRiftCamera()) {
            settingsContent.add(createPermissionRow(Strings.get("meta.perm.camera"), Strings.get("meta.perm.camera.sub"), 2)).growX().padTop(10f).row();
        }

        // This button calls the platform's openAppSettings; its label is fitted to 300 wide.
        TextButton settings = UiStyles.ghostButton(skin, Strings.upper(Strings.get("meta.perm.app_settings")));
        settings.getLabel().setFontScale(0.76f);
        UiStyles.fitButtonLabel(settings, 300f);
        settings.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                game.worldService.platform().openAppSettings();
            }
        });
        settingsContent.add(settings).growX().height(48f).padTop(12f).row();

        Table privacy = UiStyles.softCard(skin);
        Label privacyTitle = new Label(Strings.upper(Strings.get("meta.perm.privacy.title")), skin, "bb-accent-text");
        privacyTitle.setFontScale(0.72f);
        privacyTitle.setWrap(true);
        privacy.add(privacyTitle).growX().left().row();
        Label privacyBody = UiStyles.mutedLabel(skin, Strings.get("meta.perm.privacy.body"));
        privacyBody.setWrap(true);
        privacyBody.setFontScale(0.74f);
        privacy.add(privacyBody).growX().left().padTop(6f).row();
        settingsContent.add(privacy).growX().padTop(12f).padBottom(10f).row();

        card.add(UiStyles.wrapScrollPane(settingsContent, skin)).grow().padTop(2f).row();
        // The first refresh runs at once, so the rows don't show the checking text until the first
        // 0.5 s poll.
        refreshStatus();
    }

    /**
     * index 0 is location, 1 is motion, and any other value is camera; the stored label field and
     * the allow button's request use the same mapping. Calling it twice with one index overwrites
     * that field with the newer label.
     */
    public final Table createPermissionRow(String title, String detail, final int index) {
        Skin s = skin;
        Table row = UiStyles.cardTable(s);

        Table top = new Table(s);
        Label label = new Label(title, s, "bb-body");
        label.setFontScale(0.84f);
        // Starts with the checking text, which the next refreshStatus replaces.
        Label status = new Label(Strings.upper(Strings.get("meta.perm.checking")), s, "bb-muted");
        status.setFontScale(0.7f);
        if (index == 0) locationLabel = status;
        else if (index == 1) motionLabel = status;
        else cameraLabel = status;
        top.add(label).expandX().left();
        top.add(status).right();
        row.add(top).growX().row();

        Label hint = UiStyles.mutedLabel(s, detail);
        hint.setWrap(true);
        hint.setFontScale(0.74f);
        row.add(hint).growX().left().padTop(6f).row();

        TextButton allow = UiStyles.ghostButton(s, Strings.upper(Strings.get("meta.perm.allow")));
        allow.getLabel().setFontScale(0.76f);
        // The final index is captured, so each button always requests the permission of its own
        // row.
        allow.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                if (index == 0) {
                    game.worldService.platform().requestLocationPermission();
                } else if (index == 1) {
                    game.worldService.platform().requestStepPermission();
                } else {
                    game.worldService.platform().requestCameraPermission();
                }
            }
        });
        row.add(allow).growX().height(46f).padTop(9f).row();
        return row;
    }

    /**
     * When the timer reaches 0.5 it resets to 0 instead of subtracting. A frame ending at 0.52
     * drops the 0.02, and one long frame gives only one refresh.
     */
    @Override public final void update(float delta) {
        statusTimer += delta;
        if (statusTimer >= 0.5f) {
            statusTimer = 0f;
            refreshStatus();
        }
    }

    public final void refreshStatus() {
        setStatusLabel(locationLabel, game.worldService.platform().hasLocationPermission());
        setStatusLabel(motionLabel, game.worldService.platform().hasStepPermission());
        // cameraLabel stays null when the camera row was never built, so there is no camera check
        // then.
        if (cameraLabel != null) {
            setStatusLabel(cameraLabel, game.worldService.platform().hasCameraPermission());
        }
    }

    public final void setStatusLabel(Label label, boolean granted) {
        // A label that was never assigned is skipped.
        if (label == null) return;
        label.setText(Strings.upper(Strings.get(granted ? "meta.perm.allowed" : "meta.perm.optional")));
        // Granted shows the allowed text in the accent style; otherwise it shows the optional text
        // in the muted style. The 0.7 scale matches the one the label had when created.
        label.setStyle(granted ? skin.get("bb-accent-text", Label.LabelStyle.class) : skin.get("bb-muted", Label.LabelStyle.class));
        label.setFontScale(0.7f);
    }

}
