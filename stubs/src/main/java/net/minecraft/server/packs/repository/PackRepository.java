// Stand-in for the game's PackRepository (net.minecraft.server.packs.repository.PackRepository): the available resource
// packs ("vanilla" and "file/<name>" for each zip or folder in the resource pack folder) and the selected ones, with
// "vanilla" always selected first.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class PackRepository {
    private final Path packDir;
    private List<String> available = List.of("vanilla");
    private List<String> selected = List.of("vanilla");

    /** Stand-in only: scans packDir and selects the given ids that are available. */
    public PackRepository(Path packDir, Collection<String> selected) {
        this.packDir = packDir;
        m_10506_();
        m_10509_(selected);
    }

    /** Rescans the folder; selected packs that are gone are dropped. */
    public void m_10506_() {
        List<String> ids = new ArrayList<>(List.of("vanilla"));
        if (Files.isDirectory(packDir)) {
            try (Stream<Path> files = Files.list(packDir)) {
                files.filter(p -> Files.isDirectory(p) || p.getFileName().toString().endsWith(".zip"))
                        .map(p -> "file/" + p.getFileName()).sorted().forEach(ids::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        available = ids;
        m_10509_(selected);
    }

    public void m_10509_(Collection<String> ids) {
        Set<String> next = new LinkedHashSet<>(List.of("vanilla"));
        ids.stream().filter(available::contains).forEach(next::add);
        selected = List.copyOf(next);
    }

    public Collection<String> m_10523_() {
        return selected;
    }

    public Collection<String> m_10514_() {
        return available;
    }

    public boolean m_10515_(String id) {
        return available.contains(id);
    }
}
