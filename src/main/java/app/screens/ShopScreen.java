/*
 * Builds a shop list from the fixed itemPrices table. Each card shows the item's art loaded from
 * items/<image>, its name, effect summary and owned count, plus a buy button whose
 * OptionClickListener carries this screen, the item and the price. The balance label and each
 * owned label are kept in fields so refreshLabels can update them after a purchase without a
 * rebuild. Textures created in build are collected and disposed in onDispose. purchase asks
 * playerData.buyItem, then either shows the shortfall or saves, refreshes and confirms.
 */
package app.screens;

import at.solmerel.bytebeasts.android.AlphanumericFieldFilter;
import at.solmerel.bytebeasts.model.Item;
import at.solmerel.bytebeasts.model.ResourceLoader;
import at.solmerel.bytebeasts.ui.BaseScreen;
import at.solmerel.bytebeasts.ui.ScreenActionRunnable;
import at.solmerel.bytebeasts.ui.UiStyles;

import app.context.BeastsGame;
import com.badlogic.gdx.graphics.Texture;
import text.Strings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ShopScreen extends BaseScreen {

	// Items and bytes prices for each shop item.
	public static final String[][] itemPrices = {
		{"healing_berry", "8"},
		{"berry_health", "18"},
		{"rift_tonic", "26"},
		{"hp_plus", "60"},
		{"evolution_stone", "45"},
		{"royal_sigil", "110"},
		{"bond_charm", "34"},
		{"focus_chip", "42"},
		{"treasure_tag", "48"},
	};

	/**
	 * Created in build; refreshLabels checks for null so it can be called before that.
	 */
	public Label bytesLabel;
	/**
	 * Maps each item id to its owned-count label. A duplicate id in itemPrices would keep only the
	 * last card's label here.
	 */
	public final HashMap<String, Label> ownedLabels = new HashMap<>();
	public long lastBuyTap;
	/**
	 * Every texture build loaded successfully; onDispose disposes them and casts each one back,
	 * because the list is untyped.
	 */
	public final ArrayList textures = new ArrayList<>();

	public ShopScreen(BeastsGame game) { super(game); }

	@Override
	public final void build() {
		Skin skin = this.skin;
		Table root = new Table(skin);
		AlphanumericFieldFilter.configureTopPanel(root, true, 10, 16, 16).padBottom(14f);
		stage.addActor(root);

		root.add(UiStyles.navigationHeader(Strings.get("meta.shop.eyebrow"), Strings.get("meta.shop.title"),
			1.2f, skin, new ScreenActionRunnable(game, 4))).growX().row();

		Table summary = UiStyles.softCard(skin);
		summary.pad(10f, 14f, 10f, 14f);
		Image bytesIcon = UiStyles.iconImage(UiStyles.HIGHLIGHT, skin, "save");
		if (bytesIcon != null) summary.add(bytesIcon).size(24f, 24f).padRight(8f);
		Label balance = UiStyles.mutedLabel(skin, Strings.upper(Strings.get("meta.shop.balance")));
		balance.setFontScale(0.7f);
		summary.add(balance).growX().left();
		bytesLabel = new Label("", skin, "bb-accent-text");
		bytesLabel.setFontScale(1.0f);
		summary.add(bytesLabel).right();
		root.add(summary).growX().padTop(10f).row();

		Table list = new Table(skin);
		list.top();
		for (String[] entry : itemPrices) {
			String itemId = entry[0];
			// A price entry that is not numeric makes parseInt throw and stops the build. Ids
			// missing from ResourceLoader.items are skipped without a card.
			int price = Integer.parseInt(entry[1]);
			Item item = ResourceLoader.items.get(itemId);
			if (item == null) continue;
			Table card = UiStyles.cardTable(skin);
			card.setBackground("bb-card-2");
			card.pad(10f);
			Image art;
			// If the texture fails to load, an empty Image stands in so the card is still built.
			// Nearest filtering scales the art without smoothing it.
			try {
				Texture tex = new Texture(Gdx.files.internal("items/" + item.image));
				tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
				// A texture is recorded only after it was created, so onDispose never touches one
				// that failed to load.
				textures.add(tex);
				art = new Image(tex);
				art.setScaling(Scaling.fit);
			} catch (Exception e) { art = new Image(); }
			card.add(UiStyles.overlayStack(art, skin, "bb-item-slot-art")).size(56f, 56f).padRight(10f).top();

			Table text = new Table(skin);
			Label name = new Label(item.displayName, skin, "bb-body");
			name.setFontScale(0.8f);
			name.setEllipsis(true);
			// A zero minimum width lets the name shrink below its text width, which allows the
			// ellipsis to show.
			text.add(name).growX().left().minWidth(0f).row();
			Label effect = new Label(InventoryScreen.effectSummary(item), skin, "bb-accent-text");
			effect.setFontScale(0.64f);
			effect.setWrap(true);
			text.add(effect).growX().left().padTop(2f).row();
			Label owned = UiStyles.mutedLabel(skin, "");
			owned.setFontScale(0.62f);
			ownedLabels.put(itemId, owned);
			text.add(owned).left().padTop(3f).row();
			card.add(text).growX().left().minWidth(0f);

			TextButton buy = UiStyles.primaryButton(skin, Strings.format("common.bytes", price));
			buy.getLabel().setFontScale(0.76f);
			buy.addListener(new OptionClickListener(this, item, price, 1));
			card.add(buy).width(82f).height(48f).padLeft(8f);
			AlphanumericFieldFilter.addGrowX(list, card, 8f);
		}
		list.add().height(10f).row();
		root.add(UiStyles.wrapScrollPane(list, skin)).grow().padTop(2f).row();
		// Fills the balance and owned labels, which build created with empty text.
		refreshLabels();
	}

	@Override
	public final void onDispose() {
		for (int i = 0, n = textures.size(); i < n; i++) ((Texture) textures.get(i)).dispose();
		textures.clear();
	}

	public final void purchase(Item it, int price) {
		// On failure the shortfall is the price minus current bytes, clamped at 0. For example, a
		// price of 45 with 30 bytes shows 15.
		if (!game.playerData.buyItem(it.id, price)) {
			UiStyles.showToast(stage, skin, Strings.format("meta.shop.not_enough", Math.max(0, price - game.playerData.bytes)));
			return;
		}
		// Saving happens only after a successful purchase, so a failed attempt writes nothing.
		game.playerData.save();
		refreshLabels();
		// The owned count is read after the purchase, so the toast shows the new total.
		UiStyles.showToast(stage, skin, Strings.format("meta.shop.bought", it.displayName, game.playerData.inventory.getOrDefault(it.id, 0)));
	}

	public final void refreshLabels() {
		if (bytesLabel != null) bytesLabel.setText(Strings.format("common.bytes", game.playerData.bytes));
		for (Map.Entry<String, Label> e : ownedLabels.entrySet())
			e.getValue().setText(Strings.format("meta.shop.owned", game.playerData.inventory.getOrDefault(e.getKey(), 0)));
	}


}
