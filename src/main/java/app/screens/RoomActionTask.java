/*
 * Deferred room-screen action selected by code: 0 closes the room with ROOM_GONE, 1 opens the
 * battle screen, and any other value leaves the room before returning to the hub.
 */
package app.screens;

public final class RoomActionTask implements Runnable {
	public final int action;
	public final RoomScreen room;

	public RoomActionTask(RoomScreen room, int action) {
		this.action = action;
		this.room = room;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: room.onRoomClosed("ROOM_GONE"); return;
			case 1: room.switchTo(new BattleScreen(room.game)); return;
			default:
				// The room is left before switching, so the hub opens without it.
				room.game.multiplayer.leaveRoom();
				room.switchTo(new MultiplayerHubScreen(room.game, null));
				return;
		}
	}
}
