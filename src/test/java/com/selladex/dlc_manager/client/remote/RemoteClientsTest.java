/*
 * Checks ModrinthClient and CurseForgeClient against a WebStandIn host, whose base URL is passed
 * in through the dlc_manager.modrinthApi and dlc_manager.curseforgeApi system properties. The host
 * serves four jars in each project folder, differing in loader, game version and mod version. Each
 * lookup asks for one combination and expects the matching file or null. The properties are
 * cleared once the host stops.
 */
package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import host.WebStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RemoteClientsTest {
    private static final String FORGE = "mymod-forge-1.20.1-2.0.0.jar";
    private static final String FABRIC = "mymod-fabric-1.20.1-2.0.0.jar";

    @TempDir
    static Path web;
    private static WebStandIn stand;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Each jar holds its own name as content, so its size equals the length of the name.
        for (String name : List.of(FORGE, FABRIC, "mymod-forge-1.19.2-2.0.0.jar", "mymod-forge-1.20.1-1.0.0.jar")) {
            // The folder names carry the project ids the tests ask for: mymod and 4242.
            for (String folder : List.of("modrinth/mymod", "curseforge/4242")) {
                Files.createDirectories(web.resolve(folder));
                Files.writeString(web.resolve(folder).resolve(name), name);
            }
        }
        stand = WebStandIn.start(web, 0);
        base = "http://localhost:" + stand.port();
        System.setProperty("dlc_manager.modrinthApi", base);
        System.setProperty("dlc_manager.curseforgeApi", base);
    }

    @AfterAll
    static void stop() {
        stand.stop();
        System.clearProperty("dlc_manager.modrinthApi");
        System.clearProperty("dlc_manager.curseforgeApi");
    }

    @Test
    void modrinthPicksTheVersionForGameAndLoaderOrNull(@TempDir Path out) throws Exception {
        ModrinthClient.ModrinthVersion forge = ModrinthClient.fetchVersionByIdOrVersion("mymod", "2.0.0", "1.20.1", "forge");
        assertEquals(FORGE, forge.fileName);
        assertEquals(FORGE.length(), forge.size);
        Path got = DlcDownloadService.download(forge.url, out, forge.fileName, null, null);
        // The SHA-1 the client reports must match the bytes actually downloaded.
        assertEquals(forge.sha1, DlcDownloadUtil.computeHashHex(got, "SHA-1"));
        assertEquals(FABRIC, ModrinthClient.fetchVersionByIdOrVersion("mymod", "2.0.0", "1.20.1", "fabric").fileName);
        // A wrong game version, a wrong mod version or an unknown project each give null instead
        // of a near match.
        assertNull(ModrinthClient.fetchVersionByIdOrVersion("mymod", "2.0.0", "1.18.2", "forge"));
        assertNull(ModrinthClient.fetchVersionByIdOrVersion("mymod", "9.9.9", "1.20.1", "forge"));
        assertNull(ModrinthClient.fetchVersionByIdOrVersion("nosuch", "2.0.0", "1.20.1", "forge"));
        // a version id pins that version whatever the filters say, even without a project
        String id = JsonParser.parseString(DlcDownloadService.fetchText(base + "/v2/project/mymod/version?loaders=%5B%22fabric%22%5D"))
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        assertEquals(FABRIC, ModrinthClient.fetchVersionByIdOrVersion(null, id, "1.20.1", "forge").fileName);
    }

    @Test
    void curseForgePicksTheFileForGameAndLoaderOrNull() throws Exception {
        CurseForgeClient.CurseForgeFile forge = CurseForgeClient.fetchFileByIdOrVersion("4242", "2.0.0", "1.20.1", "forge");
        assertEquals(FORGE, forge.fileName);
        assertEquals(FORGE.length(), forge.size);
        assertNotNull(forge.sha1);
        // The version argument can also be the file name.
        assertEquals(FABRIC, CurseForgeClient.fetchFileByIdOrVersion("4242", FABRIC, "1.20.1", "fabric").fileName);
        assertNull(CurseForgeClient.fetchFileByIdOrVersion("4242", "2.0.0", "1.18.2", "forge"));
        assertNull(CurseForgeClient.fetchFileByIdOrVersion("4242", "9.9.9", "1.20.1", "forge"));
        assertNull(CurseForgeClient.fetchFileByIdOrVersion("1", "2.0.0", "1.20.1", "forge"));
        // An unknown project id and a null one both give null.
        assertNull(CurseForgeClient.fetchFileByIdOrVersion(null, "2.0.0", "1.20.1", "forge"));
        String id = JsonParser.parseString(DlcDownloadService.fetchText(base + "/v1/mods/4242/files?modLoaderType=4"))
                .getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
        assertEquals(FABRIC, CurseForgeClient.fetchFileByIdOrVersion("4242", id, "1.20.1", "forge").fileName);
        // A file id that the project does not have gives null.
        assertNull(CurseForgeClient.fetchFileByIdOrVersion("4242", "12345", "1.20.1", "forge"));
    }
}
