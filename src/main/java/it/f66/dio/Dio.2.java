package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: it builds every subsystem in dependency order on enable and closes them on
 * disable.
 */
public final class Dio extends JavaPlugin implements Listener {

    Tempi tempi;

    Budget budget;
    // limiti del budget per tick: millisecondi ed elementi
    private double budgetMsPerTick = 2.0D;
    private int    budgetElementiPerTick = 20;
    Pronti pronti;
    int raggioDefault;
    int distanzaMinimaAltari;
    boolean fazioniConfine;
    Map<String, Double> offerteValori = Map.of();
    Set<String>         offerteOffensive = Set.of();
    Ostacoli ostacoli;
    Staff staff;
    Miracoli miracoli;
    final Map<String, Modello.Divinita>   dei        = new LinkedHashMap<>();
    final Appartenenze<Modello.Divinita> appartenenze = new Appartenenze<>(divinita -> divinita.membri.keySet());
    final Voce       voce         = new Voce();
    Protezione protezione;
    Altari   altari;
    Chat chat;
    Serrature serrature;
    Nozze nozze;
    Umore umore;
    Gerarchia gerarchia;
    Metrica metrica;
    Sacrifici sacrifici;
    Missioni missioni;
    Sospesi sospesi;
    Caccia caccia;
    Favori favori;
    Sfide sfide;
    Fazioni fazioni;
    Guerre guerre;
    Attacchi attacchi;
    Crociate crociate;
    Pvp pvp;
    Mappe mappe;
    Tabella tabella;
    Costruzioni costruzioni;
    Epurazioni epurazioni;
    Difese difese;
    Idre idre;
    /** Pvp da chiudere a questo avvio. */
    private final List<String> pvpDaChiudere = new ArrayList<>();
    /** Casse da togliere a questo avvio. */
    private final List<String> casseDaTogliere = new ArrayList<>();
    private final List<String> crolliDaRimettere = new ArrayList<>();
    private final List<String> castighiLetti = new ArrayList<>();
    /** Anelli rimasti da togliere a questo avvio. */
    private final List<Modello.Altare> anelliDaTogliere = new ArrayList<>();
    Archivio archivioDei;
    Archivio archivioFazioni;
    Archivio archivioSerrature;
    Archivio archivioMetrica;
    Archivio archivioGenerale;

    private File dioFile;
    /** Quanto spesso vengono riscritte le istantanee, in secondi. */
    private int secondiFraSalvataggi = 30;
    private static boolean wg;
    static final List<Config.Valore> VALORI_CAMBIATI;

    @Override
    public void onEnable() {
        tempi = Tempi.di(this, "/dio tempi");
        saveDefaultConfig();
        Config.valori = VALORI_CAMBIATI;
        Config.aggiorna(this, List.of(), Parole.TRADUZIONE);
        caricaImpostazioni();
        budget = new Budget(this, budgetMsPerTick, budgetElementiPerTick, tempi, "budget");
        pronti = new Pronti(this);
        Plugin plugin = getServer().getPluginManager().getPlugin("WorldGuard");
        wg = plugin != null && plugin.isEnabled();
        Dio.converti(getDataFolder(), getLogger());

        dioFile = new File(getDataFolder(), "dio.yml");
        // Se il file risulta rotto se ne tiene una copia prima di proseguire.
        YamlConfiguration statoIntero = YamlConfiguration.loadConfiguration(dioFile);
        // The backup is made before caricaExtra and battito use the loaded state. The millisecond
        // suffix keeps older backups from being overwritten.
        if (Dio.rotto(dioFile, statoIntero, getLogger())) {
            try {
                Files.copy(dioFile.toPath(), new File(getDataFolder(),
                    "dio.yml.rotto-" + System.currentTimeMillis()).toPath());
            } catch (IOException e) {
                // A failed copy is only logged, and startup goes on with whatever was loaded.
                getLogger().severe("dio.yml: " + e);
            }
        }
        caricaExtra(statoIntero);
        // This value is read here but used only in recuperaSpento, after the gods and factions are
        // loaded.
        long spento = Dio.battito(dioFile, statoIntero);

        archivioGenerale = new Archivio(this, getDataFolder(), sorgenteGenerale(),
            secondiFraSalvataggi, tempi, "archivio-istantanea:generale");

        // Clearing first keeps gods left in the map from dropping into the reload.
        dei.clear();
        dei.putAll(Dio.caricaDei(new File(getDataFolder(), "dei")));
        // Membership is rebuilt from the freshly loaded gods before anything can look it up.
        appartenenze.ricostruisci(dei.values());
        archivioDei = new Archivio(this, new File(getDataFolder(), "dei"), sorgenteDei(dei),
            secondiFraSalvataggi, tempi, "archivio-istantanea:dei");
        // Le divinità senza sigla ricevono quella predefinita.
        for (Modello.Divinita d : dei.values()) if (d.sigla.isEmpty()) {
            d.sigla = siglaPredefinita(d);
            segna(d);
        }
        umore = new Umore(this);
        for (Modello.Divinita d : dei.values()) if (umore.completa(d)) segna(d);
        voce.carica(new File(getDataFolder(), "voce.yml"), getLogger());
        fazioni = new Fazioni(this, new File(getDataFolder(), "fazioni"));
        archivioFazioni = new Archivio(this, new File(getDataFolder(), "fazioni"),
            fazioni, secondiFraSalvataggi, tempi, "archivio-istantanea:fazioni");
        recuperaSpento(spento);
        guerre = new Guerre(this);
        attacchi = new Attacchi(this);
        crociate = new Crociate(this);
        sfide = new Sfide(this);
        pvp = new Pvp(this);
        mappe = new Mappe(this);
        mappe.scalda();
        tabella = new Tabella(this);
        tabella.scalda();
        // Each startup list is handed to its owner once, right after that owner exists, and then
        // cleared so nothing holds it after startup.
        pvp.ripristina(pvpDaChiudere);
        pvpDaChiudere.clear();
        protezione = new Protezione(this);
        Ascolto.registra(this, tempi, protezione);
        protezione.togliOrfani(anelliDaTogliere);
        anelliDaTogliere.clear();
        // Senza confini di fazione salvati si posano ora quelli dei focolari.
        if (!fazioniConfine) {
            for (Modello.Fazione fz : fazioni.tutte.values())
                if (fz.focolare != null && !fz.focolare.confine.blocchi.isEmpty())
                    protezione.posaConfineFazione(fz);
            fazioni.segnaTutte();
        }
        altari = new Altari(this);
        Ascolto.registra(this, tempi, altari);
        chat = new Chat(this);
        Ascolto.registra(this, tempi, chat);
        nozze = new Nozze(this);
        serrature = new Serrature(this, new File(getDataFolder(), "serrature"));
        archivioSerrature = new Archivio(this, new File(getDataFolder(), "serrature"),
            serrature, secondiFraSalvataggi, tempi, "archivio-istantanea:serrature");
        Ascolto.registra(this, tempi, serrature);
        Ascolto.registra(this, tempi, umore);
        gerarchia = new Gerarchia(this);
        Ascolto.registra(this, tempi, gerarchia);
        metrica = new Metrica(this, new File(getDataFolder(), "metrica"));
        archivioMetrica = new Archivio(this, new File(getDataFolder(), "metrica"),
            metrica, secondiFraSalvataggi, tempi, "archivio-istantanea:metrica");
        // This runs only after the last of the five archives has been built.
        sfalsaArchivi();
        Ascolto.registra(this, tempi, metrica);
        sacrifici = new Sacrifici(this);
        Ascolto.registra(this, tempi, sacrifici);
        favori = new Favori(this);
        Ascolto.registra(this, tempi, favori);
        caccia = new Caccia(this);
        Ascolto.registra(this, tempi, caccia);
        ostacoli = new Ostacoli(this);
        Ascolto.registra(this, tempi, ostacoli);
        staff = new Staff(this);
        Ascolto.registra(this, tempi, staff);
        miracoli = new Miracoli(this);
        Ascolto.registra(this, tempi, miracoli);
        missioni = new Missioni(this);
        Ascolto.registra(this, tempi, missioni);
        missioni.ripulisci(casseDaTogliere);
        casseDaTogliere.clear();
        missioni.caricaCastighi(castighiLetti);
        castighiLetti.clear();
        Ascolto.registra(this, tempi, sospesi);
        sospesi.rimettiAllAvvio(crolliDaRimettere);
        crolliDaRimettere.clear();
        // Both tasks run every 4 ticks, first after 4. sicuro wraps each one under its own name.
        getServer().getScheduler().runTaskTimer(this, () -> sicuro("sguardo", sospesi::occhi), 4L, 4L);
        getServer().getScheduler().runTaskTimer(this, () -> sicuro("crollo", sospesi::crolli), 4L, 4L);
        costruzioni = new Costruzioni(this);
        Ascolto.registra(this, tempi, costruzioni);
        epurazioni = new Epurazioni(this);
        Ascolto.registra(this, tempi, epurazioni);
        difese = new Difese(this);
        Ascolto.registra(this, tempi, difese);
        idre = new Idre(this);
        Ascolto.registra(this, tempi, idre);
        epurazioni.ripristinaAvvio();
        org.bukkit.Bukkit.getScheduler().runTaskLater(this,
            () -> org.bukkit.Bukkit.getMap(2147483640), 20L);
        Ascolto.registra(this, tempi, tabella);
        for (Listener listener : new Listener[]{sfide, fazioni, guerre, attacchi, crociate, pvp}) {
            Ascolto.registra(this, tempi, listener);
        }

        // Crea una volta alcune entità per caricarne in anticipo le classi.
        try {
            // With no worlds loaded, no entities are created, but favori.scalda still runs.
            World mondo = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            if (mondo != null) {
                // All entities are created at x 0, z 0, at the world's lowest height.
                Location lontano = new Location(mondo, 0, mondo.getMinHeight(), 0);
                mondo.createEntity(lontano, org.bukkit.entity.Creeper.class);
                ((org.bukkit.entity.BlockDisplay) mondo.createEntity(lontano,
                    org.bukkit.entity.BlockDisplay.class)).setBlock(org.bukkit.Material.NETHER_PORTAL.createBlockData());
                ((org.bukkit.entity.BlockDisplay) mondo.createEntity(lontano,
                    org.bukkit.entity.BlockDisplay.class)).setBlock(org.bukkit.Material.MAGMA_BLOCK.createBlockData());
                mondo.createEntity(lontano, org.bukkit.entity.TextDisplay.class);
            }
            favori.scalda();
        } catch (RuntimeException ignorata) {
            // Il riscaldamento è facoltativo.
        }
        // The plugin registers itself as a listener only after every subsystem it uses exists.
        Ascolto.registra(this, tempi, this);

        // This runs every 20 ticks, about once a second, first after 20, and is timed as "tick".
        getServer().getScheduler().runTaskTimer(this, tempi.misura("tick", this::tick), 20L, 20L);
        getLogger().info(Lang.t(null, "main.log-enabled", "gods", dei.size(), "radius", raggioDefault,
            "distance", distanzaMinimaAltari, "valued", offerteValori.size(), "insults", offerteOffensive.size(),
            "worldguard", wg
                ? Lang.t(null, Wg.haFlag() ? "main.log-wg-on-flag" : "main.log-wg-on-noflag", "version", plugin.getPluginMeta().getVersion())
                : Lang.t(null, "main.log-wg-off")));
    }

    @Override
    public void onDisable() {
        // Only this closer is guarded, so an exception here is logged and the rest of shutdown
        // still runs.
        try { if (miracoli != null) miracoli.chiudi(); } catch (RuntimeException e) { getLogger().log(Level.WARNING, "miracoli", e); }
        // Every field is null-checked because onEnable may have stopped partway.
        if (budget != null) { budget.ferma(); budget.svuota(); }
        if (guerre != null) guerre.chiudiTutte(Lang.t(null, "main.server-stopping"));
        if (pvp != null) pvp.chiudi();
        if (umore != null) umore.chiudi();
        if (fazioni != null) fazioni.chiudiBarre();
        if (sfide != null) sfide.chiudiTutte();
        if (epurazioni != null) epurazioni.spegnimento();
        if (missioni != null) missioni.chiudiTutte();
        if (tabella != null) tabella.chiudi();
        if (sacrifici != null) sacrifici.chiudiTutti();
        if (altari != null) altari.spegnimento();
        if (protezione != null) protezione.spegnimento();
        if (pronti != null) pronti.spegnimento();
        // Everything is marked before the archives close, so the final state gets into the last
        // write.
        segnaTutti();
        // Prima si avviano tutte le chiusure, poi si aspettano.
        for (var a : archivi()) a.avviaChiusura();
        for (var a : archivi()) a.aspettaChiusura();
        // wg is static, so it is cleared here instead of carrying this run's value over.
        wg = false;
    }

}
