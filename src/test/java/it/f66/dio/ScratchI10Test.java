package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScratchI10Test {
    @TempDir File cartella;

    @Test
    void tutti() throws Exception {
        StringBuilder out = new StringBuilder();
        for (String t : List.of("missione hunt", "missione transport", "missione sacrifice", "missione airborne", "missione build",
            "missione purge", "missione defense", "missione hydra", "sfida race", "sfida harvest", "sfida slaughter",
            "sfida arena", "sfida champion", "sfida coop")) {
            File d = new File(cartella, t.replace(' ', '_'));
            d.mkdirs();
            Prova p = new Prova(d);
            File file = new File(d, "plugins/Dio/config.yml");
            YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
            c.set("missions.interval-minutes", 0);
            c.set("missions.gather-seconds", 0);
            c.set("missions.obstacle-chance", 0);
            c.set("missions.help-keep", 0);
            c.save(file);
            p.run("dio ricarica").culto("Zeus", "Anna", 10, 10).run("join Bruno", "Bruno click 10 65 10", "join Carlo");
            for (String n : List.of("Anna", "Bruno", "CONSOLE", "Carlo")) p.sentito(n);
            p.run("dio " + t.replace(" ", " Zeus "), "wait 3");
            out.append("=== ").append(t).append("\n");
            for (String n : List.of("CONSOLE", "Anna", "Bruno", "Carlo")) out.append("--").append(n).append("\n").append(p.sentito(n)).append("\n");
            p.ferma();
        }
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/i10/smoke.txt"), out);
    }
}
