/*
 * Base for multiplayer screens. Subclasses register with the game's multiplayer client through
 * registerListener and leave through switchTo, which sets leaving and unregisters before the
 * screen changes. Connection and message callbacks are passed to ListenerNotifier unless a
 * subclass overrides them. Link instability shows or hides the optional banner made by
 * addLinkWarning. isClosing lets handlers drop events that arrive once the screen is on its way
 * out.
 */
package app.screens;

import app.context.BeastsGame;

import at.solmerel.bytebeasts.multiplayer.ListenerNotifier;
import at.solmerel.bytebeasts.multiplayer.MpText;
import at.solmerel.bytebeasts.multiplayer.MultiplayerClient;
import at.solmerel.bytebeasts.multiplayer.NetMessage;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;

import text.Strings;

public abstract class MultiplayerScreen extends BaseScreen implements MultiplayerClient.Listener {

    /**
     * Set once by switchTo and never cleared, so a second switch from the same screen is ignored.
     */
    public boolean leaving;

    /**
     * Stays null until addLinkWarning runs, which is why onLinkUnstable checks for null.
     */
    public Table linkWarning;

    public MultiplayerScreen(BeastsGame game) { super(game); }

    @Override
    public void onDispose() {
        game.multiplayer.removeListener(this);
    }

    @Override
    public void onConnectionChanged(boolean connected, String code) {
        ListenerNotifier.notifyConnectionChanged(this, connected, code);
    }

    @Override
    public final void onLinkUnstable(boolean unstable) {
        if (linkWarning != null) linkWarning.setVisible(unstable);
    }

    @Override
    public void onMessage(NetMessage message) {
        ListenerNotifier.notifyMessage(this, message);
    }

    /**
     * The banner starts hidden and then matches the client's current link state, so a link that is
     * already unstable shows at once. Touch is disabled so the banner does not block taps on
     * widgets under it.
     */
    public final void addLinkWarning() {
        Table warning = new Table(skin);
        warning.setBackground("bb-event");
        warning.pad(6f, 10f, 6f, 10f);
        Label label = new Label(Strings.get("mp.link.unstable"), skin, "bb-body");
        label.setColor(UiStyles.AMBER);
        label.setFontScale(0.76f);
        label.setWrap(true);
        label.setAlignment(Align.center);
        warning.add(label).growX();
        warning.setVisible(false);
        linkWarning = warning;
        warning.setSize(358f, 34f);
        warning.setPosition(16f, 14f);
        warning.setTouchable(Touchable.disabled);
        warning.setVisible(game.multiplayer.isLinkUnstable());
        stage.addActor(warning);
    }

    /**
     * True once this screen is leaving, is disposed or is no longer the
     * game's current screen.
     */
    public final boolean isClosing() {
        return leaving || disposed || game.getScreen() != this;
    }

    /**
     * Leaves for the given screen only once: marks leaving, removes this
     * listener, then switches screens.
     */
    public final void switchTo(BaseScreen next) {
        if (leaving || disposed) return;
        leaving = true;
        // The listener is removed before setScreen so this screen no longer gets client callbacks
        // while the next screen takes over.
        game.multiplayer.removeListener(this);
        game.setScreen(next);
    }

    /** Shared handling for a closed room. */
    public final void onRoomClosed(String code) {
        // Both branches go through switchTo, so a room closing during a switch that is already
        // under way is ignored.
        String reason = MpText.closed(code);
        MultiplayerClient mp = game.multiplayer;
        // Without a connection, or when an update is required, go back to the connect screen.
        if (mp.isConnected() && !"UPDATE_REQUIRED".equals(code)) {
            switchTo(new MultiplayerHubScreen(game, reason));
        } else {
            switchTo(new MultiplayerConnectScreen(game, reason));
        }
    }

    /**
     * Subclasses call this themselves, as RoomScreen does at the start of build.
     */
    public final void registerListener() {
        game.multiplayer.addListener(this);
    }

}
