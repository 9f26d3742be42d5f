package app.screens;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;
import at.solmerel.bytebeasts.world.RiftEncounter;
import text.Strings;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;

import java.util.Locale;

/**
 * What a rift battle paid, shown after a win, a bind or an escape: bytes, XP, the rift item, bond,
 * level and rank changes, a bound beast and a ready evolution. Its button, like Back, goes home.
 */
public final class ResultScreen extends BaseScreen {

    /** How the battle ended; a loss never reaches this screen. */
    public enum BattleOutcomeKind { ESCAPED, BOUND, DEFEATED }

    /** Filled by RiftBattleScreen.buildReward, then applyRewards. */
    public static class RewardResult {
        public int rewardBytes;
        public int rewardXp;
        /** The XP shown. */
        public int displayXp;
        /** The rift item id, or null when the outcome pays none. */
        public String rewardItem;
        public int rewardItemCount;
        /** The held-item bond bonus plus the outcome's quality tier: the companion's bond gain. */
        public int bondBonus;
        /** The companion that fought. */
        public String beastId;
        public String beastName;
        public BattleOutcomeKind outcome;
        /** True when the bind added the wild beast to the collection for the first time. */
        public boolean beastBound;
        public int boundLevel;
        /** False when this rift had already paid, so nothing was added. */
        public boolean riftCompleted;
        public int levelBefore;
        public int levelAfter;
        public int rankBefore;
        public int rankAfter;
        /** True only when this reward made the companion's evolution ready. */
        public boolean evolutionReady;
    }

    public final RiftEncounter rift;
    public final Beast wild;
    public final RewardResult reward;

    public ResultScreen(BeastsGame game, RiftEncounter rift, Beast wild, RewardResult reward) {
        super(game);
        this.rift = rift;
        this.wild = wild;
        this.reward = reward;
    }

    @Override
    public final void build() {
        Table root = new Table(skin);
        AlphanumericFieldFilter.configureTopPanel(root, true, 10f, 16f, 16f).padBottom(14f);
        stage.addActor(root);

        RewardResult r = reward;
        BattleOutcomeKind kind = r.outcome == null ? BattleOutcomeKind.DEFEATED : r.outcome;
        String wildName = wild == null ? Strings.get("world.name.unknown") : wild.displayName;
        Label eyebrow = UiStyles.titleLabel(skin, Strings.upper(Strings.get("battle.result.eyebrow")));
        if (rift != null && rift.definition != null) eyebrow.setColor(UiStyles.typeColor(rift.definition.type));
        root.add(eyebrow).padTop(8f).row();
        Label title = UiStyles.displayLabel(skin,
                Strings.format("battle.result.title." + kind.name().toLowerCase(Locale.ROOT), wildName));
        title.setWrap(true);
        title.setAlignment(Align.center);
        root.add(title).width(358f).padTop(4f).row();

        Table card = UiStyles.cardTable(skin);
        card.pad(16f);
        // A rift pays once: a repeat shows that nothing was added instead of the reward lines.
        if (r.riftCompleted) {
            addLine(card, Strings.format("battle.result.bytes", r.rewardBytes), UiStyles.AMBER);
            addLine(card, Strings.format("battle.result.xp", r.displayXp), UiStyles.TEXT_PRIMARY);
            if (r.rewardItem != null && r.rewardItemCount > 0) {
                Item item = ResourceLoader.items.get(r.rewardItem);
                addLine(card, Strings.format("battle.result.item",
                        item == null || item.displayName == null ? r.rewardItem : item.displayName, r.rewardItemCount),
                        UiStyles.TEXT_PRIMARY);
            }
            addLine(card, Strings.format("battle.result.bond", r.beastName, r.bondBonus), UiStyles.TEXT_PRIMARY);
        } else {
            addLine(card, Strings.get("battle.result.no_reward"), UiStyles.TEXT_MUTED);
        }
        if (r.levelAfter > r.levelBefore) {
            addLine(card, Strings.format("battle.result.level_up", r.beastName, r.levelAfter), UiStyles.HIGHLIGHT);
        }
        if (r.rankAfter > r.rankBefore) {
            addLine(card, Strings.format("battle.result.rank_up", r.rankAfter), UiStyles.HIGHLIGHT);
        }
        if (kind == BattleOutcomeKind.BOUND) {
            addLine(card, Strings.format(r.beastBound ? "battle.result.bound_new" : "battle.result.bound_again",
                    wildName, r.boundLevel), UiStyles.VIOLET);
        }
        if (r.evolutionReady) {
            addLine(card, Strings.format("battle.result.evolution_ready", r.beastName), UiStyles.AMBER);
        }
        root.add(card).width(358f).padTop(14f).row();
        root.add().expandY().row();

        TextButton home = UiStyles.primaryButton(skin, Strings.upper(Strings.get("battle.result.home")));
        UiStyles.fitButtonLabel(home, 358f);
        // Op 7 is showStartScreen, where Back from this screen also leads.
        home.addListener(new RunnableClickListener(new ScreenActionRunnable(game, 7)));
        root.add(home).width(358f).height(58f).padTop(12f).row();
    }

    private void addLine(Table card, String text, Color color) {
        Label line = new Label(text, skin, "bb-body");
        line.setColor(color);
        line.setFontScale(0.9f);
        line.setWrap(true);
        card.add(line).width(326f).left().padTop(4f).row();
    }
}
