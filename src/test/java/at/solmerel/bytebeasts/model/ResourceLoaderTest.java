/*
 * Checks ResourceLoader against the shipped content and against a temporary folder of hand-written
 * files. The second test swaps Gdx.files for a proxy that serves internal paths from that folder.
 * It then restores the real instance and reloads, because loadAll fills static maps that later
 * tests read.
 */
package at.solmerel.bytebeasts.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.screens.ShopScreen;

import at.solmerel.bytebeasts.world.RiftDefinition;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFileHandle;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.GdxTestHost;

class ResourceLoaderTest {

    @BeforeEach
    void setUp() {
        GdxTestHost.start();
    }

    @Test
    void shippedContentCoversPlay() {
        ResourceLoader.loadAll();
        // An egg whose unlock requirement is default can be hatched from the start.
        Egg free = ResourceLoader.eggs.values().stream()
                .filter(egg -> "default".equals(egg.unlockRequirements)).findFirst().orElse(null);
        assertNotNull(free, "an egg free from the start");
        Beast hatched = PlayerData.seedBeast(free);
        assertNotNull(hatched);
        // At least one CHILD-stage beast must have evolution targets that all exist as loaded
        // beasts.
        assertTrue(ResourceLoader.beasts.values().stream().anyMatch(b -> "CHILD".equals(b.baseStage)
                && b.evolution != null && b.evolution.next != null
                && ResourceLoader.beasts.keySet().containsAll(b.evolution.next)));
        RiftDefinition starter = ResourceLoader.rifts.get("moss_signal");
        assertEquals(1, starter.minLevel);
        assertTrue(ResourceLoader.items.values().stream().anyMatch(Item::isFood));
        // Every id the shop sells must be a loaded item; the id is used as the failure message.
        for (String[] entry : ShopScreen.itemPrices) {
            assertTrue(ResourceLoader.items.containsKey(entry[0]), entry[0]);
        }
        for (String id : new String[] {"king_stone", "resonance_shard", "aqua_pearl", "ember_core",
                "flora_seed", "static_coil", "mystic_prism"}) {
            assertTrue(ResourceLoader.items.get(id).evolutionCatalyst, id);
        }
        for (Beast beast : ResourceLoader.beasts.values()) {
            // Each beast's image must exist under the internal beasts folder.
            assertTrue(Gdx.files.internal("beasts/" + beast.image).exists(), beast.image);
        }
    }

    /** A broken file or one without id is skipped, unknown fields are ignored, an old id resolves. */
    @Test
    void brokenFilesAreSkipped(@TempDir Path dir) throws Exception {
        File beasts = new File(dir.toFile(), "beasts");
        File migrations = new File(dir.toFile(), "migrations");
        beasts.mkdirs();
        migrations.mkdirs();
        java.nio.file.Files.writeString(new File(beasts, "a.json").toPath(),
                "{\"id\":\"moth\",\"displayName\":\"Moth\",\"futureField\":3}");
        java.nio.file.Files.writeString(new File(beasts, "b.json").toPath(), "{\"id\":\"broken\",");
        // An id made of blanks counts as no id.
        java.nio.file.Files.writeString(new File(beasts, "c.json").toPath(), "{\"id\":\"  \"}");
        java.nio.file.Files.writeString(new File(migrations, "beast_id_aliases.json").toPath(),
                "{\"" + ResourceLoader.legacyKey("old_moth") + "\":\"moth\"}");
        Files base = Gdx.files;
        // Only internal() is redirected to the temporary folder; every other Files call goes to
        // the real instance.
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class},
                (proxy, method, args) -> "internal".equals(method.getName())
                        ? new HeadlessFileHandle(new File(dir.toFile(), (String) args[0]), Files.FileType.Internal)
                        : method.invoke(base, args));
        try {
            ResourceLoader.loadAll();
            // Only moth loads: b is broken JSON and c has a blank id, while the unknown
            // futureField does not stop a.
            assertEquals(1, ResourceLoader.beasts.size());
            assertEquals("Moth", ResourceLoader.beasts.get("moth").displayName);
            assertEquals("moth", ResourceLoader.resolveBeastId("old_moth"));
        } finally {
            Gdx.files = base;
            // Reloading from the real files restores the static maps that other tests expect.
            ResourceLoader.loadAll();
        }
    }
}
