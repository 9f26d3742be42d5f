/*
 * Runs the game: a world service wraps the given platform (a demo one by default), and create()
 * loads the save, sets its language, loads content, repairs and migrates the roster, attaches it
 * to the world and loads every sound cue before showing the first screen. All screen changes go
 * through setScreen, which saves dirty data, resets input so the back key reaches onBackPressed,
 * builds the new screen and posts a callback for the old one. render() autosaves on a timer, and
 * pause() and dispose() write the save in full. playerData stays null until create() runs, and
 * several methods check for that.
 */
package app.context;

import at.solmerel.bytebeasts.android.GameActionTask;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.multiplayer.MultiplayerClient;
import at.solmerel.bytebeasts.ui.AudioCues;
import at.solmerel.bytebeasts.ui.BackKeyListener;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.DeferredAction;
import at.solmerel.bytebeasts.ui.ScreenCallbackRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;
import at.solmerel.bytebeasts.world.WorldPlatform;
import at.solmerel.bytebeasts.world.WorldService;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Disposable;

import java.util.EnumMap;
import java.util.Iterator;

import text.Strings;

import app.screens.BattleScreen;
import app.screens.BeastCollectionScreen;
import app.screens.BeastInfoScreen;
import app.screens.CareScreen;
import app.screens.CreateRoomScreen;
import app.screens.CreditsScreen;
import app.screens.DebugToolsPanel;
import app.screens.EggIncubatorScreen;
import app.screens.ExpeditionScreen;
import app.screens.HomeScreen;
import app.screens.HuntScreen;
import app.screens.InventoryScreen;
import app.screens.JoinRoomScreen;
import app.screens.LoadoutScreen;
import app.screens.MultiplayerConnectScreen;
import app.screens.MultiplayerHubScreen;
import app.screens.OnboardingScreen;
import app.screens.PermissionsScreen;
import app.screens.ResultScreen;
import app.screens.RiftBattleScreen;
import app.screens.RiftRevealScreen;
import app.screens.RiftScanScreen;
import app.screens.RoomScreen;
import app.screens.SettingsScreen;
import app.screens.ShopScreen;


public class BeastsGame extends Game {

    public final AudioCues audio = new AudioCues();
    public final MultiplayerClient multiplayer = new MultiplayerClient();

    public final WorldService worldService;

    /**
     * Set by runOnceOnMainThread and cleared by the task it posts, so at most one such runnable
     * waits at a time.
     */
    public boolean transitionPending;

    public PlayerData playerData;
    /**
     * Seconds since the last autosave check, advanced by render() only while playerData exists.
     */
    public float autoSaveTimer;

    public BeastsGame() {
        // With no platform given, the world service is backed by DemoWorldPlatform.
        this(new DemoWorldPlatform());
    }

    public BeastsGame(final WorldPlatform worldPlatform) {
        this.worldService = new WorldService(worldPlatform);
    }

    /**
     * The start: content, the save, its language and migration, the world, the sound cues, then
     * the first screen.
     */
    @Override
    public void create() {
        // The save loads first because the language comes from it, and the language is set before
        // content loads; the roster is repaired and migrated before the world service gets the
        // data.
        playerData = PlayerData.load();
        Strings.setLanguage(playerData.language);
        ResourceLoader.loadAll();
        playerData.sanitizeRoster();
        playerData.migrateAfterLoad();
        worldService.attach(playerData);
        for (AudioCues.AudioCue cue : AudioCues.AudioCue.values()) {
            try {
                // Each cue is read from sounds/ plus its fileName; if one fails it is logged and
                // left out of the map, so startup goes on with fewer cues.
                audio.players.put(cue, Gdx.audio.newSound(Gdx.files.internal("sounds/" + cue.fileName)));
            } catch (Exception e) {
                Gdx.app.error("ByteBeastsAudio", "Could not load cue " + cue.fileName, e);
            }
        }
        // Sound is switched on only after the loading loop, whatever number of cues loaded.
        audio.enabled = true;
        showStartScreen();
    }

    @Override
    public final void render() {
        // The current screen renders first; then the delta is added. At 60 frames per second
        // (about 0.0167 s each) it takes about 180 frames to reach 3 seconds; the timer is reset
        // to zero, so any overshoot is dropped.
        super.render();
        // save changed player data every three seconds
        if (playerData != null && (autoSaveTimer += Gdx.graphics.getDeltaTime()) >= 3f) {
            autoSaveTimer = 0f;
            playerData.saveIfDirty();
        }
    }

    /**
     * Maps the Android back key to a parent screen: Home sends the app to the background,
     * Onboarding does nothing, and any screen not listed goes to the start screen.
     */
    public final void onBackPressed() {
        Screen screen = this.screen;
        if (screen == null) return;
        if (screen instanceof HomeScreen) {
            worldService.platform().moveAppToBack();
        } else if (screen instanceof EggIncubatorScreen) {
            // The incubator can be left only once a current beast exists; without one,
            // showStartScreen would just choose the incubator again.
            if (playerData.currentBeast != null) {
                showStartScreen();
            }
        } else if (screen instanceof OnboardingScreen) {
            // nothing
        } else if (screen instanceof BeastInfoScreen) {
            setScreen(new BeastCollectionScreen(this));
        } else if (screen instanceof LoadoutScreen || screen instanceof CareScreen) {
            showBeast();
        } else if (screen instanceof ExpeditionScreen) {
            showStartScreen();
        } else if (screen instanceof ShopScreen) {
            setScreen(new InventoryScreen(this));
        } else if (screen instanceof PermissionsScreen ||
                screen instanceof DebugToolsPanel ||
                screen instanceof CreditsScreen) {
            setScreen(new SettingsScreen(this));
        } else if (screen instanceof RiftScanScreen
                || screen instanceof RiftRevealScreen
                || screen instanceof RiftBattleScreen) {
            showLevelSelect();
        } else if (screen instanceof ResultScreen) {
            showStartScreen();
        } else if (screen instanceof BattleScreen) {
            setScreen(new MultiplayerHubScreen(this, null));
        } else if (screen instanceof RoomScreen
                || screen instanceof JoinRoomScreen
                || screen instanceof CreateRoomScreen
                || screen instanceof MultiplayerHubScreen) {
            setScreen(new MultiplayerConnectScreen(this, null));
        } else if (screen instanceof MultiplayerConnectScreen) {
            showStartScreen();
        } else {
            showStartScreen();
        }
    }

    /**
     * The first call sets transitionPending and posts the runnable. Later calls are ignored until the
     * posted task clears the flag and runs the runnable.
     */
    public final void runOnceOnMainThread(final Runnable runnable) {
        if (transitionPending) return;
        transitionPending = true;
        // Work is deferred to the next main-thread pass rather than run inside the current call.
        Gdx.app.postRunnable(new GameActionTask(this, runnable, 3));
    }

    public final void setScreen(final BaseScreen screen) {
        final Screen previous = this.screen;
        // Passing the screen already shown does nothing, so it is not cleared or built twice.
        if (previous == screen) {
            return;
        }
        // Dirty data is saved at each switch, but not when the first screen appears.
        if (this.playerData != null && previous != null) {
            this.playerData.saveIfDirty();
        }
        this.screen = screen;
        final Stage stage = screen.stage;
        // The stage is emptied before build(), so a reused screen does not pile up actors.
        stage.clear();
        // route the Android back key to the game
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // The back-key listener comes before the stage in the multiplexer, so it sees key events
        // first; each switch creates a fresh input chain bound to the new screen.
        Gdx.input.setInputProcessor(new InputMultiplexer(new BackKeyListener(new DeferredAction(new boolean[]{false}, new ScreenCallbackRunnable(screen, 0), 0)), stage));
        screen.build();
        // The new screen is marked paused after it is built and before its viewport is sized to
        // the current window.
        screen.paused = true;
        screen.updateViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        if (previous != null) {
            // The old screen's callback is posted, not run, so it runs only after this switch has
            // finished; the cast assumes the previous screen was a BaseScreen.
            Gdx.app.postRunnable(new ScreenCallbackRunnable((BaseScreen) previous, 1));
        }
    }

    @Override
    public final void dispose() {
        // Unlike the autosave, this writes the save whether or not it changed.
        if (playerData != null) playerData.save();
        multiplayer.close();
        EnumMap cues = audio.players;
        Iterator iterator = cues.values().iterator();
        while (iterator.hasNext()) {
            // Each sound is released on its own, and a failing release is ignored so the rest are
            // still freed.
            Disposable disposable = (Sound) iterator.next();
            try {
                disposable.dispose();
            } catch (Exception ignored) {
                // keep releasing the remaining resources
            }
        }
        // Clearing the map and resetting enabled leaves the cue cache reading as empty.
        cues.clear();
        audio.enabled = false;
        // Only the current screen is disposed here; the shared skin is then freed and its static
        // reference set to null.
        if (this.screen != null) this.screen.dispose();
        Skin skin = UiStyles.skin;
        if (skin != null) skin.dispose();
        UiStyles.skin = null;
    }

    public final void showLevelSelect() {
        // The level select is the Hunt screen, which is also where the back key sends the rift
        // screens.
        setScreen(new HuntScreen(this));
    }

    public final void showBeast() {
        Beast beast = playerData.currentBeast;
        // With no current beast there is nothing to show, so the start screen is used instead.
        if (beast == null) {
            showStartScreen();
        } else {
            setScreen(new BeastInfoScreen(this, beast));
        }
    }

    public final void showStartScreen() {
        // While playerData is null the Home screen is chosen; the incubator appears only when a
        // loaded save has no current beast.
        if (playerData != null && playerData.currentBeast == null) {
            setScreen(new EggIncubatorScreen(this));
        } else {
            setScreen(new HomeScreen(this));
        }
    }

    @Override
    public final void pause() {
        // Saves in full whenever the app is paused, if data was loaded.
        if (playerData != null) playerData.save();
    }

}
