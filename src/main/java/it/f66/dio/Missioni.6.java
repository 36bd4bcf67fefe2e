package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Missioni implements Listener {

    private final Dio plugin;

    /** chiave (divinità, o divinità e giocatore) → missione attiva. */
    private final Map<String, Attiva> attive = new HashMap<>();
    /** Giocatori già scoperti dall'ANTI-FURBI. */
    private final Set<UUID> scoperti = new HashSet<>();
    private final Map<UUID, Integer> morti = new HashMap<>();
    /** Scadenza del malus ANTI-FURBI per giocatore. */
    private final Map<UUID, Long> malusFurbi = new HashMap<>();

    private final Random random = new Random();
    private boolean forzieri;
    private int cotture;

    /** Chiude una sfida con il suo vincitore. */
    private void vince(Modello.Divinita divinita, Attiva attiva, Player player) {
        // Does nothing if the mission is already finished or there is no winner, so a closed
        // challenge is never won twice.
        if (attiva.finita || player == null) {
            return;
        }
        plugin.aTutti(Lang.t(null, "mission.challenge-won",
            "player", player.getName(), "god", divinita.nome));
        plugin.diceAlCulto(divinita, "sfida-vinta", Dio.v("giocatore", player.getName()));
        // A challenge winner gets reward share 2, against 1 for an ordinary success.
        riesce(divinita, attiva, player, 2);
        chiudi(divinita, attiva, true);
    }

    void riesce(Modello.Divinita divinita, Attiva attiva, Player player, int quota) {
        attiva.riusciti.add(player.getUniqueId());
        Modello.Membro membro = divinita.membro(player.getUniqueId());
        if (membro != null) {
            membro.missioni++;
            membro.ignorate = 0; // ha obbedito: il conto riparte pulito
            membro.saltate = 0; // e senza più lavori cancellati

            // A success also clears obbligoDa and the death count kept for this player.
            membro.obbligoDa = 0;
            morti.remove(player.getUniqueId());
        }
        boolean sfida = Regole.sfida(attiva.tipo);
        plugin.dice(divinita, player, "missione-riuscita",
            Dio.v("giocatore", player.getName()));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        String premio = plugin.favori.premia(divinita, player, membro, quota);
        // Il titolone con il premio ottenuto.
        player.showTitle(Title.title(
            Component.text(Lang.t(player,
                sfida ? "mission.won-challenge-title" : "mission.done-title"),
                NamedTextColor.GREEN),
            Component.text(premio.isEmpty()
                ? Lang.t(player, "mission.done-satisfied", "god", divinita.nome)
                : Lang.t(player, "mission.done-reward", "god", divinita.nome, "reward", premio),
                NamedTextColor.YELLOW)));
        plugin.umore.cambia(divinita, plugin.umoreMissione,
            Lang.t(null, "mission.mood-done"), player);
        // Il coniuge che non partecipa riceve comunque un premio, tranne nelle sfide.
        Modello.Membro coniuge = membro == null || membro.coniuge == null ? null
            : divinita.membro(membro.coniuge);
        Player conjugePlayer = coniuge == null ? null : Bukkit.getPlayer(coniuge.id);
        // The spouse bonus needs a spouse who is online and not paused, has not already succeeded,
        // and is not a participant.
        if (!sfida && conjugePlayer != null && !plugin.inPausa(conjugePlayer.getUniqueId())
            && !attiva.riusciti.contains(coniuge.id)
            && !attiva.partecipa(coniuge.id)) {
            plugin.favori.premia(divinita, conjugePlayer, coniuge, 1);
            plugin.msgT(conjugePlayer, "mission.spouse-reward", "player", player.getName());
        }
        plugin.segna(divinita);
        // Le missioni non competitive si chiudono quando nessun partecipante resta online.
        if (Regole.competitiva(attiva.tipo) || attiva.tipo == Regole.Missione.CAMPIONE) {
            return;
        }
        // The mission closes as a success only when no participant in progresso is still online.
        boolean tutti = true;
        for (UUID id : attiva.progresso.keySet()) {
            if (!attiva.partecipa(id)) {
                continue;
            }
            if (Bukkit.getPlayer(id) != null) {
                tutti = false;
            }
        }
        if (tutti) {
            chiudi(divinita, attiva, true);
        }
    }

    /** Premia tutti i partecipanti online e chiude. */
    void riescePerTutti(Modello.Divinita d, Attiva attiva) {
        if (attiva == null || attiva.finita) {
            return;
        }
        premiaTutti(d, attiva, 1);
        chiudi(d, attiva, true);
    }

    /** Solo chi ha davvero giocato prende il favore. */
    void riesceChiHaGiocato(Modello.Divinita div, Attiva attiva) {
        if (attiva == null || attiva.finita) {
            return;
        }
        List<Player> vincitori = new ArrayList<>();
        for (UUID id : attiva.progresso.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && attiva.partecipa(id) && attiva.giocato.contains(id)) {
                vincitori.add(player);
            }
        }
        // Everyone goes into riusciti before the first riesce call, for the same reason as in
        // premiaTutti: a spouse who also played must not get the spouse bonus.
        for (Player player : vincitori) {
            attiva.riusciti.add(player.getUniqueId());
        }
        for (Player player : vincitori) {
            riesce(div, attiva, player, 1);
        }
        chiudi(div, attiva, true);
    }

    /** Chiude la missione come fallita. */
    void fallita(Modello.Divinita div, Attiva attiva) {
        if (attiva == null || attiva.finita) {
            return;
        }
        chiudi(div, attiva, false);
    }

    /** Opera compiuta: premia tutti i partecipanti con quota 2. */
    void operaCompiuta(Modello.Divinita d, Attiva attiva) {
        if (attiva == null || attiva.finita) {
            return;
        }
        premiaTutti(d, attiva, 2);
        chiudi(d, attiva, true);
    }

    private void premiaTutti(Modello.Divinita d, Attiva attiva, int quota) {
        List<Player> presenti = new ArrayList<>();
        for (UUID id : attiva.progresso.keySet()) {
            Player pl = Bukkit.getPlayer(id);
            if (pl != null && attiva.partecipa(id)) {
                presenti.add(pl);
            }
        }
        // Every winner is put in riusciti before anyone is rewarded. This way, a spouse who is
        // also a winner never gets the extra spouse reward during an earlier winner's turn in
        // riesce.
        for (Player pl : presenti) {
            attiva.riusciti.add(pl.getUniqueId());
        }
        for (Player pl : presenti) {
            riesce(d, attiva, pl, quota);
        }
    }

    /** Chiude la missione senza punire nessuno. */
    void chiudiSenzaPunizioni(Modello.Divinita div, Attiva attiva) {
        if (attiva != null && !attiva.finita) {
            // Everyone tracked is put in fuori first. The close is still a success.
            attiva.fuori.addAll(attiva.progresso.keySet());
            chiudi(div, attiva, true);
        }
    }

    /** Se l'altare si sposta, le missioni legate al vecchio luogo si scordano. */
    void altareCambiato(Modello.Divinita div) {
        List<Attiva> vive = soli(div);
        // The main mission under chiave(div) is checked together with the ones from soli(div).
        Attiva principale = attive.get(chiave(div));
        if (principale != null) {
            vive.add(principale);
        }
        for (Attiva attiva : vive) {
            // Only missions tied to the altar's place are closed: gatherings, scenes, PORTA
            // deliveries and SACRIFICIO.
            if (!attiva.finita && (Regole.conRaduno(attiva.tipo)
                || Regole.scena(attiva.tipo)
                || attiva.azione == Regole.Missione.PORTA
                || attiva.tipo == Regole.Missione.SACRIFICIO)) {
                chiudiSenzaPunizioni(div, attiva);
            }
        }
    }

    /** Consegna per le missioni PORTA: avanza della quantità portata. */
    void consegna(Modello.Divinita div, Player player, Map<String, Integer> buste) {
        Attiva a = di(div, player.getUniqueId());
        if (a == null || a.finita || a.azione != Regole.Missione.PORTA
            || !a.partecipa(player.getUniqueId())) {
            return;
        }
        // An item the mission does not ask for advances it by 0.
        avanza(div, player, buste.getOrDefault(a.cosa, 0));
    }

    /**
     * Controlla ogni partecipante rispetto alla sua meta: arrivo, avvicinamento,
     * particelle e, nel SOSPESO, il contatto col suolo.
     */
    private void vicinanza(Modello.Divinita d, Attiva attiva) {
        if (attiva.punto == null || attiva.punto.getWorld() == null) {
            return;
        }
        long ora = System.currentTimeMillis();
        boolean toccato = false;
        // Loops over a copy of the keys, because the calls inside can close the mission or change
        // progresso while it runs.
        for (UUID uid : new ArrayList<>(attiva.progresso.keySet())) {
            // An earlier pass of this loop may already have closed the mission.
            if (attiva.finita) {
                return;
            }
            if (!attiva.partecipa(uid)) {
                continue;
            }
            Player vivo = Bukkit.getPlayer(uid);
            Location meta = attiva.meta(uid);
            // Location.distance throws when the two worlds differ, so players in another world are
            // skipped.
            if (vivo == null || meta == null || !vivo.getWorld().equals(meta.getWorld())) {
                continue;
            }
            if (attiva.tipo == Regole.Missione.SOSPESO && toccaTerra(attiva, vivo, ora)) {
                esceDalSospeso(d, attiva, vivo);
                plugin.erroreT(vivo, "mission.touched-ground");
                toccato = true;
                continue;
            }
            if (attiva.punto2 != null && vivo.getLocation().distance(attiva.punto2) <= 48
                && random.nextInt(4) == 0) {
                attiva.punto2.getWorld().spawnParticle(Particle.END_ROD,
                    attiva.punto2.clone().add(0.5, 1.0, 0.5), 6, 0.4, 1.0, 0.4, 0.0);
            }
            double ora_dist = vivo.getLocation().distance(meta);
            // Being within 3 blocks of the goal counts as arriving.
            if (attiva.azione == Regole.Missione.RAGGIUNGI && ora_dist <= 3) {
                // In a GARA the first player to arrive wins. vince closes the mission, so the loop
                // stops here.
                if (attiva.tipo == Regole.Missione.GARA) {
                    attiva.partecipato.add(uid);
                    vince(d, attiva, vivo);
                    return;
                }
                riesce(d, attiva, vivo, 1);
                continue;
            }
            // Chi si è avvicinato di almeno 20 blocchi dalla partenza conta come partecipante.
            Double dist0 = attiva.partenza.putIfAbsent(uid, ora_dist);
            if (dist0 != null && dist0 - ora_dist >= 20) {
                attiva.partecipato.add(uid);
            }
            // Particelle sulla meta, se è vicina.
            if (ora_dist <= 48 && random.nextInt(4) == 0) {
                meta.getWorld().spawnParticle(Particle.END_ROD,
                    meta.clone().add(0, 1.0, 0), 6, 0.4, 1.0, 0.4, 0.0);
            }
        }
        // Closing is checked once, after the loop, only if someone touched the ground.
        if (toccato) {
            chiudiSeVuota(d, attiva);
        }
    }

    /** Chi si era già avvicinato abbastanza esce con un castigo leggero; gli altri sono solo caduti. */
    private void esceDalSospeso(Modello.Divinita d, Attiva a, Player pl) {
        UUID id = pl.getUniqueId();
        Double dist0 = a.partenza.get(id);
        Location pedana = a.meta(id);
        if (dist0 != null && pedana != null && pedana.getWorld() == pl.getWorld()
            && dist0 - pl.getLocation().distance(pedana) >= 20) {
            a.fuori.add(id);
            castigoLeggero(d, pl, false);
        } else {
            a.caduti.add(id);
        }
    }

    void perdeSospeso(Modello.Divinita d, Attiva attiva, Player player, String message) {
        if (attiva.finita || !attiva.partecipa(player.getUniqueId())) {
            return;
        }
        esceDalSospeso(d, attiva, player);
        plugin.erroreT(player, message);
        plugin.sospesi.fine(player.getUniqueId());
        chiudiSeVuota(d, attiva);
    }

    /**
     * Stays open while any participant is online. Otherwise it closes, as a success only if
     * someone already succeeded.
     */
    private void chiudiSeVuota(Modello.Divinita d, Attiva attiva) {
        if (attiva.finita) {
            return;
        }
        for (UUID id : attiva.progresso.keySet()) {
            if (attiva.partecipa(id) && Bukkit.getPlayer(id) != null) {
                return;
            }
        }
        chiudi(d, attiva, !attiva.riusciti.isEmpty());
    }

    private boolean toccaTerra(Attiva a, Player pl, long ora) {
        UUID id = pl.getUniqueId();
        Location posto = pl.getLocation();
        // Standing on free ground restarts the grace time from now and records where it started.
        // It also removes the bar.
        if (terraLibera(posto)) {
            a.grazia.put(id, ora + plugin.sospesoGraziaMillis);
            a.graziaDa.put(id, posto);
            togliBarra(a, id);
            return false;
        }
        // With no grace time recorded, the deadline is the mission start plus the grace period.
        long fine = a.grazia.getOrDefault(id, a.inizio + plugin.sospesoGraziaMillis);
        boolean elitra = plugin.sospesi.aTerra(pl);
        // Once the grace time is over, only aTerra decides. The title and sound play only once, on
        // the tick the bar is actually removed.
        if (ora >= fine) {
            if (togliBarra(a, id)) {
                plugin.titolo(pl, false, Lang.t(pl, "mission.airborne-live-title"),
                    Lang.t(pl, "mission.airborne-live-subtitle"));
                pl.playSound(pl.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.7f, 1.2f);
            }
            return elitra;
        }
        Location p0 = a.graziaDa.get(id);
        // Even within the grace time, a player who moves more than 8 blocks sideways from where
        // the grace started, while aTerra says grounded, counts as touching the ground.
        if (elitra && p0 != null && p0.getWorld() == posto.getWorld()
            && Math.hypot(posto.getX() - p0.getX(), posto.getZ() - p0.getZ()) > 8) {
            return true;
        }
        // Paused players see no bar.
        if (plugin.inPausa(id)) {
            return false;
        }
        // Rounds up to whole seconds: 1500 ms left shows 2, 1 ms left shows 1.
        long secondi = (fine - ora + 999) / 1000;
        BossBar barra = a.barre.computeIfAbsent(id, k -> {
            BossBar b = Bukkit.createBossBar("", BarColor.YELLOW, BarStyle.SEGMENTED_10, new BarFlag[0]);
            b.addPlayer(pl);
            return b;
        });
        barra.setTitle(Lang.t(pl, elitra ? "mission.airborne-bar-ground" : "mission.airborne-bar", "seconds", secondi));
        barra.setColor(elitra ? BarColor.RED : BarColor.YELLOW);
        // Progress is clamped to the range 0 to 1. The Math.max(1, …) guards against a grace
        // period of zero.
        barra.setProgress(Math.max(0, Math.min(1, (double) (fine - ora)
            / Math.max(1, plugin.sospesoGraziaMillis))));
        if (elitra && secondi <= 5) {
            pl.playSound(pl.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
        }
        return false;
    }

    /**
     * Returns true only if a bar was shown. Callers use this to react once to its removal.
     */
    private static boolean togliBarra(Attiva a, UUID id) {
        BossBar barra = a.barre.remove(id);
        if (barra == null) {
            return false;
        }
        barra.removeAll();
        return true;
    }

    /** Forzieri delle missioni TRASPORTO e PELLEGRINAGGIO. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onForziere(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        // While forzieri is false, chest clicks are ignored entirely.
        if (!forzieri) {
            return;
        }
        Block blocco = event.getClickedBlock();
        if (blocco.getType() != Material.CHEST) {
            return;
        }
        for (Attiva a : attive.values()) {
            if (a.finita) {
                continue;
            }
            // For TRASPORTO, non-participants who have not succeeded are blocked. Everyone else
            // opens the chest normally. Only the first matching mission is handled.
            if (a.tipo == Regole.Missione.TRASPORTO
                && (stesso(blocco, a.punto) || stesso(blocco, a.punto2))) {
                // Lo aprono solo i partecipanti e chi è già riuscito.
                if (!a.partecipa(event.getPlayer().getUniqueId())
                    && !a.riusciti.contains(event.getPlayer().getUniqueId())) {
                    event.setCancelled(true);
                    plugin.erroreT(event.getPlayer(), "mission.chest-not-yours",
                        "god", a.dio);
                }
                return;
            }
            if (a.tipo != Regole.Missione.PELLEGRINAGGIO || !stesso(blocco, a.punto)) {
                continue;
            }
            Modello.Divinita div = plugin.dio(a.dio);
            if (div == null) {
                return;
            }
            // The pilgrimage chest is always cancelled, so it never opens as an inventory.
            event.setCancelled(true);
            // Il forziere non si apre come inventario: lo apre solo chi partecipa
            // o è già riuscito, e premia tutti.
            if (!a.partecipa(event.getPlayer().getUniqueId())
                && !a.riusciti.contains(event.getPlayer().getUniqueId())) {
                plugin.erroreT(event.getPlayer(), "mission.coffer-not-yours",
                    "god", div.nome);
                return;
            }
            apreForziere(div, a, event.getPlayer());
            return;
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onRotturaForziere(BlockBreakEvent event) {
        // I blocchi delle missioni in corso non si rompono.
        for (Attiva a : attive.values()) {
            if (a.finita || !haBlocchi(a.tipo)) {
                continue;
            }
            if (stesso(event.getBlock(), a.punto) || stesso(event.getBlock(), a.punto2)) {
                event.setCancelled(true);
                plugin.erroreT(event.getPlayer(),
                    a.tipo == Regole.Missione.SOSPESO ? "mission.emerald-unbreakable" : "mission.chest-unbreakable");
                return;
            }
        }
        // Né i blocchi posati dalle missioni.
        if (posato(event.getBlock())) {
            event.setCancelled(true);
            plugin.erroreT(event.getPlayer(), "mission.emerald-unbreakable");
        }
    }

    private void apreForziere(Modello.Divinita div, Attiva a, Player pl) {
        plugin.aTutti(Lang.t(null, "mission.coffer-opened",
            "player", pl.getName(), "god", div.nome));
        // Only the visual effect of lightning, with no damage or fire.
        a.punto.getWorld().strikeLightningEffect(a.punto); // il fulmine
        premiaTutti(div, a, 1); // il forziere premia tutti i partecipanti
        chiudi(div, a, true);
    }

    // Conta quanto cuoce ogni fornace per le missioni CUOCI, da riscuotere all'estrazione.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCotto(FurnaceSmeltEvent event) {
        // While cotture is zero, smelting is not counted at all.
        if (cotture == 0) {
            return;
        }
        String risultato = event.getResult().getType().name();
        String cella = null;
        for (Attiva a : attive.values()) {
            if (a.finita || a.azione != Regole.Missione.CUOCI
                || !a.cosa.equalsIgnoreCase(risultato)) {
                continue;
            }
            if (cella == null) {
                // The furnace key is computed once, only if some mission wants this result. It is
                // then shared by every matching mission.
                cella = posto(event.getBlock().getLocation());
            }
            a.cotti.merge(cella, event.getResult().getAmount(), Integer::sum);
        }
    }

    // All'estrazione avanza solo quanto è stato davvero cotto in quella fornace.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCottura(FurnaceExtractEvent event) {
        Modello.Divinita del = plugin.cultoDi(event.getPlayer().getUniqueId());
        Attiva a = di(del, event.getPlayer().getUniqueId());
        if (a == null || a.azione != Regole.Missione.CUOCI
            || !a.cosa.equalsIgnoreCase(event.getItemType().name())) {
            return;
        }
        String cella = posto(event.getBlock().getLocation());
        int conteggiato = a.cotti.getOrDefault(cella, 0);
        // Credit is capped at what was counted as smelted in this furnace. Example: 10 taken out,
        // 6 counted: the mission advances by 6 and the counter drops to 0.
        int davvero = Math.min(event.getItemAmount(), conteggiato);
        if (davvero <= 0) {
            return;
        }
        a.cotti.merge(cella, -davvero, Integer::sum);
        avanza(del, event.getPlayer(), davvero);
    }

    /** Uccisioni: sacrifici con la freccia e missioni UCCIDI. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onUccisione(EntityDeathEvent event) {
        LivingEntity morto = event.getEntity();
        if (diScena(morto)) {
            return;
        }
        // Sacrificio con la freccia: conta il giocatore che l'ha scoccata.
        if (!(morto instanceof Player)
            && morto.getLastDamageCause() instanceof EntityDamageByEntityEvent colpo
            && colpo.getDamager() instanceof AbstractArrow freccia
            && freccia.getShooter() instanceof Player tiratore) {
            sacrificioFreccia(tiratore, morto);
        }
        Player killer = morto.getKiller();
        if (killer == null) {
            return;
        }
        Modello.Divinita div = plugin.cultoDi(killer.getUniqueId());
        Attiva a = di(div, killer.getUniqueId());
        if (a == null || a.azione != Regole.Missione.UCCIDI
            || !a.cosa.equalsIgnoreCase(event.getEntity().getType().name())) {
            return;
        }
        avanza(div, killer, 1);
    }

    /** Il tier d'armatura più alto in tutto l'inventario. */
    static int tierDi(Player player) {
        int tier = 0;
        for (ItemStack pezzo : player.getInventory().getContents()) {
            if (pezzo != null && !pezzo.getType().isAir()) {
                tier = Math.max(tier, Regole.tierArmatura(pezzo.getType().name()));
            }
        }
        return tier;
    }

    /**
     * L'ANTI-FURBI: confronta l'armatura di chi combatte in missione con il tier
     * registrato per lui e, se è furbo, lo punisce.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombatte(EntityDamageByEntityEvent event) {
        if (!plugin.antiFurbi || attive.isEmpty()) {
            return;
        }
        // I danni che coinvolgono gli ostacoli del plugin non contano.
        if (plugin.ostacoli.mio(event.getDamager())
            || plugin.ostacoli.mio(event.getEntity())) {
            return;
        }
        Player attaccante = giocatore(event.getDamager());
        // With no attacking player, the player who was hit is checked instead. So being hit also
        // triggers the check.
        if (attaccante == null && event.getEntity() instanceof Player subito) {
            attaccante = subito;
        }
        if (attaccante == null) {
            return;
        }
        Attiva a = mia(attaccante.getUniqueId());
        // Players still preparing, already caught, or stripped of their equipment are not checked.
        if (a == null || a.inPreparazione() || scoperti.contains(attaccante.getUniqueId())
            || a.spogliati.contains(attaccante.getUniqueId())) {
            return;
        }
        int addosso = a.tier.getOrDefault(attaccante.getUniqueId(), 0);
        // A negative tolerance is treated as 0. Players registered at or below the tolerance are
        // never checked.
        if (addosso <= Math.max(0, plugin.antiFurbiTolleranza)) {
            return; // niente armature, niente da guardare
        }
        int ora = tierDi(attaccante);
        if (!Regole.furbo(addosso, ora, plugin.antiFurbiTolleranza)) {
            return;
        }
        Modello.Divinita div = plugin.dio(a.dio);
        // scoperti means a player is caught at most once while in the set.
        scoperti.add(attaccante.getUniqueId());
        // The malus expiry is in milliseconds, the potion duration in ticks at 20 per second.
        // Example: 5 minutes gives 300000 ms and 6000 ticks.
        malusFurbi.put(attaccante.getUniqueId(), System.currentTimeMillis()
            + plugin.antiFurbiMinuti * 60_000L);
        int ticks = plugin.antiFurbiMinuti * 1200;
        attaccante.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, ticks, 0));
        attaccante.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 0));
        attaccante.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, ticks, 0));
        if (div != null) {
            plugin.dice(div, attaccante, "furbo", Dio.v("giocatore", attaccante.getName()));
            plugin.titolo(attaccante, false,
                Lang.t(attaccante, "mission.caught-title", "god", Dio.grande(div)),
                Lang.t(attaccante, "mission.caught-subtitle", "minutes", plugin.antiFurbiMinuti));
        }
        // Chi era partito con armatura pesante e ora ne ha poca è escluso, salvo il campione.
        if (addosso >= 3 && ora < 3 && !attaccante.getUniqueId().equals(a.campione)) {
            a.fuori.add(attaccante.getUniqueId());
            plugin.msgT(attaccante, "mission.armor-removed");
            if (div != null) {
                chiudiSeVuota(div, a);
            }
        }
    }

    /** Chi ha perso l'equipaggiamento non è più controllato dall'ANTI-FURBI e conta come partecipante. */
    void spogliato(Player player) {
        Attiva a = mia(player.getUniqueId());
        if (a == null) {
            return;
        }
        a.spogliati.add(player.getUniqueId());
        a.partecipato.add(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMorto(PlayerDeathEvent event) {
        // Dying counts as losing the equipment, so the armor check no longer applies to this
        // player.
        spogliato(event.getEntity());
        Attiva a = mia(event.getEntity().getUniqueId());
        if (a != null) {
            a.morti.add(event.getEntity().getUniqueId());
        }
        togliSciame(event.getEntity().getUniqueId());
    }

    /** Vivo, online, non a terra e con un'armatura che non lo fa risultare furbo. */
    private boolean ripreso(Attiva a, UUID id) {
        Player pl = Bukkit.getPlayer(id);
        return pl != null && !pl.isDead() && !aTerra(pl)
            && !Regole.furbo(a.tier.getOrDefault(id, 0), tierDi(pl), plugin.antiFurbiTolleranza);
    }
}
