/*
 * Checks the multiplayer hub's team budget and the join screen's room code input against a StandIn
 * server started with a team budget of 4. The server is started once for the class, and each test
 * gets a fresh game that connects and waits until connected. Server replies arrive asynchronously,
 * so the tests use StandIn.await for results that depend on the server and runPosted for work the
 * screens post.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.multiplayer.MpText;
import at.solmerel.bytebeasts.world.DemoWorldPlatform;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import support.StandIn;
import text.Strings;

/** The hub's team check and the join screen's code check, against the stand-in server (budget 4). */
class MultiplayerScreensTest {
    /**
     * Shared by all tests in the class; it is started once before them and closed after them.
     */
    private static StandIn server;
    private BeastsGame game;

    @BeforeAll
    static void startServer() throws Exception {
        GdxTestHost.start();
        server = StandIn.start("--team-budget", "4");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @BeforeEach
    void connect() {
        GdxTestHost.start();
        DemoWorldPlatform.reset();
        game = new BeastsGame(new DemoWorldPlatform());
        game.create();
        game.multiplayer.connect(server.url, "Ann");
        // await is given isConnected, so the test goes on only once the connection is up.
        StandIn.await("connected", game.multiplayer::isConnected);
    }

    /** Types into the focused code field, key by key. */
    private static void type(JoinRoomScreen join, String keys) {
        // Each character goes to the stage as a typed key, which the focused code field receives.
        for (char c : keys.toCharArray()) join.stage.keyTyped(c);
    }

    private static Beast beastOfStage(String stage) {
        // Returns the first loaded beast whose base stage matches, such as ADULT or CHILD.
        return ResourceLoader.beasts.values().stream().filter(b -> stage.equals(b.baseStage)).findFirst().orElseThrow();
    }

    @Test
    void aTeamOverBudgetIsRefusedAndOneWithinCreatesARoomWithItsCode() {
        // ADULT 3 + CHILD 2 = 5 points against a budget of 4.
        game.playerData.activeTeam = new ArrayList<>(List.of(beastOfStage("ADULT").id, beastOfStage("CHILD").id));
        MultiplayerHubScreen hub = new MultiplayerHubScreen(game, null);
        game.setScreen(hub);

        GdxTestHost.click(GdxTestHost.button(hub.stage, Strings.upper(Strings.get("mp.hub.create"))));
        // Runs the posted work of the create click; the screen stays on the hub, shows the budget
        // error, and leaves no room request pending.
        GdxTestHost.runPosted();

        assertSame(hub, game.getScreen());
        assertEquals(MpText.error("TEAM_OVER_BUDGET", game.multiplayer), hub.errorLabel.getText().toString());
        assertFalse(game.multiplayer.isRoomRequestInFlight());

        // A single CHILD beast is 2 points, within the budget of 4.
        game.playerData.activeTeam = new ArrayList<>(List.of(beastOfStage("CHILD").id));
        hub = new MultiplayerHubScreen(game, null);
        game.setScreen(hub);
        GdxTestHost.click(GdxTestHost.button(hub.stage, Strings.upper(Strings.get("mp.hub.create"))));
        // Room creation waits for the server, so the test waits until the lobby screen is shown.
        StandIn.await("the lobby", () -> game.getScreen() instanceof RoomScreen);

        String code = game.multiplayer.roomCode();
        assertEquals(5, code.length());
        // The lobby shows the code with spaces between its characters, such as ABCDE as A B C D E.
        String spaced = String.join(" ", code.split(""));
        assertFalse(GdxTestHost.findAll(((RoomScreen) game.getScreen()).stage, Label.class,
                l -> spaced.contentEquals(l.getText())).isEmpty());
        game.multiplayer.leaveRoom();
    }

    @Test
    void theJoinScreenTakesOnlyFiveOrSixCharactersAndReportsAnUnknownRoom() {
        game.playerData.activeTeam = new ArrayList<>(List.of(beastOfStage("CHILD").id));
        JoinRoomScreen join = new JoinRoomScreen(game);
        game.setScreen(join);

        // Three characters are too few, so the click only sets the enter-code message and leaves
        // the button enabled.
        type(join, "ab2");
        GdxTestHost.click(join.joinButton);
        assertEquals(Strings.get("mp.join.enter_code"), join.statusLabel.getText().toString());
        assertFalse(join.joinButton.isDisabled());

        // Enter sends it; "0" is never in a code the server hands out.
        join.codeField.setText("");
        type(join, "zz-000\n");
        // The dash is dropped and the letters are uppercased, leaving ZZ000, and the newline sends
        // it.
        assertEquals("ZZ000", join.codeField.getText());
        // The button stays disabled while the join request waits for a reply, and is enabled again
        // when the refusal arrives.
        assertTrue(join.joinButton.isDisabled());
        StandIn.await("the refusal", () -> !join.joinButton.isDisabled());

        assertEquals(MpText.error("ROOM_NOT_FOUND", game.multiplayer), join.statusLabel.getText().toString());
        assertSame(join, game.getScreen());
        assertFalse(game.multiplayer.hasRoom());
    }
}
