package it.f66.dio;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Dio extends JavaPlugin implements Listener {

    int esoneroGiorni;

    /** Le divinita', per nome. */
    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();

    final Appartenenze<Modello.Divinita> appartenenze = new Appartenenze<>(
            d -> d.membri.keySet());

    Protezione protezione;
    Missioni missioni;
    Sospesi sospesi;
    /** Le fazioni. */
    Fazioni fazioni;
    Attacchi attacchi;
    Pvp pvp;

    final Set<UUID> tabellaSempre = new HashSet<>();

    /** Gli oggetti tenuti in custodia, per giocatore. */
    final Map<UUID, List<ItemStack>> custodia = new HashMap<>();
    /** Da quando teniamo la custodia di ciascuno. */
    final Map<UUID, Long> custodiaDal = new HashMap<>();

    final Map<UUID, List<ItemStack>> pegniSospesi = new HashMap<>();

    // Quello che resta letto dal file generale, da sistemare piu' avanti.
    private final List<String> pvpDaChiudere = new ArrayList<>();
    private final List<String> casseDaTogliere = new ArrayList<>();
    private final List<String> crolliDaRimettere = new ArrayList<>();
    private final List<String> castighiLetti = new ArrayList<>();
    private final List<Modello.Altare> anelliDaTogliere = new ArrayList<>();

    /** Gli esoneri, con il giorno in cui sono cominciati. */
    final Map<UUID, Long> esoneri = new HashMap<>();

    /** Gli oggetti da rendere, per giocatore. */
    final Map<UUID, List<ItemStack>> resi = new HashMap<>();
    /** Da quando ciascuno ha dei resi in attesa. */
    final Map<UUID, Long> resiDal = new HashMap<>();

    // Gli archivi, ciascuno col suo file.
    /** I culti, cioe' le divinita' e i loro seguaci. */
    Archivio archivioDei;
    /** Le fazioni. */
    Archivio archivioFazioni;
    Archivio archivioSerrature;
    Archivio archivioMetrica;
    /** Il resto del plugin, scritto da salvaExtra. */
    Archivio archivioGenerale;

    private int secondiFraSalvataggi = 30;

    /** L'ora dell'ultimo giro. */
    private long ultimoGiro;

    private final Set<Modello.Divinita> cultiConGente = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Modello.Fazione> caseConGente = Collections.newSetFromMap(new IdentityHashMap<>());
    private int giriGenerale;

    /** Sposta in avanti i tempi salvati di quanto il server e' rimasto spento. */
    private void recuperaSpento(long tartaruga) {
        // ultimoGiro is set before any early return, so the next call to fermaSenzaNessuno
        // measures its gap from now and does not count the downtime a second time.
        this.ultimoGiro = System.currentTimeMillis();
        long silenzio = this.ultimoGiro - tartaruga;
        // A missing or non-positive saved time, or one that is not in the past, shifts nothing.
        // Silenzio is in milliseconds, because both ends come from currentTimeMillis.
        if (tartaruga <= 0 || silenzio <= 0) return;
        for (Modello.Divinita d : dei.values()) {
            spostaCulto(d, silenzio);
            d.inviti.replaceAll((chi, quando) -> Regole.sposta(quando, silenzio));
            for (Modello.Altare a : new Modello.Altare[] { d.altare, d.attesa }) {
                if (a == null) continue;
                a.scadenza = Regole.sposta(a.scadenza, silenzio);
                a.confine.ultimoComando = Regole.sposta(a.confine.ultimoComando, silenzio);
            }
            for (Modello.Membro m : d.membri.values()) {
                // A member with no recorded visto takes the server's last-seen time before being
                // shifted.
                if (m.visto <= 0) m.visto = Bukkit.getOfflinePlayer(m.id).getLastSeen();
                m.visto = Regole.sposta(m.visto, silenzio);
            }
        }
        for (Modello.Fazione f : fazioni.tutte.values()) {
            spostaFazione(f, silenzio);
            f.ultimoIngresso = Regole.sposta(f.ultimoIngresso, silenzio);
            if (f.focolare != null) {
                f.focolare.confine.ultimoComando = Regole.sposta(f.focolare.confine.ultimoComando, silenzio);
            }
        }
        fazioni.atteseGuerra.replaceAll((chi, quando) -> Regole.sposta(quando, silenzio));
        getLogger().info(Lang.t(null, "main.log-server-off", "time", Regole.durata(silenzio)));
        segnaTutti();
    }

    /** A ogni giro sposta i tempi dei culti e delle case senza nessuno presente. */
    void fermaSenzaNessuno(long ora) {
        // The first round after start has ultimoGiro at 0, so it shifts nothing. For example,
        // ultimoGiro 10000 and ora 11000 give 1000 ms to add to every culto and casa with nobody
        // present.
        long tartaruga = ultimoGiro == 0 ? 0 : ora - ultimoGiro;
        ultimoGiro = ora;
        // Identity sets keep presence independent of how Divinita and Fazione define equals and
        // hashCode. They are cleared and refilled every round.
        cultiConGente.clear();
        caseConGente.clear();
        if (tartaruga > 0) {
            // per ogni giocatore online: i culti e le case di cui e' membro
            for (Player p : Bukkit.getOnlinePlayers()) {
                UUID id = p.getUniqueId();
                // The index may list a culto the player no longer belongs to, so membership is
                // checked again on membri.
                for (Modello.Divinita d : appartenenze.di(id)) if (d.membri.containsKey(id)) cultiConGente.add(d);
                for (Modello.Fazione f : fazioni.appartenenze.di(id)) if (f.membri.containsKey(id)) caseConGente.add(f);
            }
            if (attacchi != null) {
                // A casa counts as present while attacchi reports people there, even if none of
                // its members are online.
                for (Modello.Fazione f : fazioni.tutte.values()) if (attacchi.conPresenti(f)) caseConGente.add(f);
            }
            for (Modello.Divinita d : dei.values()) {
                if (cultiConGente.contains(d)) continue;
                spostaCulto(d, tartaruga);
                segna(d);
            }
            for (Modello.Fazione f : fazioni.tutte.values()) {
                if (caseConGente.contains(f)) continue;
                spostaFazione(f, tartaruga);
                fazioni.segna(f);
            }
        }
        // Every culto and fazione is marked each round, not only the shifted ones.
        for (Modello.Divinita d : dei.values()) segna(d);
        if (fazioni != null) fazioni.segnaTutte();
        consegnaRimandati();
        // Ogni 60 giri scadono i resi e si segna il generale.
        if (++giriGenerale % 60 == 0) { scadiResi(); segnaGenerale(); }
    }

    /** Allunga di tartaruga i tempi di un culto e dei suoi membri. */
    private static void spostaCulto(Modello.Divinita d, long tartaruga) {
        d.ultimaMissione = Regole.sposta(d.ultimaMissione, tartaruga);
        d.ultimaReliquia = Regole.sposta(d.ultimaReliquia, tartaruga);
        for (Modello.Membro m : d.membri.values()) {
            m.ultimaPreghiera = Regole.sposta(m.ultimaPreghiera, tartaruga);
            m.entrato = Regole.sposta(m.entrato, tartaruga);
            m.decaduto = Regole.sposta(m.decaduto, tartaruga);
            m.prossimaChiamata = Regole.sposta(m.prossimaChiamata, tartaruga);
            m.noPapaFino = Regole.sposta(m.noPapaFino, tartaruga);
            m.ultimoAiuto = Regole.sposta(m.ultimoAiuto, tartaruga);
            m.ultimaGrazia = Regole.sposta(m.ultimaGrazia, tartaruga);
            m.ultimoScudo = Regole.sposta(m.ultimoScudo, tartaruga);
            m.ultimaReliquia = Regole.sposta(m.ultimaReliquia, tartaruga);
        }
    }

    /** Allunga di tartaruga i tempi di una fazione. */
    private static void spostaFazione(Modello.Fazione f, long tartaruga) {
        f.protezioneFino = Regole.sposta(f.protezioneFino, tartaruga);
        f.ultimaLegna = Regole.sposta(f.ultimaLegna, tartaruga);
    }

    /** Segna il culto da scrivere. */
    void segna(Modello.Divinita d) {
        if (d != null && archivioDei != null) archivioDei.segna(chiaveDio(d));
    }

    void dimentica(Modello.Divinita d) {
        if (archivioDei != null) archivioDei.rimuovi(chiaveDio(d));
    }

    /** Segna il file generale da scrivere. */
    void segnaGenerale() { if (archivioGenerale != null) archivioGenerale.segna("dio"); }

    /** Segna da scrivere culti, fazioni e generale. */
    private void segnaTutti() {
        for (Modello.Divinita d : dei.values()) segna(d);
        if (fazioni != null) fazioni.segnaTutte();
        segnaGenerale();
    }

    /** I nostri archivi, solo quelli creati. */
    private List<Archivio> archivi() {
        List<Archivio> tutti = new ArrayList<>();
        for (Archivio a : new Archivio[] { archivioDei, archivioFazioni, archivioSerrature,
                archivioMetrica, archivioGenerale }) {
            if (a != null) tutti.add(a);
        }
        return tutti;
    }

    /** Sfasa l'avvio degli archivi lungo l'intervallo fra i salvataggi, per non scriverli tutti insieme. */
    private void sfalsaArchivi() {
        List<Archivio> tutti = archivi();
        // Ticks between archive starts, at 20 ticks per second. With 30 seconds and 5 archives
        // this is 600 / 6 = 100, so archives 1 to 4 start at 100, 200, 300 and 400 ticks. The
        // first keeps its own start. The delay is never under 1 tick.
        long passo = Math.max(1, secondiFraSalvataggi * 20L / (tutti.size() + 1));
        for (int i = 1; i < tutti.size(); i++) {
            Archivio a = tutti.get(i);
            Bukkit.getScheduler().runTaskLater(this, () -> a.imposta(secondiFraSalvataggi), passo * i);
        }
    }

    /** Segna e salva subito il file generale. */
    void salvaGeneraleOra() {
        segnaGenerale();
        if (archivioGenerale != null) archivioGenerale.salvaOra();
    }

    /** Segna il file generale e ne chiede subito la scrittura. */
    void scriviGeneraleSubito() {
        segnaGenerale();
        if (archivioGenerale != null) archivioGenerale.passataSegnalata();
    }

    /** Dopo una consegna salva i dati del giocatore e il generale. */
    void consegnato(Player p) { p.saveData(); scriviGeneraleSubito(); }

    /** Scrive il generale e, al tick dopo, i dati del giocatore se e' ancora online. */
    void preso(Player p) {
        scriviGeneraleSubito();
        // Runs one tick later, so the player may have left by then. That is why isOnline is
        // checked again.
        Bukkit.getScheduler().runTask(this, () -> { if (p.isOnline()) p.saveData(); });
    }

    /** La sorgente dell'archivio dei culti: una copia della divinita' per chiave. */
    static Archivio.Sorgente sorgenteDei(Map<String, Modello.Divinita> dei) {
        return new Archivio.Sorgente() {
            @Override
            public Object istantanea(String chiave) {
                Modello.Divinita d = dei.get(chiave);
                // A key with no culto any more yields null instead of a snapshot.
                return d == null ? null : Modello.copia(d);
            }
            @Override
            public String testo(Object istantanea) {
                return Modello.testoDio((Modello.Divinita) istantanea);
            }
        };
    }

    /** La sorgente del file generale: gli extra scritti in yaml. */
    private Archivio.Sorgente sorgenteGenerale() {
        return new Archivio.Sorgente() {
            @Override
            public Object istantanea(String chiave) {
                YamlConfiguration y = new YamlConfiguration();
                salvaExtra(y);
                // Battito changes on every save, so each write of the general file carries the
                // time it was made.
                y.set("battito", System.currentTimeMillis());
                return y.saveToString();
            }
            @Override
            public String testo(Object istantanea) { return (String) istantanea; }
        };
    }

    /** Tutti i culti dei file .yml della cartella, in ordine. */
    static Map<String, Modello.Divinita> caricaDei(File cartella) {
        Map<String, Modello.Divinita> dei = new LinkedHashMap<>();
        for (File f : fileDati(cartella)) {
            dei.putAll(Modello.carica(YamlConfiguration.loadConfiguration(f)));
        }
        return Modello.inOrdine(dei, d -> d.ordine);
    }

    /** La chiave del culto: il nome in minuscolo. */
    static String chiaveDio(Modello.Divinita d) {
        // Locale.ROOT keeps the key the same whatever the server's default locale is.
        return d.nome.toLowerCase(Locale.ROOT);
    }

    /** L'ordine che spetta al prossimo: uno dopo il piu' alto. */
    static int prossimoOrdine(Collection<Modello.Divinita> dei) {
        // Starts at 0, so an empty collection gives 1, and so do negative ordini. Ordini 2 and 5
        // give 6.
        int ultimo = 0;
        for (Modello.Divinita d : dei) ultimo = Math.max(ultimo, d.ordine);
        return ultimo + 1;
    }

    /** I file .yml della cartella, in ordine di nome. */
    static List<File> fileDati(File cartella) {
        File[] tutti = cartella.listFiles((dir, nome) -> nome.endsWith(".yml"));
        // A missing or unreadable folder gives an empty list, never null.
        if (tutti == null) return List.of(); // cartella mancante o illeggibile
        List<File> file = new ArrayList<>();
        for (File f : tutti) if (f.isFile()) file.add(f);
        // listFiles non garantisce un ordine
        file.sort(Comparator.comparing(java.io.File::getName));
        return file;
    }

    private void salvaExtra(YamlConfiguration y) {
        // Con i mondi caricati si potano gli esoneri piu' vecchi di esoneroGiorni (almeno 30).
        if (!esoneri.isEmpty() && !Bukkit.getWorlds().isEmpty()) {
            long adesso = oggi();
            // This prunes the live map, not just the snapshot. The limit is never under 30 days:
            // esoneroGiorni 10 keeps entries up to 30 days old, and 45 keeps them up to 45.
            esoneri.values().removeIf(quando -> adesso - quando > Math.max(esoneroGiorni, 30));
        }
        for (Map.Entry<UUID, Long> r : esoneri.entrySet()) y.set("esoneri." + r.getKey(), r.getValue());
        for (Map.Entry<UUID, List<ItemStack>> r : resi.entrySet()) {
            if (r.getValue().isEmpty()) continue;
            // Each list is copied, so the YAML does not share the live list.
            y.set("resi." + r.getKey(), new ArrayList<>(r.getValue()));
            Long dal = resiDal.get(r.getKey());
            // Resi-dal is written only next to a non-empty resi entry.
            if (dal != null) y.set("resi-dal." + r.getKey(), dal);
        }
        if (pvp != null && !pvp.aperti.isEmpty()) y.set("pvp-aperti", new ArrayList<>(pvp.aperti));
        if (missioni != null && !missioni.cassePosate.isEmpty()) y.set("casse-missioni", new ArrayList<>(missioni.cassePosate));
        if (missioni != null) {
            List<String> castighi = missioni.castighiDaSalvare();
            if (!castighi.isEmpty()) y.set("castighi", castighi);
        }
        if (sospesi != null) {
            List<String> crolli = sospesi.crolliDaSalvare();
            if (!crolli.isEmpty()) y.set("sospeso-crolli", crolli);
        }
        if (protezione != null) {
            // Solo gli anelli in rimozione che hanno ancora blocchi.
            int n = 0;
            for (Modello.Altare a : protezione.inRimozione) {
                // N grows only for written anelli, so the keys stay 0, 1, 2 with no gaps.
                if (!a.confine.blocchi.isEmpty()) Modello.salvaAltare(y, "anelli-da-togliere." + n++, a);
            }
        }
        for (Map.Entry<UUID, List<ItemStack>> c : custodia.entrySet()) {
            if (c.getValue().isEmpty()) continue;
            y.set("custodia." + c.getKey(), new ArrayList<>(c.getValue()));
            Long dal = custodiaDal.get(c.getKey());
            if (dal != null) y.set("custodia-dal." + c.getKey(), dal);
        }
        for (Map.Entry<UUID, List<ItemStack>> r : pegniSospesi.entrySet()) {
            if (!r.getValue().isEmpty()) y.set("pegni-sospesi." + r.getKey(), new ArrayList<>(r.getValue()));
        }
        if (!tabellaSempre.isEmpty()) {
            List<String> quali = new ArrayList<>();
            for (UUID u : tabellaSempre) quali.add(u.toString());
            y.set("tabella-sempre", quali);
        }
    }

    private void caricaExtra(YamlConfiguration y) {
        // These collections are emptied first, so a reload replaces them instead of merging.
        esoneri.clear();
        resi.clear();
        resiDal.clear();
        custodia.clear();
        custodiaDal.clear();
        tabellaSempre.clear();
        for (String s : y.getStringList("tabella-sempre")) {
            try {
                tabellaSempre.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // a mano scritto male: lasciamolo andare.
            }
        }
        pegniSospesi.clear();
        ConfigurationSection pegni = y.getConfigurationSection("pegni-sospesi");
        if (pegni != null) {
            for (String s : pegni.getKeys(false)) {
                try {
                    UUID u = UUID.fromString(s);
                    for (Object o : pegni.getList(s, List.of())) {
                        // Pegni-sospesi are not put back into pegniSospesi. They go through
                        // aggiungiResi, the same path the resi section below uses.
                        if (o instanceof ItemStack i) aggiungiResi(u, List.of(i));
                    }
                } catch (IllegalArgumentException ignored) {
                    // a mano scritto male: lasciamolo andare.
                }
            }
        }
        ConfigurationSection banca = y.getConfigurationSection("custodia");
        if (banca != null) {
            for (String s : banca.getKeys(false)) {
                try {
                    List<ItemStack> cose = new ArrayList<>();
                    for (Object o : banca.getList(s, List.of())) {
                        if (o instanceof ItemStack i) cose.add(i);
                    }
                    // Empty lists are skipped before the key is parsed. A bad key drops only its
                    // own entry.
                    if (cose.isEmpty()) continue;
                    UUID u = UUID.fromString(s);
                    custodia.put(u, cose);
                    long dal = y.getLong("custodia-dal." + s, 0);
                    // A missing or zero custodia-dal leaves the player without a custodiaDal
                    // entry.
                    if (dal > 0) custodiaDal.put(u, dal);
                } catch (IllegalArgumentException ignored) {
                    // a mano scritto male: lasciamolo andare.
                }
            }
        }
        // These lists are appended to, not cleared, and are kept for later handling.
        pvpDaChiudere.addAll(y.getStringList("pvp-aperti"));
        casseDaTogliere.addAll(y.getStringList("casse-missioni"));
        crolliDaRimettere.addAll(y.getStringList("sospeso-crolli"));
        castighiLetti.addAll(y.getStringList("castighi"));
        ConfigurationSection rimossi = y.getConfigurationSection("anelli-da-togliere");
        if (rimossi != null) {
            for (String k : rimossi.getKeys(false)) {
                Modello.Altare a = Modello.caricaAltare(rimossi.getConfigurationSection(k));
                if (a != null) anelliDaTogliere.add(a);
            }
        }
        ConfigurationSection cesto = y.getConfigurationSection("esoneri");
        if (cesto != null) {
            for (String s : cesto.getKeys(false)) {
                try {
                    esoneri.put(UUID.fromString(s), cesto.getLong(s));
                } catch (IllegalArgumentException ignored) {
                    // chiave a mano scritta male: lasciamola andare.
                }
            }
        }
        ConfigurationSection deposito = y.getConfigurationSection("resi");
        // This early return must stay last, or anything read after it would be skipped whenever
        // there is no resi section.
        if (deposito == null) return;
        for (String s : deposito.getKeys(false)) {
            UUID u;
            try { u = UUID.fromString(s); } catch (IllegalArgumentException ignored) { continue; }
            List<ItemStack> ricevuti = new ArrayList<>();
            for (Object o : deposito.getList(s, List.of())) {
                if (o instanceof ItemStack i) ricevuti.add(i);
            }
            aggiungiResi(u, ricevuti);
            long dal = y.getLong("resi-dal." + s, 0);
            // Resi-dal is kept only when it is positive and at least one valid ItemStack was read.
            if (dal > 0 && !ricevuti.isEmpty()) resiDal.put(u, dal);
        }
    }

}
