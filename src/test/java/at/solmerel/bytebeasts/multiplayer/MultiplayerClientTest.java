/*
 * Plays a full room between MultiplayerClient instances against the StandIn server, which is
 * started once for the class. Each client reports to a Screen listener that keeps every message.
 * Replies arrive asynchronously, so the test waits on conditions with StandIn.await. The first
 * test runs create, join, ready, turns, a session resume after a restart, a forfeit and leaving.
 * The second parses a raw state reply with ApiMessageParser.
 */
package at.solmerel.bytebeasts.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.badlogic.gdx.Gdx;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import support.StandIn;

/** Two clients playing a room against the stand-in server (stubs/), as two games would. */
class MultiplayerClientTest {
    /**
     * Shared by both tests; started before all of them and closed after all of them.
     */
    private static StandIn server;

    @BeforeAll
    static void startServer() throws Exception {
        GdxTestHost.start();
        server = StandIn.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    /** Keeps what the client tells its screens. */
    private static final class Screen implements MultiplayerClient.Listener {
        /**
         * Every message in arrival order; last() scans it from the end.
         */
        final List<NetMessage> messages = new ArrayList<>();

        @Override public void onMessage(NetMessage message) { messages.add(message); }
        @Override public void onConnectionChanged(boolean connected, String message) { }
        @Override public void onLinkUnstable(boolean unstable) { }

        NetMessage last(String type) {
            // Returns the newest message of the given type, or null if there is none.
            for (int i = messages.size() - 1; i >= 0; i--) if (type.equals(messages.get(i).type)) return messages.get(i);
            return null;
        }
    }

    private static MultiplayerClient connect(String name, Screen screen) {
        MultiplayerClient client = new MultiplayerClient();
        client.addListener(screen);
        client.connect(server.url, name);
        // Waits until connected, so callers can send right away.
        StandIn.await(name + " connected", client::isConnected);
        return client;
    }

    private static boolean myTurn(MultiplayerClient client) {
        BattleSnapshot s = client.latestSnapshot();
        // It is this client's turn only if it has a snapshot in battle whose active player is this
        // client; no snapshot means not its turn.
        return s != null && s.state() == RoomState.IN_BATTLE && client.playerId().equals(s.activePlayerId);
    }

    @Test
    void twoPlayersCreateJoinReadyTradeMovesAndAForfeitEndsTheRoomWithAWinner() {
        Screen annScreen = new Screen();
        Screen bobScreen = new Screen();
        MultiplayerClient ann = connect("Ann", annScreen);
        MultiplayerClient bob = connect("Bob", bobScreen);

        ann.createRoom(List.of("emberkit", "cindermaw"), Map.of("emberkit", List.of("Byte Bash", "Bit Cutter")));
        StandIn.await("room created", ann::hasRoom);
        // Room codes have five characters.
        assertEquals(5, ann.roomCode().length());
        // Joining with the lower-cased code must still find the room.
        bob.joinRoom(ann.roomCode().toLowerCase(), List.of("sproutling"), Map.of("sproutling", List.of("Packet Lance")));
        StandIn.await("room joined", bob::hasRoom);
        StandIn.await("Ann sees Bob", () -> ann.latestSnapshot().players.size() == 2);
        assertEquals(RoomState.READY_CHECK, ann.latestSnapshot().state());

        ann.setReady(true);
        bob.setReady(true);
        // Either player may act first; the lines below work out which one it is.
        StandIn.await("battle started", () -> myTurn(ann) || myTurn(bob));
        StandIn.await("both in battle", () -> ann.latestSnapshot().state() == RoomState.IN_BATTLE
                && bob.latestSnapshot().state() == RoomState.IN_BATTLE);
        MultiplayerClient first = myTurn(ann) ? ann : bob;
        MultiplayerClient second = first == ann ? bob : ann;
        Screen secondScreen = second == ann ? annScreen : bobScreen;

        // Out of turn: refused with a code the battle screen shows, nothing changes.
        long before = second.latestSnapshot().revision;
        second.sendCommand(BattleCommand.Type.USE_MOVE, 0);
        StandIn.await("refusal", () -> secondScreen.last("ERROR") != null);
        assertEquals("NOT_YOUR_TURN", secondScreen.last("ERROR").code);
        assertEquals("battle_action", secondScreen.last("ERROR").action);
        assertEquals(before, second.latestSnapshot().revision);

        // The move is read before acting, so its power and cost can be checked afterward.
        BattleSnapshot.MoveInfo move = first.latestSnapshot().player(first.playerId()).active().moves.get(0);
        first.sendCommand(BattleCommand.Type.USE_MOVE, 0);
        StandIn.await("second player's turn", () -> myTurn(second) && !myTurn(first));
        BattleSnapshot seen = second.latestSnapshot();
        assertEquals("USE_MOVE", seen.lastEventType);
        assertEquals(first.playerId(), seen.lastEventActorPlayerId);
        assertEquals(move.name, seen.lastEventMove);
        assertEquals(move.power, seen.lastEventDamage);
        BattleSnapshot.BeastState hit = seen.player(second.playerId()).active();
        // Damage equals the move's power; for example, 60 max HP and power 20 leave 40.
        assertEquals(hit.maxHp - move.power, hit.hp);
        BattleSnapshot.BeastState attacker = seen.player(first.playerId()).active();
        assertEquals(attacker.maxStamina - move.cost, attacker.stamina);

        second.sendCommand(BattleCommand.Type.USE_MOVE, 0);
        StandIn.await("first player's turn again", () -> myTurn(first) && !myTurn(second));
        BattleSnapshot.BeastState firstActive = first.latestSnapshot().player(first.playerId()).active();
        assertTrue(firstActive.hp < firstActive.maxHp);

        // The game whose session was saved last is closed mid-battle and started again: it resumes
        // the room, its command numbers start over at 1, and its first move counts on both screens.
        boolean firstRestarts = first.playerId().equals(
                Gdx.app.getPreferences("bytebeasts-multiplayer").getString("player"));
        MultiplayerClient other = firstRestarts ? second : first;
        Screen restartedScreen = new Screen();
        // A new client under a new name still finds the saved session.
        MultiplayerClient restarted = connect("Again", restartedScreen);
        assertTrue(restarted.hasResumableSession());
        restarted.resumeSession();
        StandIn.await("resumed", () -> restartedScreen.last(MultiplayerClient.TYPE_RESUMED) != null);
        // If the resumed player is not on turn, the other player moves once to hand the turn over.
        if (!myTurn(restarted)) {
            other.sendCommand(BattleCommand.Type.USE_MOVE, 0);
            StandIn.await("restarted player's turn", () -> myTurn(restarted));
        }
        // The foe's HP before the move, for checking both views below.
        int foeHp = restarted.latestSnapshot().player(other.playerId()).active().hp;
        restarted.sendCommand(BattleCommand.Type.USE_MOVE, 0);
        StandIn.await("the move counts on both screens", () -> myTurn(other)
                && other.latestSnapshot().player(other.playerId()).active().hp < foeHp
                && restarted.latestSnapshot().player(other.playerId()).active().hp < foeHp);

        // A forfeit is taken on the opponent's turn too, and ends the room for both.
        restarted.sendCommand(BattleCommand.Type.FORFEIT, -1);
        // Both snapshots must reach FINISHED, with the player who did not forfeit as winner.
        StandIn.await("finished for both", () -> other.latestSnapshot().state() == RoomState.FINISHED
                && restarted.latestSnapshot().state() == RoomState.FINISHED);
        assertEquals(other.playerId(), other.latestSnapshot().winnerPlayerId);
        assertEquals(other.playerId(), restarted.latestSnapshot().winnerPlayerId);
        assertEquals("FORFEIT", restarted.latestSnapshot().finishReason);
        // With the room finished, the turn timer reports -1.
        assertEquals(-1, other.turnSecondsRemaining());

        other.leaveRoom();
        restarted.leaveRoom();
        // Leaving clears the stored snapshot.
        assertNull(other.latestSnapshot());
    }

    @Test
    void aReplyParsesIntoTheSnapshotTheScreensRead() {
        // The reply holds a name-only move, a blank move name, a move object with an empty type,
        // and a bare 7 in the players array.
        NetMessage m = ApiMessageParser.parse("{\"type\":\"STATE\",\"revision\":7,\"snapshot\":{\"roomCode\":\"AB234\","
                + "\"revision\":7,\"phase\":\"in_battle\",\"activePlayerId\":\"p1\",\"lastEventType\":\"SWAP\","
                + "\"lastEventRevision\":7,\"players\":[{\"playerId\":\"p1\",\"displayName\":\"Ann\",\"activeTeamIndex\":1,"
                + "\"team\":[{\"beastId\":\"a\",\"hp\":0,\"maxHp\":60,\"knockedOut\":true},{\"beastId\":\"b\",\"hp\":40,"
                + "\"maxHp\":60,\"moves\":[\"Byte Bash\",\" \",{\"name\":\"Bit Cutter\",\"type\":\"\",\"power\":20,\"cost\":10}]}]},"
                + "7]}}");

        BattleSnapshot s = m.snapshot;
        // The phase in_battle maps to IN_BATTLE.
        assertEquals(RoomState.IN_BATTLE, s.state());
        // The bare number in players is not kept as a player.
        assertEquals(1, s.players.size());
        // active() follows activeTeamIndex 1 to beast b.
        BattleSnapshot.BeastState active = s.player("p1").active();
        assertEquals("b", active.beastId);
        // Of the three moves listed, the blank name is dropped.
        assertEquals(2, active.moves.size());
        // A move given only by name gets type CORE, while an explicitly empty type stays empty.
        assertEquals("CORE", active.moves.get(0).type);
        assertEquals("", active.moves.get(1).type);
        assertEquals(20, active.moves.get(1).power);
        assertTrue(s.players.get(0).team.get(0).knockedOut);
        // An UNCHANGED reply carries no snapshot.
        assertNull(ApiMessageParser.parse("{\"type\":\"UNCHANGED\",\"actionSecondsRemaining\":12}").snapshot);
    }
}
