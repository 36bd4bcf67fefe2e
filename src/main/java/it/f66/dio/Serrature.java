package it.f66.dio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Le chiavi: chi chiude una cassa o una porta ci mette una targhetta e ne è il padrone.
 * Solo lui, il suo coniuge e i fidati possono aprire.
 */
public final class Serrature implements Listener, Archivio.Sorgente {

    /** La voce d'archivio dei modelli di fiducia. */
    static final String MODELLI = "#modelli";

    private final Dio plugin;

    /** Tutte le chiavi, in ordine di posa. */
    final List<Modello.Serratura> tutte = new ArrayList<>();
    /** I modelli di fiducia di ciascun giocatore, da applicare ai nuovi lucchetti. */
    final Map<UUID, List<String>> modelli = new HashMap<>();

    /** Indice per posizione: recuperare la chiave di un blocco non dev'essere una fila di tutte. */
    private final Map<String, Map<Long, List<Modello.Serratura>>> indice = new HashMap<>();
    /** Le chiavi raggruppate per la regione in cui sta il loro cartello. */
    private final Map<String, List<Modello.Serratura>> perRegione = new HashMap<>();
    /** Quando ciascun giocatore è stato avvisato l'ultima volta di un lucchetto altrui. */
    private final Map<UUID, Long> avvisati = new HashMap<>();
    /** I tentativi andati a vuoto si dicono al padrone, ma non ogni volta. */
    private final Map<Modello.Serratura, Long> tentativi = new HashMap<>();

    Serrature(Dio plugin, File cartella) {
        this.plugin = plugin;
        for (File f : Dio.fileDati(cartella)) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
            tutte.addAll(Modello.caricaSerrature(cfg));
            modelli.putAll(Modello.caricaModelli(cfg));
        }
        for (Modello.Serratura s : tutte) indicizza(s);
    }

    /** La regione di 512x512 blocchi in cui sta il cartello della chiave. */
    static String regione(Modello.Serratura s) {
        // Shifting by 9 divides by 512 and rounds toward negative infinity. For example, a sign at
        // x=1000, z=-1 lands in region "world:1:-1", and one at x=-512 also lands in region -1.
        return s.mondo + ":" + (s.sx >> 9) + ":" + (s.sz >> 9);
    }

    /** La foto di una chiave, presa una volta e riusata finché la realtà non l'ha cambiata. */
    private final Map<Modello.Serratura, Modello.Serratura> copie = new IdentityHashMap<>();
    /** Da quando le copie di questo giro si stanno riusando. */
    private long copieDa = System.currentTimeMillis();

    /** Un lucchetto cambiato: la sua regione va riscritta. */
    void segna(Modello.Serratura s) {
        copie.remove(s); // la chiave è cambiata: la sua copia non dice più la verità
        if (plugin.archivioSerrature != null) plugin.archivioSerrature.segna(regione(s));
    }

    /** I modelli si salvano a parte, sotto {@link #MODELLI}. */
    void segnaModelli() {
        if (plugin.archivioSerrature != null) plugin.archivioSerrature.segna(MODELLI);
    }

    void segnaTutte() {
        for (Modello.Serratura s : tutte) segna(s);
        segnaModelli();
    }

    /**
     * Come stavano, in un istante: i modelli sotto {@link #MODELLI}, altrimenti le chiavi della
     * regione. Le copie delle chiavi si riusano, e ogni cinque minuti si rifanno tutte.
     */
    @Override
    public Object istantanea(String regione) {
        if (MODELLI.equals(regione)) return fotoModelli(modelli);

        List<Modello.Serratura> l = perRegione.get(regione);
        if (l == null || l.isEmpty()) return null;
        long adesso = System.currentTimeMillis();
        // 300_000 ms is five minutes. After that, every copy is thrown away and rebuilt on demand.
        if (adesso - copieDa > 300_000) { copie.clear(); copieDa = adesso; }
        List<Modello.Serratura> foto = new ArrayList<>(l.size());
        // The map compares keys by identity, so each live lock keeps one copy until segna drops
        // it. An unchanged lock is therefore copied only once per round.
        for (Modello.Serratura s : l) foto.add(copie.computeIfAbsent(s, Modello::copia));
        return new Regione(foto);
    }

    @Override
    public String testo(Object foto) { return testoDi(foto); }

    /** La foto di una regione: copie delle sue chiavi, o null se non ne ha. */
    static Object fotoRegione(List<Modello.Serratura> serrature) {
        if (serrature == null || serrature.isEmpty()) return null;
        List<Modello.Serratura> foto = new ArrayList<>(serrature.size());
        for (Modello.Serratura s : serrature) foto.add(Modello.copia(s));
        return new Regione(foto);
    }

    static Object fotoModelli(Map<UUID, List<String>> modelli) {
        Map<UUID, List<String>> foto = new HashMap<>();
        for (Map.Entry<UUID, List<String>> e : modelli.entrySet())
            if (!e.getValue().isEmpty()) foto.put(e.getKey(), new ArrayList<>(e.getValue()));
        return foto.isEmpty() ? null : new Modelli(foto);
    }

    static String testoDi(Object foto) {
        if (foto instanceof Modelli m) return Modello.testoModelli(m.mappa());
        return Modello.testoSerrature(((Regione) foto).dentro());
    }

    private record Regione(List<Modello.Serratura> dentro) {}
    private record Modelli(Map<UUID, List<String>> mappa) {}

    /** In che caselle della griglia sta ciascuna chiave, perché toglierla non faccia il conto di tutte. */
    private final Map<Modello.Serratura, Set<Long>> posizioni = new IdentityHashMap<>();

    private void indicizza(Modello.Serratura s) {
        List<Modello.Serratura> r = perRegione.computeIfAbsent(regione(s), k -> new ArrayList<>());
        // contains keeps re-indexing idempotent, so no lock appears twice in a region or cell.
        if (!r.contains(s)) r.add(s);
        Map<Long, List<Modello.Serratura>> mondo = indice.computeIfAbsent(s.mondo, k -> new HashMap<>());
        Set<Long> pp = posizioni.computeIfAbsent(s, k -> new HashSet<>());
        // A lock occupies its locked blocks, their supports, and its sign's own cell. A lookup on
        // any of them finds it.
        List<int[]> tutti = new ArrayList<>(s.blocchi);
        tutti.addAll(s.appoggi);
        tutti.add(new int[]{s.sx, s.sy, s.sz});
        for (int[] p : tutti) {
            long k = Protezione.chiave(p[0], p[1], p[2]);
            pp.add(k);
            List<Modello.Serratura> quali = mondo.computeIfAbsent(k, v -> new ArrayList<>());
            if (!quali.contains(s)) quali.add(s);
        }
    }

    private void togliDallIndice(Modello.Serratura s) {
        List<Modello.Serratura> r = perRegione.get(regione(s));
        if (r != null) {
            r.remove(s);
            // Empty region lists are dropped, so istantanea returns null for a region with no
            // locks.
            if (r.isEmpty()) perRegione.remove(regione(s));
        }
        Set<Long> pp = posizioni.remove(s);
        Map<Long, List<Modello.Serratura>> mondo = indice.get(s.mondo);
        // A lock never indexed has no recorded cells, so there is nothing more to undo.
        if (mondo == null || pp == null) return;
        for (long k : pp) {
            List<Modello.Serratura> quali = mondo.get(k);
            if (quali != null) {
                quali.remove(s);
                if (quali.isEmpty()) mondo.remove(k);
            }
        }
    }

    List<Modello.Serratura> di(Block b) {
        Map<Long, List<Modello.Serratura>> mondo = indice.get(b.getWorld().getName());
        List<Modello.Serratura> dentro = mondo == null ? null
                : mondo.get(Protezione.chiave(b.getX(), b.getY(), b.getZ()));
        if (dentro == null || dentro.isEmpty()) return List.of();

        List<Modello.Serratura> vive = new ArrayList<>();
        // Iterate over a copy, because rimuovi takes the lock out of this same list through
        // togliDallIndice.
        for (Modello.Serratura s : new ArrayList<>(dentro)) {
            World w = b.getWorld();
            // A lock whose sign block is no longer a sign is dropped here, as a side effect of the
            // lookup. The check runs only when the sign's chunk is loaded, so asking never loads a
            // chunk, and locks in unloaded chunks are kept as they are.
            if (w.isChunkLoaded(s.sx >> 4, s.sz >> 4)
                    && !Tag.ALL_SIGNS.isTagged(w.getBlockAt(s.sx, s.sy, s.sz).getType())) {
                rimuovi(s, false);
            } else {
                vive.add(s);
            }
        }
        return vive;
    }

    /** Il lucchetto a cui appartiene questo blocco, se è di qualcuno. */
    Modello.Serratura chiusa(Block b) {
        Map<Long, List<Modello.Serratura>> mondo = indice.get(b.getWorld().getName());
        // A cheap check first, so blocks outside every lock cost one map lookup.
        if (mondo == null || !mondo.containsKey(Protezione.chiave(b.getX(), b.getY(), b.getZ()))) return null;
        if (!plugin.chiudibile(b.getType())) return null;

        for (Modello.Serratura s : di(b)) {
            if (contiene(s.blocchi, b)) return s;
        }
        return null;
    }

    private static boolean contiene(List<int[]> p, Block b) {
        for (int[] x : p) if (x[0] == b.getX() && x[1] == b.getY() && x[2] == b.getZ()) return true;
        return false;
    }

    private static boolean eCartello(Modello.Serratura s, Block b) {
        return s.sx == b.getX() && s.sy == b.getY() && s.sz == b.getZ();
    }

    private static int[] pos(Block b) { return new int[]{b.getX(), b.getY(), b.getZ()}; }

    void rimuovi(Modello.Serratura s, boolean spezzaCartello) {
        tutte.remove(s);
        togliDallIndice(s);
        // The attempt timer is keyed by this lock, so it is dropped along with it.
        tentativi.remove(s);
        World w = Bukkit.getWorld(s.mondo);
        if (spezzaCartello && w != null) {
            Block cartello = w.getBlockAt(s.sx, s.sy, s.sz);
            if (Tag.ALL_SIGNS.isTagged(cartello.getType())) cartello.breakNaturally();
        }
        segna(s);
    }

    /** Chi esce da una fazione perde le chiavi poste nella casa di quella. */
    void togliDiChiEsce(Modello.Fazione fazione, UUID chi) {
        // Iterate over a copy, because rimuovi shrinks tutte while looping.
        for (Modello.Serratura s : new ArrayList<>(tutte)) {
            if (!s.proprietario.equals(chi)) continue;
            World w = Bukkit.getWorld(s.mondo);
            if (w == null) continue;
            if (plugin.fazioni.casaDi(w, s.sx, s.sz) == fazione) rimuovi(s, true);
        }
    }

    int quante(UUID chi) {
        int n = 0;
        for (Modello.Serratura s : tutte) if (s.proprietario.equals(chi)) n++;
        return n;
    }

    // Chi può aprire
    // -----------------------------------------------------------------------

    /** Chi può entrare: l'op, il padrone, i fidati. */
    boolean puoAprire(Player p, Modello.Serratura s) {
        if (plugin.op(p) || p.getUniqueId().equals(s.proprietario)) return true;
        return fidato(p.getUniqueId(), s);
    }

    /** Il coniuge del padrone, o chi rientra in una delle voci di fiducia della chiave. */
    boolean fidato(UUID chi, Modello.Serratura s) {
        // Lucchetti tra sposi: la chiave di uno apre la cassa dell'altro.
        Modello.Divinita cultoPadrone = plugin.cultoDi(s.proprietario);
        Modello.Membro padrone = cultoPadrone == null ? null : cultoPadrone.membro(s.proprietario);
        if (padrone != null && chi.equals(padrone.coniuge)) return true;

        // Le voci di fiducia: giocatore, culto, grado, fazione.
        Modello.Divinita cultoChi = plugin.cultoDi(chi);
        Modello.Membro io = cultoChi == null ? null : cultoChi.membro(chi);
        return Regole.fidato(s.fiducia, chi,
                cultoChi == null ? null : cultoChi.nome,
                io == null ? null : io.grado,
                plugin.fazioni.nomeDi(chi));
    }

    /**
     * Chi può gestire la chiave: l'op, il padrone, il capo della fazione di casa, il fondatore
     * o il papa del culto dell'area.
     */
    boolean puoGestire(Player p, Modello.Serratura s) {
        if (plugin.op(p) || p.getUniqueId().equals(s.proprietario)) return true;
        World w = Bukkit.getWorld(s.mondo);
        if (w == null) return false;
        // The first locked block decides which faction home and which sacred area apply.
        int[] a = s.blocchi.get(0);
        Modello.Fazione f = plugin.fazioni.casaDi(w.getBlockAt(a[0], a[1], a[2]));
        if (f != null && p.getUniqueId().equals(f.leader)) return true;
        Modello.Divinita dio = plugin.protezione.areaDi(w, a[0], a[2]);
        if (dio == null) return false;
        Modello.Membro me = dio.membro(p.getUniqueId());
        return dio.eFondatore(p.getUniqueId()) || (me != null && me.grado == Modello.Grado.PAPA);
    }

    private void negato(Player p, Modello.Serratura s, Block b) {
        long adesso = System.currentTimeMillis();
        Long ultimo = avvisati.get(p.getUniqueId());
        // A denied player is told at most once every 2000 ms, whichever lock they hit.
        if (ultimo == null || adesso - ultimo >= 2000) {
            avvisati.put(p.getUniqueId(), adesso);
            plugin.erroreT(p, "lock.denied", "owner", s.nome);
        }

        // Avvisa il padrone, al più una volta al minuto per chiave.
        Player padrone = Bukkit.getPlayer(s.proprietario);
        Long scorso = tentativi.get(s);
        // A reference comparison, so an owner trying their own lock is never warned. The per-lock
        // timer only moves when a warning is sent.
        if (padrone != null && padrone != p && (scorso == null || adesso - scorso >= 60_000)) {
            tentativi.put(s, adesso);
            plugin.msgT(padrone, "lock.tried",
                    "player", p.getName(), "type", Regole.nomeTipo(padrone, s.tipo),
                    "x", b.getX(), "y", b.getY(), "z", b.getZ());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Dropping the entry on quit keeps avvisati from growing with every player ever denied.
        avvisati.remove(e.getPlayer().getUniqueId());
    }

    // Posa della chiave
    // -----------------------------------------------------------------------

    /** Il blocco a cui il cartello è attaccato, o null se non ne ha. */
    static Block appoggio(Block cartello) {
        Material m = cartello.getType();
        // A wall sign faces away from the wall, so the opposite face is the block holding it.
        if (Tag.WALL_SIGNS.isTagged(m) && cartello.getBlockData() instanceof Directional d) {
            return cartello.getRelative(d.getFacing().getOppositeFace());
        }
        if (Tag.STANDING_SIGNS.isTagged(m)) return cartello.getRelative(BlockFace.DOWN);
        return null;
    }

    private static boolean passaggio(Material m) {
        return Tag.DOORS.isTagged(m) || Tag.TRAPDOORS.isTagged(m) || Tag.FENCE_GATES.isTagged(m);
    }

    private static final BlockFace[] SEI = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
    private static final BlockFace[] LATI = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /** La metà accanto, se questo passaggio è largo due blocchi. */
    private static Block compagna(Block b) {
        // Only a door has a twin. Trapdoors and gates return null.
        if (!(b.getBlockData() instanceof Door me)) return null;

        // Due battenti gemelli stanno fianco a fianco, stesso verso, cardini opposti.
        BlockFace[] lato = me.getFacing() == BlockFace.NORTH || me.getFacing() == BlockFace.SOUTH
                ? new BlockFace[]{BlockFace.EAST, BlockFace.WEST}
                : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH};

        for (BlockFace l : lato) {
            Block altra = b.getRelative(l);
            if (!(altra.getBlockData() instanceof Door d)) continue;
            if (d.getHalf() == Bisected.Half.BOTTOM
                    && d.getFacing() == me.getFacing() && d.getHinge() != me.getHinge()) {
                return altra;
            }
        }
        return null;
    }

    /** I blocchi che fanno un'unica cosa: le metà di una porta (e della gemella), le due casse di una doppia. */
    private static List<Block> unita(Block b) {
        List<Block> parti = new ArrayList<>();

        if (b.getBlockData() instanceof Door me) {
            // The unit is always built from the bottom half, whichever half was clicked.
            Block piede = me.getHalf() == Bisected.Half.BOTTOM ? b : b.getRelative(BlockFace.DOWN);
            parti.add(piede);
            parti.add(piede.getRelative(BlockFace.UP));

            Block accanto = compagna(piede);
            if (accanto != null) {
                parti.add(accanto);
                parti.add(accanto.getRelative(BlockFace.UP));
            }
            return parti;
        }

        // A chest joined to another reports a double-chest holder, and both halves become parts.
        // Otherwise the block stands alone.
        if (b.getState(false) instanceof org.bukkit.block.Chest chest
                && chest.getInventory().getHolder(false) instanceof org.bukkit.block.DoubleChest dc) {
            for (org.bukkit.inventory.InventoryHolder h : new org.bukkit.inventory.InventoryHolder[]{
                    dc.getLeftSide(false), dc.getRightSide(false)}) {
                if (h instanceof org.bukkit.block.Chest c) parti.add(c.getBlock());
            }
            if (!parti.isEmpty()) return parti;
        }

        parti.add(b);
        return parti;
    }

    /**
     * A quale blocco dare la chiave: quello a cui è attaccato il cartello, se chiudibile,
     * altrimenti l'unico passaggio accanto al cartello o al suo appoggio.
     */
    private Block bersaglio(Block cartello, Block dove, String[] motivo) {
        // The support itself is lockable, so it is the target and nearby doors are not looked at.
        if (plugin.chiudibile(dove.getType())) return dove;

        Set<Long> viste = new HashSet<>();
        Block porta = null;
        Block uno = null, due = null;
        for (Block origine : new Block[]{cartello, dove}) {
            for (BlockFace f : SEI) {
                Block b = origine.getRelative(f);
                if (!passaggio(b.getType()) || !plugin.chiudibile(b.getType())) continue;
                // Every part of a door already counted (both halves, and the twin if any) is
                // recorded. The same door reached from another side or another half then counts as
                // one passage, not two.
                if (viste.contains(Protezione.chiave(b.getX(), b.getY(), b.getZ()))) continue;
                for (Block p : unita(b)) viste.add(Protezione.chiave(p.getX(), p.getY(), p.getZ()));
                if (uno == null) uno = b;
                else if (due == null) due = b;
                porta = b;
            }
        }

        // Exactly one distinct passage was found, so porta is that one. Two or more make the
        // target ambiguous and the sign is refused.
        if (uno != null && due == null) return porta;
        if (due != null) { motivo[0] = "lock.sign-many-doors"; return null; }
        motivo[0] = "lock.sign-where";
        return null;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCartello(SignChangeEvent e) {
        // Only the front text is read. Writing [KEY] on the back does nothing.
        if (e.getSide() != Side.FRONT) return;
        if (!"[KEY]".equals(Regole.normalizzaRiga(e.getLine(0)))) return;

        Player p = e.getPlayer();
        Block cartello = e.getBlock();
        Block dove = appoggio(cartello);

        String[] motivo = {null, ""}; // [0] chiave del messaggio, [1] segnaposto

        Block bersaglio = null;
        if (Dio.mondoLimbo(cartello.getWorld())) { motivo[0] = "main.limbo-sign"; }
        else if (dove == null) { motivo[0] = "lock.sign-hanging"; }
        else bersaglio = bersaglio(cartello, dove, motivo);

        List<Block> tutti = bersaglio == null ? List.of() : unita(bersaglio);
        for (Block b : tutti) {
            // Stop at the first block that gave a reason. Within one block, later checks overwrite
            // earlier ones, so a mission chest outranks a hearth, which outranks an altar chest or
            // an existing lock.
            if (motivo[0] != null) break;

            Modello.Serratura gia = chiusa(b);
            if (gia != null) { motivo[0] = "lock.already-locked"; motivo[1] = gia.nome; }

            if (plugin.protezione.altareQui(b, d ->
                    Altari.eCassa(d.altare, b) || Altari.eCassa(d.attesa, b)) != null) {
                motivo[0] = "lock.altar-chest";
            }

            if (plugin.fazioni.focolareDi(b) != null) {
                motivo[0] = "lock.hearth";
            }

            if (plugin.missioni.cassaDelDio(b)) {
                motivo[0] = "lock.mission-chest";
            }
        }

        // Niente lucchetti in terra sacra altrui o nella casa di una fazione altrui.
        if (motivo[0] == null && bersaglio != null) {
            // Land and home checks cover the locked blocks, the sign's support, the sign itself,
            // and the block under each door foot. All of these become part of the lock.
            List<Block> daControllare = new ArrayList<>(tutti);
            daControllare.add(dove); daControllare.add(cartello);
            for (Block b : tutti) {
                if (b.getBlockData() instanceof Door d && d.getHalf() == Bisected.Half.BOTTOM)
                    daControllare.add(b.getRelative(BlockFace.DOWN));
            }
            for (Block b : daControllare) {
                Modello.Divinita dio = plugin.protezione.areaDi(b);
                // In crociata chi non è del culto non piazza lucchetti nelle sue terre.
                boolean incrociato = dio != null && !plugin.op(p)
                        && !dio.membri.containsKey(p.getUniqueId())
                        && plugin.crociate.inCrociata(dio);
                // Anything below full standing in the god's area counts as foreign land, and so
                // does a crusade against a cult the player is not in.
                if (dio != null && (incrociato
                        || plugin.protezione.categoria(p, dio).ordinal() < Protezione.Categoria.PIENO.ordinal())) {
                    motivo[0] = "lock.sacred-land"; motivo[1] = dio.nome; break;
                }

                Modello.Fazione fazione = plugin.fazioni.casaDi(b);
                if (fazione != null && !plugin.op(p)
                        && !fazione.membri.containsKey(p.getUniqueId())
                        && !plugin.fazioni.autorizzato(p.getUniqueId(), fazione)) {
                    motivo[0] = "lock.faction-home"; motivo[1] = fazione.nome; break;
                }
            }

            // The limit counts existing locks of this owner and never applies to ops.
            if (motivo[0] == null && !plugin.op(p) && quante(p.getUniqueId()) >= plugin.serratureMassime) {
                motivo[0] = "lock.max"; motivo[1] = String.valueOf(plugin.serratureMassime);
            }
        }

        if (motivo[0] != null) {
            // The lines are cleared so a refused sign never keeps the [KEY] header.
            for (int i = 0; i < 4; i++) e.setLine(i, "");
            plugin.erroreT(p, motivo[0], "name", motivo[1]);
            return;
        }

        // Fatta.
        Modello.Serratura s = new Modello.Serratura();
        s.mondo = cartello.getWorld().getName();
        s.sx = cartello.getX(); s.sy = cartello.getY(); s.sz = cartello.getZ();
        for (Block b : tutti) {
            s.blocchi.add(pos(b));
            if (b.getBlockData() instanceof Door d && d.getHalf() == Bisected.Half.BOTTOM)
                s.appoggi.add(pos(b.getRelative(BlockFace.DOWN)));
        }
        // The support is recorded separately only when it is not one of the locked blocks itself.
        if (!contiene(s.blocchi, dove)) s.appoggi.add(pos(dove));
        s.tipo = Regole.nomeBlocco(bersaglio.getType().name());
        s.proprietario = p.getUniqueId();
        s.nome = p.getName();

        // I modelli del giocatore si applicano da soli alla nuova chiave.
        for (String m : modelli.getOrDefault(p.getUniqueId(), List.of()))
            Regole.cambiaFiducia(s.fiducia, m, true);

        // The lock must be in tutte and in the index before the count below and before segna. The
        // count shown to the player therefore already includes this lock.
        tutte.add(s);
        indicizza(s);

        e.setLine(0, Dio.colore("&6[KEY]"));
        e.setLine(1, Dio.colore("&f" + p.getName()));
        e.setLine(2, Dio.colore(Lang.t(p, "lock.sign-line")));
        e.setLine(3, "");

        Altari.incera(plugin, cartello);

        plugin.msgT(p, "lock.locked",
                "type", Regole.nomeTipo(p, s.tipo),
                "count", plugin.op(p) ? "" : Lang.t(p, "lock.locked-count",
                        "n", quante(p.getUniqueId()), "max", plugin.serratureMassime));
        segna(s);
    }

    // Aprire, chiudere, rompere, far esplodere
    // -----------------------------------------------------------------------

    /** Chi non può aprire un lucchetto altrui viene fermato e il padrone avvisato. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInterazione(PlayerInteractEvent e) {
        // LOWEST priority lets the denial be set before other listeners see the interaction.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;

        Block b = e.getClickedBlock();
        Modello.Serratura s = chiusa(b);
        if (s == null) return;

        Player p = e.getPlayer();
        if (!puoAprire(p, s)) {
            e.setUseInteractedBlock(Event.Result.DENY);
            negato(p, s, b);
            return;
        }

        // Le porte e le botole di ferro chiuse a chiave si aprono a mano per chi può.
        Material m = b.getType();
        // Only the main-hand event toggles, so the off-hand event for the same click cannot flip
        // the door back. A sneaking player gets the normal interaction instead.
        if (e.getHand() == EquipmentSlot.HAND && !p.isSneaking()
                && (m == Material.IRON_DOOR || m == Material.IRON_TRAPDOOR)
                && b.getBlockData() instanceof Openable o) {
            e.setCancelled(true);
            o.setOpen(!o.isOpen());
            // true applies physics, so the other half of the door follows.
            b.setBlockData(o, true);
            Sound suono = m == Material.IRON_DOOR
                    ? (o.isOpen() ? Sound.BLOCK_IRON_DOOR_OPEN : Sound.BLOCK_IRON_DOOR_CLOSE)
                    : (o.isOpen() ? Sound.BLOCK_IRON_TRAPDOOR_OPEN : Sound.BLOCK_IRON_TRAPDOOR_CLOSE);
            // The sound plays at the centre of the block, offset by 0.5 on each axis.
            b.getWorld().playSound(b.getLocation().add(0.5, 0.5, 0.5), suono, 1f, 1f);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onRottura(BlockBreakEvent e) {
        Player p = e.getPlayer();
        Block b = e.getBlock();

        for (Modello.Serratura s : di(b)) {
            if (!puoGestire(p, s)) {
                e.setCancelled(true);
                negato(p, s, b);
                return;
            }
            // Di un lucchetto a più pezzi non si rompe il pezzo che regge il cartello, se non da op.
            Block cartello = b.getWorld().getBlockAt(s.sx, s.sy, s.sz);
            // The support of the sign can be broken only when the lock has a single piece, or by
            // an op. Breaking it would leave the sign hanging.
            if (!plugin.op(p) && s.blocchi.size() > 1 && contiene(s.blocchi, b) && b.equals(appoggio(cartello))) {
                e.setCancelled(true);
                plugin.erroreT(p, "lock.sign-attached");
                return;
            }
        }
    }

    /** Se si rompe il cartello, la chiave sparisce; se si rompe un altro pezzo, si ricontrolla. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRotto(BlockBreakEvent e) {
        Block b = e.getBlock();
        Player p = e.getPlayer();

        // At MONITOR priority with ignoreCancelled, this runs only for breaks that onRottura and
        // everyone else let through.
        for (Modello.Serratura s : di(b)) {
            if (eCartello(s, b)) {
                // false here, because the sign is the block being broken already.
                rimuovi(s, false);
                plugin.msgT(p, "lock.removed",
                        "type", Regole.nomeTipo(p, s.tipo), "owner", s.nome);

                Player padrone = Bukkit.getPlayer(s.proprietario);
                if (padrone != null && padrone != p) {
                    plugin.msgT(padrone, "lock.removed-owner",
                            "player", p.getName(), "type", Regole.nomeTipo(padrone, s.tipo),
                            "x", s.sx, "y", s.sy, "z", s.sz);
                }
            } else {
                // Al tick dopo il blocco è sparito: si guarda cosa resta.
                Bukkit.getScheduler().runTask(plugin, () -> potatura(s));
            }
        }
    }

    /**
     * Toglie i pezzi non più chiudibili. Se non ne resta nessuno, o il cartello non ha più
     * appoggio, il lucchetto cede.
     */
    private void potatura(Modello.Serratura s) {
        World w = Bukkit.getWorld(s.mondo);
        // The lock may have been removed between the break and this tick. In that case it is not
        // in tutte and nothing is done.
        if (w == null || !tutte.contains(s)) return;

        // The old grid cells are dropped before the pieces change, because indicizza only adds
        // cells. Without this, blocks that left the lock would stay indexed.
        togliDallIndice(s);
        // Only pieces that can still be locked survive. The cleared block is gone by now, so it
        // falls out here.
        s.blocchi.removeIf(p -> !plugin.chiudibile(w.getBlockAt(p[0], p[1], p[2]).getType()));

        Block cartello = w.getBlockAt(s.sx, s.sy, s.sz);
        Block dove = Tag.ALL_SIGNS.isTagged(cartello.getType()) ? appoggio(cartello) : null;

        // With no pieces left, or with the sign no longer standing on anything, the whole lock
        // goes and its sign is broken.
        if (s.blocchi.isEmpty() || dove == null) {
            rimuovi(s, true);
            return;
        }

        // Restano altri pezzi: si ricalcolano gli appoggi.
        s.appoggi.clear();
        for (int[] p : s.blocchi) {
            Block b = w.getBlockAt(p[0], p[1], p[2]);
            if (b.getBlockData() instanceof Door d && d.getHalf() == Bisected.Half.BOTTOM)
                s.appoggi.add(pos(b.getRelative(BlockFace.DOWN)));
        }
        if (!contiene(s.blocchi, dove)) s.appoggi.add(pos(dove));

        indicizza(s);
        segna(s);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneEntita(EntityExplodeEvent e) {
        // Locked pieces are taken out of the explosion's list rather than cancelling it. Other
        // blocks still blow up.
        e.blockList().removeIf(b -> !di(b).isEmpty());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneBlocco(BlockExplodeEvent e) {
        e.blockList().removeIf(b -> !di(b).isEmpty());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBruciatura(BlockBurnEvent e) {
        if (!di(e.getBlock()).isEmpty()) e.setCancelled(true);
    }

    /** Un pistone non deve spostare ciò che il lucchetto protegge, né spingendo né tirando. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneSpinge(BlockPistonExtendEvent e) {
        if (pistoneTocca(e.getBlock(), e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneTira(BlockPistonRetractEvent e) {
        if (pistoneTocca(e.getBlock(), e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    private boolean pistoneTocca(Block pistone, List<Block> mossi, BlockFace dir) {
        // The block right in front of the piston face is checked, along with each moved block, the
        // cell it moves into, and the cell behind it. A lock next to the moving row is protected
        // too.
        if (!di(pistone.getRelative(dir)).isEmpty()) return true;
        for (Block b : mossi) {
            if (!di(b).isEmpty() || !di(b.getRelative(dir)).isEmpty()
                    || !di(b.getRelative(dir.getOppositeFace())).isEmpty()) return true;
        }
        return false;
    }

    /** Enderman, granelli di sabbia e compagnia non scassinano. I giocatori qui non si fermano. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMob(EntityChangeBlockEvent e) {
        // Players are excluded here because breaking and placing already go through onRottura and
        // onPosa.
        if (e.getEntity() instanceof Player) return;
        if (!di(e.getBlock()).isEmpty()) e.setCancelled(true);
    }

    /** La corrente non apre né chiude un passaggio chiuso a chiave. */
    @EventHandler(priority = EventPriority.NORMAL)
    @Ascolto.SenzaCronometro
    public void onRedstone(BlockRedstoneEvent e) {
        Block b = e.getBlock();
        if (!plugin.chiudibile(b.getType())) return;
        if (!passaggio(b.getType())) return;
        if (!(b.getBlockData() instanceof Openable o)) return;

        // Solo i passaggi chiusi a chiave restano come sono.
        if (chiusa(b) == null) return;
        // The current is held at 15 for an open passage and 0 for a closed one, so redstone never
        // changes its state.
        e.setNewCurrent(o.isOpen() ? 15 : 0);
    }

    /** Il distributore e il lanciatore non svuotano ciò che il lucchetto tiene chiuso. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDistributoreChiuso(BlockDispenseEvent e) {
        if (chiusa(e.getBlock()) != null) e.setCancelled(true);
    }

    /**
     * Le tramoggie: da un contenitore chiuso a chiave gli oggetti escono solo verso un altro
     * contenitore chiuso dallo stesso padrone.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onTramoggia(org.bukkit.event.inventory.InventoryMoveItemEvent e) {
        Block sorgente = blocco(e.getSource());
        Modello.Serratura chiusaSorgente = sorgente == null ? null : chiusa(sorgente);
        if (chiusaSorgente == null) return;

        Block dest = blocco(e.getDestination());
        Modello.Serratura chiusaDest = dest == null ? null : chiusa(dest);
        // Source and destination must both be locked and belong to the same owner. A locked source
        // feeding an unlocked destination is blocked.
        if (chiusaDest == null || !chiusaDest.proprietario.equals(chiusaSorgente.proprietario)) e.setCancelled(true);
    }

    private static Block blocco(org.bukkit.inventory.Inventory inv) {
        org.bukkit.Location l = inv.getLocation();
        // Inventories with no location or no world give null, and onTramoggia treats that as not
        // locked.
        return l == null || l.getWorld() == null ? null : l.getBlock();
    }

    /**
     * Una cassa o una porta posata accanto a una chiusa: se è del padrone (o di un op) la chiave
     * si allarga; altrimenti la cassa non si può posare.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPosa(BlockPlaceEvent e) {
        Block posato = e.getBlockPlaced();
        Material m = posato.getType();
        boolean cassa = m == Material.CHEST || m == Material.TRAPPED_CHEST;
        if (!cassa && !Tag.DOORS.isTagged(m)) return;

        Player p = e.getPlayer();
        for (BlockFace f : LATI) {
            Block b = posato.getRelative(f);
            // A chest only joins a chest of the same material. A door joins any door.
            if (cassa ? b.getType() != m : !Tag.DOORS.isTagged(b.getType())) continue;

            Modello.Serratura s = chiusa(b);
            if (s == null) continue;

            if (!plugin.op(p) && !p.getUniqueId().equals(s.proprietario)) {
                if (cassa) {
                    e.setCancelled(true);
                    plugin.erroreT(p, "lock.no-chest-beside", "owner", s.nome);
                }
                // A non-owner's door beside a locked one may be placed, but it does not join the
                // lock.
                return;
            }

            // Al tick dopo il nuovo blocco è al suo posto e si può aggiungere alla chiave.
            Bukkit.getScheduler().runTask(plugin, () -> allarga(s));
            return;
        }
    }

    private void allarga(Modello.Serratura s) {
        World w = Bukkit.getWorld(s.mondo);
        if (w == null || !tutte.contains(s)) return;

        // blocchi is never empty for a lock still in tutte, because potatura removes a lock that
        // has lost all its pieces.
        int[] p = s.blocchi.get(0);
        togliDallIndice(s);
        for (Block b : unita(w.getBlockAt(p[0], p[1], p[2]))) {
            if (contiene(s.blocchi, b) || !plugin.chiudibile(b.getType())) continue;
            s.blocchi.add(pos(b));
            if (b.getBlockData() instanceof Door d && d.getHalf() == Bisected.Half.BOTTOM)
                s.appoggi.add(pos(b.getRelative(BlockFace.DOWN)));
        }
        indicizza(s);
        segna(s);
    }

    // Comandi
    // -----------------------------------------------------------------------

    boolean comando(CommandSender sender, String[] a) {
        Player p = plugin.giocatore(sender);
        if (p == null) return true;
        // No arguments, or an unknown one, shows the help.
        String sc = a.length == 0 ? "help" : Parole.it(a[0]);

        switch (sc) {
            case "info"     -> { return info(p); }
            case "fidati"   -> { return fiducia(p, a, true); }
            case "sfiducia" -> { return fiducia(p, a, false); }
            case "lista"    -> { p.openBook(Libro.serrature(plugin, p)); return true; }
            case "modello"  -> { return modello(p, a); }
            default         -> { aiuto(p); return true; }
        }
    }

    private void aiuto(Player p) {
        for (String r : Lang.righe(p, "lock.help")) plugin.msg(p, r);
    }

    /** La chiave sotto mira: o si guarda un blocco della cassa, o si guarda il cartello. */
    private Modello.Serratura guardata(Player p) {
        // A lock is found by aiming at most 5 blocks away, either at a locked block or at its
        // sign.
        Block b = p.getTargetBlockExact(5);
        if (b == null) return null;
        for (Modello.Serratura s : di(b)) {
            // A support block alone does not select the lock.
            if (contiene(s.blocchi, b) || eCartello(s, b)) return s;
        }
        return null;
    }

    private boolean info(Player p) {
        Modello.Serratura s = guardata(p);
        if (s == null) { plugin.erroreT(p, "lock.look-at"); return true; }

        int[] cassa = s.blocchi.get(0);
        plugin.msgT(p, "lock.info",
                "owner", s.nome, "type", Regole.nomeTipo(p, s.tipo),
                "x", cassa[0], "y", cassa[1], "z", cassa[2]);

        boolean puoAprire = puoAprire(p, s);
        if (puoAprire || puoGestire(p, s)) {
            plugin.msg(p, s.fiducia.isEmpty()
                    ? Lang.t(p, "lock.trust-none")
                    : Lang.t(p, "lock.trust-list", "list", elenco(s.fiducia)));
        }
        plugin.msgT(p, puoAprire ? "lock.can-open" : "lock.cannot-open");
        return true;
    }

    private boolean fiducia(Player p, String[] a, boolean positivo) {
        if (a.length < 2) { plugin.erroreT(p, positivo ? "lock.usage-trust" : "lock.usage-untrust"); return true; }

        String voce = voce(p, a[1]);
        if (voce == null) return true;

        // Con "tutte" la voce si applica a tutte le proprie chiavi, non a quella guardata.
        boolean tutte = a.length >= 3 && "tutte".equals(Parole.voce(a[2]));
        List<Modello.Serratura> su = new ArrayList<>();
        if (tutte) {
            for (Modello.Serratura s : this.tutte)
                if (s.proprietario.equals(p.getUniqueId())) su.add(s);
            if (su.isEmpty()) { plugin.erroreT(p, "lock.none"); return true; }
        } else {
            Modello.Serratura s = guardata(p);
            if (s == null) { plugin.erroreT(p, "lock.look-at-or-all"); return true; }
            // Managing covers the owner, ops, the faction leader of the home, and the founder or
            // pope of the area.
            if (!puoGestire(p, s)) { plugin.erroreT(p, "lock.not-yours", "owner", s.nome); return true; }
            su.add(s);
        }

        int cambiate = 0;
        for (Modello.Serratura s : su) {
            // Si contano solo le chiavi davvero cambiate.
            if (Regole.cambiaFiducia(s.fiducia, voce, positivo)) cambiate++;
            // Every targeted lock is marked for saving, even when its trust list did not change.
            segna(s);
        }

        String quale = descrivi(voce);
        if (tutte) {
            plugin.msgT(p, positivo ? "lock.trust-all" : "lock.untrust-all",
                    "who", quale, "n", cambiate, "total", su.size());
        } else if (cambiate == 0) {
            plugin.msgT(p, positivo ? "lock.trust-already" : "lock.untrust-already", "who", quale);
        } else {
            plugin.msgT(p, positivo ? "lock.trust-one" : "lock.untrust-one", "who", quale);
        }
        return true;
    }

    private boolean modello(Player p, String[] a) {
        // Even a plain listing creates an empty list. Empty lists are left out of the saved
        // templates.
        List<String> lista = modelli.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>());
        if (a.length < 3) {
            // Exactly two arguments gives the usage error, and the current list is still shown.
            if (a.length == 2) plugin.erroreT(p, "lock.usage-template");
            plugin.msg(p, lista.isEmpty()
                    ? Lang.t(p, "lock.template-empty")
                    : Lang.t(p, "lock.template-list", "list", elenco(lista)));
            return true;
        }

        String sc = Parole.it(a[1]);
        boolean positivo = sc.equals("fidati");
        if (!positivo && !sc.equals("sfiducia")) { plugin.erroreT(p, "lock.usage-template"); return true; }

        String voce = voce(p, a[2]);
        if (voce == null) return true;
        // Templates are applied to locks placed later. Existing locks are not touched.
        Regole.cambiaFiducia(lista, voce, positivo);
        segnaModelli();

        plugin.msgT(p, "lock.template-set", "list",
                lista.isEmpty() ? Lang.t(p, "lock.template-empty-word") : elenco(lista));
        return true;
    }

    /** Da un parametro dell'utente alla voce di fiducia, o null dopo aver spiegato il perché. */
    private String voce(Player p, String input) {
        // A colon at index 0 or no colon at all means no type, and the whole input is taken as a
        // player name.
        int due = input.indexOf(':');
        String tipo = due > 0 ? Parole.voce(input.substring(0, due)) : null;
        String chiave = due > 0 ? input.substring(due + 1) : "";

        if ("culto".equals(tipo)) {
            Modello.Divinita dio = plugin.dio(chiave);
            if (dio == null) { plugin.erroreT(p, "lock.no-god", "name", chiave); return null; }
            return Regole.vocePerCulto(dio.nome);
        }
        if ("fazione".equals(tipo)) {
            Modello.Fazione f = plugin.fazioni.fazione(chiave);
            if (f == null) { plugin.erroreT(p, "lock.no-faction", "name", chiave); return null; }
            return Regole.vocePerFazione(f.nome);
        }
        if ("grado".equals(tipo)) {
            Modello.Grado g = Modello.Grado.daNome(chiave);
            if (g == null) {
                List<String> nomi = new ArrayList<>();
                for (Modello.Grado x : Modello.Grado.values()) nomi.add(x.testo(p));
                plugin.erroreT(p, "lock.ranks", "list", String.join(", ", nomi)); return null;
            }
            // Il grado vale nel culto di chi scrive il comando.
            Modello.Divinita mio = plugin.cultoDi(p.getUniqueId());
            if (mio == null) { plugin.erroreT(p, "lock.rank-no-cult"); return null; }
            return Regole.vocePerGrado(mio.nome, g);
        }

        // Altrimenti un nome di giocatore: la voce si intesta proprio a quello.
        Player on = Bukkit.getPlayerExact(input);
        // An online player is matched by exact name first. Otherwise the name must be cached from
        // an earlier join.
        if (on != null) return Regole.vocePerGiocatore(on.getUniqueId(), on.getName());

        OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(input);
        if (off != null && off.getName() != null)
            return Regole.vocePerGiocatore(off.getUniqueId(), off.getName());

        plugin.erroreT(p, "lock.never-joined", "name", input);
        return null;
    }

    /** Una voce di fiducia in parole, con un avviso se il culto o la fazione non c'è più. */
    String descrivi(String voce) {
        String base = Regole.descriviVoce(voce);
        String[] pezzi = voce.split(":", 3);

        if (pezzi[0].equals("fazione")) {
            // Se la fazione non c'è più, la voce resta ma è muta: lo si dice.
            if (pezzi.length >= 2 && plugin.fazioni.fazione(pezzi[1]) == null)
                return base + Lang.t(null, "lock.faction-gone");
        } else if (!pezzi[0].equals("g") && pezzi.length >= 2) {
            if (plugin.dio(pezzi[1]) == null)
                return base + Lang.t(null, "lock.god-gone");
        }
        return base;
    }

    String elenco(List<String> voci) {
        List<String> out = new ArrayList<>();
        for (String v : voci) out.add(descrivi(v));
        return String.join(", ", out);
    }

    // Tab
    // -----------------------------------------------------------------------

    List<String> completa(String sc, String[] a) {
        List<String> r = new ArrayList<>();
        String scMinuscolo = sc.toLowerCase(java.util.Locale.ROOT);
        int n = a.length - 1;
        // "si" gets no suggestions. For "sf", the arguments are rebuilt and counted one position
        // further.
        if (scMinuscolo.equals("si")) return r;
        if (scMinuscolo.equals("sf")) {
            a = Regole.argomentiSerratura(scMinuscolo, a);
            n++;
        }
        String s = a.length > 0 ? Parole.it(a[0]) : "";

        if (n == 0) for (String x : List.of("info", "fidati", "sfiducia", "lista", "modello", "help")) r.add(Parole.mostra(null, x));

        else if (n == 1 && s.equals("modello")) { r.add(Parole.mostra(null, "fidati")); r.add(Parole.mostra(null, "sfiducia")); }

        else if ((n == 1 && (s.equals("fidati") || s.equals("sfiducia")))
                || (n == 2 && s.equals("modello"))) {
            for (Player o : Bukkit.getOnlinePlayers()) r.add(o.getName());
            for (Modello.Divinita d : plugin.dei.values()) r.add(Parole.mostra(null, "culto") + ":" + d.nome);
            for (Modello.Grado g : Modello.Grado.values()) r.add(Parole.mostra(null, "grado") + ":" + g.testo(null));
            for (Modello.Fazione f : plugin.fazioni.tutte.values()) r.add(Parole.mostra(null, "fazione") + ":" + f.nome);
        }

        else if (n == 2 && (s.equals("fidati") || s.equals("sfiducia"))) r.add(Parole.mostra(null, "tutte"));

        // Suggestions are filtered by the last typed argument, ignoring case.
        String pref = a.length > 0 ? a[a.length - 1].toLowerCase(java.util.Locale.ROOT) : "";
        r.removeIf(x -> !x.toLowerCase(java.util.Locale.ROOT).startsWith(pref));
        return r;
    }
}
