/*
 * Drives the beast collection screen by clicking the type and stage filters, the research ordering
 * option and a card that opens beast info. Setup owns sproutling and adds cindermaw. shown reads
 * the card list back by collecting each card's CollectionCardListener in stage order.
 */
package app.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import app.context.BeastsGame;
import at.solmerel.bytebeasts.model.ResearchProgress;

import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.GdxTestHost;
import text.Strings;

class BeastCollectionScreenTest {
    private BeastsGame game;
    private BeastCollectionScreen screen;

    @BeforeEach
    void setUp() {
        game = BeastsTestGame.start("sproutling");
        game.playerData.addHatchedBeast("cindermaw");
        screen = BeastsTestGame.open(game, new BeastCollectionScreen(game));
    }

    /** The beasts of the cards shown, in order. */
    private List<String> shown() {
        // A card table can carry several listeners, and only the CollectionCardListener names the
        // beast, so the loop skips every other listener.
        List<String> ids = new ArrayList<>();
        for (Table card : BeastsTestGame.withListener(screen.stage, CollectionCardListener.class)) {
            for (Object listener : card.getListeners()) {
                if (listener instanceof CollectionCardListener) ids.add(((CollectionCardListener) listener).beast.id);
            }
        }
        return ids;
    }

    @Test
    void filtersCycleByTypeAndStage() {
        // The unfiltered list has four cards with cindermaw first, and the indexes used later in
        // this file rely on that order.
        assertEquals(List.of("cindermaw", "sproutling", "emberkit", "thornback"), shown());

        // The type button's text is its current filter, so the first click finds it by the
        // all-types string and later clicks find it by typeFilterLabel(). One click moves ALL to
        // BYTE, leaving only thornback. Two more clicks reach VIRUS.
        GdxTestHost.click(GdxTestHost.button(screen.stage, Strings.get("meta.collection.all_types")));
        assertEquals("BYTE", screen.typeFilter);
        assertEquals(List.of("thornback"), shown());
        GdxTestHost.click(GdxTestHost.button(screen.stage, screen.typeFilterLabel()));
        GdxTestHost.click(GdxTestHost.button(screen.stage, screen.typeFilterLabel()));
        assertEquals("VIRUS", screen.typeFilter);
        assertEquals(List.of("cindermaw", "emberkit"), shown());

        // Three clicks bring the stage filter to CHILD, and with VIRUS only emberkit remains. One
        // more type click wraps from VIRUS back to ALL, leaving both CHILD beasts.
        for (int click = 0; click < 3; click++) GdxTestHost.click(GdxTestHost.button(screen.stage, screen.stageFilterLabel()));
        assertEquals("CHILD", screen.stageFilter);
        assertEquals(List.of("emberkit"), shown());
        GdxTestHost.click(GdxTestHost.button(screen.stage, screen.typeFilterLabel()));
        assertEquals("ALL", screen.typeFilter);
        assertEquals(List.of("sproutling", "emberkit"), shown());
    }

    @Test
    void researchOrderPutsTheBestStudiedFirst() {
        // Three encounters and a first-seen time give thornback research progress, so the sort has
        // unequal values to order. Option listener 1 selects RESEARCH.
        game.playerData.beastEncounterCount.put("thornback", 3);
        game.playerData.beastFirstSeenAt.put("thornback", 1L);
        GdxTestHost.click(BeastsTestGame.withListener(screen.stage, CollectionOptionListener.class).get(1));

        assertEquals(BeastCollectionScreen.CollectionOption.RESEARCH, screen.selectedOption);
        List<String> ids = shown();
        // Checking each adjacent pair is enough to prove the whole list is in non-increasing
        // percent order.
        for (int i = 1; i < ids.size(); i++) {
            assertEquals(true, ResearchProgress.percent(game.playerData, BeastsTestGame.beast(ids.get(i - 1)))
                    >= ResearchProgress.percent(game.playerData, BeastsTestGame.beast(ids.get(i))));
        }
        assertEquals("emberkit", ids.get(ids.size() - 1));
    }

    @Test
    void aCardOpensTheBeastsInfo() {
        // Card 1 in the default order is sproutling, since cindermaw is card 0. The switch to info
        // is posted, so it only happens once runPosted runs.
        GdxTestHost.click(BeastsTestGame.withListener(screen.stage, CollectionCardListener.class).get(1));
        GdxTestHost.runPosted();

        BeastInfoScreen info = assertInstanceOf(BeastInfoScreen.class, game.getScreen());
        assertEquals("sproutling", info.beast.id);
    }
}
