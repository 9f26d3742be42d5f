/*
 * One click listener serves two screens, chosen by mode. Mode 0 treats the owner as a
 * LoadoutScreen and the payload as a move, equips it into slot value, then rebuilds the screen.
 * Any other mode treats the owner as a ShopScreen and the payload as an item priced at value: it
 * drops taps that come too fast, rejects a price above the balance, asks for confirmation at 50 or
 * more, and otherwise buys at once. The owner and payload must match the mode, because each branch
 * casts them.
 */
package app.screens;

import app.actions.ShopPurchaseAction;
import app.context.BeastsGame;
import at.solmerel.bytebeasts.battle.MoveDefinition;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.PlayerData;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.UiStyles;
import text.Strings;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class OptionClickListener extends ClickListener {
	public final int mode;
	public final BaseScreen owner;
	public final Object payload;
	/**
	 * Holds the slot index in mode 0 and the price in every other mode.
	 */
	public final int value;
	
	public OptionClickListener(BaseScreen owner, Object payload, int value, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.payload = payload;
		this.value = value;
	}
	
	@Override
	public void clicked(InputEvent event, float x, float y) {
		Object payload = this.payload;
		int value = this.value;
		BaseScreen owner = this.owner;
		
		switch (mode) {
		case 0: {
			LoadoutScreen ls = (LoadoutScreen) owner;
			MoveDefinition move = (MoveDefinition) payload;
			ls.game.playerData.equipMove(ls.beast, move.name, value);
			// The order matters: the equip is stored first, then the popup reference is cleared,
			// then the stage is emptied so the next build adds fresh actors that show the new slot
			// assignment.
			ls.clearPopup();
			ls.stage.clear();
			ls.build();
			break;
		}
		default: {
			ShopScreen shopScreen = (ShopScreen) owner;
			long now = System.currentTimeMillis();
			// lastBuyTap moves only when a tap gets through, so taps at 0, 200 and 400 ms act at 0
			// and 400 (400 minus 0 is at least 350), and the one at 200 is ignored.
			if (now - shopScreen.lastBuyTap < 350) {
				break; // ignore repeated taps within 350 ms
			}
			shopScreen.lastBuyTap = now;
			BeastsGame game = shopScreen.game;
			PlayerData playerData = game.playerData;
			// A short balance shows the missing amount and buys nothing; e.g. 30 bytes against a
			// price of 45 reports 15.
			if (playerData.bytes < value) {
				String msg = Strings.format("meta.shop.not_enough", value - playerData.bytes);
				UiStyles.showToast(shopScreen.stage, shopScreen.skin, msg);
				break;
			}
			Item item = (Item) payload;
			// From a price of 50, the purchase waits for the dialog's ShopPurchaseAction, and the
			// body shows the balance left after buying (60 bytes at price 50 shows 10). Cheaper
			// items are bought directly below.
			if (value >= 50) {
				String title = Strings.format("meta.shop.confirm", item.displayName, value);
				String body = Strings.format("meta.shop.confirm_body", playerData.bytes - value);
				String buyLabel = Strings.upper(Strings.get("meta.shop.buy"));
				ShopPurchaseAction action = new ShopPurchaseAction(shopScreen, item, value, 2);

				UiStyles.showDialog(shopScreen.stage, shopScreen.skin, title, body, buyLabel, false, action);
				break;
			}

			shopScreen.purchase(item, value);
		}
		}
	}
}
