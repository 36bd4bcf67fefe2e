/*
 * Keeps the ranks of each god's cult and the perks that come with the god's level. Level perks are
 * regeneration on prayer, extra experience, and resistance to non-player damage inside the god's
 * own area. A periodic tick counts online time, expires calls and votes, runs the promotion check
 * at intervals and the grade decay once an hour. A promotion is a two-step call: chiama stores a
 * deadline keyed by player, and preghieraChiamata grants the grade when that player prays at the
 * altar. Votes to depose the pope, move the altar or start a crusade live only in memory, one per
 * god, and chiudi applies each outcome.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Tutto ciò che ha a che fare con persone: papa, chiamate ai gradi, votazioni,
 * decadimento e poteri di livello.
 */
public final class Gerarchia implements Listener {

    /**
     * Turns texts written with '&' colour codes into components; used only to build the clickable
     * yes/no vote message.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final Dio plugin;
    /**
     * Source of the roll passed to Regole.esperienzaExtra; nothing else draws from it.
     */
    private final Random random = new Random();

    /**
     * A pending call: god name, target grade, deadline in epoch millis, whether it is an emergency
     * pope nomination, and the members already tried in that nomination chain. Calls are keyed by
     * player, so each player holds at most one; a new put replaces the old call.
     */
    private record Chiamata(String dio, Modello.Grado grado, long scadenza, boolean nomina, Set<UUID> esclusi) {}
    private final Map<UUID, Chiamata> chiamate = new HashMap<>(); // chiave: il giocatore

    /** Una votazione aperta. I voti non si salvano. */
    private static final class Voto {
        String dio;
        /**
         * True for a deposition; when false, a null contro means a migration and a non-null contro
         * means a crusade (see tipo).
         */
        boolean depone;
        long scadenza;
        /**
         * The opener is counted as a yes from the start, and a passed deposition keeps them out of
         * the nomination that follows.
         */
        UUID apertoDa;
        UUID papa;                          // chi si votava, se depone
        Modello.Altare altare;              // l'attesa votata, se migra
        String contro;                      // il dio da radere, se crociata (null: non lo è)
        /**
         * vota adds the UUID to one set and removes it from the other, so each voter sits in at
         * most one of them.
         */
        final Set<UUID> si = new HashSet<>();
        final Set<UUID> no = new HashSet<>();
    }
    /**
     * One open vote per god: apri and apriCrociata refuse while this key is present, and chiudi
     * removes it before anything else.
     */
    private final Map<String, Voto> voti = new HashMap<>(); // chiave: nome del dio in minuscolo

    // Dopo un esito quel tipo di voto resta bloccato per un po'. Chiave: "dio:tipo".
    private final Map<String, Long> votoRespinto = new HashMap<>();
    /** Ultima richiesta di ogni papa: una ogni ventiquattro ore. */
    private final Map<UUID, Long> ultimaRichiesta = new HashMap<>();
    // Ultima resistenza concessa, per persona.
    private final Map<UUID, Long> ultimaResistenza = new HashMap<>();

    /**
     * Starts at construction time, so the first promotion check waits a full interval, while
     * ultimoDecadimento starts at 0 and decay runs on the first tick.
     */
    private long ultimoControllo = System.currentTimeMillis();
    private long ultimoDecadimento;

    Gerarchia(Dio plugin) { this.plugin = plugin; }

    /**
     * Uses Locale.ROOT so the key does not depend on the server locale; chiudi rebuilds the same
     * key from voto.dio the same way.
     */
    private static String chiave(Modello.Divinita divinita) { return divinita.nome.toLowerCase(Locale.ROOT); }

    // --- Poteri di livello ----------------------------------------------------------------------
    //
    // Le regole - il livello, il roll dell'esperienza - stanno in Regole.
    // Qui restano i fatti del mondo: l'evento e chi tocca.

    int livello(Modello.Divinita divinita) { return Regole.livello(divinita.punti, plugin.puntiBase); }

    /**
     * Faith a member of this grade needs for the next one, from the configured thresholds and
     * multiplier; the automatic check wants all of it, a pope's request only half.
     */
    private int soglia(Modello.Grado grado) {
        return Regole.sogliaPromozione(grado, plugin.fedeVescovo, plugin.fedeCardinale, plugin.fedePapa, plugin.moltiplicatore);
    }

    /** Sacerdote o grado superiore. */
    private static boolean alto(Modello.Membro membro) { return Regole.almeno(membro.grado, Modello.Grado.SACERDOTE); }

    /** Scorda votazioni, blocchi e chiamate di un dio. */
    void dimentica(Modello.Divinita divinita) {
        // Drops the god's open vote without closing it, so no outcome is applied.
        voti.remove(chiave(divinita));
        // The trailing ':' keeps the prefix exact: for god "ab" the prefix "ab:" removes
        // "ab:depone" but leaves "abc:depone".
        votoRespinto.keySet().removeIf(chiave -> chiave.startsWith(chiave(divinita) + ":"));
        chiamate.values().removeIf(c -> c.dio().equalsIgnoreCase(divinita.nome));
    }

    /** Annulla la chiamata di un giocatore. */
    void annullaPer(UUID uuid) { chiamate.remove(uuid); }

    /** Un giorno: i punti del dio cambiano secondo l'umore del momento. */
    void giorno(Modello.Divinita divinita) {
        // The level is compared before and after the change, so only a crossed level is announced,
        // not every daily swing.
        int prima = livello(divinita);
        // The new total is clamped between 0 and the threshold of the top level, so points never
        // go past what the top level needs.
        divinita.punti = Math.max(0, Math.min(Regole.sogliaLivello(Regole.LIVELLO_MASSIMO, plugin.puntiBase),
                divinita.punti + Regole.puntiGiorno(Modello.Umore.da(divinita.umore))));
        int dopo = livello(divinita);
        plugin.segna(divinita);
        // Attraversato un livello, dillo agli adepti.
        if (dopo != prima) {
            // The direction picks the key: "livello-su" when the new level is higher,
            // "livello-giu" when lower.
            plugin.diceAlCulto(divinita, dopo > prima ? "livello-su" : "livello-giu",
                    Dio.v("numero", String.valueOf(dopo)));
            plugin.alCulto(divinita, Lang.t(null, "hierarchy.level", "god", divinita.nome, "level", dopo));
        }
    }

    /** Chi prega rigenera un po' se il dio ha il livello, il doppio se è un prelato. */
    void preghiera(Modello.Divinita divinita, Player player, Modello.Membro membro) {
        // Below the configured level the prayer gives nothing.
        if (livello(divinita) < plugin.rigenerazioneLivello) return;
        // Seconds are turned into ticks at 20 per second: with 5 configured seconds a follower
        // gets 100 ticks, a priest or higher 200; amplifier 0 is the first level of the effect.
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,
                plugin.rigenerazioneSecondi * 20 * (alto(membro) ? 2 : 1), 0));
    }

    /** Esperienza extra per i fedeli di un dio di livello abbastanza alto. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEsperienza(PlayerExpChangeEvent event) {
        // Only gains are boosted; zero and negative changes pass through unchanged.
        if (event.getAmount() <= 0) return;
        Modello.Divinita divinita = plugin.cultoDi(event.getPlayer().getUniqueId());
        if (divinita == null || livello(divinita) < plugin.esperienzaLivello) return;
        Modello.Membro membro = divinita.membro(event.getPlayer().getUniqueId());
        // i prelati la raddoppiano
        int boost = plugin.esperienzaPercento * (alto(membro) ? 2 : 1);
        // The extra comes from Regole.esperienzaExtra, given the original amount, the percentage
        // and a fresh roll in [0,1), and is added on top of the original amount.
        event.setAmount(event.getAmount()
                + Regole.esperienzaExtra(event.getAmount(), boost, random.nextDouble()));
    }

    /** Resistenza a chi viene colpito da non giocatori nell'area del proprio dio. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onColpito(EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled means only damage that actually goes through is seen.
        if (!(event.getEntity() instanceof Player player)) return;
        // Both a direct hit by a player and a projectile shot by a player count as PvP.
        if (event.getDamager() instanceof Player || (event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player)) return; // PvP escluso
        Modello.Divinita divinita = plugin.cultoDi(player.getUniqueId());
        if (divinita == null || livello(divinita) < plugin.resistenzaLivello) return;
        // Identity check: standing in some other god's area, or in none, gives nothing.
        if (plugin.protezione.areaDi(player.getLocation()) != divinita) return;
        // Al più una volta per attesa.
        long adesso = System.currentTimeMillis();
        Long ultimo = ultimaResistenza.get(player.getUniqueId());
        // A time equal to the wait counts as elapsed: with a 60000 ms wait, a hit at 0 grants, at
        // 30000 is ignored, at 60000 grants again.
        if (ultimo != null && adesso - ultimo < plugin.resistenzaAttesaMillis) return;
        // Prunes every player's expired entry before adding this one, so the map holds only
        // players still inside their wait.
        ultimaResistenza.values().removeIf(t -> adesso - t >= plugin.resistenzaAttesaMillis);
        ultimaResistenza.put(player.getUniqueId(), adesso);
        Modello.Membro membro = divinita.membro(player.getUniqueId());
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,
                plugin.resistenzaSecondi * 20 * (alto(membro) ? 2 : 1), 0));
    }

    // --- Contabilità a beat ---------------------------------------------------------------------

    void tick() {
        // One timestamp for the whole tick, so every check below sees the same instant.
        long ora = System.currentTimeMillis();

        // Tempo online e ultimo avvistamento
        for (Player player : Bukkit.getOnlinePlayers()) {
            Modello.Divinita divinita = plugin.cultoDi(player.getUniqueId());
            if (divinita == null) continue;
            Modello.Membro membro = divinita.membro(player.getUniqueId());
            // Adds one per call, so the count tracks how many ticks found the player online.
            membro.secondiOnline++;
            membro.visto = ora;
        }

        // Chiamate scadute
        for (UUID uuid : new ArrayList<>(chiamate.keySet())) {
            Chiamata chiamata = chiamate.get(uuid);
            // A deadline equal to now is still valid; only a strictly earlier one expires.
            if (chiamata.scadenza() >= ora) continue;
            chiamate.remove(uuid);
            Modello.Divinita divinita = plugin.dio(chiamata.dio());
            if (divinita == null) continue;
            Modello.Membro membro = divinita.membro(uuid);
            // A lapsed call keeps the member out of the automatic promotion check for a real day;
            // preghieraChiamata resets this to 0 on success.
            if (membro != null) membro.prossimaChiamata = ora + Regole.GIORNO_REALE;

            Player player = Bukkit.getPlayer(uuid);
            if (player != null) plugin.msg(player, Lang.t(player, "hierarchy.call-expired", "god", divinita.nome));
            // The call is removed and the member penalised before the nomination, so nominaPapa
            // does not skip this player as already called.
            plugin.segna(divinita);
            // Una nomina saltata passa al prossimo candidato.
            if (chiamata.nomina()) nominaPapa(divinita, chiamata.esclusi());
        }

        // Votazioni scadute
        for (String id : new ArrayList<>(voti.keySet())) {
            Voto voto = voti.get(id);
            // Only votes whose deadline is strictly in the past close here; a vote where everyone
            // has voted has already been closed by vota or chiamaAlVoto.
            if (voto != null && voto.scadenza < ora) chiudi(voto);
        }

        // Promozioni e papabili, a intervalli
        if (ora - ultimoControllo >= plugin.controlloMillis) {
            // The timestamp moves forward even if nothing is promoted, so checks stay one interval
            // apart.
            ultimoControllo = ora;
            controllaPromozioni(ora);
        }

        // Decadimento: una volta l'ora
        if (ora - ultimoDecadimento >= Regole.ORA) {
            ultimoDecadimento = ora;
            decadimento(ora);
        }
    }

    /**
     * Chiama al grado successivo i sacerdoti e i vescovi con fede sufficiente e, se manca il papa,
     * il primo papabile tra i membri presenti.
     */
    private void controllaPromozioni(long ora) {
        // Only ATTIVO gods with an altar are checked, since a call tells the player to pray at
        // that altar.
        for (Modello.Divinita divinita : plugin.dei.values()) {
            // solo dei attivi e con altare
            if (divinita.stato != Modello.Stato.ATTIVO || divinita.altare == null) continue;
            List<Modello.Membro> candidati = new ArrayList<>();
            for (Modello.Membro membro : divinita.membri.values()) {
                // Candidates must be online, not paused, free of a pending call and past any
                // penalty from a lapsed call.
                if (Bukkit.getPlayer(membro.id) == null || plugin.inPausa(membro.id)) continue;
                if (chiamate.containsKey(membro.id)) continue; // già chiamato
                if (membro.prossimaChiamata > ora) continue;   // ha lasciato scadere una chiamata
                candidati.add(membro);
            }
            for (Modello.Membro membro : candidati) {
                // Only priests and bishops are promoted here; a cardinal rises only through the
                // pope call below.
                if ((membro.grado == Modello.Grado.SACERDOTE || membro.grado == Modello.Grado.VESCOVO)
                        && membro.fede >= soglia(membro.grado)) {
                    chiama(divinita, membro, membro.grado.successivo(), false, Set.of());
                }
            }
            // The pope call is made only when there is no pope and no pope call is already pending
            // for this god.
            if (divinita.papa() == null && !papaInChiamata(divinita)) {
                // orePapa is turned into seconds with 3600, matching secondiOnline; the first
                // entry of the returned list is the one called.
                List<Modello.Membro> papabili = Regole.candidatiPapa(candidati, false,
                        soglia(Modello.Grado.CARDINALE), plugin.orePapa * 3_600L, plugin.missioniPapa, ora);
                if (!papabili.isEmpty()) chiama(divinita, papabili.get(0), Modello.Grado.PAPA, false, Set.of());
            }
        }
    }

    /**
     * Scans every pending call, matching the god name regardless of case.
     */
    private boolean papaInChiamata(Modello.Divinita divinita) {
        for (Chiamata chiamata : chiamate.values())
            if (chiamata.grado() == Modello.Grado.PAPA && chiamata.dio().equalsIgnoreCase(divinita.nome)) return true;
        return false;
    }

    // --- Chiamate ---------------------------------------------------------------------------------

    private void chiama(Modello.Divinita divinita, Modello.Membro membro, Modello.Grado grado, boolean nomina,
                        Set<UUID> esclusi) {
        Player player = Bukkit.getPlayer(membro.id);
        // With the player offline or no altar no call is stored, so a nomination chain ends here
        // without any message.
        if (player == null || divinita.altare == null) return;
        // The deadline is now plus chiamataMillis; this replaces any call the player already held.
        chiamate.put(membro.id, new Chiamata(divinita.nome, grado, System.currentTimeMillis() + plugin.chiamataMillis,
                nomina, esclusi));
        player.showTitle(Title.title(
                Component.text(Lang.t(player, "hierarchy.call-title"), NamedTextColor.GOLD),
                Component.text(Lang.t(player, "hierarchy.call-subtitle",
                        "god", divinita.nome, "grade", grado.testo(player)), NamedTextColor.YELLOW)));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        plugin.dice(divinita, player, "chiamata", Dio.v("giocatore", player.getName(), "oggetto", grado.testo(player)));
        // Minutes come from integer division, so 150000 ms shows as 2.
        plugin.msg(player, Lang.t(player, "hierarchy.call-pray", "god", divinita.nome,
                "x", divinita.altare.cx, "y", divinita.altare.cy, "z", divinita.altare.cz,
                "minutes", plugin.chiamataMillis / 60_000L, "grade", grado.testo(player)));
    }

    /** Pregare sull'altare del proprio dio mentre si tiene una chiamata: la si accetta. */
    boolean preghieraChiamata(Modello.Divinita divinita, Player player, Modello.Membro membro) {
        // Returns false when there is no call or it belongs to another god, leaving that call in
        // place; otherwise returns true, even for a void call, telling the caller the prayer was
        // used.
        Chiamata chiamata = chiamate.get(player.getUniqueId());
        if (chiamata == null || !chiamata.dio().equalsIgnoreCase(divinita.nome)) return false;
        // Removed before validation, so a void call cannot be retried.
        chiamate.remove(player.getUniqueId());

        // Per il papa: nessun papa in carica, nessuna interdizione in corso, e cardinale
        // (o vescovo, se è una nomina). Per gli altri gradi: il grado successivo al proprio.
        boolean valida = chiamata.grado() == Modello.Grado.PAPA
                ? divinita.papa() == null && membro.noPapaFino <= System.currentTimeMillis()
                  && (membro.grado == Modello.Grado.CARDINALE || (chiamata.nomina() && membro.grado == Modello.Grado.VESCOVO))
                : membro.grado.successivo() == chiamata.grado();
        // A void call is only reported: the grade stays and no penalty is set.
        if (!valida) {
            plugin.msg(player, Lang.t(player, "hierarchy.call-void", "grade", chiamata.grado().testo(player)));
            return true;
        }
        membro.grado = chiamata.grado();
        // Clearing the penalty makes the member eligible again at the next promotion check.
        membro.prossimaChiamata = 0;
        plugin.diceAlCulto(divinita, "promozione", Dio.v("giocatore", membro.nome, "oggetto", membro.grado.testo(null)));
        if (membro.grado == Modello.Grado.PAPA) {
            plugin.aTutti(Lang.t(null, "hierarchy.new-pope", "player", membro.nome, "god", divinita.nome));
        }
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BELL_RESONATE, 1f, 1f);
        plugin.segna(divinita);
        return true;
    }

    /** La nomina d'emergenza: il dio sceglie tra i membri presenti non esclusi. */
    void nominaPapa(Modello.Divinita divinita, Set<UUID> esclusi) {
        // Does nothing while a pope exists, without an altar, or when the god is not ATTIVO.
        if (divinita.papa() != null || divinita.altare == null || divinita.stato != Modello.Stato.ATTIVO) return;
        List<Modello.Membro> candidati = new ArrayList<>();
        for (Modello.Membro membro : divinita.membri.values()) {
            if (Bukkit.getPlayer(membro.id) == null || plugin.inPausa(membro.id)) continue;
            // Skips excluded members and anyone already holding a call, so the nomination never
            // overwrites a promotion call.
            if (esclusi.contains(membro.id) || chiamate.containsKey(membro.id)) continue;
            candidati.add(membro);
        }
        // The nomination variant passes true and zero thresholds to Regole.candidatiPapa, unlike
        // the automatic check.
        List<Modello.Membro> papabili = Regole.candidatiPapa(candidati, true, 0, 0L, System.currentTimeMillis());
        // With no candidate the chain ends: the cult is told and no call is made.
        if (papabili.isEmpty()) {
            plugin.alCulto(divinita, Lang.t(null, "hierarchy.no-pope-found", "god", divinita.nome));
            return;
        }
        // Copies the set so the caller's own set is left as it is, and adds the chosen member:
        // with A excluded and B chosen, B's call carries {A, B}, and if B lets it lapse the tick's
        // next call skips both.
        Set<UUID> scartati = new HashSet<>(esclusi);
        scartati.add(papabili.get(0).id);
        chiama(divinita, papabili.get(0), Modello.Grado.PAPA, true, scartati);
    }

    // --- Richieste del papa -----------------------------------------------------------------------

    void chiedi(Player player, String nomeGiocatore) {
        // Checks run in a fixed order: requester is pope, target is in the cult, target is a
        // priest or bishop, target is online, has no pending call, the god is ATTIVO with an
        // altar, and finally the daily limit.
        Modello.Divinita divinita = plugin.cultoDi(player.getUniqueId());
        Modello.Membro richiedente = divinita == null ? null : divinita.membro(player.getUniqueId());
        if (richiedente == null || richiedente.grado != Modello.Grado.PAPA) {
            plugin.errore(player, Lang.t(player, "hierarchy.pope-only"));
            return;
        }
        Modello.Membro membro = divinita.membroPerNome(nomeGiocatore);
        if (membro == null) {
            plugin.errore(player, Lang.t(player, "hierarchy.not-in-cult", "player", nomeGiocatore, "god", divinita.nome));
            return;
        }
        if (membro.grado != Modello.Grado.SACERDOTE && membro.grado != Modello.Grado.VESCOVO) {
            plugin.errore(player, Lang.t(player, "hierarchy.ask-grade"));
            return;
        }
        if (Bukkit.getPlayer(membro.id) == null) {
            plugin.errore(player, Lang.t(player, "hierarchy.ask-offline", "player", membro.nome));
            return;
        }
        if (chiamate.containsKey(membro.id)) {
            plugin.errore(player, Lang.t(player, "hierarchy.ask-already-called", "player", membro.nome));
            return;
        }
        if (divinita.altare == null || divinita.stato != Modello.Stato.ATTIVO) {
            plugin.errore(player, Lang.t(player, "hierarchy.ask-no-altar", "god", divinita.nome));
            return;
        }

        // Una richiesta ogni ventiquattro ore.
        long adesso = System.currentTimeMillis();
        Long ultima = ultimaRichiesta.get(player.getUniqueId());
        if (ultima != null && adesso - ultima < Regole.GIORNO_REALE) {
            // Remaining time rounded up to whole hours: with 1.5 hours left the sum gives 2.
            long ore = (Regole.GIORNO_REALE - (adesso - ultima) + Regole.ORA - 1) / Regole.ORA;
            // A separate key for the singular form when exactly one hour remains.
            plugin.errore(player, Lang.t(player, ore == 1 ? "hierarchy.ask-wait-one" : "hierarchy.ask-wait", "hours", ore));
            return;
        }
        // Prunes every requester's expired entry so the map keeps only popes still inside their
        // day.
        ultimaRichiesta.values().removeIf(t -> adesso - t >= Regole.GIORNO_REALE);
        // The request is recorded before the grace check, so a refused request still uses up the
        // day.
        ultimaRichiesta.put(player.getUniqueId(), adesso);

        // Concessa solo con umore almeno neutrale e almeno metà della fede richiesta.
        boolean grazia = Modello.Umore.da(divinita.umore).ordinal() >= Modello.Umore.NEUTRALE.ordinal()
                && membro.fede * 2 >= soglia(membro.grado);

        // On refusal the requester only hears the god's line; the cult is not told and no call is
        // made.
        if (!grazia) {
            plugin.dice(divinita, player, "chiedi-rifiuto", Dio.v("giocatore", membro.nome));
            return;
        }
        plugin.alCulto(divinita, Lang.t(null, "hierarchy.ask-granted", "pope", player.getName(),
                "god", divinita.nome, "player", membro.nome));
        // A granted request makes a normal call, not a nomination, so the member still has to pray
        // at the altar.
        chiama(divinita, membro, membro.grado.successivo(), false, Set.of());
    }

    // --- Decadimento ----------------------------------------------------------------------------

    private void decadimento(long ora) {
        // Runs over every god, not only ATTIVO ones.
        for (Modello.Divinita divinita : plugin.dei.values()) {
            for (Modello.Membro membro : divinita.membri.values()) {
                // Regole.decade decides, given whether the member is the founder; a member who
                // decays drops exactly one grade.
                if (!Regole.decade(membro, divinita.eFondatore(membro.id), ora, plugin.decadimentoGiorni)) continue;
                Modello.Grado vecchio = membro.grado;
                membro.grado = membro.grado.precedente();
                // The decay time is stored on the member.
                membro.decaduto = ora;
                plugin.alCulto(divinita, Lang.t(null, "hierarchy.decay-cult", "player", membro.nome,
                        "from", vecchio.testo(null), "to", membro.grado.testo(null)));

                // An online member hears it at once; an offline one gets a flag read by
                // onIngresso.
                Player player = Bukkit.getPlayer(membro.id);
                if (player != null) {
                    plugin.dice(divinita, player, "decadimento", Dio.v("giocatore", membro.nome, "oggetto", membro.grado.testo(player)));
                    plugin.titolo(player, false, Lang.t(player, "hierarchy.demotes", "god", Dio.grande(divinita)),
                            Lang.t(player, "hierarchy.demoted", "grade", membro.grado.testo(player)));
                } else {
                    membro.avvisoDecadimento = true; // glielo diremo al prossimo ingresso
                }
                plugin.segna(divinita);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onIngresso(PlayerJoinEvent event) {
        // Acts only when the member carries the flag set by decadimento.
        Player player = event.getPlayer();
        Modello.Divinita divinita = plugin.cultoDi(player.getUniqueId());
        Modello.Membro membro = divinita == null ? null : divinita.membro(player.getUniqueId());
        if (membro == null || !membro.avvisoDecadimento) return;
        // The flag is cleared and the god marked before the delayed message, so a rejoin cannot
        // show the notice twice.
        membro.avvisoDecadimento = false;
        plugin.segna(divinita);
        // Shown 60 ticks after joining; if the player has left by then the task does nothing, and
        // since the flag is already cleared the notice is not repeated.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            plugin.dice(divinita, player, "decadimento", Dio.v("giocatore", membro.nome, "oggetto", membro.grado.testo(player)));
            plugin.titolo(player, false, Lang.t(player, "hierarchy.demotes", "god", Dio.grande(divinita)),
                    Lang.t(player, "hierarchy.demoted", "grade", membro.grado.testo(player)));
        }, 60L);
    }

    // --- Votazioni --------------------------------------------------------------------------------
    //
    // Chi vota lo decide Regole.votanti tra i membri del dio.

    void comando(Player player, String[] args) {
        // A player with no cult gets an error before anything is parsed.
        Modello.Divinita divinita = plugin.cultoDi(player.getUniqueId());
        if (divinita == null) { plugin.errore(player, Lang.t(player, "hierarchy.no-cult")); return; }
        // The second argument goes through Parole.it; with none, the empty string shows the
        // status.
        String cosa = args.length >= 2 ? Parole.it(args[1]) : "";
        switch (cosa) {
            case "" -> stato(player, divinita);
            // "si" and "sì" mean yes, "no" means no.
            case "si", "sì", "no" -> vota(player, divinita, !cosa.equals("no"));
            case "depone", "migra" -> apri(player, divinita, cosa.equals("depone"));
            case "crociata" -> apriCrociata(player, divinita, args);
            default -> plugin.errore(player, Lang.t(player, "hierarchy.vote-usage"));
        }
    }

    /** Chi vota; in una deposizione sono esclusi gli interdetti dal papato. */
    private static List<Modello.Membro> votanti(Modello.Divinita divinita, boolean deposizione, long ora) {
        List<Modello.Membro> votanti = Regole.votanti(divinita.membri.values());
        // In a deposition, members still barred from the papacy do not vote; other vote types use
        // the list from Regole.votanti unchanged.
        if (deposizione) votanti.removeIf(m -> m.noPapaFino > ora);
        return votanti;
    }

    /** Hanno votato tutti? Allora la votazione si chiude da sola, non importa quanto manca. */
    private static boolean tuttiVotato(Voto voto, List<Modello.Membro> votanti) {
        // Every listed voter must be in one of the two sets; with an empty list this returns true.
        for (Modello.Membro m : votanti)
            if (!voto.si.contains(m.id) && !voto.no.contains(m.id)) return false;
        return true;
    }

    /**
     * Key of the cooldown map, "lowercase name:type", the same form dimentica matches by prefix.
     */
    private static String bloccoVoto(Modello.Divinita d, String tipo) { return chiave(d) + ":" + tipo; }

    private static String tipo(Voto voto) {
        // Deposition is checked first; otherwise contro decides between crusade and migration.
        return voto.depone ? "depone" : voto.contro != null ? "crociata" : "migra";
    }

    private static String chiVota(List<Modello.Membro> votanti) {
        // The label comes only from the first voter's grade: cardinals, bishops, and priests for
        // any other grade.
        if (votanti.isEmpty()) return Lang.t(null, "hierarchy.voters-none");
        return Lang.t(null, switch (votanti.get(0).grado) {
            case CARDINALE -> "hierarchy.voters-cardinals";
            case VESCOVO -> "hierarchy.voters-bishops";
            default -> "hierarchy.voters-priests";
        });
    }

    /**
     * Counts voters currently online, compared with the quorum when a vote opens.
     */
    private static int online(List<Modello.Membro> votanti) {
        int n = 0;
        for (Modello.Membro m : votanti) if (Bukkit.getPlayer(m.id) != null) n++;
        return n;
    }

    private void stato(Player player, Modello.Divinita divinita) {
        Voto voto = voti.get(chiave(divinita));
        // The voter list depends on whether the open vote is a deposition, so counts match those
        // used by vota and chiudi.
        List<Modello.Membro> votanti = votanti(divinita, voto != null && voto.depone, System.currentTimeMillis());
        if (voto == null) {
            plugin.msg(player, Lang.t(player, "hierarchy.no-vote", "god", divinita.nome, "voters", chiVota(votanti)));
            return;
        }
        // Remaining seconds floored at 0: 90500 ms left shows 90.
        long resta = Math.max(0, (voto.scadenza - System.currentTimeMillis()) / 1000L);
        String cosa = voto.depone ? Lang.t(player, "hierarchy.what-depose")
                : voto.contro != null ? Lang.t(player, "hierarchy.what-crusade", "god", voto.contro)
                : Lang.t(player, "hierarchy.what-altar");
        plugin.msg(player, Lang.t(player, "hierarchy.vote-status",
                "what", cosa, "yes", voto.si.size(), "no", voto.no.size(),
                "voters", votanti.size(), "seconds", resta));
    }

    /** Fondatore e papa (se ci sono) sono assenti da abbastanza giorni. */
    private boolean assenti(Modello.Divinita divinita, long ora) {
        // Checks the founder and the current pope; a missing one is skipped, so with neither this
        // returns true.
        Modello.Membro papa = divinita.papa();
        for (UUID uuid : new UUID[] { divinita.fondatore, papa == null ? null : papa.id }) {
            if (uuid == null) continue;
            Modello.Membro m = divinita.membro(uuid);
            // The member's own last-seen time is preferred when set; otherwise the server's record
            // for that UUID is used.
            long visto = m != null && m.visto > 0 ? m.visto : Bukkit.getOfflinePlayer(uuid).getLastSeen();
            // One leader not counted as absent is enough to return false.
            if (!Regole.assente(Bukkit.getPlayer(uuid) != null, visto, ora, plugin.assenzaGiorni)) return false;
        }
        return true;
    }

    /**
     * Checks in order: caller votes, no vote running, no cooldown, a pope to depose or a pending
     * altar to vote, leaders absent (migration only), quorum online.
     */
    private void apri(Player player, Modello.Divinita divinita, boolean deposizione) {
        String id = chiave(divinita);
        long ora = System.currentTimeMillis();
        List<Modello.Membro> votanti = votanti(divinita, deposizione, ora);
        // A player outside the cult gives a null member, which is not in the list, so the same
        // error applies.
        if (!votanti.contains(divinita.membro(player.getUniqueId()))) {
            plugin.errore(player, Lang.t(player, "hierarchy.not-voter", "voters", chiVota(votanti)));
            return;
        }
        if (voti.containsKey(id)) { plugin.errore(player, Lang.t(player, "hierarchy.vote-running")); return; }

        // Voto bloccato dopo un esito recente
        Long finoA = votoRespinto.get(bloccoVoto(divinita, deposizione ? "depone" : "migra"));
        if (finoA != null && finoA > ora) {
            // Minutes rounded up: 61 seconds left shows 2.
            plugin.errore(player, Lang.t(player, "hierarchy.vote-blocked", "minutes", (finoA - ora + 59_999) / 60_000));
            return;
        }
        if (deposizione && divinita.papa() == null) { plugin.errore(player, Lang.t(player, "hierarchy.no-pope", "god", divinita.nome)); return; }
        if (!deposizione && divinita.attesa == null) { plugin.errore(player, Lang.t(player, "hierarchy.no-pending")); return; }
        if (!deposizione && !assenti(divinita, ora)) {
            plugin.errore(player, Lang.t(player, "hierarchy.leaders-around", "days", plugin.assenzaGiorni));
            return;
        }
        // The quorum is taken from all voters but compared with those online; if fewer are online
        // the vote does not open.
        int quorum = Regole.quorum(votanti.size());
        int presenti = online(votanti);
        if (presenti < quorum) {
            plugin.errore(player, Lang.t(player, "hierarchy.quorum", "quorum", quorum, "present", presenti));
            return;
        }

        Voto voto = new Voto();
        voto.dio = divinita.nome;
        voto.depone = deposizione;
        voto.scadenza = ora + plugin.votoMillis;
        voto.apertoDa = player.getUniqueId();
        // The pope's id and the pending altar are captured at opening so chiudi can tell if either
        // changed while votes came in.
        voto.papa = deposizione ? divinita.papa().id : null;
        voto.altare = deposizione ? null : divinita.attesa;
        // The opener counts as a yes without running the vote command.
        voto.si.add(player.getUniqueId());
        voti.put(id, voto);
        // chiamaAlVoto may close the vote at once when the opener is the only voter.
        chiamaAlVoto(player, divinita, voto, votanti,
                deposizione ? Lang.t(null, "hierarchy.what-depose-name", "pope", divinita.papa().nome)
                            : Lang.t(null, "hierarchy.what-altar"));
    }

    /** Diffonde una votazione appena aperta a chi deve votarla, con i bottoni pronti. */
    private void chiamaAlVoto(Player player, Modello.Divinita divinita, Voto voto,
                              List<Modello.Membro> votanti, String cosa) {
        // The whole cult is told, but only voters get the buttons below.
        plugin.alCulto(divinita, Lang.t(null, "hierarchy.vote-opened",
                "player", player.getName(), "what", cosa, "voters", chiVota(votanti),
                "minutes", plugin.votoMillis / 60_000L));
        // Each button runs the vote command with "si" or "no", the same path as typing it.
        TextComponent si = LEGACY.deserialize(Lang.t(null, "hierarchy.button-yes"))
                .clickEvent(ClickEvent.runCommand("/dio voto si"))
                .hoverEvent(HoverEvent.showText(Component.text(Lang.t(null, "hierarchy.button-yes-hover"))));
        TextComponent no = LEGACY.deserialize(Lang.t(null, "hierarchy.button-no"))
                .clickEvent(ClickEvent.runCommand("/dio voto no"))
                .hoverEvent(HoverEvent.showText(Component.text(Lang.t(null, "hierarchy.button-no-hover"))));
        // The message is built once with the default language and shared by every voter.
        Component messaggio = LEGACY.deserialize(Lang.t(null, "common.prefix")
                        + Lang.t(null, "hierarchy.vote-call", "what", cosa))
                .append(si).append(Component.space()).append(no);
        for (Modello.Membro m : votanti) {
            Player destinatario = Bukkit.getPlayer(m.id);
            // The opener gets no buttons, having already voted yes.
            if (destinatario != null && !destinatario.equals(player)) destinatario.sendMessage(messaggio);
        }
        // If the opener is the only voter, the vote closes here with the opener's yes.
        if (tuttiVotato(voto, votanti)) chiudi(voto);
    }

    /** Apre il voto per una crociata contro un altro dio. */
    private void apriCrociata(Player player, Modello.Divinita divinita, String[] args) {
        // A missing third argument and an unknown god name give different errors.
        Modello.Divinita bersaglio = args.length < 3 ? null : plugin.dio(args[2]);
        if (bersaglio == null) {
            plugin.errore(player, args.length < 3
                    ? Lang.t(player, "hierarchy.crusade-usage")
                    : Lang.t(player, "hierarchy.no-god", "name", args[2]));
            return;
        }
        String id = chiave(divinita);
        long ora = System.currentTimeMillis();
        // Crusade voters are the same as for a migration: barred members are not removed.
        List<Modello.Membro> votanti = votanti(divinita, false, ora);
        if (!votanti.contains(divinita.membro(player.getUniqueId()))) {
            plugin.errore(player, Lang.t(player, "hierarchy.not-voter", "voters", chiVota(votanti)));
            return;
        }
        if (voti.containsKey(id)) { plugin.errore(player, Lang.t(player, "hierarchy.vote-running")); return; }
        // Crusade cooldowns use their own key, separate from deposition and migration.
        Long finoA = votoRespinto.get(bloccoVoto(divinita, "crociata"));
        if (finoA != null && finoA > ora) {
            plugin.errore(player, Lang.t(player, "hierarchy.crusade-vote-blocked",
                    "minutes", (finoA - ora + 59_999) / 60_000));
            return;
        }
        // I requisiti della crociata li controlla Crociate
        String requisiti = plugin.crociate.puoIniziare(divinita, bersaglio);
        // A non-null answer from Crociate is the refusal reason and is shown as is.
        if (requisiti != null) { plugin.errore(player, requisiti); return; }
        int quorum = Regole.quorum(votanti.size());
        int presenti = online(votanti);
        if (presenti < quorum) {
            plugin.errore(player, Lang.t(player, "hierarchy.quorum", "quorum", quorum, "present", presenti));
            return;
        }

        Voto voto = new Voto();
        voto.dio = divinita.nome;
        // Setting contro is what marks this vote as a crusade; depone stays false.
        voto.contro = bersaglio.nome;
        voto.scadenza = ora + plugin.votoMillis;
        voto.apertoDa = player.getUniqueId();
        voto.si.add(player.getUniqueId());
        voti.put(id, voto);
        chiamaAlVoto(player, divinita, voto, votanti,
                Lang.t(null, "hierarchy.what-crusade", "god", bersaglio.nome));
    }

    private void vota(Player player, Modello.Divinita divinita, boolean si) {
        Voto voto = voti.get(chiave(divinita));
        if (voto == null) { plugin.errore(player, Lang.t(player, "hierarchy.no-vote-running")); return; }
        // The voter list is rebuilt at each vote, so a member who is no longer a voter is refused.
        List<Modello.Membro> votanti = votanti(divinita, voto.depone, System.currentTimeMillis());
        if (!votanti.contains(divinita.membro(player.getUniqueId()))) {
            plugin.errore(player, Lang.t(player, "hierarchy.not-voter", "voters", chiVota(votanti)));
            return;
        }
        (si ? voto.si : voto.no).add(player.getUniqueId());
        (si ? voto.no : voto.si).remove(player.getUniqueId());
        // Voting again moves the vote to the other side; the opener can turn their yes into a no.
        plugin.msg(player, Lang.t(player, si ? "hierarchy.voted-yes" : "hierarchy.voted-no"));
        // The vote closes as soon as every current voter has voted, before its deadline.
        if (tuttiVotato(voto, votanti)) chiudi(voto);
    }

    private void chiudi(Voto voto) {
        // Removed first, so every early return below still leaves the god with no open vote.
        voti.remove(voto.dio.toLowerCase(Locale.ROOT));
        Modello.Divinita divinita = plugin.dio(voto.dio);
        if (divinita == null) return; // il dio non c'è più

        long ora = System.currentTimeMillis();
        // Voters are recomputed at closing, so joins, leaves and grade changes during the vote
        // count.
        List<Modello.Membro> votanti = votanti(divinita, voto.depone, ora);
        int presenti = 0, favorevoli = 0;
        for (Modello.Membro m : votanti) {
            // Present means voted or online now: with 5 voters, 2 yes, 1 no, 1 online but silent
            // and 1 offline, present is 4 and yes is 2, passed on to Regole.votoPassa.
            if (voto.si.contains(m.id) || voto.no.contains(m.id) || Bukkit.getPlayer(m.id) != null) presenti++;
            if (voto.si.contains(m.id)) favorevoli++;
        }

        // Only a passed migration sets no cooldown.
        boolean passa = Regole.votoPassa(votanti.size(), presenti, favorevoli);
        // Bocciature, deposizioni e crociate bloccano per un po' un nuovo voto dello stesso tipo
        if (!passa || voto.depone || voto.contro != null)
            votoRespinto.put(bloccoVoto(divinita, tipo(voto)), ora + plugin.votoRespintoMillis);
        // The cult always hears the tally, including when the outcome is dropped below.
        plugin.alCulto(divinita, Lang.t(null, "hierarchy.vote-closed",
                "yes", favorevoli, "present", presenti, "quorum", Regole.quorum(votanti.size()),
                "result", Lang.t(null, passa ? "hierarchy.vote-passed" : "hierarchy.vote-rejected")));
        if (voto.contro != null) {
            if (!passa) return;
            // I requisiti si ricontrollano: possono essere cambiati durante il voto.
            Modello.Divinita bersaglio = plugin.dio(voto.contro);
            // A vanished target gives its own reason; otherwise Crociate is asked again.
            String motivo = bersaglio == null
                    ? Lang.t(null, "hierarchy.god-gone", "god", voto.contro)
                    : plugin.crociate.puoIniziare(divinita, bersaglio);
            if (motivo != null) {
                plugin.alCulto(divinita, Lang.t(null, "hierarchy.crusade-not-started", "reason", motivo));
                return;
            }
            plugin.crociate.inizia(divinita, bersaglio);
            return;
        }
        if (voto.depone) {
            // The current pope is read before the result is checked and compared with the id
            // captured at opening.
            Modello.Membro papa = divinita.papa();
            if (!passa) return;
            if (papa == null || !papa.id.equals(voto.papa)) {
                plugin.alCulto(divinita, Lang.t(null, "hierarchy.pope-changed"));
                return; // la situazione è cambiata mentre i voti arrivavano
            }
            // The deposed pope becomes a cardinal and is barred from the papacy for depostoGiorni
            // real days.
            papa.grado = Modello.Grado.CARDINALE;
            papa.noPapaFino = ora + plugin.depostoGiorni * Regole.GIORNO_REALE;
            plugin.aTutti(Lang.t(null, "hierarchy.deposed", "player", papa.nome, "god", divinita.nome));
            plugin.diceAlCulto(divinita, "deposizione", Dio.v("giocatore", papa.nome));
            plugin.segna(divinita);
            // Nomina subito un nuovo papa, escludendo il deposto e chi ha aperto il voto
            Set<UUID> esclusi = new HashSet<>(Set.of(papa.id));
            // apertoDa is always set when a vote opens, so the opener is excluded too.
            if (voto.apertoDa != null) esclusi.add(voto.apertoDa);
            // The nomination starts at once instead of waiting for the next promotion check.
            nominaPapa(divinita, esclusi);
            return;
        }

        // Migrazione: muove solo se l'altare votato è ancora quello in attesa
        if (divinita.attesa == null || divinita.attesa != voto.altare) {
            // The altar is compared by identity: a different pending altar, even at the same
            // place, drops the outcome.
            plugin.alCulto(divinita, Lang.t(null, "hierarchy.pending-gone"));
            return;
        }
        if (!passa) {
            // A rejected migration ends the pending altar through Altari.
            plugin.altari.scadenzaAttesa(divinita);
            plugin.segna(divinita);
            return;
        }
        Modello.Altare altare = divinita.attesa;
        World mondo = Bukkit.getWorld(altare.mondo);
        // Without the world the pending altar is dropped; otherwise the rest waits for the chunk
        // holding sx, sz to be ready, found by shifting the block coordinates right by 4 (x = -17
        // gives chunk -2), since the chest check reads blocks there.
        if (mondo == null) { mancaAttesa(divinita); return; }

        // La cassa si controlla a chunk caricato
        plugin.pronti.quando(mondo, Set.of(Pronti.chiave(altare.sx >> 4, altare.sz >> 4)), false, () -> {
            // Checked again inside the callback: by then the pending altar may have changed or the
            // god may be gone.
            if (divinita.attesa != altare || !Dio.ancoraVivo(plugin.dei, divinita)) return;
            if (Altari.cassaSotto(mondo.getBlockAt(altare.sx, altare.sy, altare.sz)) == null) {
                mancaAttesa(divinita);
                return;
            }
            // Altari performs the move only once the chest is found under the stored block.
            plugin.altari.migra(divinita);
        });
    }

    private void mancaAttesa(Modello.Divinita divinita) {
        // Clears the pending altar and rebuilds the god's protection index before telling the
        // cult.
        divinita.attesa = null;
        plugin.protezione.indicizza(divinita);
        plugin.alCulto(divinita, Lang.t(null, "hierarchy.pending-missing"));
        plugin.segna(divinita);
    }
}
