package com.selladex.dlc_manager.server;

import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerFileEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.server.DlcServerRconInfo;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.ForgePlatformServices;
import com.selladex.dlc_manager.world.DlcWorldSync;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** The real listener, started by the mod's own registration, driven through the real client. */
class DlcServerListenerTest {
    @TempDir
    Path temp;
    Path game;
    MinecraftServer server;
    DlcServerEntry entry = new DlcServerEntry();

    @BeforeAll
    static void register() {
        // Runs once per class. The start and stop events posted around each test reach the
        // handlers this call registers.
        DlcWorldSync.register();
    }

    @BeforeEach
    void start() throws IOException {
        game = Files.createDirectories(temp.resolve("game"));
        // The game directory and the dedicated-server side are set before any config is loaded.
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        Files.createDirectories(game.resolve("config/dlc_manager"));
        Files.writeString(game.resolve("config/dlc_manager/state.json5"), "{\"stateById\": {}}");
        DlcPathConfig.load();
        // The JSON uses unquoted keys and single quotes. The config is loaded first, then
        // overridden with these values, then saved, before DlcConfig.load runs.
        DlcPathConfig.applyJson(JsonParser.parseString("{server: {serverSupport: true, serverPassword: 'secret', serverPort: "
                + freePort() + "}}").getAsJsonObject());
        DlcPathConfig.save();
        DlcConfig.load();
        // fetchRconInfo reads these values back. The test expects port 25580 to be reported and
        // the password pw only as set.
        Files.writeString(game.resolve("server.properties"), "enable-rcon=true\nrcon.port=25580\nrcon.password=pw\n");
        server = new MinecraftServer(game, true);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        entry.host = "127.0.0.1";
        entry.port = DlcPathConfig.getServerPort();
        entry.password = "secret";
    }

    @AfterEach
    void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket so the listener can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void refusesWrongPasswordAndPathsOutsideTheRoot() throws Exception {
        // Confirms that the right password works, so the nulls and false results that follow come
        // from the wrong password.
        assertNotNull(DlcServerConnection.fetchServerInfo(entry, 3000));
        Path local = Files.writeString(temp.resolve("local.txt"), "data");
        DlcServerEntry wrong = new DlcServerEntry();
        wrong.host = entry.host;
        wrong.port = entry.port;
        wrong.password = "guess";
        assertNull(DlcServerConnection.fetchServerInfo(wrong, 3000));
        assertFalse(DlcServerConnection.uploadFile(wrong, 3000, "x.txt", local));
        assertFalse(Files.exists(game.resolve("x.txt")));

        // Three escape forms are tried: a parent reference, a parent reference reached through
        // mods/, and an absolute path.
        assertFalse(DlcServerConnection.uploadFile(entry, 3000, "../escaped.txt", local));
        assertFalse(DlcServerConnection.uploadFile(entry, 3000, "mods/../../escaped.txt", local));
        assertFalse(DlcServerConnection.uploadFile(entry, 3000, temp.resolve("abs.txt").toString(), local));
        assertFalse(Files.exists(temp.resolve("escaped.txt")) || Files.exists(temp.resolve("abs.txt")));
        assertNull(DlcServerConnection.listFiles(entry, 3000, ".."));
        assertFalse(DlcServerConnection.deleteFile(entry, 3000, "../local.txt"));
        // An empty path names the game directory itself, and deleting it is refused.
        assertFalse(DlcServerConnection.deleteFile(entry, 3000, ""));
        assertTrue(Files.exists(local) && Files.exists(game.resolve("server.properties")));

        // rcon_info reads server.properties and sends no password
        DlcServerRconInfo rcon = DlcServerConnection.fetchRconInfo(entry, 3000);
        assertTrue(rcon.enabled && rcon.passwordSet);
        assertEquals(25580, rcon.port);

        // restart replies, then halts the server
        CountDownLatch halted = new CountDownLatch(1);
        // The halt hook counts the latch down, so the test only waits for it and does not need a
        // real halt.
        server.setHaltHook(halted::countDown);
        assertTrue(DlcServerConnection.restartServer(entry, 3000));
        assertTrue(halted.await(3, TimeUnit.SECONDS));
    }

    @Test
    void applyMovesFilesAndAsksRestartOnlyForMods() throws IOException {
        // Of the four files, only a.jar and pack.zip must be listed, as mod and resource_pack. The
        // map equality with exactly two entries shows that secret.jar and secret.json5 are left
        // out.
        Path dlc = Files.createDirectories(game.resolve("dlc/extra"));
        Files.writeString(dlc.resolve("a.jar"), "mod");
        Files.writeString(dlc.resolve("secret.jar"), "hidden mod");
        Files.writeString(dlc.resolve("secret.json5"), "{hidden: true}");
        try (OutputStream out = Files.newOutputStream(dlc.resolve("pack.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("assets/x.txt"));
            zip.closeEntry();
        }
        DlcServerInfo info = DlcServerConnection.fetchServerInfo(entry, 3000);
        Map<String, DlcServerItem> byName = info.items.stream().collect(Collectors.toMap(i -> i.name, i -> i));
        assertEquals(Map.of("a", "mod", "pack", "resource_pack"), byName.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().type)));
        // The item's path is the folder under dlc that holds it.
        assertEquals("extra", byName.get("a").path);

        // Enabling the resource pack copies it into resourcepacks and asks for no restart.
        DlcServerConnection.ApplyResponse pack = DlcServerConnection.applyChangesWithResponse(entry, 3000, List.of(change(byName.get("pack"), true)));
        assertTrue(pack.ok);
        assertFalse(pack.requiresRestart);
        assertTrue(Files.exists(game.resolve("resourcepacks/pack.zip")));

        // Enabling the mod puts a.jar into mods and asks for a restart. A fresh listing then
        // reports it as enabled.
        DlcServerConnection.ApplyResponse mod = DlcServerConnection.applyChangesWithResponse(entry, 3000, List.of(change(byName.get("a"), true)));
        assertTrue(mod.ok && mod.requiresRestart);
        assertEquals("mod", Files.readString(game.resolve("mods/a.jar")));
        assertTrue(DlcServerConnection.fetchServerInfo(entry, 3000).items.stream().filter(i -> i.name.equals("a")).findFirst().orElseThrow().enabled);

        // Disabling the mod removes mods/a.jar, and that also asks for a restart.
        assertTrue(DlcServerConnection.applyChangesWithResponse(entry, 3000, List.of(change(byName.get("a"), false))).requiresRestart);
        assertFalse(Files.exists(game.resolve("mods/a.jar")));

        // A plain file now sits where the mods folder was, so enabling the mod cannot write a.jar
        // and the reply reports not ok.
        Files.delete(game.resolve("mods"));
        Files.writeString(game.resolve("mods"), "a file where the mods folder would be");
        assertFalse(DlcServerConnection.applyChangesWithResponse(entry, 3000, List.of(change(byName.get("a"), true))).ok);
    }

    /**
     * The change sent to the server carries only the item's id and the wanted enabled flag.
     */
    private static DlcServerItem change(DlcServerItem item, boolean enabled) {
        DlcServerItem change = new DlcServerItem();
        change.id = item.id;
        change.enabled = enabled;
        return change;
    }

    @Test
    void filesUploadListDownloadAndDeleteRoundTrip() throws IOException {
        Path local = Files.writeString(temp.resolve("local.txt"), "hello server");
        assertTrue(DlcServerConnection.uploadFile(entry, 3000, "kits/a/b.txt", local));
        List<DlcServerFileEntry> listed = DlcServerConnection.listFiles(entry, 3000, "kits/a");
        assertEquals(1, listed.size());
        assertEquals("b.txt", listed.get(0).name);
        // 12 is the byte length of "hello server".
        assertEquals(12, listed.get(0).size);
        assertTrue(DlcServerConnection.listFiles(entry, 3000, "").stream().anyMatch(e -> e.name.equals("kits") && e.dir));

        Path file = temp.resolve("b.txt");
        assertTrue(DlcServerConnection.downloadFile(entry, 3000, "kits/a/b.txt", file));
        assertEquals("hello server", Files.readString(file));
        Path zipped = temp.resolve("kits.zip");
        // Downloading a folder gives a zip whose entries are relative to that folder, so
        // kits/a/b.txt becomes a/b.txt.
        assertTrue(DlcServerConnection.downloadFile(entry, 3000, "kits", zipped));
        try (ZipFile zip = new ZipFile(zipped.toFile())) {
            assertEquals("hello server", new String(zip.getInputStream(zip.getEntry("a/b.txt")).readAllBytes()));
        }

        // Deleting a folder removes it with its contents. A later download of it then fails.
        assertTrue(DlcServerConnection.deleteFile(entry, 3000, "kits"));
        assertFalse(Files.exists(game.resolve("kits")));
        assertFalse(DlcServerConnection.downloadFile(entry, 3000, "kits", temp.resolve("gone.zip")));
    }
}
