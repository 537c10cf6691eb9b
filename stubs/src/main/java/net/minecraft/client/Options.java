// Stand-in for the game's Options (net.minecraft.client.Options): the language and the selected resource packs, read
// from and saved to <gameDir>/options.txt in the game's "key:value" lines.
package net.minecraft.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Options {
    public String f_92075_ = "en_us";
    public List<String> f_92117_ = new ArrayList<>();
    private final Path file;

    public Options(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        if (!Files.exists(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file)) {
                if (line.startsWith("lang:")) {
                    f_92075_ = line.substring(5);
                } else if (line.startsWith("resourcePacks:")) {
                    f_92117_ = new ArrayList<>(Arrays.asList(new Gson().fromJson(line.substring(14), String[].class)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void m_92169_() {
        try {
            // Saving writes only the language and pack lines, so any other lines in the file are
            // lost; the game's Options writes every option it holds.
            Files.write(file, List.of("lang:" + f_92075_, "resourcePacks:" + new Gson().toJson(f_92117_)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
