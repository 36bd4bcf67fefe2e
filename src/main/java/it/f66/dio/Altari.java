/*
 * Runs the altar lifecycle as one Bukkit listener. Engraving the altar tag on a sign over a single
 * chest goes through a chain of checks, and Regole.valutaCartello then picks the outcome:
 * redemption, refoundation, or a pending altar kept in divinita.attesa until migra,
 * scadenzaAttesa, a broken sign or cultoVuoto clears it. Clicking the altar sign lets a newcomer
 * join or a member pray, and closing the sacred chest turns its contents into an offering. After
 * every change to divinita.altare or divinita.attesa the code calls plugin.protezione.indicizza,
 * so the location lookups used by every handler stay current. Delayed explosions of lost altars
 * wait in the botti map until they fire or spegnimento forces them.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import it.f66.dio.Modello.Altare;
import it.f66.dio.Modello.Divinita;
import it.f66.dio.Modello.Grado;
import it.f66.dio.Modello.Membro;
import it.f66.dio.Modello.Stato;
import it.f66.dio.Regole.EsitoCartello;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Tutto ciò che succede vicino all'altare: la liturgia di registrazione (incidere un
 * cartello con {@code [dio]} posato sopra una cassa) con le sue regole, le migrazioni e
 * l'esplosione, la pulizia al venir meno dell'ultimo fedele, e la routine di preghiera
 * fatta cliccando il cartello.
 */
public final class Altari implements Listener {

    /**
     * Central plugin object: every subsystem (protection, sacrifices, missions, mood) and every
     * configured value used here is reached through it.
     */
    private final Dio plugin;

    Altari(Dio plugin) {
        this.plugin = plugin;
    }

    // =====================================================================
    //  Quale struttura occupa un blocco
    // =====================================================================

    static boolean eCartello(Altare altare, Block blocco) {
        // Block overload: takes the world name and coordinates from the block and delegates to the
        // coordinate version below.
        return eCartello(altare, blocco.getWorld().getName(), blocco.getX(), blocco.getY(), blocco.getZ());
    }

    static boolean eCassa(Altare altare, Block blocco) {
        return eCassa(altare, blocco.getWorld().getName(), blocco.getX(), blocco.getY(), blocco.getZ());
    }

    /**
     * Matches the sign coordinates (sx, sy, sz) only. A null altar gives false, so callers can
     * pass d.attesa directly even when no altar is pending.
     */
    static boolean eCartello(Altare altare, String mondo, int x, int y, int z) {
        return altare != null && mondo.equals(altare.mondo)
                && x == altare.sx && y == altare.sy && z == altare.sz;
    }

    /**
     * Same test as eCartello but against the chest coordinates (cx, cy, cz); a null altar gives
     * false.
     */
    static boolean eCassa(Altare altare, String mondo, int x, int y, int z) {
        return altare != null && mondo.equals(altare.mondo)
                && x == altare.cx && y == altare.cy && z == altare.cz;
    }

    /** Il dio il cui altare vero e proprio è questo cartello, o {@code null}. */
    Divinita dioDelCartello(Block cartello) {
        // The predicate checks only d.altare, so a sign that is merely pending migration returns
        // null here; dioDellAttesa covers that case.
        return plugin.protezione.altareQui(cartello, d -> eCartello(d.altare, cartello));
    }

    /** Il dio la cui cassa sacra è questo blocco, o {@code null}. */
    Divinita dioDellaCassa(Block blocco) {
        return plugin.protezione.altareQui(blocco, d -> eCassa(d.altare, blocco));
    }

    /** Il dio che sta ancora aspettando la conferma in questo cartello, o {@code null}. */
    Divinita dioDellAttesa(Block cartello) {
        // Checks only the pending project in d.attesa. onClickCartello uses it to stop a pending
        // sign from being treated as an altar.
        return plugin.protezione.altareQui(cartello, d -> eCartello(d.attesa, cartello));
    }

    /** La cassa su cui poggerebbe un cartello in quel punto, o {@code null}. */
    static Block cassaSotto(Block cartello) {
        // A standing sign rests on the block below it. A wall sign hangs on the block opposite its
        // facing: a wall sign facing NORTH is backed by the block to its SOUTH. Any other kind of
        // sign returns null.
        Material tipo = cartello.getType();
        Block dietro;
        if (Tag.STANDING_SIGNS.isTagged(tipo)) {
            dietro = cartello.getRelative(BlockFace.DOWN);
        } else if (Tag.WALL_SIGNS.isTagged(tipo)
                && cartello.getBlockData() instanceof Directional orientato) {
            dietro = cartello.getRelative(orientato.getFacing().getOppositeFace());
        } else {
            return null;
        }
        // Only a plain chest qualifies, so a trapped chest or any other container gives null.
        if (dietro.getType() != Material.CHEST) {
            return null;
        }
        // A chest that forms half of a double chest is rejected; the chest type must be SINGLE.
        if (!(dietro.getBlockData() instanceof Chest cassa)
                || cassa.getType() != Chest.Type.SINGLE) {
            return null;
        }
        return dietro;
    }

    // =====================================================================
    //  Registrazione: incidere [dio] sul cartello, riscattare, migrare, rifondare
    // =====================================================================

    /**
     * Un cartello d'altare inciso sopra una cassa singola: se le regole lo permettono
     * diventa l'altare del dio (riscatto o rifondazione) o un altare in attesa di
     * migrazione; altrimenti il cartello viene svuotato.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCartello(SignChangeEvent event) {
        // Only edits to the front side can register an altar; back-side text is ignored.
        if (event.getSide() != Side.FRONT) {
            return;
        }
        // The first line goes through the same normalisation used inside cartelloAltare before it
        // is compared with the accepted tags.
        if (!cartelloAltare(Regole.normalizzaRiga(event.getLine(0)))) {
            return;
        }

        Player giocatore = event.getPlayer();

        // Altars cannot be made in the limbo world; the sign is wiped and the player is told why.
        if (Dio.mondoLimbo(event.getBlock().getWorld())) {
            rifiuta(event, giocatore, Lang.t(giocatore, "main.limbo-sign"));
            return;
        }

        // Removes every colour code (the section sign plus the character after it) and trims the
        // result, so a coloured name still finds the god. A null second line becomes the empty
        // string.
        String nome = event.getLine(1) == null ? "" : event.getLine(1).replaceAll("§.", "").trim();
        Divinita bersaglio = plugin.dio(nome);
        if (bersaglio == null) {
            rifiuta(event, giocatore, Lang.t(giocatore, "altar.no-god", "name", nome));
            return;
        }

        // cassaSotto gives null unless the sign is backed by a single plain chest.
        Block cassa = cassaSotto(event.getBlock());
        if (cassa == null) {
            rifiuta(event, giocatore, Lang.t(giocatore, "altar.need-chest"));
            return;
        }

        // A chest with any lock registered in plugin.serrature is refused.
        if (!plugin.serrature.di(cassa).isEmpty()) {
            rifiuta(event, giocatore, Lang.t(giocatore, "altar.chest-locked"));
            return;
        }

        // La cassa non deve già appartenere a un altare o a un'attesa
        Divinita occupante = plugin.protezione.altareQui(cassa, d -> eCassa(d.altare, cassa)
                || eCassa(d.attesa, cassa));
        // The chest cannot already serve as another god's altar or as anyone's pending altar.
        if (occupante != null) {
            rifiuta(event, giocatore, Lang.t(giocatore, "altar.chest-taken", "god", occupante.nome));
            return;
        }

        // giaFedeli is the cult the player already belongs to, if any. It is passed as "other
        // cult" only when it differs from the target, so a member of this god is not refused for
        // belonging to it.
        Divinita giaFedeli = Dio.cultoConMembro(plugin.dei, giocatore.getUniqueId());
        Membro membro = bersaglio.membro(giocatore.getUniqueId());

        // Outcome inputs, in order: the god's state, the player's rank in it (null if not a
        // member), membership of another cult, a ban, operator status, and whether a migration is
        // already pending.
        Regole.EsitoCartello esito = Regole.valutaCartello(
                bersaglio.stato,
                membro == null ? null : membro.grado,
                giaFedeli != null && giaFedeli != bersaglio,
                bersaglio.banditi.containsKey(giocatore.getUniqueId()),
                plugin.op(giocatore),
                bersaglio.attesa != null);

        // Each rejection wipes the sign and sends the matching error; every other outcome falls
        // through to default.
        switch (esito) {
            case RIFIUTATO_ALTRO_CULTO ->
                    rifiuta(event, giocatore,
                            Lang.t(giocatore, "altar.other-cult", "god", giaFedeli.nome));
            case RIFIUTATO_BANDITO ->
                    rifiuta(event, giocatore,
                            Lang.t(giocatore, "altar.banned", "god", bersaglio.nome));
            case RIFIUTATO_GRADO ->
                    rifiuta(event, giocatore,
                            Lang.t(giocatore, "altar.priest-only", "god", bersaglio.nome));
            case RIFIUTATO_ATTESA_PRESENTE ->
                    rifiuta(event, giocatore,
                            Lang.t(giocatore, "altar.already-pending", "god", bersaglio.nome));
            // Accepted outcomes (RISCATTO, RIFONDAZIONE, ATTESA) first build the candidate altar.
            // The chest fills cx/cy/cz and the sign fills sx/sy/sz, matching what eCassa and
            // eCartello compare.
            default -> {
                Altare progetto = new Altare();
                progetto.mondo = cassa.getWorld().getName();
                progetto.cx = cassa.getX();
                progetto.cy = cassa.getY();
                progetto.cz = cassa.getZ();
                progetto.sx = event.getBlock().getX();
                progetto.sy = event.getBlock().getY();
                progetto.sz = event.getBlock().getZ();

                // Minimum spacing from every other god's altar or pending altar, taking both gods'
                // radii into account.
                String troppoVicino = troppoVicino(bersaglio, progetto);
                if (troppoVicino != null) {
                    rifiuta(event, giocatore,
                            Lang.t(giocatore, "altar.too-close-altar", "god", troppoVicino,
                            "blocks", plugin.distanzaMinimaAltari));
                    return;
                }

                // The chest's x/z and the god's radius are checked against faction homes. The
                // distance shown in the message is plugin.fazioniDistanza.
                String casaVicina = plugin.fazioni.casaTroppoVicina(
                        progetto.mondo, progetto.cx, progetto.cz, bersaglio.raggio, null);
                if (casaVicina != null) {
                    rifiuta(event, giocatore,
                            Lang.t(giocatore, "altar.too-close-home", "faction", casaVicina,
                            "blocks", plugin.fazioniDistanza));
                    return;
                }

                // A chest that is already a faction hearth cannot become an altar.
                if (plugin.fazioni.focolareDi(cassa) != null) {
                    rifiuta(event, giocatore, Lang.t(giocatore, "altar.hearth"));
                    return;
                }

                // Chests inside a protected area are refused.
                if (Dio.protetta(cassa.getLocation())) {
                    rifiuta(event, giocatore, Lang.t(giocatore, "altar.protected"));
                    return;
                }

                // Rifondare un altare abbandonato costa un sacrificio, salvo agli operatori
                if (esito == EsitoCartello.RIFONDAZIONE
                        && bersaglio.abbandonato && !plugin.op(giocatore)
                        && !plugin.sacrifici.haPagato(bersaglio, giocatore.getUniqueId())) {
                    rifiuta(event, giocatore,
                            Lang.t(giocatore, "altar.abandoned", "god", bersaglio.nome));
                    plugin.sacrifici.chiedi(bersaglio, giocatore, Sacrifici.Motivo.RIFONDAZIONE);
                    return;
                }

                // ATTESA is the only outcome that leaves a pending altar. The sign is rewritten
                // with canonical lines from Lang with a null player, the god's name in aqua, and
                // an empty last line.
                boolean migrazione = esito == EsitoCartello.ATTESA;
                event.setLine(0, Dio.colore(Lang.t(null, "altar.sign-tag")));
                event.setLine(1, Dio.colore("&b" + bersaglio.nome));
                event.setLine(2, Dio.colore(Lang.t(null,
                        migrazione ? "altar.sign-pending" : "altar.sign-altar")));
                event.setLine(3, "");
                // Waxing is scheduled before the state changes below; it runs on the next tick.
                incera(plugin, event.getBlock());

                // Inside this branch default can only be ATTESA, since the rejections and the
                // spacing checks have already returned.
                switch (esito) {
                    case RISCATTO -> riscatta(bersaglio, giocatore, progetto);
                    case RIFONDAZIONE -> rifonda(bersaglio, giocatore, progetto);
                    default -> mettiInAttesa(bersaglio, giocatore, progetto);
                }
                plugin.segna(bersaglio);
            }
        }
    }

    /** {@code [dio]}, {@code [god]}, o l'etichetta tradotta del cartello d'altare. */
    static boolean cartelloAltare(String riga) {
        // Both sides of the comparison are normalised, so a coloured or differently written
        // translated tag still matches.
        return "[DIO]".equals(riga)
                || "[GOD]".equals(riga)
                || Regole.normalizzaRiga(Dio.colore(Lang.t(null, "altar.sign-tag")))
                        .equals(riga);
    }

    /**
     * Clears all four lines so a refused sign keeps no altar text, then reports the reason.
     */
    private void rifiuta(SignChangeEvent event, Player giocatore, String motivo) {
        for (int i = 0; i < 4; i++) {
            event.setLine(i, "");
        }
        plugin.errore(giocatore, motivo);
    }

    /**
     * Il nome del primo dio il cui altare (o altare in attesa) è troppo vicino a quello
     * progettato, tenendo conto dei raggi di entrambi, o {@code null}.
     */
    private String troppoVicino(Divinita nuovo, Altare progetto) {
        // The god itself is skipped, so its current altar never blocks its own migration. Both the
        // active altar and the pending one of every other god are checked, but only in the same
        // world, using chest x/z.
        for (Divinita altro : plugin.dei.values()) {
            if (altro == nuovo) {
                continue;
            }
            for (Altare luogo : new Altare[]{altro.altare, altro.attesa}) {
                if (luogo == null || !luogo.mondo.equals(progetto.mondo)) {
                    continue;
                }
                if (Regole.troppoVicino(progetto.cx, progetto.cz, nuovo.raggio,
                        luogo.cx, luogo.cz, altro.raggio, plugin.distanzaMinimaAltari)) {
                    return altro.nome;
                }
            }
        }
        return null;
    }

    // =====================================================================
    //  Qualcosa di scritto resta scritto: la cera sul cartello
    // =====================================================================

    /** Incera il cartello al tick successivo, così non si può più modificare. */
    static void incera(Dio plugin, Block cartello) {
        // Deferred by one tick so the wax is applied after the event's lines have been written to
        // the block. If the block is no longer a sign by then, nothing happens.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (cartello.getState() instanceof Sign segno) {
                segno.setWaxed(true);
                segno.update(true);
            }
        });
    }

    // =====================================================================
    //  Riscatto, rifondazione, migrazione
    // =====================================================================

    private void riscatta(Divinita divinita, Player capo, Altare progetto) {
        // The redeemer becomes a priest and the founder; mood, its tick counters, the reduced
        // radius and points all restart from zero before activation.
        Membro sacerdote = new Membro();
        sacerdote.id = capo.getUniqueId();
        sacerdote.nome = capo.getName();
        sacerdote.grado = Grado.SACERDOTE;
        sacerdote.entrato = System.currentTimeMillis();
        divinita.membri.put(sacerdote.id, sacerdote);
        plugin.appartenenze.aggiungi(divinita);
        divinita.fondatore = sacerdote.id;
        divinita.umore = 0;
        divinita.tickUmore = 0;
        divinita.tickSenzaPreghiere = 0;
        divinita.raggioRidotto = 0;
        divinita.punti = 0;

        attiva(divinita, progetto);
        plugin.aTutti(Lang.t(null, "altar.redeemed",
                "player", capo.getName(), "god", divinita.nome));
        plugin.dice(divinita, capo, "riscatto", Dio.v("giocatore", capo.getName()));

        // The commandments are announced right away, and the new member is marked as having read
        // them.
        plugin.umore.annunciaComandamenti(divinita, capo);
        sacerdote.comandamentiLetti = true;
    }

    private void rifonda(Divinita divinita, Player capo, Altare progetto) {
        // Only an abandoned god clears the abandonment and fury and consumes the payment checked
        // in onCartello. A god that simply lost its altar is reactivated directly.
        if (divinita.abbandonato) {
            divinita.abbandonato = false;
            divinita.tickFuria = 0;
            plugin.sacrifici.consumaPagamento(divinita, capo.getUniqueId());
            plugin.diceAlCulto(divinita, "ritorno", Dio.v("giocatore", capo.getName()));
        }

        attiva(divinita, progetto);
        plugin.aTutti(Lang.t(null, "altar.rebuilt",
                "god", divinita.nome, "player", capo.getName()));
    }

    /**
     * The new altar is stored and pending is cleared before indicizza, so the index sees the final
     * location; then the border is laid and the sacred sound plays above the chest.
     */
    private void attiva(Divinita divinita, Altare altare) {
        divinita.altare = altare;
        divinita.stato = Stato.ATTIVO;
        divinita.attesa = null;
        plugin.protezione.indicizza(divinita);
        plugin.protezione.posaConfine(divinita);
        suonoSacro(luogoCassa(altare));
    }

    /**
     * Records who placed the pending altar and its deadline, now plus
     * plugin.migrazioneAttesaMillis. The message shows whole minutes by integer division: 150000
     * ms shows 2.
     */
    private void mettiInAttesa(Divinita divinita, Player capo, Altare progetto) {
        progetto.posatore = capo.getUniqueId();
        progetto.scadenza = System.currentTimeMillis() + plugin.migrazioneAttesaMillis;
        divinita.attesa = progetto;
        plugin.protezione.indicizza(divinita);
        plugin.alCulto(divinita, Lang.t(null, "altar.new-pending",
                "player", capo.getName(), "god", divinita.nome,
                "minutes", plugin.migrazioneAttesaMillis / 60_000));
    }

    /** L'attesa è scaduta senza conferma: il cartello in attesa viene cancellato. */
    void scadenzaAttesa(Divinita divinita) {
        // Expects a pending altar to exist. The project is kept in a local before the field is
        // cleared, so its sign can still be wiped afterwards.
        Altare progetto = divinita.attesa;
        divinita.attesa = null;
        plugin.protezione.indicizza(divinita);
        cancellaCartello(progetto);
        plugin.alCulto(divinita, Lang.t(null, "altar.pending-expired", "god", divinita.nome));
    }

    /**
     * Nothing happens if the world is not loaded. Otherwise the work waits for the sign's chunk,
     * whose key is block coordinate >> 4: sx = -17 gives chunk -2.
     */
    private void cancellaCartello(Altare progetto) {
        World mondo = Bukkit.getWorld(progetto.mondo);
        if (mondo == null) {
            return;
        }
        plugin.pronti.quando(mondo, java.util.Set.of(Pronti.chiave(
                progetto.sx >> 4, progetto.sz >> 4)), true, () -> {
            BlockState stato = mondo.getBlockAt(progetto.sx, progetto.sy, progetto.sz).getState();
            if (stato instanceof Sign segno) {
                for (int i = 0; i < 4; i++) {
                    // The text is cleared and the wax removed, so the sign becomes editable again.
                    segno.getSide(Side.FRONT).setLine(i, "");
                }
                segno.setWaxed(false);
                segno.update(true);
            }
        });
    }

    /** Migrazione confermata: nuovo altare subito, il vecchio esplode dopo il ritardo configurato. */
    void migra(Divinita divinita) {
        // Missions are notified before the altar fields change.
        if (plugin.missioni != null) {
            plugin.missioni.altareCambiato(divinita);
        }
        // Both altars are captured before attesa is cleared; nuovo is assumed non-null, since the
        // method confirms a pending altar.
        Altare vecchio = divinita.altare;
        Altare nuovo = divinita.attesa;
        divinita.attesa = null;
        plugin.protezione.indicizza(divinita);

        // Il nuovo cartello passa dalla scritta d'attesa a quella d'altare
        World mondoNuovo = Bukkit.getWorld(nuovo.mondo);
        if (mondoNuovo != null) {
            plugin.pronti.quando(mondoNuovo, java.util.Set.of(Pronti.chiave(
                    nuovo.sx >> 4, nuovo.sz >> 4)), true, () -> {
                BlockState stato = mondoNuovo.getBlockAt(nuovo.sx, nuovo.sy, nuovo.sz).getState();
                if (stato instanceof Sign segno) {
                    segno.getSide(Side.FRONT).setLine(2, Dio.colore(Lang.t(null, "altar.sign-altar")));
                    segno.update(true);
                }
            });
        }

        // The old border is removed first, then the old altar's explosion is scheduled; a god with
        // no previous altar skips both steps.
        if (vecchio != null) {
            plugin.protezione.rimuoviConfine(divinita, vecchio);
            esplodi(divinita, vecchio);
        }

        // Activation runs right after scheduling, so by the time the delayed explosion fires the
        // old chest is no longer this god's altar and the check in scoppia lets it blow.
        attiva(divinita, nuovo);
        plugin.diceAlCulto(divinita, "migrazione", Dio.v());
        plugin.aTutti(Lang.t(null, "altar.migrated", "god", divinita.nome));
        plugin.segna(divinita);
    }

    /** Le esplosioni in sospeso, per altare, per poterle eseguire allo spegnimento. */
    private final Map<Altare, Runnable> botti = new IdentityHashMap<>();

    /**
     * L'altare perso esplode dopo il ritardo configurato, quando i chunk intorno sono
     * caricati.
     */
    void esplodi(Divinita divinita, Altare altare) {
        // With the world unloaded nothing is scheduled or recorded. The centre is the middle of
        // the chest block.
        World mondo = Bukkit.getWorld(altare.mondo);
        if (mondo == null) {
            return;
        }
        Location centro = new Location(mondo,
                altare.cx + 0.5, altare.cy + 0.5, altare.cz + 0.5);

        // Removing its own entry first makes the runnable a one-shot: the later scheduler call
        // after a shutdown run finds nothing and stops. It then waits for the area of radius 8
        // around the chest before blowing.
        Runnable momento = () -> {
            if (botti.remove(altare) == null) {
                // Esplosione già eseguita
                return;
            }
            plugin.pronti.quando(mondo, Pronti.riquadro(altare.cx, altare.cz, 8), false,
                    () -> scoppia(mondo, altare, centro));
        };
        botti.put(altare, momento);
        // The delay is in server ticks; at the nominal 20 ticks per second, 100 ticks is about
        // five seconds.
        Bukkit.getScheduler().runTaskLater(plugin, momento, plugin.esplosioneRitardoTicks);
    }

    /** Toglie cassa e cartello dell'altare senza esplosione, svuotando la cassa. */
    private void togliInSilenzio(Altare altare) {
        // Same block removal as scoppia, but with no lightning or explosion, and waiting only for
        // the radius-1 area around the chest.
        World mondo = Bukkit.getWorld(altare.mondo);
        if (mondo == null) {
            return;
        }
        plugin.pronti.quando(mondo, Pronti.riquadro(altare.cx, altare.cz, 1), true, () -> {
            Block cassa = mondo.getBlockAt(altare.cx, altare.cy, altare.cz);
            Divinita gia = plugin.protezione.altareQui(cassa,
                    d -> eCassa(d.altare, cassa));
            // If another god has meanwhile taken this chest as its altar, it is left alone.
            if (gia != null) {
                // La cassa è di nuovo l'altare di un dio: non si tocca
                return;
            }
            // The non-snapshot state is used so that clearing affects the real inventory, and the
            // contents are discarded before the block goes.
            if (cassa.getState(false) instanceof org.bukkit.block.Chest contenitore) {
                contenitore.getBlockInventory().clear();
            }
            // Only a block that is still a chest is removed, without physics updates; the sign is
            // removed only if it is still a sign of any kind.
            if (cassa.getType() == Material.CHEST) {
                cassa.setType(Material.AIR, false);
            }
            Block cartello = mondo.getBlockAt(altare.sx, altare.sy, altare.sz);
            if (Tag.ALL_SIGNS.isTagged(cartello.getType())) {
                cartello.setType(Material.AIR, false);
            }
        });
    }

    /**
     * Iterates over a copy because each runnable removes its own entry from botti while it runs.
     */
    void spegnimento() {
        // Allo spegnimento le esplosioni in sospeso partono subito
        for (Runnable momento : new ArrayList<>(botti.values())) {
            momento.run();
        }
    }

    /**
     * The lightning is purely visual and strikes even when the chest turns out to be reused.
     */
    private void scoppia(World mondo, Altare altare, Location centro) {
        mondo.strikeLightningEffect(centro);
        Block cassa = mondo.getBlockAt(altare.cx, altare.cy, altare.cz);
        // Se la cassa è di nuovo l'altare di un dio, non esplode nulla
        Divinita gia = plugin.protezione.altareQui(cassa, d -> eCassa(d.altare, cassa));
        if (gia != null) {
            return;
        }
        // Cassa svuotata e tolta, cartello tolto, poi l'esplosione
        if (cassa.getState(false) instanceof org.bukkit.block.Chest contenitore) {
            contenitore.getBlockInventory().clear();
        }
        if (cassa.getType() == Material.CHEST) {
            cassa.setType(Material.AIR, false);
        }
        Block cartello = mondo.getBlockAt(altare.sx, altare.sy, altare.sz);
        if (Tag.ALL_SIGNS.isTagged(cartello.getType())) {
            cartello.setType(Material.AIR, false);
        }

        // The flag is raised only for this one explosion so the protection code can tell it apart
        // from others. The finally block lowers it even if createExplosion throws. The last
        // argument lets the explosion break blocks.
        plugin.protezione.esplosioneDivina = true;
        try {
            mondo.createExplosion(centro, plugin.esplosionePotenza, plugin.esplosioneFuoco, true);
        } finally {
            plugin.protezione.esplosioneDivina = false;
        }
    }

    // =====================================================================
    //  Quando l'altare sparisce
    // =====================================================================

    /** Il dio resta senza altare; se richiesto, il vecchio altare esplode. */
    void perdiAltare(Divinita divinita, boolean esplodi) {
        // The god moves to SENZA_ALTARE and the reminder clock restarts from now. The index is
        // refreshed before the border is removed, and the explosion happens only when asked and
        // only if there was an altar.
        if (plugin.missioni != null) {
            plugin.missioni.altareCambiato(divinita);
        }
        Altare perso = divinita.altare;
        divinita.altare = null;
        divinita.stato = Stato.SENZA_ALTARE;
        divinita.ultimoPromemoria = System.currentTimeMillis();
        plugin.protezione.indicizza(divinita);
        if (perso != null) {
            plugin.protezione.rimuoviConfine(divinita, perso);
            if (esplodi) {
                esplodi(divinita, perso);
            }
        }
        plugin.segna(divinita);
    }

    /**
     * MONITOR with ignoreCancelled: only breaks that actually went through, after every other
     * plugin has decided, are handled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRotturaCartello(BlockBreakEvent event) {
        Block blocco = event.getBlock();
        Divinita bersaglio = plugin.protezione.altareQui(blocco,
                d -> eCartello(d.altare, blocco) || eCartello(d.attesa, blocco));
        if (bersaglio == null) {
            return;
        }

        // Breaking the real altar sign goes to altarePerduto; breaking a pending sign falls
        // through below.
        if (eCartello(bersaglio.altare, blocco)) {
            altarePerduto(bersaglio, event.getPlayer());
            return;
        }

        // La migrazione interrotta è cosa da poco: nessuna penalità
        bersaglio.attesa = null;
        plugin.protezione.indicizza(bersaglio);
        plugin.alCulto(bersaglio, Lang.t(null, "altar.pending-destroyed", "god", bersaglio.nome));
        plugin.segna(bersaglio);
    }

    /**
     * The founder is checked first, so a founder always triggers the explosion even if no longer a
     * member. A non-member who is not an operator desecrates the altar, which also explodes.
     * Members and operators remove it quietly.
     */
    private void altarePerduto(Divinita divinita, Player autore) {
        Membro membro = divinita.membro(autore.getUniqueId());
        boolean esplode;

        if (divinita.eFondatore(autore.getUniqueId())) {
            // Il fondatore che abbatte il proprio altare lo fa esplodere
            plugin.aTutti(Lang.t(null, "altar.torn-down",
                    "player", autore.getName(), "god", divinita.nome));
            esplode = true;
        } else if (membro == null && !plugin.op(autore)) {
            plugin.aTutti(Lang.t(null, "altar.desecrated",
                    "player", autore.getName(), "god", divinita.nome));
            plugin.diceAlCulto(divinita, "profanazione", Dio.v("giocatore", autore.getName()));
            esplode = true;
        } else {
            plugin.alCulto(divinita, Lang.t(null, "altar.removed", "god", divinita.nome));
            esplode = false;
        }
        perdiAltare(divinita, esplode);
    }

    /**
     * Se i chunk dell'altare sono caricati e cassa o cartello mancano, il culto viene
     * avvisato e l'altare è perso senza esplosione.
     */
    void controllaIntegrita(Divinita divinita) {
        // Does nothing while either chunk is unloaded, so the check never loads chunks. Both are
        // checked because a wall sign can sit across a chunk border: chest at x = 15 and sign at x
        // = 16 lie in chunks 0 and 1.
        Altare luogo = divinita.altare;
        if (luogo == null) {
            return;
        }
        World mondo = Bukkit.getWorld(luogo.mondo);
        if (mondo == null || !mondo.isChunkLoaded(luogo.cx >> 4, luogo.cz >> 4)
                || !mondo.isChunkLoaded(luogo.sx >> 4, luogo.sz >> 4)) {
            return;
        }
        Material tipoCassa = mondo.getBlockAt(
                luogo.cx, luogo.cy, luogo.cz).getType();
        Material tipoCartello = mondo.getBlockAt(
                luogo.sx, luogo.sy, luogo.sz).getType();
        // Any standing or wall sign counts as present; it does not have to be the original one.
        if (tipoCassa == Material.CHEST && Tag.SIGNS.isTagged(tipoCartello)) {
            return;
        }
        plugin.alCulto(divinita, Lang.t(null, "altar.lost", "god", divinita.nome));
        perdiAltare(divinita, false);
    }

    // =====================================================================
    //  Pregare: cliccare il cartello
    // =====================================================================

    @EventHandler(priority = EventPriority.HIGH)
    public void onClickCartello(PlayerInteractEvent event) {
        // Only main-hand right clicks count, so the off-hand copy of the same click cannot pray
        // twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block blocco = event.getClickedBlock();
        if (blocco == null || !Tag.SIGNS.isTagged(blocco.getType())) {
            return;
        }

        Player giocatore = event.getPlayer();

        // Un cartello in attesa di conferma non è ancora un altare
        if (dioDellAttesa(blocco) != null) {
            event.setCancelled(true);
            plugin.msg(giocatore, Lang.t(giocatore, "altar.awaiting-confirm"));
            return;
        }

        Divinita bersaglio = dioDelCartello(blocco);
        if (bersaglio == null) {
            return;
        }
        // From here every click on an altar sign is cancelled, including the refused ones below.
        event.setCancelled(true);

        ItemStack mano = giocatore.getInventory().getItemInMainHand();
        // Praying and joining need an empty main hand.
        if (mano != null && !mano.getType().isAir()) {
            plugin.msg(giocatore, Lang.t(giocatore, "altar.empty-hands"));
            return;
        }

        // A non-member tries to join, a member prays; the member's rank is not checked here.
        Membro membro = bersaglio.membro(giocatore.getUniqueId());
        if (membro == null) {
            unisciti(bersaglio, giocatore);
        } else {
            prega(bersaglio, giocatore, membro, blocco);
        }
    }

    /**
     * Refusals in order: banned (the god answers in its own voice), already in another cult
     * (error), sacrifice owed to this god (the sacrifice is requested). Only then does the player
     * enter.
     */
    private void unisciti(Divinita divinita, Player giocatore) {
        if (divinita.banditi.containsKey(giocatore.getUniqueId())) {
            plugin.dice(divinita, giocatore, "bandito",
                    Dio.v("giocatore", giocatore.getName()));
            return;
        }
        Divinita altra = Dio.cultoConMembro(plugin.dei, giocatore.getUniqueId());
        if (altra != null) {
            plugin.errore(giocatore, Lang.t(giocatore, "altar.other-cult", "god", altra.nome));
            return;
        }
        // Chi deve un sacrificio a questo dio lo paga prima di entrare
        if (plugin.sacrifici.deve(divinita, giocatore.getUniqueId())) {
            plugin.msg(giocatore, Lang.t(giocatore, "altar.wants-pledge", "god", divinita.nome));
            plugin.sacrifici.chiedi(divinita, giocatore, Sacrifici.Motivo.RIENTRO);
            return;
        }
        entra(divinita, giocatore);
    }

    /**
     * L'ingresso nel culto, se il giocatore non è bandito e non appartiene ad altri culti:
     * iscrizione, annuncio e comandamenti.
     */
    boolean entra(Divinita divinita, Player giocatore) {
        // Repeats the ban and other-cult checks because entra is package-visible and can be called
        // from outside unisciti. On refusal it returns false with no side effects.
        if (divinita.banditi.containsKey(giocatore.getUniqueId())
                || Dio.cultoConMembro(plugin.dei, giocatore.getUniqueId()) != null) {
            return false;
        }
        Membro iscritto = iscrivi(divinita, giocatore.getUniqueId(), giocatore.getName());
        plugin.diceAlCulto(divinita, "nuovo-fedele", Dio.v("giocatore", giocatore.getName()));
        plugin.msg(giocatore, Lang.t(giocatore, "altar.joined",
                "god", divinita.nome, "grade", iscritto.grado.testo(giocatore)));
        plugin.umore.annunciaComandamenti(divinita, giocatore);
        iscritto.comandamentiLetti = true;
        suonoSacro(giocatore.getLocation());
        plugin.segna(divinita);
        return true;
    }

    /**
     * Iscrive un nuovo membro: fedele se aveva un invito valido, altrimenti novizio; chi
     * era uscito riprende i dati che aveva.
     */
    Membro iscrivi(Divinita divinita, UUID id, String nome) {
        // Any sacrifice payment pending for this player and god is consumed at every enrolment.
        plugin.sacrifici.consumaPagamento(divinita, id);
        long ora = System.currentTimeMillis();
        Membro membro = new Membro();
        membro.id = id;
        membro.nome = nome;
        membro.entrato = ora;
        // The invite is removed whether or not it is still valid. An invite expiring at 1000 with
        // now = 900 gives FEDELE; with now = 1100 it gives NOVIZIO and the invite is still used
        // up.
        Long invitato = divinita.inviti.remove(id);
        membro.grado = invitato != null && invitato >= ora
                ? Grado.FEDELE : Grado.NOVIZIO;
        // Chi rientra riprende lo stato che aveva all'uscita, e i conteggi di oggi se è lo stesso giorno
        Membro tornato = plugin.usciti.remove(membro.id);
        if (tornato != null) {
            membro.ultimaPreghiera = tornato.ultimaPreghiera;
            membro.saltate = tornato.saltate;
            membro.ignorate = tornato.ignorate;
            membro.obbligoDa = tornato.obbligoDa;
            membro.fugaObbligatoria = tornato.fugaObbligatoria;
            if (tornato.giorno == plugin.oggi()) {
                membro.giorno = tornato.giorno;
                membro.preghiereOggi = tornato.preghiereOggi;
                membro.offerteOggi = tornato.offerteOggi;
                membro.rispettatiOggi = tornato.rispettatiOggi;
                membro.violatiOggi = tornato.violatiOggi;
                membro.fedeOfferteOggi = tornato.fedeOfferteOggi;
                membro.umoreOfferteOggi = tornato.umoreOfferteOggi;
                membro.grazieOggi = tornato.grazieOggi;
            }
        }
        divinita.membri.put(membro.id, membro);
        plugin.appartenenze.aggiungi(divinita);
        return membro;
    }

    /**
     * Resets the daily counters only when the stored day differs, so repeated calls on the same
     * day change nothing.
     */
    static void nuovoGiorno(Membro membro, long oggi) {
        if (membro.giorno == oggi) {
            return;
        }
        membro.giorno = oggi;
        membro.preghiereOggi = 0;
        membro.offerteOggi = 0;
        membro.rispettatiOggi = 0;
        membro.violatiOggi = 0;
        membro.fedeOfferteOggi = 0;
        membro.umoreOfferteOggi = 0;
        membro.grazieOggi = 0;
    }

    /**
     * Custody is returned before the cooldown check, so it works even on a prayer that comes too
     * early.
     */
    private void prega(Divinita divinita, Player giocatore, Membro membro, Block cartello) {
        long ora = System.currentTimeMillis();
        // Pregare all'altare rende la custodia
        if (plugin.rendiCustodia(giocatore)) {
            plugin.titolo(giocatore, true,
                    Lang.t(giocatore, "altar.custody-title", "god", Dio.grande(divinita)),
                    Lang.t(giocatore, "altar.custody-subtitle"));
            plugin.dice(divinita, giocatore, "custodia-resa",
                    Dio.v("giocatore", giocatore.getName()));
        }

    // Preghiera per le nozze
    boolean amore = plugin.nozze.preghiera(divinita, giocatore);
    // Preghiera richiesta dalla gerarchia
    boolean chiamata = plugin.gerarchia.preghieraChiamata(divinita, giocatore, membro);

    // Remaining cooldown in ms, rounded up to whole minutes: 61000 gives 2, 60000 gives 1.
    long resta = membro.ultimaPreghiera + plugin.preghieraCooldownMillis - ora;
        if (resta > 0) {
            if (!amore && !chiamata) {
                plugin.dice(divinita, giocatore, "preghiera-troppo-presto", Dio.v(
                        "giocatore", giocatore.getName(),
                        "numero", String.valueOf((resta + 59_999) / 60_000)));
            }
            return;
        }

        // The day rolls over before any counter is read, so the faith check below uses today's
        // count.
        nuovoGiorno(membro, plugin.oggi());
        membro.preghiere++;
        membro.ultimaPreghiera = ora;
        // The check uses the count before the increment: with preghiereConFedeAlGiorno = 3,
        // today's prayers 1 to 3 (counts 0, 1, 2) give faith and the fourth does not.
        boolean fedele = membro.preghiereOggi < plugin.preghiereConFedeAlGiorno;
        if (fedele) {
            plugin.nozze.aggiungiFede(divinita, membro, 1);
        }
        membro.preghiereOggi++;

        // Bell and particles at the centre of the sign block.
        Location luogo = cartello.getLocation().add(0.5, 0.5, 0.5);
        giocatore.getWorld().playSound(luogo, Sound.BLOCK_BELL_USE, 1.0f, 1.0f);
        giocatore.getWorld().spawnParticle(Particle.ENCHANT, luogo, 40);

        // The message key comes from the god's mood; the number is the member's lifetime prayer
        // total.
        plugin.dice(divinita, giocatore, Umore.chiavePreghiera(divinita), Dio.v(
                "giocatore", giocatore.getName(), "numero", String.valueOf(membro.preghiere)));

        // Mood, hierarchy and missions see every accepted prayer; miracle suggestions follow only
        // prayers that gave faith.
        plugin.umore.preghiera(divinita, giocatore, membro, fedele);
        plugin.gerarchia.preghiera(divinita, giocatore, membro);
        plugin.missioni.preghiera(giocatore);
        if (fedele) {
            plugin.miracoli.suggerisci(giocatore, membro);
        }
        plugin.segna(divinita);
    }

    // =====================================================================
    //  L'offerta: mettere nella cassa e chiudere
    // =====================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAperturaCassa(InventoryOpenEvent event) {
        // Virtual inventories have no location and are ignored, as are openers that are not
        // players.
        Location luogo = event.getInventory().getLocation();
        if (luogo == null || !(event.getPlayer() instanceof Player giocatore)) {
            return;
        }
        // Opening is allowed when no viewer other than this player exists; it is blocked only when
        // someone else is already looking.
        if (event.getInventory().getViewers().stream()
                .noneMatch(visore -> !visore.equals(giocatore))) {
            return;
        }
        // Only a plain chest block that is a god's sacred chest is guarded.
        if (luogo.getBlock().getType() != Material.CHEST) {
            return;
        }
        if (dioDellaCassa(luogo.getBlock()) == null) {
            return;
        }
        // L'offerta si legge tutta insieme, a cassa intera: il primo entra, gli altri aspettano
        event.setCancelled(true);
        plugin.erroreT(giocatore, "altar.chest-busy");
    }

    /**
     * L'offerta si fa mettendo le cose nella cassa e chiudendola: tutto quello che c'è
     * dentro al momento della chiusura, una volta sola, e poi la cassa torna vuota.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChiusuraCassa(InventoryCloseEvent event) {
        // Inventories without a location or world are skipped.
        Location luogo = event.getInventory().getLocation();
        if (luogo == null || luogo.getWorld() == null) {
            return;
        }
        Block blocco = luogo.getBlock();
        Divinita bersaglio = dioDellaCassa(blocco);
        if (bersaglio == null) {
            return;
        }
        // The holder must be a block chest; other holders at the same location are ignored.
        if (!(event.getInventory().getHolder(false)
                instanceof org.bukkit.block.Chest)) {
            return;
        }

        // Gli oggetti di missione non si offrono: tornano a chi li ha messi
        if (event.getPlayer() instanceof Player restituente) {
            org.bukkit.inventory.ItemStack[] contenuto = event.getInventory().getContents();
            for (int i = 0; i < contenuto.length; i++) {
                String riga = plugin.missioni.oggettoDiMissione(contenuto[i]);
                if (riga == null) {
                    continue;
                }
                org.bukkit.inventory.ItemStack restituito = contenuto[i];
                event.getInventory().setItem(i, null);
                for (ItemStack avanzo : restituente.getInventory().addItem(restituito).values()) {
                    restituente.getWorld().dropItemNaturally(restituente.getLocation(), avanzo);
                }
                plugin.msg(restituente, riga);
            }
        }

        // quanti totals all item units; tipi totals them by material name in insertion order.
        // Stacks of 32 and 10 STONE plus 5 GOLD_INGOT give quanti = 47 and tipi {STONE=42,
        // GOLD_INGOT=5}.
        int quanti = 0;
        // Quantità per tipo di oggetto, per le consegne delle missioni
        Map<String, Integer> tipi = new LinkedHashMap<>();
        for (org.bukkit.inventory.ItemStack pezzo : event.getInventory().getContents()) {
            if (pezzo != null && !pezzo.getType().isAir()) {
                quanti += pezzo.getAmount();
                tipi.merge(pezzo.getType().name(), pezzo.getAmount(), Integer::sum);
            }
        }
        // An empty chest is no offering: it is not cleared and no lightning strikes.
        if (quanti == 0) {
            return;
        }

        // A closer that is not a player still has the contents evaluated and cleared, but gets no
        // messages or rewards.
        Player offerente = event.getPlayer() instanceof Player p ? p : null;
        Membro membro = offerente == null ? null : bersaglio.membro(offerente.getUniqueId());
        if (membro != null) {
            // The day rolls over before the offering is evaluated, so it sees today's counters.
            nuovoGiorno(membro, plugin.oggi());
        }

        var richiesti = plugin.missioni.richiesti(bersaglio,
                offerente == null ? null : offerente.getUniqueId());
        Sacrifici.Esito esito = plugin.sacrifici.offerta(bersaglio, membro,
                event.getInventory().getContents(), richiesti);

        // L'offerta viene letta, poi si svuota: nessuno ci rovista dentro ancora
        event.getInventory().clear();
        luogo.getWorld().strikeLightningEffect(luogo.clone().add(0.5, 0, 0.5));

        if (offerente == null) {
            plugin.segna(bersaglio);
            return;
        }

        // An offensive offering triggers the offence and stops: no forgiveness, favours or mission
        // credit.
        if (esito.offensiva()) {
            plugin.sacrifici.offesa(bersaglio, offerente, membro != null);
            plugin.segna(bersaglio);
            return;
        }

        // A useless offering is reported as unwelcome but still reaches the points handling below.
        if (esito.inutile()) {
            plugin.sacrifici.sgradita(bersaglio, offerente, membro != null);
        }

        // Only members get the faith, cap or not-enough messages, the daily offering count and the
        // mood change; non-members with points only get the god's reply.
        if (esito.punti() > 0) {
            plugin.dice(bersaglio, offerente, "offerta",
                    Dio.v("giocatore", offerente.getName(), "numero", String.valueOf(quanti)));
            if (membro != null) {
                if (esito.fede() > 0) {
                    plugin.nozze.aggiungiFede(bersaglio, membro, esito.fede());
                    plugin.msg(offerente, Lang.t(offerente, "altar.offering-faith",
                            "god", bersaglio.nome, "faith", esito.fede()));
                } else if (esito.tetto()) {
                    // Tetto di fede dalle offerte raggiunto
                    plugin.msg(offerente, Lang.t(offerente,
                            "altar.offering-cap", "god", bersaglio.nome));
                } else {
                    plugin.msg(offerente, Lang.t(offerente,
                            "altar.offering-not-enough", "god", bersaglio.nome));
                }
                membro.offerteOggi++;
                plugin.umore.cambia(bersaglio, esito.umore(),
                        Lang.t(null, "altar.reason-offering"), offerente);
            }
        }

        // Forgiveness uses the raw points and applies to any player, member or not.
        plugin.sacrifici.perdona(offerente, esito.punti());
        // Favori e missioni contano solo per i membri
        if (membro != null) {
            // Points are rounded down for favours and missions: 2.7 becomes 2.
            int punti = (int) Math.floor(esito.punti());
            plugin.favori.offerta(offerente, punti);
            plugin.missioni.sacrificioFurbo(offerente, punti);
            plugin.missioni.consegna(bersaglio, offerente, tipi);
        }
        plugin.segna(bersaglio);
    }

    /** Nessun trasferimento automatico di oggetti dentro o fuori dalla cassa sacra. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onMovimento(InventoryMoveItemEvent event) {
        // Only moves from or into a chest-type inventory are checked; any move touching a sacred
        // chest is cancelled, for hoppers and similar transfers. A side with no location is
        // skipped.
        boolean daCassa = event.getSource().getType() == InventoryType.CHEST;
        boolean aCassa = event.getDestination().getType() == InventoryType.CHEST;
        if (!daCassa && !aCassa) {
            return;
        }
        Location da = daCassa ? event.getSource().getLocation() : null;
        Location a = aCassa ? event.getDestination().getLocation() : null;
        if ((da != null && dioDellaCassa(da.getBlock()) != null)
                || (a != null && dioDellaCassa(a.getBlock()) != null)) {
            event.setCancelled(true);
        }
    }

    // =====================================================================
    //  Casse e tramogge accanto alla cassa sacra
    // =====================================================================

    /** Quando ciascun giocatore è stato punito l'ultima volta, per non punirlo di continuo. */
    private final java.util.Map<java.util.UUID, Long> puniti = new java.util.HashMap<>();
    /**
     * Chests are checked only on the four horizontal sides of the sacred chest, hoppers on all six
     * faces.
     */
    private static final BlockFace[] LATI = {BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST};
    private static final BlockFace[] SEI = {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
            BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /**
     * Una cassa posata di fianco alla cassa sacra, o una tramoggia a contatto con essa,
     * viene annullata e chi l'ha posata punito; gli operatori sono esenti.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPosaVicino(BlockPlaceEvent event) {
        // Only chests, trapped chests and hoppers are checked.
        Material posato = event.getBlockPlaced().getType();
        boolean baule = posato == Material.CHEST || posato == Material.TRAPPED_CHEST;
        boolean imbuto = posato == Material.HOPPER;
        if (!baule && !imbuto) {
            return;
        }
        Block posto = event.getBlockPlaced();
        for (BlockFace verso : baule ? LATI : SEI) {
            Divinita di = dioDellaCassa(posto.getRelative(verso));
            if (di == null) {
                continue;
            }
            // Operators are exempt: the first sacred neighbour found ends the check without
            // cancelling.
            if (plugin.op(event.getPlayer())) {
                return;
            }
            // The placement is cancelled even during the punishment cooldown; only the punishment
            // itself is rate-limited.
            event.setCancelled(true);
            // Al massimo una punizione ogni tre secondi per giocatore
            long adesso = System.currentTimeMillis();
            Long ultima = puniti.get(event.getPlayer().getUniqueId());
            // puniti holds each player's last punishment time. Punished at t = 0, a placement at t
            // = 2000 is cancelled but unpunished, and one at t = 3000 is punished again.
            if (ultima != null && adesso - ultima < 3_000) {
                return;
            }
            // Entries older than the window are pruned on each punishment, so the map does not
            // keep every player ever punished.
            puniti.values().removeIf(fino -> adesso - fino >= 3_000);
            puniti.put(event.getPlayer().getUniqueId(), adesso);
            punisci(event.getPlayer(), di);
            return;
        }
    }

    /** Il castigo per chi ha insidiato una cassa sacra: un fulmine su di lui, danni e una parola. */
    void punisci(Player preso, Divinita bersaglio) {
        // The lightning is only visual; real damage is dealt only when plugin.punizioneEresiaDanni
        // is positive.
        preso.getWorld().strikeLightningEffect(preso.getLocation());
        if (plugin.punizioneEresiaDanni > 0) {
            preso.damage(plugin.punizioneEresiaDanni);
        }

        // A member commits heresy, announced to the cult. An outsider insults the god: the cult
        // hears it and the god also answers the outsider directly.
        boolean fedele = bersaglio.membri.containsKey(preso.getUniqueId());
        String tema = fedele ? "eresia" : "insulto";
        plugin.diceAlCulto(bersaglio, tema, Dio.v("giocatore", preso.getName()));
        if (!fedele) {
            plugin.dice(bersaglio, preso, tema, Dio.v("giocatore", preso.getName()));
        }
    }

    // =====================================================================
    //  Il culto vuoto
    // =====================================================================

    void cultoVuoto(Divinita divinita) {
        // The one-argument form always makes the altar explode.
        cultoVuoto(divinita, true);
    }

    /**
     * Il culto è rimasto senza fedeli: l'altare si perde (esplodendo, o tolto in
     * silenzio), lo stato del dio si azzera e torna mai riscattato.
     */
    void cultoVuoto(Divinita divinita, boolean esplodi) {
        // The altar is captured before perdiAltare sets the field to null, so silent removal still
        // knows where the blocks are.
        Altare demolito = divinita.altare;
        perdiAltare(divinita, esplodi);
        // Silent removal is only needed when there is no explosion to take the blocks away.
        if (!esplodi && demolito != null) {
            // Senza esplosione, cassa e cartello si tolgono in silenzio
            togliInSilenzio(demolito);
        }
        // A pending sign is wiped and editable again before the pending project is dropped.
        if (divinita.attesa != null) {
            cancellaCartello(divinita.attesa);
        }
        // After this the god keeps its name but loses founder, bans, invites, scripture, mood,
        // points, pledges and wishes, and the other subsystems forget it.
        divinita.attesa = null;
        plugin.protezione.indicizza(divinita);
        divinita.fondatore = null;
        divinita.banditi.clear();
        divinita.inviti.clear();

        divinita.sigla = plugin.siglaPredefinita(divinita);
        divinita.bibbia.clear();
        divinita.bibbiaTitolo = "";
        divinita.bibbiaAutore = "";
        divinita.umore = 0;
        divinita.tickUmore = 0;
        divinita.tickSenzaPreghiere = 0;
        divinita.raggioRidotto = 0;
        divinita.rivelati.clear();
        divinita.punti = 0;
        divinita.pegni.clear();
        divinita.desideri.clear();
        divinita.abbandonato = false;
        divinita.tickFuria = 0;
        divinita.cadenza = 0;
        plugin.gerarchia.dimentica(divinita);
        plugin.missioni.dimentica(divinita);
        plugin.caccia.dimentica(divinita);
        plugin.crociate.dimentica(divinita);
        divinita.ultimaCrociata = -1;

        // Set last, overriding the SENZA_ALTARE that perdiAltare set above.
        divinita.stato = Stato.MAI_RISCATTATO;
        plugin.aTutti(Lang.t(null, "altar.extinct", "god", divinita.nome));
        plugin.segna(divinita);
    }

    // =====================================================================
    //  Piccole cose di scena
    // =====================================================================

    /** Il punto sopra la cassa, per suoni e particelle. */
    static Location luogoCassa(Altare altare) {
        // If the world is not loaded the Location has a null world; suonoSacro then does nothing.
        World mondo = Bukkit.getWorld(altare.mondo);
        return new Location(mondo, altare.cx + 0.5, altare.cy + 1.0, altare.cz + 0.5);
    }

    void suonoSacro(Location luogo) {
        if (luogo.getWorld() == null) {
            return;
        }
        // Pitch 0.7 plays the bell lower than normal.
        luogo.getWorld().playSound(luogo, Sound.BLOCK_BELL_RESONATE, 1.0f, 0.7f);
        luogo.getWorld().spawnParticle(Particle.END_ROD, luogo, 40);
    }

}
