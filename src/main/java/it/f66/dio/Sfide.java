package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Le due <i>sfide</i>: missioni in cui si combatte contro altri
 * <b>giocatori</b> — l'<i>Arena</i> (tutti contro tutti nell'area
 * dell'altare) e il <i>Campione</i> (uno solo contro gli altri partecipanti).
 * <p>
 * Conosce il PvP <b>di queste missioni</b>, in due punti:
 * <ul>
 *   <li>{@link #pvp(Player, Player)} — se due partecipanti della stessa
 *       sfida possono colpirsi;</li>
 *   <li>{@link #motivoNegato(Player, Player)} — il messaggio che spiega
 *       perché un colpo tra partecipanti di una sfida non passa.</li>
 * </ul>
 * Il resto vive nel tick (una scansione al secondo): la regia dell'Arena
 * (recinzione, barra del capo) e la barra di inseguimento del Campione.
 */
public final class Sfide implements Listener {

    private final Dio plugin;
    private final Random random = new Random();
    private int secondi;

    Sfide(Dio plugin) {
        this.plugin = plugin;
    }

    /** {@code true} se l'attiva è una sfida PvP in corso: né finita né in
     *  preparazione. */
    private static boolean pvpSfida(Missioni.Attiva attiva) {
        // A mission in preparation does not allow PvP yet, even when its type is Arena or
        // Champion.
        return !attiva.finita && !attiva.inPreparazione()
            && (attiva.tipo == Regole.Missione.ARENA
                || attiva.tipo == Regole.Missione.CAMPIONE);
    }

    /** {@code true} se c'è <b>almeno una</b> sfida PvP in corso. */
    boolean attiva() {
        for (Missioni.Attiva attiva : plugin.missioni.inCorso()) {
            if (pvpSfida(attiva)) return true;
        }
        return false;
    }

    /** Vero se {@code primo} e {@code secondo} partecipano entrambi a una
     *  stessa sfida che consente loro di colpirsi. L'<b>Arena</b> vale solo
     *  se entrambi stanno nell'area del suo dio; il <b>Campione</b> vale
     *  ovunque, ma solo tra il campione e un contendente, mai tra due
     *  contendenti. */
    boolean pvp(Player primo, Player secondo) {
        for (Missioni.Attiva attiva : plugin.missioni.inCorso()) {
            if (!pvpSfida(attiva)
                || !attiva.partecipa(primo.getUniqueId())
                || !attiva.partecipa(secondo.getUniqueId())) continue;
            if (attiva.tipo == Regole.Missione.CAMPIONE) {
                // Compares two booleans with != so this is true only when exactly one of the two
                // is the champion. Two contenders give false, and so does the champion paired with
                // himself.
                if (primo.getUniqueId().equals(attiva.campione)
                    != secondo.getUniqueId().equals(attiva.campione)) return true;
                continue;
            }
            Modello.Divinita divinita = plugin.dio(attiva.dio);
            // An Arena whose god cannot be found never allows hits.
            if (divinita == null) continue;
            // Areas are compared by identity with the god object: both players must stand in this
            // god's area, not just in any area.
            if (plugin.protezione.areaDi(primo.getLocation()) == divinita
                && plugin.protezione.areaDi(secondo.getLocation()) == divinita) return true;
        }
        return false;
    }

    /**
     * Estrae a caso il campione tra i presenti. Ne registra il nome
     * ({@code cosa}, con {@code quanti}=1), fissa la scadenza a partire
     * dall'inizio della missione, gli dà luminescenza e resistenza per
     * tutta la durata e gli mostra il titolo. {@code false} se la lista
     * è vuota.
     */
    boolean preparaCampione(Modello.Divinita divinita, Missioni.Attiva attiva,
                            List<Player> presenti) {
        if (presenti.isEmpty()) return false;
        // Every player present has the same chance of being drawn.
        Player scelto = presenti.get(random.nextInt(presenti.size()));
        attiva.campione = scelto.getUniqueId();
        attiva.cosa = scelto.getName();
        attiva.quanti = 1;
        // The deadline counts from the start of the mission, not from the moment of the draw.
        attiva.scadenza = attiva.inizio + plugin.campioneMillis;
        // Converts milliseconds to server ticks at 50 ms per tick, so 300000 ms gives 6000 ticks.
        // The cap keeps the value within the int that PotionEffect takes when the duration is very
        // large.
        int ticks = (int) Math.min(Integer.MAX_VALUE, plugin.campioneMillis / 50);
        scelto.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, ticks, 0));
        scelto.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, ticks, 0));
        scelto.showTitle(Title.title(
            Component.text(Lang.t(scelto, "challenge.champion-title"),
                NamedTextColor.GOLD),
            Component.text(Lang.t(scelto, "challenge.champion-subtitle",
                    "time", Regole.durata(plugin.campioneMillis)),
                NamedTextColor.YELLOW)));
        return true;
    }

    /** Il campione ha resistito fino alla scadenza: se è ancora online e in
     *  gara lo si annuncia e lo si premia, poi la missione si chiude senza
     *  punizioni. */
    void campioneVince(Modello.Divinita divinita, Missioni.Attiva attiva) {
        Player campione = attiva.campione == null ? null
            : Bukkit.getPlayer(attiva.campione);
        if (campione != null
            && attiva.partecipa(campione.getUniqueId())) {
            // A champion who is offline or out of the race gets neither announcement nor reward,
            // but the mission still closes.
            plugin.aTutti(Lang.t(null, "challenge.champion-wins",
                "player", campione.getName(), "god", divinita.nome));
            plugin.diceAlCulto(divinita, "campione-vince",
                Dio.v("giocatore", campione.getName()));
            plugin.missioni.riesce(divinita, attiva, campione, 3);
        }
        plugin.missioni.chiudiSenzaPunizioni(divinita, attiva);
    }

    /**
     * Il campione è caduto o è fuggito: lo si annuncia, lo si mette fuori
     * gara e tutti i partecipanti online ancora in gara riescono; l'eventuale
     * <b>uccisore</b> vale doppio. Poi la missione si chiude senza punizioni.
     */
    private void campioneCaduto(Modello.Divinita divinita, Missioni.Attiva attiva,
                                Player uccisore, String campioneNome) {
        plugin.aTutti(uccisore != null
            ? Lang.t(null, "challenge.champion-fallen-by",
                "player", campioneNome, "killer", uccisore.getName())
            : Lang.t(null, "challenge.champion-fallen", "player", campioneNome));
        plugin.diceAlCulto(divinita, "campione-caduto",
            Dio.v("giocatore", campioneNome));
        // The champion is put out of the race before the others are rewarded.
        attiva.fuori.add(attiva.campione);
        // Loops over a copy of the keys, so the loop is not disturbed if rewarding changes
        // progresso.
        for (UUID partecipante : new ArrayList<>(attiva.progresso.keySet())) {
            Player alPosto = Bukkit.getPlayer(partecipante);
            if (alPosto == null || !attiva.partecipa(partecipante)) continue;
            // L'uccisore vale doppio.
            plugin.missioni.riesce(divinita, attiva, alPosto,
                alPosto.equals(uccisore) ? 2 : 1);
        }
        plugin.missioni.chiudiSenzaPunizioni(divinita, attiva);
    }

    /** Passa ogni missione in corso per {@link #finita}. */
    void chiudiTutte() {
        for (Missioni.Attiva attiva
                : new ArrayList<>(plugin.missioni.inCorso())) {
            finita(attiva);
        }
    }

    /**
     * Pulizia di una sfida conclusa: il <b>campione</b>, se online, perde
     * luminescenza e resistenza. Per gli altri tipi non fa nulla.
     */
    void finita(Missioni.Attiva attiva) {
        // Only the Champion leaves effects on a player. If the champion is offline, nothing can be
        // removed.
        if (attiva.tipo == Regole.Missione.CAMPIONE && attiva.campione != null) {
            Player campione = Bukkit.getPlayer(attiva.campione);
            if (campione == null) return;
            campione.removePotionEffect(PotionEffectType.GLOWING);
            campione.removePotionEffect(PotionEffectType.RESISTANCE);
            return;
        }
    }

    /**
     * Runs once a second. The counter secondi drives the updates that happen every two seconds.
     */
    void tick() {
        secondi++;
        // Loops over a copy so missions closed during this pass do not break iteration.
        for (Missioni.Attiva attiva : new ArrayList<>(plugin.missioni.inCorso())) {
            if (!pvpSfida(attiva)) continue;
            Modello.Divinita divinita = plugin.dio(attiva.dio);
            if (divinita == null) continue;
            if (attiva.tipo == Regole.Missione.ARENA) {
                arena(divinita, attiva);
                continue;
            }
            // Campione: ogni due secondi gli inseguitori vedono quanto dista
            // il campione, o che si trova in un altro mondo.
            Player campione = attiva.campione == null ? null
                : Bukkit.getPlayer(attiva.campione);
            // An offline champion gets no bar. Odd seconds are skipped, so the bar is refreshed
            // every two seconds.
            if (campione == null || secondi % 2 != 0) continue;
            for (UUID uuid : attiva.progresso.keySet()) {
                Player inseguitore = Bukkit.getPlayer(uuid);
                if (inseguitore == null || inseguitore.equals(campione)
                    || !attiva.partecipa(uuid)) continue;
                String dove = inseguitore.getWorld().equals(campione.getWorld())
                    ? Regole.distanza(inseguitore.getLocation()
                        .distance(campione.getLocation()))
                    : Lang.t(inseguitore, "challenge.other-world");
                inseguitore.sendActionBar(Component.text(
                    Lang.t(inseguitore, "challenge.champion-bar",
                        "player", campione.getName(), "where", dove), NamedTextColor.GOLD));
            }
        }
    }

    /** Nomi dei giocatori scollegati, letti una volta dal profilo offline;
     *  si dimenticano al rientro. */
    private final java.util.Map<UUID, String> nomiScollegati = new HashMap<>();

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRientroNome(PlayerJoinEvent event) {
        // Forgetting the cached name on rejoin makes the live name win and keeps the map from
        // holding returning players.
        nomiScollegati.remove(event.getPlayer().getUniqueId());
    }

    /** La regia dell'Arena: recinzione, registro di chi è entrato nell'area
     *  e, ogni due secondi, la barra con il punteggio e il capo, oppure la
     *  distanza dall'altare per chi è fuori. */
    private void arena(Modello.Divinita divinita, Missioni.Attiva attiva) {
        if (attiva.raccolti) recinto(divinita, attiva);
        // Il capo: il punteggio più alto; a parità resta il primo trovato.
        UUID capo = null;
        int punti = 0;
        for (java.util.Map.Entry<UUID, Integer> e : attiva.progresso.entrySet()) {
            // The comparison is strict and starts from 0, so a player with zero points is never
            // the leader. With everyone at zero, capo stays null and the leader text is empty.
            if (e.getValue() > punti) {
                punti = e.getValue();
                capo = e.getKey();
            }
        }
        Player capoOnline = capo == null ? null : Bukkit.getPlayer(capo);
        // Offline leaders take their name from the offline profile, which is cached here. If the
        // profile has no name, computeIfAbsent stores nothing, so the lookup is tried again next
        // second and the leader text shows a null name.
        String nomeCapo = capo == null ? null : capoOnline != null
            ? capoOnline.getName()
            : nomiScollegati.computeIfAbsent(capo,
                c -> Bukkit.getOfflinePlayer(c).getName());
        final int puntiCapo = punti;
        for (UUID uuid : attiva.progresso.keySet()) {
            Player giocatore = Bukkit.getPlayer(uuid);
            if (giocatore == null || !attiva.partecipa(uuid)) continue;
            boolean dentro = plugin.protezione.areaDi(giocatore.getLocation()) == divinita;
            // Entry into the area is recorded every second, before the skip below, so the
            // once-every-two-seconds bar does not halve how often presence is checked.
            if (dentro) attiva.partecipato.add(uuid);
            if (secondi % 2 != 0) continue; // la barra, ogni due
            if (dentro) {
                String leader = capo == null ? ""
                    : Lang.t(giocatore, "challenge.arena-leader",
                        "player", nomeCapo, "n", puntiCapo);
                giocatore.sendActionBar(Component.text(
                    Lang.t(giocatore, "challenge.arena-bar",
                        "n", attiva.progresso.get(uuid), "total", attiva.quanti,
                        "leader", leader), NamedTextColor.RED));
            } else {
                // Only X and Z count, so this is the horizontal distance from the altar centre.
                // Worlds are matched by name, and a missing altar is also shown as "other world".
                String dove = (divinita.altare == null
                        || !giocatore.getWorld().getName().equals(divinita.altare.mondo))
                    ? Lang.t(giocatore, "challenge.other-world")
                    : Regole.distanza(Math.hypot(
                        giocatore.getLocation().getX() - divinita.altare.cx,
                        giocatore.getLocation().getZ() - divinita.altare.cz));
                giocatore.sendActionBar(Component.text(Lang.t(giocatore, "challenge.arena-go",
                    "god", divinita.nome, "where", dove), NamedTextColor.GOLD));
            }
        }
    }

    /** La recinzione: chi è in gara ma fuori dall'area del dio viene
     *  riportato in un posto sicuro davanti all'altare, una volta che la
     *  zona è pronta. Le condizioni si ricontrollano al momento dello
     *  spostamento. */
    private void recinto(Modello.Divinita divinita, Missioni.Attiva attiva) {
        World mondo = divinita.altare == null ? null
            : Bukkit.getWorld(divinita.altare.mondo);
        if (mondo == null) return;
        // The safe spot is two blocks along +X from the altar centre. The respawn point in
        // onRinascita uses the same offset, so fenced and respawned players land in the same
        // place.
        int sx = divinita.altare.cx + 2;
        int sy = divinita.altare.cy;
        int sz = divinita.altare.cz;
        for (UUID uuid : attiva.progresso.keySet()) {
            Player giocatore = Bukkit.getPlayer(uuid);
            if (giocatore == null || fermo(attiva, giocatore, uuid)) continue;
            if (plugin.protezione.areaDi(giocatore.getLocation()) == divinita) continue;
            // The queued task is keyed per player, one key for each UUID in the challenge.
            plugin.budget.accoda("recinto:" + uuid, () ->
                plugin.pronti.quando(mondo,
                    Pronti.riquadro(sx, sz, 0), false, () -> {
                    // The move runs later, once the area is ready, so everything is checked again.
                    // The player may have left, died, dropped out, or walked back in by then.
                    if (attiva.finita || !giocatore.isOnline()
                        || fermo(attiva, giocatore, uuid)
                        || plugin.protezione.areaDi(giocatore.getLocation()) == divinita) return;
                    Location posto = Dio.postoSicuro(mondo, sx, sy, sz);
                    if (posto == null
                        || !plugin.missioni.allAltare(attiva, giocatore, posto)) return;
                    giocatore.sendActionBar(Component.text(
                        Lang.t(giocatore, "challenge.arena-wall"), NamedTextColor.RED));
                }));
        }
    }

    /** Escluso dalla recinzione: chi è morto, chi non è più in gara, chi è
     *  a terra e chi è in pausa. */
    private boolean fermo(Missioni.Attiva attiva, Player giocatore, UUID uuid) {
        // A player for whom this returns true is neither queued nor moved.
        return giocatore.isDead() || !attiva.partecipa(uuid)
            || Favori.aTerra(giocatore) || plugin.inPausa(uuid);
    }

    /** Il messaggio che spiega <i>perché</i> il colpo di {@code attaccante}
     *  su {@code bersaglio} non passa, se sono entrambi in una stessa sfida;
     *  altrimenti {@code null}. */
    String motivoNegato(Player attaccante, Player bersaglio) {
        for (Missioni.Attiva attiva : plugin.missioni.inCorso()) {
            if (pvpSfida(attiva)
                && attiva.partecipa(attaccante.getUniqueId())
                && attiva.partecipa(bersaglio.getUniqueId())) {
                Modello.Divinita divinita = plugin.dio(attiva.dio);
                // An Arena whose god is missing gives no message, and the search moves on to the
                // other missions.
                if (attiva.tipo == Regole.Missione.ARENA && divinita != null) {
                    return Lang.t(attaccante,
                        "challenge.arena-denied", "god", divinita.nome);
                }
                if (attiva.tipo == Regole.Missione.CAMPIONE) {
                    return Lang.t(attaccante,
                        "challenge.champion-denied", "player", attiva.cosa);
                }
            }
        }
        // null means no shared challenge explains the refusal.
        return null;
    }

    /** Chi è morto nell'area dell'Arena: alla rinascita riappare davanti
     *  all'altare. */
    private final java.util.Set<UUID> mortiInArena = new java.util.HashSet<>();

    /** Tiene inventario ed esperienza a chi muore in una sfida. Nell'Arena
     *  solo se muore nell'area del dio, senza uccisore o per mano di un altro
     *  partecipante; nel Campione solo se ucciso da un altro partecipante. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onMorteTiene(PlayerDeathEvent event) {
        Player morto = event.getEntity();
        Missioni.Attiva attiva = plugin.missioni.mia(morto.getUniqueId());
        if (attiva == null || !pvpSfida(attiva)) return;
        Modello.Divinita divinita = plugin.dio(attiva.dio);
        Player killer = morto.getKiller();
        boolean nellArena = attiva.tipo == Regole.Missione.ARENA
            && divinita != null
            && plugin.protezione.areaDi(morto.getLocation()) == divinita;
        // Recorded before the keep-inventory rule is applied, so anyone who dies in the area
        // respawns at the altar even if they lose their items.
        if (nellArena) mortiInArena.add(morto.getUniqueId());
        // Arena: only deaths inside the god's area count, either with no killer (falls, mobs,
        // environment) or by another participant. Champion: only a kill by another participant
        // counts, and suicide is excluded.
        boolean morteValida = attiva.tipo == Regole.Missione.ARENA
            ? nellArena && (killer == null || (!killer.equals(morto)
                && attiva.partecipa(killer.getUniqueId())))
            : killer != null && !killer.equals(morto)
                && attiva.partecipa(killer.getUniqueId());
        if (!morteValida) return;
        // Keeping the inventory only works if the drops are also cleared; otherwise the items
        // would both stay and fall. The same applies to levels and dropped experience.
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setKeepLevel(true);
        event.setDroppedExp(0);
    }

    /** Esito delle morti in sfida: nel Campione la morte del campione chiude
     *  la sfida; nell'Arena un'uccisione tra partecipanti nell'area del dio
     *  viene annunciata ai partecipanti e fa avanzare l'uccisore. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorte(PlayerDeathEvent event) {
        Player morto = event.getEntity();
        Missioni.Attiva attiva = plugin.missioni.mia(morto.getUniqueId());
        if (attiva == null || !pvpSfida(attiva)) return;
        Modello.Divinita divinita = plugin.dio(attiva.dio);
        if (divinita == null) return;
        Player killer = morto.getKiller();
        if (attiva.tipo == Regole.Missione.CAMPIONE) {
            // Conta solo la morte del campione.
            if (morto.getUniqueId().equals(attiva.campione)) {
                campioneCaduto(divinita, attiva,
                    killer != null && attiva.partecipa(killer.getUniqueId())
                        ? killer : null, morto.getName());
            }
            return;
        }
        if (killer == null || killer.equals(morto)
            || !attiva.partecipa(killer.getUniqueId())) return;
        if (plugin.protezione.areaDi(morto.getLocation()) != divinita) return;
        // n is the killer's count including this kill, shown in the message before avanza records
        // it.
        int n = attiva.progresso.getOrDefault(killer.getUniqueId(), 0) + 1;
        for (UUID uuid : attiva.progresso.keySet()) {
            Player giocatore = Bukkit.getPlayer(uuid);
            if (giocatore != null) plugin.msgT(giocatore,
                "challenge.arena-kill", "killer", killer.getName(),
                "player", morto.getName(), "n", n, "total", attiva.quanti);
        }
        plugin.missioni.avanza(divinita, killer, 1);
    }

    /** Chi è morto nell'area dell'Arena rinasce davanti all'altare, se la
     *  sfida è ancora aperta. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRinascita(PlayerRespawnEvent event) {
        // Removing the entry first means it never lingers, even when the challenge has ended or
        // changed by respawn time.
        if (!mortiInArena.remove(event.getPlayer().getUniqueId())) return;
        Missioni.Attiva attiva = plugin.missioni.mia(event.getPlayer().getUniqueId());
        if (attiva == null || attiva.finita
            || attiva.tipo != Regole.Missione.ARENA) return;
        Modello.Divinita divinita = plugin.dio(attiva.dio);
        if (divinita == null || divinita.altare == null) return;
        World mondo = Bukkit.getWorld(divinita.altare.mondo);
        Location riemergi = mondo == null ? null
            : Dio.postoSicuro(mondo, divinita.altare.cx + 2,
                divinita.altare.cy, divinita.altare.cz);
        if (riemergi != null) event.setRespawnLocation(riemergi);
    }

    /**
     * Il campione che esce dal server fugge: perde la luminescenza, la fuga
     * viene annunciata e la sfida si chiude via {@code campioneCaduto} senza
     * uccisore.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscita(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        for (Missioni.Attiva attiva : new ArrayList<>(plugin.missioni.inCorso())) {
            if (attiva.finita || attiva.tipo != Regole.Missione.CAMPIONE
                || !uuid.equals(attiva.campione)
                || !attiva.partecipa(uuid)) continue;
            Modello.Divinita divinita = plugin.dio(attiva.dio);
            if (divinita == null) continue;
            event.getPlayer().removePotionEffect(PotionEffectType.GLOWING);
            plugin.aTutti(Lang.t(null, "challenge.champion-fled",
                "player", event.getPlayer().getName()));
            event.getPlayer().getWorld().playSound(
                event.getPlayer().getLocation(), Sound.ENTITY_WITHER_DEATH, 0.5f, 1.5f);
            campioneCaduto(divinita, attiva, null, event.getPlayer().getName());
            // A player is champion of at most one running mission here, so the search stops at the
            // first match.
            return;
        }
    }
}
