/*
 * Checks that DlcRedirectLoader reads redirect.json5 into entries in file order, and how each
 * entry resolves its name, tip, notice and languages. A missing file and an unparsable one both
 * give an empty list.
 */
package com.selladex.dlc_manager.client.remote;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DlcRedirectLoaderTest {
    @TempDir
    Path root;

    @Test
    void readsLinksInFileOrderWithTheirLanguageRules() throws Exception {
        assertTrue(DlcRedirectLoader.load(root).isEmpty());
        Files.writeString(root.resolve("redirect.json5"), """
                {
                  // shown before the DLC groups, in this order
                  Redirects: [
                    {url: 'https://a.test/one', displayName: {en_us: 'One', zh_cn: 'Yi'}, tips: {en_us: 'l1\\n\\nl2'}},
                    {url: 'https://b.test/two', hidden: true},
                    {displayName: 'not a map'},
                    {url: 'https://c.test/three', languages: ['zh-CN'], notice: {en_us: 'Careful'}},
                  ],
                }
                """);
        List<DlcRedirectEntry> entries = DlcRedirectLoader.load(root);
        // The key is spelt "Redirects" in the file and is still read. The row without a url is
        // dropped, and the hidden row is kept.
        assertEquals(List.of("https://a.test/one", "https://b.test/two", "https://c.test/three"),
                entries.stream().map(DlcRedirectEntry::getRedirectUrl).toList());
        DlcRedirectEntry one = entries.get(0);
        DlcRedirectEntry three = entries.get(2);
        assertEquals("Yi", one.resolveDisplayName("zh_cn"));
        // An unknown language falls back to the en_us text.
        assertEquals("One", one.resolveDisplayName("de_de"));
        // With no displayName, the URL is shown instead.
        assertEquals("https://c.test/three", three.resolveDisplayName("en_us"));
        assertEquals("l1\n\nl2", one.resolveTip("en_us"));
        // zh_cn has no notice of its own, so the en_us one is returned.
        assertEquals("Careful", three.resolveNotice("zh_cn"));
        assertTrue(entries.get(1).isHidden());
        assertFalse(one.isHidden());
        assertTrue(one.isAvailableFor("en_us"));
        // The list gives 'zh-CN', which matches the zh_cn code, so the hyphen and the case are
        // normalised. Other languages are then excluded.
        assertTrue(three.isAvailableFor("zh_cn"));
        assertFalse(three.isAvailableFor("en_us"));

        Files.writeString(root.resolve("redirect.json5"), "{redirects: [");
        assertTrue(DlcRedirectLoader.load(root).isEmpty(), "a broken file gives no rows, no error");
    }
}
