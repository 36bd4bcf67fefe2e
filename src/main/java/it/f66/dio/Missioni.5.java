package it.f66.dio;

import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Missioni implements Listener {

    private final Dio plugin;

    private final Random random = new Random();

    /** Missioni attive, per chiave di divinità (e di fedele per le solitarie). */
    private final Map<String, Attiva> attive = new HashMap<>();
    private int sospesi;

    /** Blocco messo durante un sospeso, con quello che c'era prima. */
    record Posato(World mondo, int x, int y, int z, Material messo, BlockData prima) {}

    private long sgomberi;

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onScoppio(ExplosionPrimeEvent event) {
        // MONITOR together with ignoreCancelled means only an explosion that actually goes ahead
        // counts, as one kill for an UCCIDI CREEPER mission of the target's deity.
        if (!this.attive.isEmpty() && event.getEntity() instanceof Creeper creeper
                && creeper.getTarget() instanceof Player player) {
            Modello.Divinita divinita = this.plugin.cultoDi(player.getUniqueId());
            Attiva attiva = divinita == null ? null : this.attive.get(chiave(divinita));
            if (attiva != null && attiva.azione == Regole.Missione.UCCIDI && attiva.cosa.equalsIgnoreCase("CREEPER")) {
                this.avanza(divinita, player, 1);
            }
        }
    }

    private void torna(Attiva attiva, Player player) {
        // Removing the entry means the stored return point is used at most once. A location whose
        // world is null is dropped without teleporting.
        Location location = attiva.ritorno.remove(player.getUniqueId());
        if (location != null && location.getWorld() != null) {
            player.teleportAsync(location);
            this.plugin.msgT(player, "mission.returned");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPosato(BlockPlaceEvent event) {
        // This skips all lookups while sospesi is zero.
        if (this.sospesi == 0) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();
        Attiva attiva = this.mia(uuid);
        if (attiva != null && attiva.tipo == Regole.Missione.SOSPESO) {
            // A player not in avvisati has a block recorded only when it is scaffolding placed
            // after the preparation phase; a player in avvisati has every placed block recorded.
            if (!attiva.avvisati.contains(uuid)
                    && (attiva.inPreparazione() || event.getBlockPlaced().getType() != Material.SCAFFOLDING)) {
                return;
            }
            List<Posato> messi = attiva.messi.computeIfAbsent(uuid, chi -> new ArrayList<>());
            // A multi-block placement reports every position it replaced, and each one is recorded
            // with its previous data.
            if (event instanceof BlockMultiPlaceEvent multi) {
                for (BlockState state : multi.getReplacedBlockStates()) {
                    segna(messi, state.getBlock(), state.getBlockData());
                }
            } else {
                segna(messi, event.getBlockPlaced(), event.getBlockReplacedState().getBlockData());
            }
        }
    }

    /** I contenitori non si registrano: lo sgombero non li tocca. */
    private static void segna(List<Posato> messi, Block block, BlockData prima) {
        // getState(false) reads the block without taking a snapshot. Containers are never
        // recorded, so they are never restored over.
        if (block.getState(false) instanceof Container) {
            return;
        }
        messi.add(new Posato(block.getWorld(), block.getX(), block.getY(), block.getZ(), block.getType(), prima));
    }

    private void sgomberaUsciti(Attiva attiva) {
        // The keys are copied first, because removing entries while iterating over the live key
        // set would throw ConcurrentModificationException.
        for (UUID uuid : new ArrayList<>(attiva.messi.keySet())) {
            if (!attiva.partecipa(uuid)) {
                // getPlayer returns null for offline players. sgombera still restores their blocks
                // and only skips the message.
                this.sgombera(attiva.messi.remove(uuid), Bukkit.getPlayer(uuid));
            }
        }
    }

    /** Rimette i blocchi di prima, raggruppati per chunk, un lavoro per chunk. */
    private void sgombera(List<Posato> messi, Player player) {
        if (messi == null || messi.isEmpty()) {
            return;
        }
        if (player != null && player.isOnline()) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 200, 0));
            this.plugin.msgT(player, "mission.airborne-cleared", "n", messi.size());
        }
        Map<String, List<Posato>> perChunk = new HashMap<>();
        for (Posato posato : messi) {
            // Shifting right by 4 rounds down even for negative coordinates, so x = 17 falls in
            // chunk 1 and x = -1 in chunk -1. The world name is part of the key, so equal
            // coordinates in different worlds stay separate.
            perChunk.computeIfAbsent(posato.mondo().getName() + "," + (posato.x() >> 4) + "," + (posato.z() >> 4),
                    k -> new ArrayList<>()).add(posato);
        }
        for (List<Posato> gruppo : perChunk.values()) {
            // Every entry in a group shares one chunk, so the first entry gives the chunk
            // coordinates for the whole job.
            Posato primo = gruppo.get(0);
            Runnable runnable = () -> this.plugin.pronti.quando(primo.mondo(),
                    Set.of(Pronti.chiave(primo.x() >> 4, primo.z() >> 4)), true, () -> {
                for (Posato posato : gruppo) {
                    Block block = posato.mondo().getBlockAt(posato.x(), posato.y(), posato.z());
                    // A block is restored only while it still holds the type that was placed, so
                    // anything changed since then is left alone. Physics is off so that
                    // neighbouring blocks get no update when the old data goes back.
                    if (block.getType() == posato.messo()) {
                        block.setBlockData(posato.prima(), false);
                    }
                }
            });
            // While the plugin is disabled the budget queue is bypassed, and each chunk job runs
            // at once in the calling thread.
            if (this.plugin.isEnabled()) {
                // The counter gives each queued job a distinct key.
                this.plugin.budget.accoda("sgombero:" + this.sgomberi++, runnable);
                continue;
            }
            runnable.run();
        }
    }

    private void diceAlCulto(Modello.Divinita divinita, Attiva attiva, String chiave, Map<String, String> valori) {
        // A solitary mission reaches only its own player, and nothing is sent while that player is
        // offline.
        Player player = attiva.solo == null ? null : Bukkit.getPlayer(attiva.solo);
        if (attiva.solo == null) {
            this.plugin.diceAlCulto(divinita, chiave, valori);
        } else if (player != null) {
            this.plugin.dice(divinita, player, chiave, valori);
        }
    }

    private void alCulto(Modello.Divinita divinita, Attiva attiva, String testo) {
        Player player = attiva.solo == null ? null : Bukkit.getPlayer(attiva.solo);
        if (attiva.solo == null) {
            this.plugin.alCulto(divinita, testo);
        } else if (player != null) {
            this.plugin.msg(player, testo);
        }
    }

    private void annuncia(Modello.Divinita divinita, Attiva attiva, List<Player> giocatori, long durata) {
        boolean sfida = Regole.sfida(attiva.tipo);
        this.diceAlCulto(divinita, attiva, "missione-" + attiva.tipo.name().toLowerCase(Locale.ROOT),
                Dio.v("oggetto", this.descrizione(null, attiva), "numero", String.valueOf(attiva.quanti)));
        for (Player player : giocatori) {
            this.plugin.msgT(player, sfida ? "mission.announce-challenge" : "mission.announce", "god", divinita.nome,
                    "mission", this.descrizione(player, attiva), "time", Regole.durata(durata));
            String pvp = this.spiegazionePvp(divinita, attiva, player);
            if (pvp != null) {
                this.plugin.msg(player, pvp);
            }
            // Players under obligation get the obligation effects instead of the title, horn and
            // refusal hint.
            if (attiva.obbligati.contains(player.getUniqueId())) {
                this.obbligo(divinita, player);
                continue;
            }
            player.showTitle(Title.title(
                    Component.text(Lang.t(player, sfida ? "mission.title-challenge" : "mission.title"),
                            sfida ? NamedTextColor.RED : NamedTextColor.GOLD),
                    Component.text(this.titolo(player, attiva), NamedTextColor.YELLOW)));
            player.playSound(player.getLocation(), Sound.EVENT_RAID_HORN, 0.6F, sfida ? 1.0F : 1.4F);
            Modello.Membro membro = divinita.membro(player.getUniqueId());
            // The refusal hint appears only to members, and only when the refusal window ends
            // after the mission starts.
            if (membro != null && attiva.fineRinuncia > attiva.inizio) {
                int rimaste = Regole.rinunceRimaste(membro.saltate, this.plugin.rinunceMassime);
                String tempo = Regole.durata(attiva.fineRinuncia - attiva.inizio);
                this.plugin.msg(player,
                        this.plugin.rinunceMassime > 0
                        ? Lang.t(player, "mission.refuse-hint-count", "time", tempo, "left", rimaste,
                                "max", this.plugin.rinunceMassime)
                        : Lang.t(player, "mission.refuse-hint", "time", tempo));
            }
        }
    }

    /** Dà arco e frecce o una spada a chi ne è senza, quando la missione li richiede. */
    private void equipaggia(Attiva attiva, List<Player> giocatori) {
        // The arrow variant of a sacrifice is recognised by the "FRECCIA:" prefix on cosa.
        boolean frecce = attiva.tipo == Regole.Missione.SACRIFICIO && attiva.cosa.startsWith("FRECCIA:");
        boolean combatte = attiva.azione == Regole.Missione.UCCIDI || attiva.tipo == Regole.Missione.DIFESA
                || attiva.tipo == Regole.Missione.IDRA;
        if (!frecce && !combatte) {
            return;
        }
        for (Player player : giocatori) {
            if (!attiva.partecipa(player.getUniqueId()) || aTerra(player)) {
                continue;
            }
            if (!frecce) {
                // Matching is by suffix, so "_SWORD" covers every sword, while "MACE" and
                // "TRIDENT" match their own names.
                if (ha(player, "_SWORD", "_AXE", "MACE", "TRIDENT")) {
                    continue;
                }
                Favori.dai(player, new ItemStack(Material.IRON_SWORD));
                this.plugin.msgT(player, "mission.gear-sword");
                continue;
            }
            // "BOW" also matches CROSSBOW, and "ARROW" below also matches spectral and tipped
            // arrows. A bow comes with 16 arrows, and a player who has a bow but no arrows gets
            // only arrows.
            if (!ha(player, "BOW")) {
                Favori.dai(player, new ItemStack(Material.BOW));
                Favori.dai(player, new ItemStack(Material.ARROW, 16));
                this.plugin.msgT(player, "mission.gear-bow");
                continue;
            }
            if (!ha(player, "ARROW")) {
                Favori.dai(player, new ItemStack(Material.ARROW, 16));
                this.plugin.msgT(player, "mission.gear-arrows");
            }
        }
    }

    /** Vero se l'inventario ha un oggetto il cui materiale finisce con uno dei suffissi. */
    private static boolean ha(Player player, String... suffissi) {
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && !stack.getType().isAir()) {
                String nome = stack.getType().name();
                for (String suffisso : suffissi) {
                    if (nome.endsWith(suffisso)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAli(EntityToggleGlideEvent event) {
        // Only the start of a glide is cancelled, so a player can still stop gliding.
        if (event.isGliding() && !this.attive.isEmpty() && event.getEntity() instanceof Player player) {
            Attiva attiva = this.mia(player.getUniqueId());
            if (attiva != null && Regole.senzaAli(attiva.tipo)) {
                event.setCancelled(true);
                player.sendActionBar(Component.text(Lang.t(player, "mission.no-elytra"), NamedTextColor.RED));
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCavalca(EntityMountEvent event) {
        if (!this.attive.isEmpty() && event.getEntity() instanceof Player player
                && !(event.getMount() instanceof Player) && this.nelSospeso(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendActionBar(Component.text(Lang.t(player, "mission.airborne-no-mount"), NamedTextColor.RED));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPerla(PlayerLaunchProjectileEvent event) {
        if (!this.attive.isEmpty() && event.getProjectile() instanceof EnderPearl
                && this.nelSospeso(event.getPlayer().getUniqueId())) {
            // The pearl is not consumed even though the throw is cancelled.
            event.setShouldConsume(false);
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.text(Lang.t(event.getPlayer(), "mission.airborne-no-pearl"),
                    NamedTextColor.RED));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPerlaArriva(PlayerTeleportEvent event) {
        // This also blocks the landing of a pearl that was already in flight when the suspended
        // mission applied.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL && !this.attive.isEmpty()
                && this.nelSospeso(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChorus(PlayerItemConsumeEvent event) {
        if (!this.attive.isEmpty() && event.getItem().getType() == Material.CHORUS_FRUIT
                && this.nelSospeso(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.text(Lang.t(event.getPlayer(), "mission.airborne-no-chorus"),
                    NamedTextColor.RED));
        }
    }

    private boolean nelSospeso(UUID uuid) {
        Attiva attiva = this.mia(uuid);
        return attiva != null && attiva.tipo == Regole.Missione.SOSPESO;
    }

    /** Fulmini attorno al fedele obbligato, titolo e avviso. */
    private void obbligo(Modello.Divinita divinita, Player player) {
        this.plugin.budget.accoda("obbligo:" + player.getUniqueId(), () -> {
            // The job runs later, so the player may have logged out by then. The location is read
            // at run time.
            if (!player.isOnline()) {
                return;
            }
            Location location = player.getLocation();
            for (int i = 0; i < 4; i++) {
                // The four strikes sit 4 blocks away, at roughly 0°, 90°, 180° and 270°, each
                // shifted by up to 0.6 rad (about 34°). They are effects only, with no damage.
                double angolo = i * Math.PI / 2.0 + this.random.nextDouble() * 0.6;
                location.getWorld().strikeLightningEffect(
                        location.clone().add(Math.cos(angolo) * 4.0, 0.0, Math.sin(angolo) * 4.0));
            }
        });
        this.plugin.titolo(player, false, Lang.t(player, "mission.mandatory-title"),
                Lang.t(player, "mission.mandatory-subtitle", "god", divinita.nome));
        this.plugin.dice(divinita, player, "missione-obbligatoria", Dio.v("giocatore", player.getName()));
        this.plugin.msgT(player, "mission.mandatory");
    }

    private String titolo(CommandSender sender, Attiva attiva) {
        return switch (attiva.tipo) {
            case COSTRUZIONE -> Lang.t(sender, "mission.head.build", "work", Regole.nomeOpera(sender, attiva.cosa));
            case EPURAZIONE -> Lang.t(sender, "mission.head.purge");
            case DIFESA -> Lang.t(sender, "mission.head.defense");
            case IDRA -> Lang.t(sender, "mission.head.hydra");
            case CACCIA -> Lang.t(sender, "mission.head.hunt", "player", attiva.cosa);
            case ARENA -> Lang.t(sender, "mission.head.arena");
            case CAMPIONE -> Lang.t(sender, "mission.head.champion", "player", attiva.cosa);
            default -> this.descrizione(sender, attiva);
        };
    }

    String breve(Attiva attiva) {
        return this.breve(null, attiva);
    }

    String breve(CommandSender sender, Attiva attiva) {
        String nome = Regole.nomeCosa(attiva.cosa);
        String chiave = "mission.short." + Parole.inglese(attiva.tipo.name().toLowerCase(Locale.ROOT));
        return switch (attiva.tipo) {
            case PELLEGRINAGGIO, TRASPORTO, SOSPESO, RAGGIUNGI, GARA -> Lang.t(sender, chiave);
            case COSTRUZIONE -> Lang.t(sender, chiave, "work", Regole.nomeOpera(sender, attiva.cosa));
            case EPURAZIONE, DIFESA, IDRA, ARENA -> Lang.t(sender, chiave, "n", attiva.quanti);
            case CACCIA, CAMPIONE -> Lang.t(sender, chiave, "player", attiva.cosa);
            // The item name follows the first ':' in cosa. When there is no ':', indexOf gives -1,
            // so the whole string is used.
            case SACRIFICIO -> Lang.t(sender, chiave, "n", attiva.quanti, "item",
                    Regole.nomeCosa(attiva.cosa.substring(attiva.cosa.indexOf(':') + 1)));
            default -> Lang.t(sender, chiave, "n", attiva.quanti, "item", nome);
        };
    }

    Location meta(Attiva attiva, Player player) {
        return switch (attiva.tipo) {
            case PELLEGRINAGGIO, COSTRUZIONE, EPURAZIONE, DIFESA, IDRA, ARENA, RAGGIUNGI, GARA -> attiva.punto;
            // The target switches to punto2 once the player holds the gift.
            case TRASPORTO -> this.haDono(player, attiva) ? attiva.punto2 : attiva.punto;
            case SOSPESO -> attiva.meta(player.getUniqueId());
            // Types without a place to reach have no target.
            default -> null;
        };
    }

    private String spiegazionePvp(Modello.Divinita divinita, Attiva attiva, Player player) {
        // With no altar, the arena text gets an empty altar part.
        String altare = divinita.altare == null ? ""
                : Lang.t(player, "mission.pvp-altar", "x", divinita.altare.cx, "y", divinita.altare.cy,
                        "z", divinita.altare.cz);
        return switch (attiva.tipo) {
            case CACCIA -> Lang.t(player, "mission.pvp-hunt", "god", divinita.nome, "player", attiva.cosa);
            case ARENA -> Lang.t(player, "mission.pvp-arena", "god", divinita.nome, "altar", altare,
                    "n", attiva.quanti);
            // The champion is shown the time limit, and everyone else is shown the champion's
            // name.
            case CAMPIONE -> player.getUniqueId().equals(attiva.campione)
                    ? Lang.t(player, "mission.pvp-champion-you", "time",
                            Regole.durata(attiva.scadenza - attiva.inizio))
                    : Lang.t(player, "mission.pvp-champion", "player", attiva.cosa);
            default -> null;
        };
    }

    String descrizione(Attiva attiva) {
        return this.descrizione(null, attiva);
    }

    String descrizione(CommandSender sender, Attiva attiva) {
        String nome = Regole.nomeCosa(attiva.cosa);
        String chiave = "mission.desc." + Parole.inglese(attiva.tipo.name().toLowerCase(Locale.ROOT));
        return switch (attiva.tipo) {
            case PELLEGRINAGGIO -> Lang.t(sender, chiave);
            case COSTRUZIONE -> Lang.t(sender, chiave, "work", Regole.nomeOpera(sender, attiva.cosa), "god", attiva.dio);
            case EPURAZIONE -> Lang.t(sender, chiave, "god", attiva.dio, "n", attiva.quanti);
            case DIFESA -> Lang.t(sender, chiave, "n", attiva.quanti);
            case IDRA -> Lang.t(sender, chiave, "n", attiva.quanti, "seconds", this.plugin.idraBruciaMillis / 1000L);
            case CACCIA, CAMPIONE -> Lang.t(sender, chiave, "player", attiva.cosa);
            case ARENA -> Lang.t(sender, chiave, "n", attiva.quanti);
            case TRASPORTO -> {
                // "partenza -> arrivo"
                int freccia = attiva.cosa.indexOf(" -> ");
                yield Lang.t(sender, chiave, "from", freccia < 0 ? attiva.cosa : attiva.cosa.substring(0, freccia),
                        "to", freccia < 0 ? "" : attiva.cosa.substring(freccia + 4));
            }
            case SACRIFICIO -> attiva.cosa.startsWith("ANNEGA")
                    ? Lang.t(sender, "mission.desc.sacrifice-drown", "n", attiva.quanti)
                    : Lang.t(sender, "mission.desc.sacrifice-arrow", "n", attiva.quanti, "item",
                            Regole.nomeCosa(attiva.cosa.substring(attiva.cosa.indexOf(':') + 1)), "min",
                            this.plugin.sacrificioDistanza);
            case SOSPESO -> Lang.t(sender, chiave, "point",
                    attiva.cosaDi(sender instanceof Player player ? player.getUniqueId() : null));
            case PORTA, CUOCI, UCCIDI, RACCOLTA, MATTANZA -> Lang.t(sender, chiave, "n", attiva.quanti, "item", nome);
            case RAGGIUNGI, GARA -> Lang.t(sender, chiave, "point", attiva.cosa);
            case COOPERATIVA -> {
                String coop = switch (attiva.azione) {
                    case CUOCI -> "mission.desc.coop-cook";
                    case UCCIDI -> "mission.desc.coop-kill";
                    default -> "mission.desc.coop-bring";
                };
                yield Lang.t(sender, coop, "n", attiva.quanti, "item", nome);
            }
        };
    }

    void avanza(Modello.Divinita divinita, Player player, int i) {
        Attiva attiva = this.di(divinita, player.getUniqueId());
        // Counts of zero or less, finished missions and non-participants are ignored.
        if (attiva == null || attiva.finita || !attiva.partecipa(player.getUniqueId()) || i <= 0) {
            return;
        }
        attiva.partecipato.add(player.getUniqueId());
        // merge returns the player's new running count, so 3 followed by 2 gives fatti = 5.
        int fatti = attiva.progresso.merge(player.getUniqueId(), i, Integer::sum);
        if (attiva.tipo == Regole.Missione.COOPERATIVA) {
            // Cooperative missions end on the shared total, not on one player's count. With quanti
            // = 10, a player bringing 6 and another bringing 4 completes it. Each player is shown
            // both the total and their own share.
            attiva.totale += i;
            if (attiva.totale < attiva.quanti) {
                this.plugin.msgT(player, "mission.coop-progress", "total", attiva.totale, "n", attiva.quanti,
                        "you", fatti);
                return;
            }
            this.plugin.alCulto(divinita,
                    Lang.t(null, "mission.coop-done", "total", attiva.totale, "item", Regole.nomeCosa(attiva.cosa)));
            this.riescePerTutti(divinita, attiva);
            return;
        }
        // For the other types each player must reach quanti alone.
        if (fatti < attiva.quanti) {
            boolean sfida = Regole.sfida(attiva.tipo);
            this.plugin.msg(player,
                    attiva.azione == Regole.Missione.PORTA
                    ? Lang.t(player, sfida ? "mission.progress-challenge-item" : "mission.progress-item",
                            "done", fatti, "item", Regole.nomeCosa(attiva.cosa), "n", attiva.quanti)
                    : Lang.t(player, sfida ? "mission.progress-challenge" : "mission.progress",
                            "done", fatti, "n", attiva.quanti));
            return;
        }
        // In a competitive mission the first player to reach quanti wins. In any other mission the
        // one who reaches it succeeds.
        if (Regole.competitiva(attiva.tipo)) {
            this.vince(divinita, attiva, player);
            return;
        }
        this.riesce(divinita, attiva, player, 1);
    }
}
