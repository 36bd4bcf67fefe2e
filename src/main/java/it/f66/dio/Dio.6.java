package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

@SuppressWarnings("deprecation")
public final class Dio extends JavaPlugin implements Listener {

    boolean staccoAcceso;
    int staccoVuote;

    Staff staff;

    final Voce voce = new Voce();

    Missioni missioni;

    boolean combattimentoAcceso;
    long combattimentoAttesaMillis;

    Caccia caccia;

    /**
     * Converte i vecchi file unici (dei.yml, fazioni.yml, serrature.yml,
     * metrica.yml) nelle cartelle con un file per voce; i vecchi finiscono in
     * un backup datato.
     */
    static void converti(File root, java.util.logging.Logger log) {
        Map<File, String> dest = new LinkedHashMap<>(); // file nuovo -> testo nuovo
        List<File> sorgenti = new java.util.ArrayList<>(), cartelle = new java.util.ArrayList<>();
        int dei = 0, seguaci = 0, fazioni = 0, campioni = 0, colpevoli = 0;

        // dei.yml -> dei/<nome>.yml
        File vecchio = new File(root, "dei.yml"), cDei = new File(root, "dei");
        // A section converts only while its new folder has no data files and the old single file
        // exists. Once one file lands in the folder, that section is never converted again, even
        // if moving the old file to the backup failed.
        if (fileDati(cDei).isEmpty() && vecchio.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(vecchio);
            // A broken source stops the whole conversion at this point. Nothing has been written
            // yet, since dest is only held in memory.
            if (rotto(vecchio, y, log)) return;
            for (var e : Modello.carica(y).entrySet()) {
                // ordine is numbered 1, 2, 3 and so on, in the order Modello.carica returns the
                // cults.
                e.getValue().ordine = ++dei;
                dest.put(fileArchivio(cDei, e.getKey()), Modello.testoDio(e.getValue()));
                seguaci += e.getValue().membri.size();
            }
            File dioYml = new File(root, "dio.yml"); // il resto di dei.yml, senza la sezione dei
            if (!dioYml.isFile()) {
                // This mutates y after Modello.carica has already read it, so the new dio.yml is
                // everything in dei.yml except the "dei" section. An existing dio.yml is never
                // overwritten.
                y.set("dei", null);
                dest.put(dioYml, y.saveToString());
            }
            sorgenti.add(vecchio);
            cartelle.add(cDei);
        }

        // fazioni.yml (attese comprese) -> fazioni/<nome>.yml
        File vFaz = new File(root, "fazioni.yml"), cFaz = new File(root, "fazioni");
        if (fileDati(cFaz).isEmpty() && vFaz.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(vFaz);
            if (rotto(vFaz, y, log)) return;
            for (var e : Modello.caricaFazioni(y).entrySet()) {
                e.getValue().ordine = ++fazioni;
                dest.put(fileArchivio(cFaz, e.getKey()), Modello.testoFazione(e.getValue()));
            }
            var attese = Modello.caricaAtteseGuerra(y);
            if (!attese.isEmpty()) dest.put(fileArchivio(cFaz, "#attese"), Modello.testoAttese(attese));
            sorgenti.add(vFaz);
            cartelle.add(cFaz);
        }

        // serrature.yml -> serrature/<regione>.yml, più i modelli
        File vSer = new File(root, "serrature.yml"), cSer = new File(root, "serrature");
        if (fileDati(cSer).isEmpty() && vSer.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(vSer);
            if (rotto(vSer, y, log)) return;
            var perRegione = new LinkedHashMap<String, List<Modello.Serratura>>();
            for (Modello.Serratura s : Modello.caricaSerrature(y)) {
                // Locks are grouped by region in first-seen order, and each region gets one file.
                // The count feeds the "locks" value in the log.
                perRegione.computeIfAbsent(Serrature.regione(s), k -> new java.util.ArrayList<>()).add(s);
                colpevoli++;
            }
            for (var e : perRegione.entrySet()) dest.put(fileArchivio(cSer, e.getKey()), Modello.testoSerrature(e.getValue()));
            var modelli = Modello.caricaModelli(y);
            if (!modelli.isEmpty()) dest.put(fileArchivio(cSer, "#modelli"), Modello.testoModelli(modelli));
            sorgenti.add(vSer);
            cartelle.add(cSer);
        }

        // metrica.yml -> metrica/<uuid>.yml (giocatori convertiti)
        File vMet = new File(root, "metrica.yml"), cMet = new File(root, "metrica");
        if (fileDati(cMet).isEmpty() && vMet.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(vMet);
            if (rotto(vMet, y, log)) return;
            ConfigurationSection sc = y.getConfigurationSection("metrica");
            // The keys are copied into a list before the loop. A missing "metrica" section gives
            // an empty loop.
            for (String id : sc == null ? List.<String>of() : new java.util.ArrayList<>(sc.getKeys(false))) {
                ConfigurationSection p = sc.getConfigurationSection(id);
                // Empty entries and keys that are not UUIDs get no file. They survive only inside
                // metrica.yml in the backup.
                if (p == null || p.getKeys(false).isEmpty() || !uuidValido(id)) continue;
                YamlConfiguration giocatore = new YamlConfiguration(); // solo metrica.<id>
                for (String lato : p.getKeys(false)) { // copia letterale di oggetti e quando
                    giocatore.set("metrica." + id + "." + lato + ".oggetti", p.getStringList(lato + ".oggetti"));
                    // A missing "quando" value is written as 0.
                    giocatore.set("metrica." + id + "." + lato + ".quando", p.getLong(lato + ".quando"));
                }
                dest.put(fileArchivio(cMet, id), giocatore.saveToString());
                campioni++;
            }
            sorgenti.add(vMet);
            cartelle.add(cMet);
        }

        if (sorgenti.isEmpty()) return; // niente da convertire

        // prima il nuovo (al suo posto): se qualcosa va storto, i vecchi restano
        // al loro posto e il giro dopo si riprova (le cartelle nuove sono vuote)
        try {
            // Every target is written through Archivio.prepara and then renamed into place, in the
            // order the sections were read, before any old file is touched. If one step fails, the
            // old files still sit in the root and the next run starts the whole conversion again.
            for (var e : dest.entrySet()) Archivio.rinomina(Archivio.prepara(e.getKey(), e.getValue()), e.getKey());
        } catch (IOException e) {
            log.log(java.util.logging.Level.SEVERE, Lang.t(null, "main.log-convert-failed"), e);
            // This deletes every target of this run, whether or not it was already renamed. That
            // is safe because the folders held no data files and dio.yml is a target only when it
            // did not exist.
            for (File f : dest.keySet()) { // via gli scritti a metà: si riprende tutto al giro dopo
                f.delete();
                new File(f.getPath() + ".nuovo").delete();
            }
            // File.delete removes a directory only when it is empty, so a folder that still holds
            // anything stays.
            for (File c : cartelle) c.delete(); // le cartelle appena create, vuote
            return;
        }

        File dioYml = new File(root, "dio.yml"); // dio.yml prende la data di dei.yml
        // dio.yml keeps the modification time of dei.yml, so battito's fallback to the file time
        // gives the same value it gave before.
        if (vecchio.isFile() && dioYml.isFile()) dioYml.setLastModified(vecchio.lastModified());
        // i vecchi si spostano in un backup datato
        File backup = new File(root, "backup-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmm").format(new java.util.Date()));
        backup.mkdirs();
        for (File f : sorgenti) if (!f.renameTo(new File(backup, f.getName())))
            log.warning(Lang.t(null, "main.log-backup-move", "file", f.getName(), "folder", backup.getName()));
        log.info(Lang.t(null, "main.log-converted", "cults", dei, "members", seguaci, "factions", fazioni, "locks", colpevoli, "players", campioni, "folder", backup.getName()));
    }

    /** Il battito scritto, o in mancanza il tempo del file. */
    static long battito(File file, YamlConfiguration y) {
        // When there is no "battito" key, the file's modification time is used, or 0 when the file
        // does not exist.
        return y.getLong("battito", file.exists() ? file.lastModified() : 0L); // 0 se il file non c'è
    }

    /**
     * Un file non vuoto che non dà nessuna voce: si ferma la conversione prima
     * di spostare i vecchi.
     */
    private static boolean rotto(File file, YamlConfiguration y, java.util.logging.Logger log) {
        // YamlConfiguration.loadConfiguration gives an empty configuration when it cannot parse a
        // file. A non-empty file with no top-level keys is treated as unreadable, while an empty
        // file is simply converted to nothing.
        if (file.length() <= 0 || !y.getKeys(false).isEmpty()) return false;
        log.severe(Lang.t(null, "main.log-convert-broken", "file", file.getName(), "bytes", file.length()));
        return true;
    }

    private static boolean uuidValido(String s) {
        try { java.util.UUID.fromString(s); return true; }
        catch (IllegalArgumentException e) { return false; }
    }

    private static File fileArchivio(File dir, String nome) {
        return new File(dir, Archivio.nomeFile(nome) + ".yml");
    }

    static String colore(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    // I messaggi di /dio tacciono per chi è in pausa; erroreComunque parla
    // anche a loro.
    void msg(CommandSender sender, String msg) {
        if (zitto(sender)) return;
        sender.sendMessage(colore(Lang.t(sender, "common.prefix") + msg));
    }

    void msgT(CommandSender sender, String key, Object... kv) { msg(sender, Lang.t(sender, key, kv)); }

    void errore(CommandSender sender, String msg) {
        if (zitto(sender)) return;
        erroreComunque(sender, msg);
    }

    void erroreComunque(CommandSender sender, String msg) {
        sender.sendMessage(colore(Lang.t(sender, "common.prefix-error") + msg));
    }

    void erroreT(CommandSender sender, String key, Object... kv) { errore(sender, Lang.t(sender, key, kv)); }

    // Chi è in pausa e per quali motivi: basta un motivo per non sentir
    // parlare Dio. Tutto in memoria.
    private final Map<UUID, Set<String>> inPausa = new java.util.HashMap<>();

    /** Pausa col motivo predefinito "mms". */
    public void pausa(UUID uuid, boolean in) { pausa(uuid, "mms", in); }

    public void pausa(UUID uuid, String motivo, boolean in) {
        if (uuid == null) return;
        // The set is copied and then swapped in, never changed in place. An empty set removes the
        // entry, so containsKey alone answers inPausa.
        Set<String> motivi = unisciPause(inPausa.get(uuid), motivo, in);
        if (motivi.isEmpty()) inPausa.remove(uuid);
        else inPausa.put(uuid, motivi);
        // entrare nel limbo chiude le attività senza penali
        if (in && "limbo".equals(motivo)) chiudiSenzaPenali(uuid);
    }

    /** L'insieme col motivo aggiunto o tolto: in pausa finché resta anche un solo motivo. */
    static Set<String> unisciPause(Set<String> attuali, String motivo, boolean in) {
        Set<String> motivi = attuali == null ? new HashSet<>() : new HashSet<>(attuali);
        // A null or empty reason maps to "mms", so it matches the single-argument pausa.
        String m = motivo == null || motivo.isEmpty() ? "mms" : motivo;
        if (in) motivi.add(m);
        else motivi.remove(m);
        return motivi;
    }

    public boolean inPausa(UUID uuid) {
        return uuid != null && !inPausa.isEmpty() && inPausa.containsKey(uuid);
    }

    private boolean zitto(CommandSender sender) {
        // Only players can be silenced. The console always hears the messages.
        return sender instanceof Player p && inPausa(p.getUniqueId());
    }

    /**
     * MONITOR runs after every other handler. It only clears in-memory state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscitaPausa(PlayerQuitEvent e) {
        // chi esce perde pause, ultima parola e turno di staff
        inPausa.remove(e.getPlayer().getUniqueId());
        ultimaParola.remove(e.getPlayer().getUniqueId());
        staffAlLavoro.remove(e.getPlayer().getUniqueId());
    }

    private final Map<UUID, String> staffAlLavoro = new HashMap<>();
    static final List<Config.Valore> VALORI_CAMBIATI;

    /** Staff al lavoro per il proprio culto: vale finché resta nel culto. */
    public boolean esentato(UUID uuid) {
        if (staffAlLavoro == null || staffAlLavoro.isEmpty() || uuid == null) return false;
        String divinita = staffAlLavoro.get(uuid);
        if (divinita == null) return false;
        Modello.Divinita d = cultoDi(uuid);
        // The turn is stored under the lowercased name at the time it was switched on. A case-only
        // change of the cult name keeps it valid.
        if (d != null && d.nome.toLowerCase(Locale.ROOT).equals(divinita)) return true;
        // This check has a side effect: a player who left the cult loses the turn here.
        staffAlLavoro.remove(uuid); // non è più del culto: il turno finisce
        return false;
    }

    private void notimerstaff(CommandSender sender, Modello.Divinita d, String[] args) {
        // accende o spegne il turno di staff di un giocatore del culto
        // (quarto argomento, o chi scrive)
        Player p = args.length >= 4 ? Bukkit.getPlayerExact(args[3])
            : (sender instanceof Player pl ? pl : null);
        if (p == null) { erroreT(sender, args.length >= 4 ? "main.not-online" : "main.staff-who", "player", args.length >= 4 ? args[3] : ""); return; }
        UUID u = p.getUniqueId();
        // This compares by identity, so the player must belong to this very Divinita object.
        if (cultoDi(u) != d) { erroreT(sender, "main.staff-not-member", "player", p.getName(), "god", d.nome); return; }
        // This is a toggle. An existing turn is switched off and nothing is closed.
        if (staffAlLavoro.remove(u) != null) {
            msgT(sender, "main.staff-off", "player", p.getName(), "god", d.nome);
            if (p != sender) msgT(p, "main.staff-off-you", "god", d.nome);
            return;
        }
        staffAlLavoro.put(u, d.nome.toLowerCase(Locale.ROOT));
        // Switching on also calls staff.chiudiPer for this player.
        chiudiSenzaPenali(u); // entrando, le attività si chiudono senza penali
        msgT(sender, "main.staff-on", "player", p.getName(), "god", d.nome);
        if (p != sender) msgT(p, "main.staff-on-you", "god", d.nome);
    }

    private Method mmsInMiniera; private Plugin mmsDiMiniera; // il metodo di MMS, cercato via riflessione
    private Method assedioCombattimento; private Plugin assedioDiCombattimento; // il metodo di Assedio, cercato via riflessione
    /**
     * Se il giocatore è in miniera per MMS; null se MMS non c'è o non risponde.
     * Il metodo si cerca una volta per istanza del plugin.
     */
    Boolean inMiniera(Player p) {
        Plugin mms = getServer().getPluginManager().getPlugin("MMS");
        if (mms == null || !mms.isEnabled()) return null;
        try {
            // The Method is cached per plugin instance. A reload of MMS gives a new instance,
            // which triggers a fresh lookup.
            if (mms != mmsDiMiniera) {
                mmsInMiniera = mms.getClass().getMethod("inMiniera", Player.class);
                mmsDiMiniera = mms;
            }
            // A null return stays null. A non-Boolean return throws ClassCastException, which is
            // caught below.
            return (Boolean) mmsInMiniera.invoke(mms, p);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null; // MMS senza inMiniera
        }
    }

    /** In combattimento per Assedio, più l'attesa configurata. */
    boolean inCombattimento(UUID uuid) {
        if (!combattimentoAcceso) return false;
        long fine = fineCombattimento(uuid);
        // The fighting window runs from now until Assedio's end time plus the configured wait. A
        // value of 0 or less from Assedio means no fight.
        return fine > 0 && System.currentTimeMillis() < fine + combattimentoAttesaMillis;
    }

    /** La fine del combattimento secondo Assedio; 0 se Assedio non c'è o non risponde. */
    long fineCombattimento(UUID uuid) {
        Plugin assedio = assedio();
        if (assedio == null) return 0;
        try {
            if (assedio != assedioDiCombattimento) {
                assedioCombattimento = assedio.getClass().getMethod("fineCombattimento", UUID.class);
                assedioDiCombattimento = assedio;
            }
            // A null or non-Long return fails during the cast or unboxing as a RuntimeException,
            // so it also yields 0.
            return (Long) assedioCombattimento.invoke(assedio, uuid);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0; // Assedio senza fineCombattimento
        }
    }

    private final Map<UUID, Long> ultimaParola = new HashMap<>();
    private boolean essentialsAvvisato, assedioAvvisato;

    // Uno stacco prima delle parole di Dio: righe vuote, il nome e un suono;
    // non si ripete se ha parlato da meno di 3 secondi.
    private void stacco(Modello.Divinita d, CommandSender sender) {
        if (!staccoAcceso || !(sender instanceof Player p)) return;
        long ora = System.currentTimeMillis();
        // The time is updated even when the separator is skipped. A player spoken to at least once
        // every 3 seconds sees the separator only the first time.
        Long ultima = ultimaParola.put(p.getUniqueId(), ora);
        if (ultima != null && ora - ultima < 3000) return; // parlato da poco: niente stacco
        // A staccoVuote value of 0 or less sends no blank lines.
        for (int i = 0; i < staccoVuote; i++) p.sendMessage("");
        p.sendMessage(colore("&8──────── &6" + d.nome + " &8────────") );
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5F, 1.2F);
    }

    /** Parole dirette col nome della divinità e lo stesso stacco. */
    void diceParole(Modello.Divinita d, Player p, String parole) {
        stacco(d, p);
        p.sendMessage(colore("&6[" + d.nome + "] &e" + parole));
    }

    /** Fa ricordare a Essentials il posto attuale per /back, via riflessione. */
    void ricordaPerBack(Player p) {
        Plugin e = getServer().getPluginManager().getPlugin("Essentials");
        if (e != null && e.isEnabled()) {
            try {
                Object user = e.getClass().getMethod("getUser", Player.class).invoke(e, p);
                if (user != null) user.getClass().getMethod("setLastLocation").invoke(user);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // The warning is logged once. Later failures are silent.
                if (essentialsAvvisato) return;
                essentialsAvvisato = true;
                getLogger().warning(Lang.di("Essentials senza getUser/setLastLocation (il /back di Essentials non ricorda i posti di Dio): " + ex,
                "Essentials without getUser/setLastLocation (Essentials' /back does not remember Dio's places): " + ex));
            }
        }
    }

    // Le parole della divinità: frasi per chiave (Voce.frase) coi loro segnaposto.
    static Map<String, String> v(String... kv) {
        Map<String, String> m = new HashMap<>();
        // An odd trailing key is dropped. For example, v("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
    /** I segnaposto con "dio" = il nome della divinità, se non c'è già. */
    private Map<String, String> conDio(Modello.Divinita d, Map<String, String> palette) {
        Map<String, String> m = new HashMap<>(palette);
        // A "dio" value supplied by the caller wins over the cult name.
        m.putIfAbsent("dio", d.nome);
        return m;
    }
    /** Frase per chiave col nome della divinità davanti. */
    private String parla(Modello.Divinita d, String chiave, Map<String, String> palette) {
        return colore("&6[" + d.nome + "] &e") + voce.frase(chiave, conDio(d, palette));
    }
    /** Dio parla, tranne a chi è in pausa. */
    void dice(Modello.Divinita d, CommandSender sender, String chiave, Map<String, String> palette) {
        if (zitto(sender)) return;
        stacco(d, sender);
        sender.sendMessage(parla(d, chiave, palette));
    }
    /** Come dice, anche a chi è in pausa. */
    void diceComunque(Modello.Divinita d, CommandSender sender, String chiave, Map<String, String> palette) {
        stacco(d, sender);
        sender.sendMessage(parla(d, chiave, palette));
    }

    /** L'attività in corso del giocatore: "caccia", "sfida", "missione" o vuota. */
    public String attivitaDi(UUID uuid) {
        if (uuid == null) return "";
        if (caccia != null && caccia.bersaglio(uuid)) return "caccia";
        Missioni.Attiva a = missioni.mia(uuid);
        if (a == null) return "";
        // ARENA and CAMPIONE missions count as "sfida". Every other mission type counts as
        // "missione".
        return a.tipo == Regole.Missione.ARENA || a.tipo == Regole.Missione.CAMPIONE ? "sfida" : "missione";
    }

    /** Chiude senza penali missione, caccia e staff del giocatore. */
    public void chiudiSenzaPenali(UUID uuid) {
        if (uuid == null) return;
        missioni.dispensa(uuid);
        if (caccia != null) caccia.annullaPer(uuid);
        if (staff != null) staff.chiudiPer(uuid);
    }

    /** Fa dire a Dio un messaggio al giocatore, anche in pausa; false se non ha un culto. */
    public boolean voce(Player p, String messaggio) {
        if (p == null || messaggio == null) return false;
        Modello.Divinita d = cultoDi(p.getUniqueId());
        if (d == null) return false;
        // messaggio is passed as the phrase key to voce.frase, with the player's name as
        // "giocatore".
        diceComunque(d, p, messaggio, v("giocatore", p.getName()));
        return true;
    }

    private Plugin assedio() { // Assedio, se c'è ed è acceso
        Plugin p = getServer().getPluginManager().getPlugin("Assedio");
        return p == null || !p.isEnabled() ? null : p;
    }

    boolean assedioInLimbo(Player p) { // nel Limbo per Assedio
        Plugin assedio = assedio();
        if (assedio == null) return false;
        // The method is looked up on every call. Boolean.TRUE.equals turns a null return into
        // false.
        try { return Boolean.TRUE.equals(assedio.getClass().getMethod("inLimbo", UUID.class).invoke(assedio, p.getUniqueId())); }
        catch (ReflectiveOperationException | RuntimeException e) { assedioVecchio(e); return false; }
    }

    boolean assedioImplorato(Player p) { // senza Assedio vale come implorato
        Plugin assedio = assedio();
        // Without Assedio the player counts as having implored. On failure the result is also
        // true.
        if (assedio == null) return true;
        try { return Boolean.TRUE.equals(assedio.getClass().getMethod("implorato", UUID.class).invoke(assedio, p.getUniqueId())); }
        catch (ReflectiveOperationException | RuntimeException e) { assedioVecchio(e); return true; }
    }

    boolean assedioImploraPronto(Player p) { // senza Assedio si va avanti
        Plugin assedio = assedio();
        if (assedio == null) return true;
        try { return Boolean.TRUE.equals(assedio.getClass().getMethod("imploraPronto", Player.class).invoke(assedio, p)); }
        catch (NoSuchMethodException e) { return true; } // Assedio senza imploraPronto: si va avanti
        catch (ReflectiveOperationException | RuntimeException e) { assedioVecchio(e); return true; }
    }

    boolean assedioPenitenza(Player p, String giudice, int voti) {
        Plugin assedio = assedio();
        // Without Assedio, or on failure, no penance is applied.
        if (assedio == null) return false;
        try { return Boolean.TRUE.equals(assedio.getClass().getMethod("penitenza", Player.class, String.class, int.class).invoke(assedio, p, giudice, voti)); }
        catch (ReflectiveOperationException | RuntimeException e) { assedioVecchio(e); return false; }
    }

    private void assedioVecchio(Exception e) {
        // The warning is logged once per plugin instance, whichever hook failed.
        if (assedioAvvisato) return;
        assedioAvvisato = true;
        getLogger().warning(Lang.di("Assedio senza i ganci del Limbo (/dio implora non funziona): " + e,
            "Assedio without the Limbo hooks (/dio implore does not work): " + e));
    }

    void diceAlCulto(Modello.Divinita d, String chiave, Map<String, String> palette) {
        // The line is built once, but each member still gets their own separator.
        String riga = parla(d, chiave, palette); // una volta sola per tutti
        for (Player p : Bukkit.getOnlinePlayers())
            if (d.membri.containsKey(p.getUniqueId()) && !inPausa(p.getUniqueId())) {
                stacco(d, p);
                p.sendMessage(riga);
            }
    }

    void alCulto(Modello.Divinita d, String cosa) {
        // Lang.t(null, ...) uses the same prefix language for every member, unlike msg, which uses
        // the sender's language.
        String riga = colore(Lang.t(null, "common.prefix") + cosa);
        for (Player p : Bukkit.getOnlinePlayers())
            if (d.membri.containsKey(p.getUniqueId()) && !inPausa(p.getUniqueId())) p.sendMessage(riga);
    }

}
