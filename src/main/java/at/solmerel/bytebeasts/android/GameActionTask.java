/*
 * Wraps a deferred game action in a Runnable. An int code picks the branch, and target and arg are
 * cast to the types that branch expects, so a code paired with the wrong objects fails with
 * ClassCastException when run. Most branches move the game to a new screen built from a beast, a
 * reward or the settings state. Others start a rift scan, finish a hatch, sell an item or post a
 * delayed context task on the main looper.
 */
package at.solmerel.bytebeasts.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.model.Egg;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.UiStyles;

import com.badlogic.gdx.scenes.scene2d.ui.Table;

import app.context.BeastsGame;

import java.util.Random;

import app.screens.BeastActionListener;
import app.screens.BeastClickListener;
import app.screens.CollectionCardListener;
import app.screens.BeastInfoScreen;
import app.screens.BeastSelectListener;
import app.screens.EggIncubatorScreen;
import app.screens.EvolveClickListener;
import app.screens.HomeScreen;
import app.screens.InventoryScreen;
import app.screens.ResultScreen;
import app.screens.RiftBattleScreen;
import app.screens.ScreenDeferredAction;
import app.screens.SettingsScreen;

import text.Strings;

import util.DelayedContextTask;

/** Runnable that runs one of several deferred actions, selected by {@code action}, on {@code target} with {@code arg}. */
public final class GameActionTask implements Runnable {

    public final int action;
    public final Object target;
    public final Object arg;

    /**
     * The arguments come in the order target, arg, action, unlike UiActionTask, which takes the
     * code first.
     */
    public GameActionTask(Object target, Object arg, int action) {
        this.action = action; this.target = target; this.arg = arg;
    }

    @Override
    public final void run() {
        switch (action) {
        case 0: ((AndroidWorldPlatform) target).launchRiftScan((Intent) arg); break;
        // The table is removed from its stage before the follow-up action runs, so that action
        // already sees the stage without it.
        case 1: { ((Table) target).remove(); ((ScreenDeferredAction) arg).run(); break; }
        case 2: { Handler handler;
            // On API 28 and later, Handler.createAsync posts asynchronous messages that
            // synchronization barriers do not hold back; older versions use an ordinary
            // main-looper handler.
            if (Build.VERSION.SDK_INT >= 28) handler = Handler.createAsync(Looper.getMainLooper());
            else handler = new Handler(Looper.getMainLooper());
            // Random extra delay on top of the base delay
            int extra = new Random().nextInt(Math.max(1000, 1));
            // Math.max(1000, 1) is 1000, so the extra delay is 0 to 999 ms and the task runs 5000
            // to 5999 ms after posting.
            handler.postDelayed(new DelayedContextTask((Context) arg, 0), extra + 5000); break; }
        // The pending flag is cleared before the callback runs, so the callback already sees no
        // transition pending.
        case 3: { BeastsGame g = (BeastsGame) target; g.transitionPending = false; ((Runnable) arg).run(); break; }
        case 4: { BeastsGame g = ((EvolveClickListener) target).screen.game; g.setScreen(new BeastInfoScreen(g, (Beast) arg)); break; }
        case 5: { BeastsGame g = ((CollectionCardListener) target).owner.game; g.setScreen(new BeastInfoScreen(g, (Beast) arg)); break; }
        case 6: ((EggIncubatorScreen) target).finishHatch((Egg) arg); break;
        case 7: { InventoryScreen s = (InventoryScreen) target; BeastsGame g = s.game;
            Item it = (Item) arg; int gain = g.playerData.sellItem(it.id);
            // Saving, rebuilding and the toast happen only when the sale returns a positive
            // amount; otherwise the screen is left unchanged.
            if (gain > 0) { g.playerData.save(); s.rebuild();
                UiStyles.showToast(s.stage, s.skin, Strings.format("meta.inv.sold", it.displayName, gain)); } break; }
        case 8: ((HomeScreen) target).openBeast((Beast) arg); break;
        case 9: { BeastsGame g = ((BeastSelectListener) target).screen.game; g.setScreen(new BeastInfoScreen(g, (Beast) arg)); break; }
        case 10: { BeastsGame g = ((BeastActionListener) target).screen.game;
            BeastInfoScreen s = new BeastInfoScreen(g, (Beast) arg); s.layoutPending = true; g.setScreen(s); break; }
        case 11: { BeastsGame g = ((BeastClickListener) target).home.game; g.setScreen(new BeastInfoScreen(g, (Beast) arg)); break; }
        case 12: { RiftBattleScreen s = (RiftBattleScreen) target;
            s.game.setScreen(new ResultScreen(s.game, s.rift, s.wildBeast, (ResultScreen.RewardResult) arg)); break; }
        // Every code other than 0 to 12, negative ones included, lands here and expects a language
        // listener as target and a language string as arg.
        default: { BaseScreen s = ((SettingsScreen.LanguageListener) target).screen; BeastsGame g = s.game;
            g.playerData.language = (String) arg; Strings.setLanguage(g.playerData.language);
            // The new SettingsScreen is built only after the language and resources have switched,
            // so its labels use the new language.
            ResourceLoader.localize(); g.playerData.save(); g.setScreen(new SettingsScreen(g)); break; }
        }
    }
}
