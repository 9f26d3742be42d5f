/*
 * Shows the player's active team and owned beasts as a scrolling column of cards above a beast
 * section panel. The team panel always has three slots filled from the active team ids, followed
 * by synergy text and an archive button. Owned ids are resolved through the beast registry and
 * sorted with the companion first, then by name. Each card loads its own portrait texture. This
 * screen owns those textures in a list and releases them on each rebuild and on dispose, and
 * goBack runs the close callback.
 */
package app.screens;

import at.solmerel.bytebeasts.manager.EvolutionQuest;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.BeastSectionPanel;
import at.solmerel.bytebeasts.ui.DialogClickListener;
import at.solmerel.bytebeasts.ui.ActionClickListener;
import at.solmerel.bytebeasts.ui.UiStyles;
import app.context.BeastsGame;
import com.badlogic.gdx.graphics.Texture;
import text.KeyBuilder;
import text.Strings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class RosterScreen extends BaseScreen {

    public final Runnable onClose;
    /**
     * Holds every texture build loads for this screen. disposePortraits releases them.
     */
    public final List<Texture> portraits = new ArrayList<>();

    public RosterScreen(BeastsGame game, Runnable onClose) {
        super(game); this.onClose = onClose;
    }

    @Override
    public final void build() {
        // Releasing first means a rebuild does not keep the previous build's textures in the list
        // next to the new ones.
        disposePortraits();
        Table root = new Table(skin);
        root.setFillParent(true);
        stage.addActor(root);

        Table content = new Table(skin);
        content.top().padTop(10f).padLeft(16f).padRight(16f).padBottom(7f);
        root.add(content).grow().row();
        root.add(BeastSectionPanel.create(skin, game, BeastSectionPanel.BeastSection.BEASTS)).growX().height(69f).row();
        content.add(UiStyles.navigationHeader(Strings.get("battle.roster.eyebrow"), Strings.get("battle.roster.title"), 1.2f, skin, onClose)).growX().row();

        Table teamPanel = UiStyles.cardTable(skin);
        Table teamHeader = new Table(skin);
        Label teamTitle = new Label(Strings.get("battle.roster.team"), skin, "bb-accent-text");
        teamTitle.setFontScale(0.8f);
        // Two ids in the team give "2 / 3". The denominator is fixed at 3, matching the slot loop
        // below.
        Label teamCount = new Label(game.playerData.activeTeam.size() + " / 3", skin, "bb-body");
        teamCount.setFontScale(0.8f);
        teamHeader.add(teamTitle).growX().left();
        teamHeader.add(teamCount).right();
        teamPanel.add(teamHeader).growX().row();
        // Always three slots. An index past the team size, or an id missing from
        // ResourceLoader.beasts, shows the empty text.
        for (int i = 0; i < 3; i++) {
            Table slot = new Table(skin);
            slot.setBackground("bb-card-2");
            slot.pad(9f);
            Label slotLabel = new Label(Strings.format("battle.roster.slot", i + 1), skin, "bb-accent-text");
            slotLabel.setFontScale(0.8f);
            UiStyles.fitLabelWidth(slotLabel, 64f, 0.7f);
            slot.add(slotLabel).width(66f).left();
            String occupant = Strings.get("battle.roster.empty");
            if (i < game.playerData.activeTeam.size()) {
                Beast b = ResourceLoader.beasts.get(game.playerData.activeTeam.get(i));
                if (b != null) occupant = b.displayName;
            }
            Label occupantLabel = new Label(occupant, skin, "bb-body");
            occupantLabel.setFontScale(0.8f);
            occupantLabel.setEllipsis(true);
            slot.add(occupantLabel).growX().left();
            teamPanel.add(slot).growX().padTop(7f).row();
        }
        Label synergy = new Label(game.playerData.teamSynergySummary(), skin, "bb-accent-text");
        synergy.setFontScale(0.8f);
        synergy.setWrap(true);
        teamPanel.add(synergy).growX().left().padTop(8f).row();
        Label teamHint = UiStyles.mutedLabel(skin, Strings.get("battle.roster.team_hint"));
        teamHint.setWrap(true);
        teamHint.setFontScale(0.8f);
        teamHint.setAlignment(com.badlogic.gdx.utils.Align.left);
        teamPanel.add(teamHint).growX().left().padTop(6f).row();
        TextButton archiveButton = UiStyles.ghostButton(skin, Strings.get("battle.roster.open_archive"));
        archiveButton.getLabel().setFontScale(0.8f);
        UiStyles.fitButtonLabel(archiveButton, 330f);
        archiveButton.addListener(new ActionClickListener(2, this));
        teamPanel.add(archiveButton).growX().height(44f).padTop(8f).row();
        content.add(teamPanel).growX().padTop(12f).row();

        Table grid = new Table(skin);
        grid.top();

        List<Beast> list = new ArrayList<>();
        // Ids with no registered beast are skipped, so the grid can have fewer cards than there
        // are owned ids.
        for (String id : game.playerData.ownedBeasts) {
            Beast b = ResourceLoader.beasts.get(id); if (b != null) list.add(b);
        }
        // The companion gets key 0 and every other beast gets 1, so the companion sorts first and
        // the rest are ordered by displayName. A companion "Zed" with "Ada" and "Bo" gives Zed,
        // Ada, Bo.
        list.sort(Comparator.comparing((Beast beast) -> game.playerData.normalizedCompanionId().equals(beast.id) ? 0 : 1)
                .thenComparing(beast -> beast.displayName));

        for (Beast b : list) {
            // The companion chip checks currentBeast's id. A null currentBeast means no beast gets
            // the chip.
            boolean isCompanion = game.playerData.currentBeast != null && b.id.equals(game.playerData.currentBeast.id);
            boolean isFavorite = game.playerData.favoriteBeasts.contains(b.id);
            boolean isTeam = game.playerData.activeTeam.contains(b.id);

            Table card = UiStyles.cardTable(skin);
            card.setBackground("bb-card-2");
            card.setTouchable(Touchable.enabled);
            card.addListener(new DialogClickListener(this, b, 3));

            Table row = new Table(skin);
            Image avatar;
            try {
                // Nearest filtering keeps pixels sharp when the small frame is scaled up to the 76
                // px slot.
                Texture tex = new Texture(Gdx.files.internal("beasts/" + b.image));
                tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                portraits.add(tex);
                // only the top-left frame, at most 16x16, is shown
                int width = Math.min(16, tex.getWidth());
                int height = Math.min(16, tex.getHeight());
                avatar = new Image(new TextureRegion(tex, 0, 0, width, height));
                avatar.setScaling(Scaling.fit);
            } catch (Exception e) {
                avatar = new Image();
            }
            row.add(UiStyles.overlayStack(avatar, skin, null)).size(76f, 76f).padRight(12f).top();

            Table info = new Table(skin);
            Label name = new Label(b.displayName, skin, "bb-body");
            name.setFontScale(0.92f);
            name.setEllipsis(true);
            Label meta = UiStyles.mutedLabel(skin, Strings.format("battle.ui.level", game.playerData.beastLevel(b.id)) + " · " + KeyBuilder.label("stage.", b.baseStage) + " · " + KeyBuilder.label("type.", b.type) + " · " + KeyBuilder.label("rarity.", b.rarity));
            meta.setWrap(true);
            meta.setFontScale(0.8f);
            info.add(name).growX().left().row();
            info.add(meta).growX().left().padTop(4f).row();
            Table chips = new Table(skin);
            chips.left();
            if (isCompanion) chips.add(UiStyles.chip(Strings.get("battle.info.chip_companion"), skin, true)).padRight(4f);
            if (isTeam) chips.add(UiStyles.chip(Strings.get("battle.roster.chip_team"), skin, true)).padRight(4f);
            if (isFavorite) chips.add(UiStyles.chip(Strings.get("battle.info.chip_favorite"), skin, false)).padRight(4f);
            // The evolve chip can appear next to the other chips. The bound chip appears only when
            // the beast is not ready to evolve and has none of the companion, team or favorite
            // flags.
            if (EvolutionQuest.ready(b, game.playerData))
                chips.add(UiStyles.chip(Strings.get("battle.roster.chip_evolve"), skin, true));
            else if (!isCompanion && !isTeam && !isFavorite)
                chips.add(UiStyles.chip(Strings.get("battle.info.state_bound"), skin, false));
            info.add(chips).growX().left().padTop(6f).row();
            row.add(info).growX().left();
            Label chevron = new Label(">", skin, "bb-accent-text");
            chevron.setFontScale(1.1f);
            row.add(chevron).width(18f).right();
            card.add(row).growX().row();
            Label hint = UiStyles.mutedLabel(skin, Strings.get("battle.roster.card_hint"));
            hint.setFontScale(0.8f);
            hint.setWrap(true);
            card.add(hint).growX().left().padTop(7f).row();
            // Zero min and pref widths let the card take the scroll pane's width rather than its
            // text's width, so the wrapped labels wrap inside it.
            grid.add(card).growX().minWidth(0f).prefWidth(0f).padTop(8f).row();
        }

        content.add(UiStyles.wrapScrollPane(grid, skin)).growX().growY().padTop(4f).row();
    }

    @Override
    public final void onDispose() {
        disposePortraits();
    }

    @Override
    public final void goBack() {
        onClose.run();
    }

    public final void disposePortraits() {
        // Clearing after dispose keeps a later call, such as a rebuild followed by onDispose, from
        // disposing the same texture twice.
        for (Texture portrait : portraits) portrait.dispose();
        portraits.clear();
    }
}
