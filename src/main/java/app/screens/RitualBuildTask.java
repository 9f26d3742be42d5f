/*
 * Moves the rift ritual screen through steps chosen by kind: camera start, completion, camera
 * fallback, and building the ritual card. Kinds 2 and 3 repost as 5 and 4 through
 * Gdx.app.postRunnable, so those steps run on the rendering thread. The build step reads the
 * encounter's ritual type and seed. It then wires either four SigilNodeListeners that share one
 * progress counter, or a FrequencyRitual stored on the screen for FrequencyTapTask and the assist
 * listener.
 */
package app.screens;

import at.solmerel.bytebeasts.model.Beast;
import at.solmerel.bytebeasts.world.RiftEncounter;
import at.solmerel.bytebeasts.world.RitualEngine;

import at.solmerel.bytebeasts.ui.RiftPortalActor;
import at.solmerel.bytebeasts.ui.UiStyles;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.graphics.Texture;
import text.Strings;

public final class RitualBuildTask implements Runnable {
    public final int kind; // 0 = start camera scan, 1 = complete, 2/3 = post 5/4, 4 = camera fallback, 5 = complete after the camera, other = build the ritual
    public final RiftScanScreen ritual;
    public RitualBuildTask(RiftScanScreen ritual, int kind) {
        this.ritual = ritual;
        this.kind = kind;
    }

    @Override public final void run() {
        RiftScanScreen r = ritual;
        switch (kind) {
            case 0:
                r.tryStartCameraScan();
                break;
            case 1:
                r.completeScan();
                break;
            case 2:
                Gdx.app.postRunnable(new RitualBuildTask(r, 5));
                break;
            case 3:
                Gdx.app.postRunnable(new RitualBuildTask(r, 4));
                break;
            case 4:
                // Camera unavailable: show the fallback notice and go back to the search view.
                r.cameraRequested = false;
                // cameraRequested is cleared first, and the rest is skipped once the screen is
                // disposed, no longer current or already complete.
                if (r.disposed || r.game.getScreen() != r || r.completed) break;
                String notice = r.notice = Strings.get("world.toast.cameraFallback");
                Label noticeLabel = r.noticeLabel;
                if (noticeLabel != null) noticeLabel.setText(notice);
                r.showSearch();
                break;
            case 5:
                // Cleared before completeScan, the same as on the fallback path.
                r.cameraRequested = false;
                r.completeScan();
                break;
            default:
                // A completed or disposed screen is left alone, so a late build cannot replace its
                // content.
                if (r.completed || r.disposed) break;
                RiftPortalActor portal = r.portal;
                // The portal's texture and shape renderer are disposed and the portal is dropped
                // before content.clear(), because clearing a table removes actors without freeing
                // their GPU resources.
                if (portal != null) {
                    Texture texture = portal.texture;
                    if (texture != null) {
                        texture.dispose();
                        portal.texture = null;
                    }
                    portal.shapes.dispose();
                    r.portal = null;
                }
                r.content.clear();
                Skin s = r.skin;
                Table card = UiStyles.cardTable(s);
                card.pad(16f);
                card.add(UiStyles.titleLabel(s, Strings.upper(Strings.get("world.ritual.eyebrow")))).row();
                Label title = new Label(Strings.get("world.ritual.title"), s, "bb-body");
                title.setFontScale(1.24f);
                card.add(title).padTop(6f).row();
                RiftEncounter enc = r.encounter;
                // Only a definition ritual equal to SIGIL in any letter case gets the sigil
                // puzzle; every other value, null included, builds the frequency ritual.
                boolean sigil = "SIGIL".equalsIgnoreCase(enc.definition.ritual);
                if (sigil) {
                    int[] code = RitualEngine.sigil(enc.seed);
                    Label intro = UiStyles.mutedLabel(s, Strings.get("world.ritual.sigil.body"));
                    intro.setWrap(true);
                    intro.setAlignment(Align.center);
                    intro.setFontScale(0.86f);
                    card.add(intro).width(290f).padTop(8f).row();
                    // The visible text joins the first four code entries, and each node listener
                    // gets the same string so it can restore the code after a wrong tap.
                    String label = code[0]+"  →  "+code[1]+"  →  "+code[2]+"  →  "+code[3];
                    Label shown = new Label(label, s, "bb-accent-text");
                    shown.setFontScale(1.26f);
                    card.add(shown).padTop(18f).padBottom(16f).row();
                    // The code is hidden after a few seconds (longer under reduce motion);
                    // a wrong node shows it again.
                    shown.addAction(Actions.sequence(
                        Actions.delay(r.game.playerData.reduceMotion ? 4.5f : 3.2f),
                        Actions.run(new HiddenSigilTask(shown, 0))));
                    // A one-element array, so that all four node listeners read and advance the
                    // same position in the code.
                    int[] progress = {0};
                    Label progressLabel = UiStyles.mutedLabel(s, Strings.format("world.ritual.sigil.node", 1, 4));
                    Table nodes = new Table(s);
                    // Buttons are numbered 1 to 4, and a node matches when its number equals the
                    // code entry at the shared position.
                    for (int n = 1; n <= 4; n++) {
                        Actor b = UiStyles.secondaryButton(s, String.valueOf(n));
                        b.addListener(new SigilNodeListener(r, n, code, progress, progressLabel, shown, label));
                        nodes.add(b).size(66f, 60f).pad(5f);
                    }
                    card.add(nodes).row();
                    card.add(progressLabel).padTop(8f).row();
                } else {
                    // Stored on the screen, where FrequencyTapTask and the meter read it.
                    r.ritual = new RitualEngine.FrequencyRitual(enc.seed, enc.stability);
                    Label intro = UiStyles.mutedLabel(s, Strings.format("world.ritual.freq.body", RitualEngine.FrequencyRitual.HITS_REQUIRED));
                    intro.setWrap(true);
                    intro.setAlignment(Align.center);
                    intro.setFontScale(0.86f);
                    card.add(intro).width(290f).padTop(8f).row();
                    // ScanMeterActor is an inner class, so it has to be created through this
                    // screen instance.
                    RiftScanScreen.ScanMeterActor dial = r.new ScanMeterActor(r.ritual);
                    card.add(dial).width(290f).height(70f).padTop(18f).row();
                    Label pips = new Label(RiftScanScreen.renderPips(0), s, "bb-accent-text");
                    pips.setFontScale(1.2f);
                    card.add(pips).padTop(10f).row();
                    Label status = UiStyles.mutedLabel(s, Strings.get("world.ritual.freq.ready"));
                    status.setFontScale(0.8f);
                    status.setWrap(true);
                    status.setAlignment(Align.center);
                    card.add(status).width(290f).padTop(4f).row();
                    TextButton tap = UiStyles.primaryButton(s, Strings.upper(Strings.get("world.ritual.freq.catch")));
                    // The pips label fills the task's status slot and the status label fills its
                    // hint slot. One task instance serves both the catch button and the dial.
                    FrequencyTapTask tapHandler = new FrequencyTapTask(r, pips, status, tap);
                    tap.addListener(new RitualTapListener(tapHandler, 0));
                    dial.addListener(new RitualTapListener(tapHandler, 1));
                    card.add(tap).width(290f).height(64f).padTop(14f).row();
                    // The assist text names the current beast when it has a display name and uses
                    // the plain text otherwise; the button starts hidden.
                    Beast active = r.game.playerData.currentBeast;
                    String actName = active == null ? null : active.displayName;
                    r.assistButton = UiStyles.ghostButton(s, Strings.upper(actName == null
                        ? Strings.get("world.ritual.assistPlain")
                        : Strings.format("world.ritual.assist", actName)));
                    UiStyles.fitButtonLabel(r.assistButton, 290f);
                    r.assistButton.setVisible(false);
                    r.assistButton.addListener(new RitualAssistListener(r, pips, status, tap));
                    card.add(r.assistButton).width(290f).height(48f).padTop(8f).row();
                }
                // Both ritual variants end by adding the card to the cleared content at the 358
                // width.
                r.content.add(card).width(358f).top();
        }
    }
}
