/*
 * Multiplayer hub that shows the saved team, its power against the budget and any problem with it,
 * and offers create-room and join-room buttons. If the client is not connected, build posts a task
 * and returns without laying anything out. Both room buttons re-check the team through
 * validateTeam, which writes the problem into errorLabel, so build must have completed before
 * either is clicked. The edit button opens the roster screen through EditTeamListener.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.android.UiActionTask;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.multiplayer.MpText;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;

import text.KeyBuilder;
import text.Strings;

public final class MultiplayerHubScreen extends MultiplayerScreen {
	/**
	 * Optional code for a notice row; null or whitespace-only hides the row, and a non-null code
	 * also reduces the team card's top padding.
	 */
	public final String roomCode;
	/**
	 * Created by build and written by validateTeam; null until build has laid out the action card.
	 */
	public com.badlogic.gdx.scenes.scene2d.ui.Label errorLabel;

	public MultiplayerHubScreen(BeastsGame game, String roomCode) {
		super(game);
		this.roomCode = roomCode;
	}

	@Override
	public final void build() {
		registerListener();
		// Without a connection nothing is built; the runnable is posted to run on a later frame
		// rather than called from inside build.
		if (!game.multiplayer.isConnected()) {
			Gdx.app.postRunnable(new ConnectScreenRunnable(this, 0));
			return;
		}

		Skin skin = this.skin;
		Table root = new Table(skin);
		AlphanumericFieldFilter.configureTopPanel(root, true, 10, 16, 16).padBottom(16);
		this.stage.addActor(root);
		root.add(UiStyles.navigationHeader(Strings.get("mp.hub.eyebrow"),
			Strings.get("mp.title.player_battle"), 1.16f, skin,
			new ConnectScreenRunnable(this, 1))).growX().row();

		// Blank codes count as absent, e.g. "  " shows no notice row.
		if (roomCode != null && roomCode.codePoints().anyMatch(c -> !Character.isWhitespace(c))) {
			root.add(MultiplayerTeam.noticeRow(skin, roomCode)).width(358).padTop(12).row();
		}

		// Team card: the saved team (tap to edit) plus any problem with it.
		ArrayList<String> team = MultiplayerTeam.teamIds(game);
		// An empty string means the team is valid; any other value is an error code later passed
		// to MpText.error.
		String teamIssue = MultiplayerTeam.teamIssue(game, team);
		Table teamCard = UiStyles.cardTable(skin);
		Table teamHeader = new Table(skin);
		teamHeader.add(UiStyles.titleLabel(skin, Strings.get("mp.hub.team")))
			.expandX().left();
		Integer power = MultiplayerTeam.teamPower(team);
		// A valid team uses the accent style, an invalid one the body style tinted amber below.
		Label powerLabel = new Label(Strings.format("mp.hub.power", power, game.multiplayer.teamPowerBudget()),
			skin, teamIssue.isEmpty() ? "bb-accent-text" : "bb-body");
		powerLabel.setFontScale(0.74f);
		if (!teamIssue.isEmpty()) {
			powerLabel.setColor(UiStyles.AMBER);
		}
		teamHeader.add(powerLabel).right();
		teamCard.add(teamHeader).growX().row();
		// There are always three slots; slots past the team's size show the empty text, e.g. a
		// two-beast team leaves slot 3 empty.
		for (int i = 0; i < 3; i++) {
			String id = i < team.size() ? team.get(i) : null;
			Table slot = new Table(skin);
			Label slotLabel = new Label(Strings.format("mp.hub.slot", i + 1), skin, "bb-muted");
			slotLabel.setFontScale(0.74f);
			slot.add(slotLabel).width(62).left();
			if (id == null) {
				Label missing = new Label(Strings.get("mp.hub.slot_empty"), skin, "bb-muted");
				missing.setFontScale(0.82f);
				slot.add(missing).expandX().left();
			} else {
				// The id may not be found in ResourceLoader.beasts; then only the name is shown,
				// without stage or points.
				Beast beast = ResourceLoader.beasts.get(id);
				Label name = new Label(MultiplayerTeam.displayName(id), skin, "bb-body");
				name.setFontScale(0.84f);
				name.setEllipsis(true);
				slot.add(name).expandX().fillX().left().minWidth(0);
				if (beast != null) {
					String stageName = KeyBuilder.label("stage.", beast.baseStage);
					int stagePoints;
					// A null stage is mapped to the empty string because switching on a null
					// String throws; it then falls to the default of 3 points, as does any
					// unlisted stage.
					switch (beast.baseStage == null ? "" : beast.baseStage) {
						case "CHILD": stagePoints = 2; break;
						case "PERFECT", "ARMOR_HYBRID": stagePoints = 4; break;
						case "ULTIMATE_SUPER_ULTIMATE": stagePoints = 6; break;
						case "BABY_I", "BABY_II": stagePoints = 1; break;
						default: stagePoints = 3; break;
					}
					Label points = new Label(
						AlphanumericFieldFilter.appendStrings(stageName,
							" · ", Strings.format("mp.hub.points", stagePoints)),
						skin, "bb-muted");
					points.setFontScale(0.72f);
					points.setColor(new Color(UiStyles.TEXT_MUTED));
					slot.add(points).right().padLeft(6);
				}
			}
			AlphanumericFieldFilter.addGrowX(teamCard, slot, 8);
		}
		Label rules = UiStyles.mutedLabel(skin,
			Strings.format("mp.hub.rules", game.multiplayer.teamPowerBudget()));
		rules.setWrap(true);
		rules.setFontScale(0.72f);
		teamCard.add(rules).growX().left().padTop(10).row();
		// The issue text is shown only for an invalid team, under the rules line.
		if (!teamIssue.isEmpty()) {
			Label issue = new Label(MpText.error(teamIssue, game.multiplayer), skin, "bb-body");
			issue.setColor(UiStyles.AMBER);
			issue.setWrap(true);
			issue.setFontScale(0.78f);
			teamCard.add(issue).growX().left().padTop(8).row();
		}
		TextButton editTeam = UiStyles.ghostButton(skin, Strings.upper(Strings.get("mp.hub.edit_team")));
		editTeam.addListener(new EditTeamListener(this));
		UiStyles.fitButtonLabel(editTeam, 330);
		teamCard.add(editTeam).growX().height(50).padTop(12).row();
		// A non-null code pads less, leaving room for the notice row above.
		root.add(teamCard).width(358).padTop(roomCode == null ? 20 : 10).row();

		Table actionCard = UiStyles.cardTable(skin);
		Label actionTitle = UiStyles.largeLabel(skin, Strings.upper(Strings.get("mp.hub.choose")));
		actionTitle.setAlignment(Align.center);
		actionCard.add(actionTitle).growX().center().row();

		TextButton create = UiStyles.primaryButton(skin, Strings.upper(Strings.get("mp.hub.create")));
		create.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The team is checked again at click time instead of relying on the check made in
				// build; on failure the problem appears in errorLabel and the screen stays.
				if (validateTeam(MultiplayerHubScreen.this)) switchTo(new CreateRoomScreen(game));
			}
		});
		UiStyles.fitButtonLabel(create, 330);
		actionCard.add(create).growX().height(58).padTop(16).row();

		TextButton join = UiStyles.secondaryButton(skin, Strings.upper(Strings.get("mp.hub.join")));
		join.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Same check as the create button before opening the join screen.
				if (validateTeam(MultiplayerHubScreen.this)) switchTo(new JoinRoomScreen(game));
			}
		});
		UiStyles.fitButtonLabel(join, 330);
		actionCard.add(join).growX().height(58).padTop(10).row();

		errorLabel = UiStyles.mutedLabel(skin, "");
		errorLabel.setWrap(true);
		errorLabel.setAlignment(Align.center);
		errorLabel.setFontScale(0.80f);
		actionCard.add(errorLabel).growX().center().padTop(8).row();
		root.add(actionCard).width(358).padTop(12).row();
	}

	/** Re-validates the team before entering a room flow; shows the problem if there is one. */
	public static boolean validateTeam(MultiplayerHubScreen screen) {
		// Reads the team from the game on each call, so it reflects the current saved team.
		String issue = MultiplayerTeam.teamIssue(screen.game, MultiplayerTeam.teamIds(screen.game));
		if (issue.isEmpty()) return true;
		screen.errorLabel.setText(MpText.error(issue, screen.game.multiplayer));
		screen.errorLabel.setColor(UiStyles.AMBER);
		return false;
	}

	@Override
	public final void goBack() {
		// Back goes to the connect screen, passing null as its second argument.
		switchTo(new MultiplayerConnectScreen(game, null));
	}

	/** Opens the roster to edit the team; closing the roster comes back to a fresh hub. */
	public static final class EditTeamListener extends ClickListener {
		public final MultiplayerHubScreen screen;

		public EditTeamListener(MultiplayerHubScreen screen) {
			this.screen = screen;
		}

		@Override
		public void clicked(InputEvent event, float x, float y) {
			// The roster receives a UiActionTask with action 4 that holds this listener.
			screen.switchTo(new RosterScreen(screen.game, new UiActionTask(4, this)));
		}
	}

}
