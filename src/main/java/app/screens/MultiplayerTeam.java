package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The multiplayer team as the hub, the room flows and the battle screens read it. */
public final class MultiplayerTeam {

    /** Issue code for a team without any beast. */
    public static final String TEAM_EMPTY = "TEAM_EMPTY";
    /** Issue code for a team whose power is above the backend's budget. */
    public static final String TEAM_OVER_BUDGET = "TEAM_OVER_BUDGET";
    /** Issue code for a team with more ultimate-stage beasts than the backend allows. */
    public static final String TEAM_TOO_MANY_ULTIMATE = "TEAM_TOO_MANY_ULTIMATE";

    private MultiplayerTeam() {}

    /** The beast's display name, or the id itself when no such beast is loaded. */
    public static String displayName(String beastId) {
        Beast beast = beastId == null ? null : ResourceLoader.beasts.get(beastId);
        if (beast == null || beast.displayName == null || beast.displayName.isBlank()) {
            return beastId == null ? "" : beastId;
        }
        return beast.displayName;
    }

    /** The saved team (the roster's active team): up to three distinct ids. */
    public static ArrayList<String> teamIds(BeastsGame game) {
        ArrayList<String> team = new ArrayList<>();
        if (game.playerData == null || game.playerData.activeTeam == null) return team;
        for (String id : game.playerData.activeTeam) {
            if (id == null || id.isBlank() || team.contains(id)) continue;
            if (team.size() < 3) team.add(id);
        }
        return team;
    }

    /** The equipped moves of each team member, keyed by beast id. */
    public static Map<String, List<String>> loadouts(BeastsGame game) {
        Map<String, List<String>> loadouts = new LinkedHashMap<>();
        for (String id : teamIds(game)) {
            Beast beast = ResourceLoader.beasts.get(id);
            if (beast != null) loadouts.put(id, new ArrayList<>(game.playerData.movesFor(beast)));
        }
        return loadouts;
    }

    /** The points one beast costs against the team budget, by its base stage. */
    public static int stagePoints(Beast beast) {
        switch (beast == null || beast.baseStage == null ? "" : beast.baseStage) {
            case "CHILD": return 2;
            case "PERFECT", "ARMOR_HYBRID": return 4;
            case "ULTIMATE_SUPER_ULTIMATE": return 6;
            case "BABY_I", "BABY_II": return 1;
            default: return 3;
        }
    }

    /** The team's power: the sum of its members' stage points. Unknown ids count nothing. */
    public static Integer teamPower(List<String> team) {
        int power = 0;
        if (team == null) return power;
        for (String id : team) {
            Beast beast = id == null ? null : ResourceLoader.beasts.get(id);
            if (beast != null) power += stagePoints(beast);
        }
        return power;
    }

    /**
     * The first problem with the team against the connected backend's limits, as an
     * {@code mp.error.<code>} code, or "" when the team may enter a room.
     */
    public static String teamIssue(BeastsGame game, List<String> team) {
        if (team == null || team.isEmpty()) return TEAM_EMPTY;
        if (teamPower(team) > game.multiplayer.teamPowerBudget()) return TEAM_OVER_BUDGET;
        int ultimates = 0;
        for (String id : team) {
            Beast beast = ResourceLoader.beasts.get(id);
            if (beast != null && "ULTIMATE_SUPER_ULTIMATE".equals(beast.baseStage)) ultimates++;
        }
        if (ultimates > game.multiplayer.teamMaxUltimate()) return TEAM_TOO_MANY_ULTIMATE;
        return "";
    }

    /** A notice row (a reason the player was sent here), 358 wide when added by the caller. */
    public static Actor noticeRow(Skin skin, String text) {
        Table row = new Table(skin);
        row.setBackground("bb-event");
        row.pad(10f, 12f, 10f, 12f);
        Label label = new Label(text == null ? "" : text, skin, "bb-body");
        label.setColor(UiStyles.AMBER);
        label.setFontScale(0.8f);
        label.setWrap(true);
        label.setAlignment(Align.center);
        row.add(label).growX();
        return row;
    }
}
