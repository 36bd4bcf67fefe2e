package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Le missioni che un dio chiede ai fedeli: i blocchi che posa nel mondo, i doni
 * dei trasporti e la loro protezione.
 */
public final class Missioni implements Listener {

    private final Dio plugin;

    private final Random random = new Random();
    private final Map<String, Attiva> attive = new HashMap<>();
    private final Map<UUID, List<Entity>> sciami = new HashMap<>();
    final Set<String> cassePosate = new LinkedHashSet<>();
    private final Set<Entity> guardiani = new HashSet<>();
    private final NamespacedKey chiaveDono;
    private boolean trasporti;
    /* dice se il chunk (cx, cz) e' caricato */
    interface ChunkCaricato {
        boolean si(int cx, int cz);
    }

    /* i chunk non caricati che hanno fermato la ricerca d'un punto */
    final List<long[]> chunkMancanti = new ArrayList<>();

    /**
     * Sceglie il bersaglio d'una porta: a volte un animale, se no un bene consumato dai
     * fedeli, e in ripiego un oggetto della lista delle missioni. In cooperativa la
     * quantita' dell'animale scala con i fedeli. {@code escluso} tiene fuori gli id da non
     * chiedere. Da' {id, quanti}, o {@code null} se non c'e' nulla di chiedibile.
     */
    private String[] sceltaPorta(Attiva a, List<Player> ps, int qTot, Set<String> escluso) {
        Map<String, Integer> aggregato = new HashMap<>();
        for (Player p : ps)
            for (Map.Entry<String, Integer> e : plugin.metrica.di(p.getUniqueId()).entrySet())
                aggregato.merge(e.getKey(), e.getValue(), Integer::sum);
        boolean coop = a.tipo == Regole.Missione.COOPERATIVA;
        // In a cooperative mission the whole group shares one count, so the divisor is 1.
        // Otherwise each player brings their own, so the group total is split among them.
        int fanno = coop ? 1 : Math.max(1, ps.size());
        /* a volte un animale: senza requisito, o se i fedeli hanno a che fare con lui o col requisito */
        if (random.nextBoolean()) {
            List<String[]> buoni = new ArrayList<>();
            for (String[] o : plugin.oggettiAnimali) {
                if (escluso.contains(o[0])) continue;
                // An animal with an empty requirement is always eligible. Otherwise the players
                // must have a nonzero count for the requirement or for the animal itself.
                if (!o[2].isEmpty() && aggregato.getOrDefault(o[2], 0) <= 0
                        && aggregato.getOrDefault(o[0], 0) <= 0) continue;
                buoni.add(o);
            }
            if (!buoni.isEmpty()) {
                // The animal branch runs on a coin flip. If no animal qualifies, the choice falls
                // through to the consumed goods.
                String[] o = buoni.get(random.nextInt(buoni.size()));
                int base = Integer.parseInt(o[1]);
                int q = coop ? Math.max(1, ps.size()) : 1;
                // The cooperative amount scales with the group and is clamped to [1, qTot]. For
                // example, base 2 with 3 players and qTot 5 gives 5. If qTot is below 1, the
                // result is still 1.
                return new String[]{o[0], String.valueOf(Math.max(1, Math.min(qTot, base * q)))};
            }
        }
        /* un bene consumato dai fedeli: la meta' di quanto ne ha consumato ciascuno */
        List<String> beni = new ArrayList<>();
        for (Map.Entry<String, Integer> e : aggregato.entrySet()) {
            // A good needs a count of at least 2 per contributing player.
            if (e.getValue() < 2 * fanno || escluso.contains(e.getKey())
                    || plugin.metricaEsclusi.contains(e.getKey())
                    || Regole.valoreBase(e.getKey(), plugin.offerteValori) <= 0) continue;
            Material m = Material.matchMaterial(e.getKey());
            if (m == null || !m.isItem() || m.isAir()) continue;
            beni.add(e.getKey());
        }
        if (!beni.isEmpty()) {
            String id = beni.get(random.nextInt(beni.size()));
            // Half of each player's share, clamped to [1, qTot]. For example, 30 consumed by 3
            // competing players gives 30 / 6 = 5, while a cooperative group gives 30 / 2 = 15.
            int q = Math.max(1, Math.min(qTot, aggregato.get(id) / (2 * fanno)));
            return new String[]{id, String.valueOf(q)};
        }
        /* ripiego: un oggetto dalla lista delle missioni */
        List<String> owned = new ArrayList<>();
        for (String id : plugin.missioniOggetti) if (!escluso.contains(id)) owned.add(id);
        String id = a_caso(owned);
        // The fallback asks for half of qTot, at least 1: qTot 1 gives 1, qTot 7 gives 3.
        return id == null ? null : new String[]{id, String.valueOf(Math.max(1, qTot / 2))};
    }

    private String a_caso(List<String> lista) {
        if (lista.isEmpty()) return null;
        return lista.get(random.nextInt(lista.size()));
    }
    /** Un punto nell'anello attorno all'altare, senza biomi cercati. */
    private Location puntoVicino(Modello.Divinita d, int minimo, int massimo) {
        return puntoVicino(d, minimo, massimo, Set.of());
    }

    Location puntoVicino(Modello.Divinita d, int minimo, int massimo, Set<String> biomi) {
        return puntoVicino(d, minimo, massimo, biomi, false);
    }

    /**
     * Un punto sul suolo nell'anello tra minimo e massimo attorno all'altare del Dio, fuori
     * dalle aree d'altri dei, dalle case delle fazioni e dai luoghi protetti. Se qualche chunk
     * da provare non e' caricato lo mette in {@link #chunkMancanti} e da' null. Con dei biomi,
     * prova prima le colonne in quei biomi; con {@code soloLibero} scarta i blocchi non
     * sostituibili o liquidi.
     */
    Location puntoVicino(Modello.Divinita d, int minimo, int massimo, Set<String> biomi, boolean soloLibero) {
        if (d.altare == null) return null;
        World mondo = Bukkit.getWorld(d.altare.mondo);
        if (mondo == null) return null;
        List<int[]> colonne = colonne(d.altare.cx, d.altare.cz, minimo, massimo, quante(biomi),
                random::nextDouble);
        // Unloaded chunks are checked before any biome or block lookup, so those lookups never
        // touch an unloaded chunk. Missing chunks are only added to chunkMancanti here, never
        // removed.
        List<long[]> fuori = chunkDaCaricare(colonne, (cx, cz) -> mondo.isChunkLoaded(cx, cz));
        if (!fuori.isEmpty()) { chunkMancanti.addAll(fuori); return null; }
        if (!biomi.isEmpty()) ordinaPerBioma(colonne,
                p -> biomi.contains(mondo.getComputedBiome(p[0], d.altare.cy, p[1])
                        .getKey().getKey()));
        return primaBuona(colonne, p -> {
            Location l = Dio.suolo(mondo, p[0], p[1], d.altare.cy);
            if (l == null) return null;
            if (plugin.protezione.areaDi(l) != null
                    && plugin.protezione.areaDi(l) != d) return null;
            if (plugin.fazioni.casaDi(l) != null) return null;
            if (soloLibero && (!l.getBlock().isReplaceable() || l.getBlock().isLiquid())) return null;
            return Dio.protetta(l) ? null : l;
        });
    }

    /**
     * More columns are drawn when biomes are wanted, so the first five are more likely to be in
     * them. All of them still count for the loaded-chunk check.
     */
    static int quante(Set<String> cercati) { return cercati.isEmpty() ? 5 : 12; }

    /** Le colonne da provare: nell'anello tra minimo e massimo. */
    static List<int[]> colonne(int x, int z, int minimo, int massimo, int quanti,
                               DoubleSupplier caso) {
        List<int[]> out = new ArrayList<>(quanti);
        for (int i = 0; i < quanti; i++) {
            int[] p = Regole.puntoNellAnello(minimo, massimo, caso.getAsDouble(), caso.getAsDouble());
            out.add(new int[]{x + p[0], z + p[1]});
        }
        return out;
    }

    /** I chunk che le colonne toccano e non sono caricati, senza ripetizioni. */
    static List<long[]> chunkDaCaricare(List<int[]> colonne, ChunkCaricato caricato) {
        List<long[]> out = new ArrayList<>();
        for (int[] p : colonne) {
            // The shift by 4 is a floor division by 16, so x = -1 falls in chunk -1, not 0.
            int cx = p[0] >> 4, cz = p[1] >> 4;
            if (caricato.si(cx, cz)) continue;
            boolean ce = false;
            // Linear duplicate check. The list holds at most as many entries as there are columns.
            for (long[] c : out) if (c[0] == cx && c[1] == cz) { ce = true; break; }
            if (!ce) out.add(new long[]{cx, cz});
        }
        return out;
    }

    /** Porta in cima le colonne nei biomi cercati: si provano per prime. */
    static void ordinaPerBioma(List<int[]> colonne, Predicate<int[]> nelBioma) {
        // List.sort is stable, so columns within each group keep their random order.
        colonne.sort(Comparator.comparingInt(p -> nelBioma.test(p) ? 0 : 1));
    }

    static <T> T primaBuona(List<int[]> colonne, Function<int[], T> prova) {
        // Only the first five columns are ever tried, whatever the size of the list.
        for (int i = 0; i < Math.min(5, colonne.size()); i++) {
            T t = prova.apply(colonne.get(i));
            if (t != null) return t;
        }
        return null;
    }

    private static boolean libero(Location l) {
        Block b = l.getBlock();
        return b.isReplaceable() && !b.isLiquid();
    }

    /** Chiave testuale del blocco: mondo,x,y,z. */
    private static String posto(Location l) {
        return l.getWorld().getName() + "," + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ();
    }

    boolean posato(Block b) {
        // The numeric key leaves out the world, so it only rules blocks out cheaply. The
        // world-qualified string in cassePosate gives the final answer, and it is built only when
        // the filter passes.
        return !cassePosate.isEmpty() && posatiXYZ.containsKey(xyz(b.getX(), b.getY(), b.getZ()))
                && cassePosate.contains(b.getWorld().getName() + "," + b.getX() + "," + b.getY() + ","
                + b.getZ());
    }

    /* quanti blocchi posati per coordinate, senza il mondo: filtro veloce prima di cassePosate */
    private final Map<Long, Integer> posatiXYZ = new HashMap<>();
    private long sgomberi;
    private long raduni;
    private static final double GRAZIA_BLOCCHI = 8.0;

    /* chiave numerica del blocco: x, z e y in un long */
    private static long xyz(int x, int y, int z) {
        // Packs a block position into one long: x in the top 26 bits, z in the middle 26, y in the
        // low 12. The masks keep two's-complement bits, so negative coordinates work: x = -1
        // becomes 0x3FFFFFF << 38. Positions that differ by a multiple of 2^26 in x or z, or 4096
        // in y, share a key. That is harmless here because the key is only a prefilter.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private void segnaPosato(Location l, boolean su) {
        long k = xyz(l.getBlockX(), l.getBlockY(), l.getBlockZ());
        // Keeps a count rather than a flag because blocks in different worlds can share the same
        // x, y, z. Returning null from computeIfPresent drops the entry when the count reaches
        // zero.
        if (su) posatiXYZ.merge(k, 1, Integer::sum);
        else posatiXYZ.computeIfPresent(k, (q, n) -> n > 1 ? n - 1 : null);
    }
    private void posaCassa(Location l) { posa(l, Material.CHEST); }

    /** Posa un blocco del Dio e lo segna tra quelli posati. */
    void posa(Location l, Material tipo) {
        l.getBlock().setType(tipo);
        // Marks the block only when the string is new, so placing twice on one spot never counts
        // it twice in posatiXYZ.
        if (cassePosate.add(posto(l))) {
            segnaPosato(l, true);
        }
        plugin.segnaGenerale();
    }
    /** Toglie il blocco posato dal Dio in quel punto: il contenuto d'una cassa cade a terra,
     *  tranne i doni delle missioni. */
    private void togliCassa(Location l) {
        if (l == null || l.getWorld() == null) return;
        Block b = l.getBlock();
        // Spills the chest's items before clearing it. Items carrying a mission mark are not
        // dropped; they are wiped with the rest.
        if (b.getState() instanceof Chest c) {
            for (ItemStack stack : c.getBlockInventory().getContents())
                if (stack != null && !stack.getType().isAir() && marca(stack) == null)
                    b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 1, 0.5), stack.clone());
            c.getBlockInventory().clear();
        }
        // Only these block types are turned to air, without physics updates. Any other block stays
        // in place, but its entry is still removed below.
        if (b.getType() == Material.CHEST || b.getType() == Material.EMERALD_BLOCK
                || Sospesi.MATERIALI.contains(b.getType()))
            b.setType(Material.AIR, false);
        if (cassePosate.remove(posto(l))) {
            segnaPosato(l, false);
        }
        plugin.segnaGenerale();
    }

    /** Toglie il blocco del Dio: subito se il chunk e' caricato, se no quando lo sara'. */
    void togliDelDio(Location l) {
        if (l == null || l.getWorld() == null) return;
        if (l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4))
            togliCassa(l);
        else plugin.pronti.quando(l.getWorld(),
                Set.of(Pronti.chiave(l.getBlockX() >> 4, l.getBlockZ() >> 4)),
                true, () -> togliCassa(l));
    }

    void ripulisci(Collection<String> siti) {
        for (String s : siti) {
            String[] p = s.split(",");
            // Entries must read "world,x,y,z". Entries with the wrong shape, or whose world is not
            // loaded, are skipped, yet both sets are still emptied at the end.
            World mondo = p.length == 4 ? Bukkit.getWorld(p[0]) : null;
            if (mondo == null) continue;
            try {
                togliCassa(new Location(mondo, Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        Integer.parseInt(p[3])));
            } catch (NumberFormatException ignorata) {
                /* voce rotta nel registro */
            }
        }
        cassePosate.clear();
        posatiXYZ.clear();
    }

    /**
     * Chiude ogni missione in corso e toglie guardiani e sciami.
     */
    void chiudiTutte() {
        // Iterates over a copy, and marks each mission finished before pulisci runs.
        for (Attiva a : new ArrayList<>(attive.values())) {
            a.finita = true;
            pulisci(a);
        }
        attive.clear();
        contaTrasporti();
        for (Entity e : guardiani) e.remove();
        guardiani.clear();
        // Iterates over a copy of the keys.
        for (UUID dio : new ArrayList<>(sciami.keySet())) togliSciame(dio);
    }

    /** Il blocco e' una delle casse del Dio: d'una missione in corso o posata? */
    boolean cassaDelDio(Block b) {
        for (Attiva a : attive.values())
            if (!a.finita && haBlocchi(a.tipo)
                    && (stesso(b, a.punto) || stesso(b, a.punto2)))
                return true;
        return posato(b);
    }

    private static boolean haBlocchi(Regole.Missione t) {
        return t == Regole.Missione.PELLEGRINAGGIO || t == Regole.Missione.TRASPORTO
                || t == Regole.Missione.SOSPESO;
    }

    /* Pistoni e mob non spostano ne' cambiano i blocchi posati dal Dio. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneSpinge(BlockPistonExtendEvent evento) {
        if (cassePosate.isEmpty()) return;
        // One protected block is enough to cancel the whole push.
        for (Block b : evento.getBlocks())
            if (posato(b)) { evento.setCancelled(true); return; }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneTira(BlockPistonRetractEvent evento) {
        if (cassePosate.isEmpty()) return;
        for (Block b : evento.getBlocks())
            if (posato(b)) { evento.setCancelled(true); return; }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobCambia(EntityChangeBlockEvent evento) {
        if (posato(evento.getBlock())) evento.setCancelled(true);
    }

    /** Non si mette una cassa accanto a quella del Dio. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCassaAccanto(BlockPlaceEvent evento) {
        Material t = evento.getBlockPlaced().getType();
        if (t != Material.CHEST && t != Material.TRAPPED_CHEST) return;
        // Only active missions are checked for neighbouring chests. With none in progress, chests
        // may be placed next to a placed chest.
        if (attive.isEmpty()) return;
        // Only the four horizontal neighbours are checked.
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            if (cassaDelDio(evento.getBlockPlaced().getRelative(f))) {
                evento.setCancelled(true);
                plugin.erroreT(evento.getPlayer(), "mission.no-chest-near");
                return;
            }
        }
    }

    /** Le casse del Dio non saltano nelle esplosioni. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneCasse(EntityExplodeEvent evento) {
        proteggiCasse(evento.getLocation(), evento.blockList());
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneCasseBlocco(BlockExplodeEvent evento) {
        proteggiCasse(evento.getBlock().getLocation(), evento.blockList());
    }
    private void proteggiCasse(Location dove, List<Block> blocchi) {
        if (attive.isEmpty()) return;
        for (Attiva a : attive.values()) {
            if (a.finita || !haBlocchi(a.tipo)) continue;
            // If an active mission's chest lies within 96 blocks of the blast, every block of the
            // God is spared: cassaDelDio also covers placed blocks. Otherwise only placed blocks
            // are spared.
            boolean duePosti = vicina(a.punto, dove) || vicina(a.punto2, dove);
            if (!duePosti) continue;
            blocchi.removeIf(this::cassaDelDio);
            return;
        }
        if (!cassePosate.isEmpty())
            blocchi.removeIf(this::posato);
    }
    private static boolean vicina(Location da, Location a) {
        return da != null && da.getWorld() != null
                && da.getWorld().equals(a.getWorld()) && da.distanceSquared(a) <= 96 * 96.0;
    }
    private static boolean stesso(Location l, Location ancora) {
        return ancora != null && ancora.getWorld() != null
                && ancora.getWorld().equals(l.getWorld())
                && l.getBlockX() == ancora.getBlockX()
                && l.getBlockY() == ancora.getBlockY()
                && l.getBlockZ() == ancora.getBlockZ();
    }
    private static boolean stesso(Block b, Location ancora) {
        return ancora != null && ancora.getWorld() != null
                && b.getWorld().equals(ancora.getWorld())
                && b.getX() == ancora.getBlockX()
                && b.getY() == ancora.getBlockY()
                && b.getZ() == ancora.getBlockZ();
    }
    private static String coordinate(Location l) {
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    /**
     * Trasporto: due casse lontane almeno meta' della distanza delle missioni. Nella prima
     * un dono per ogni fedele, da consegnare nella seconda.
     */
    private boolean preparaTrasporto(Modello.Divinita dio, Attiva a, List<Player> ps) {
        // The ring runs from a third of the mission distance to the full distance. With a distance
        // of 300, points fall between 100 and 300 from the altar, and the second chest must be at
        // least 150 from the first.
        Location qui = puntoVicino(dio, plugin.missioniDistanza / 3,
                plugin.missioniDistanza, Set.of(), true);
        boolean mancanti = qui == null && !chunkMancanti.isEmpty();
        Location la = null;
        // When the first point failed only because of unloaded chunks, the loop still runs. Each
        // try can add more chunks to chunkMancanti, but no second point can be chosen without a
        // first.
        for (int i = 0; (qui != null || mancanti) && la == null && i < 3; i++) {
            Location cercata = puntoVicino(dio, plugin.missioniDistanza / 3,
                    plugin.missioniDistanza, Set.of(), true);
            if (cercata != null && qui != null && cercata.distance(qui) >= plugin.missioniDistanza / 2.0)
                la = cercata;
        }
        // Both spots are checked again right before the chests are placed.
        if (qui == null || la == null || !libero(qui) || !libero(la)) return false;
        posaCassa(qui);
        posaCassa(la);
        a.punto = qui;
        a.punto2 = la;
        a.quanti = 1;
        // The mark ties every gift of this mission to it. Gifts are found again by this string
        // alone.
        a.marca = dio.nome + ":" + a.inizio;   // identifica il dono
        a.cosa = coordinate(qui) + " -> " + coordinate(la);
        a.scadenza = a.inizio + plugin.luogoMillis;
        if (qui.getBlock().getState() instanceof Chest c)
            for (int i = 0; i < ps.size(); i++)
                c.getBlockInventory().addItem(dono(dio, a));
        return true;
    }
    private ItemStack dono(Modello.Divinita dio, Attiva a) {
        ItemStack it = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Component.text(Lang.t(null, "mission.gift-name",
                        "god", dio.nome), NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        for (String riga : Lang.righe(null, "mission.gift-lore",
                "point", coordinate(a.punto2)))
            lore.add(Component.text(riga, NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        meta.getPersistentDataContainer().set(chiaveDono,
                PersistentDataType.STRING, a.marca);
        it.setItemMeta(meta);
        return it;
    }
    private String marca(ItemStack it) {
        // Only an amethyst shard with item meta can be a gift.
        if (it == null || it.getType() != Material.AMETHYST_SHARD || !it.hasItemMeta()) return null;
        return it.getPersistentDataContainer().get(chiaveDono, PersistentDataType.STRING);
    }

    /**
     * Descrive un oggetto di missione (un dono o una mappa segnata), o null se non lo e'.
     */
    String oggettoDiMissione(ItemStack it) {
        String m = marca(it);
        if (m != null) {
            for (Attiva x : attive.values())
                if (!x.finita && m.equals(x.marca) && x.punto2 != null)
                    return Lang.t(null, "mission.altar-gift-point",
                            "point", coordinate(x.punto2));
            return Lang.t(null, "mission.altar-gift");
        }
        if (plugin.mappe.segnata(it))
            return Lang.t(null, "mission.altar-map");
        return null;
    }

    /** Cio' che la porta in corso chiede a questo fedele. */
    Set<String> richiesti(Modello.Divinita dio, UUID id) {
        Attiva a = di(dio, id);
        return a != null && !a.finita && a.azione == Regole.Missione.PORTA
                ? Set.of(a.cosa.toUpperCase(Locale.ROOT))
                : Set.of();
    }

    /** Il giocatore ha con se' il dono di questa missione? */
    boolean haDono(Player p, Attiva a) {
        for (ItemStack it : p.getInventory().getContents())
            if (a.marca != null && a.marca.equals(marca(it))) return true;
        return false;
    }

    /** Missione ancora viva con questa targhetta? */
    boolean marcaAttiva(String marca) {
        for (Attiva a : attive.values())
            if (!a.finita && marca.equals(a.marca)) return true;
        return false;
    }

    /** Toglie da inventario ed ender chest i doni di missioni non piu' attive. */
    private void togliDoni(Player p) {
        // Covers the ender chest too, so gifts from finished missions cannot be kept there.
        for (Inventory inv : new Inventory[]{p.getInventory(), p.getEnderChest()}) {
            ItemStack[] contenuto = inv.getContents();
            for (int i = 0; i < contenuto.length; i++) {
                String m = marca(contenuto[i]);
                if (m != null && !marcaAttiva(m)) inv.setItem(i, null);
            }
        }
    }

    /**
     * Chiudendo la cassa d'arrivo d'un trasporto, i doni lasciati dentro contano come consegna.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onConsegnaTrasporto(InventoryCloseEvent e) {
        if (!trasporti) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        Location l = e.getInventory().getLocation();
        if (l == null || l.getWorld() == null) return;
        for (Attiva a : attive.values()) {
            if (a.finita || a.tipo != Regole.Missione.TRASPORTO) continue;
            // Only the arrival chest counts as a delivery.
            if (!stesso(l.getBlock(), a.punto2)) continue;
            Modello.Divinita dio = plugin.dio(a.dio);
            if (dio == null) return;
            int dati = 0;
            Inventory inv = e.getInventory();
            // Every gift of this mission is taken out of the chest, whatever the stack size. The
            // whole lot counts as a single step of progress.
            for (int i = 0; i < inv.getSize(); i++)
                if (a.marca.equals(marca(inv.getItem(i)))) {
                    dati += inv.getItem(i).getAmount();
                    inv.setItem(i, null);
                }
            if (dati <= 0) return;
            // Gifts from a player who is not a participant are removed all the same; that player
            // only gets a message.
            if (a.partecipa(p.getUniqueId()))
                avanza(dio, p, 1);
            else plugin.msgT(p, "mission.gift-late");
            return;
        }
    }

    /**
     * Le tramogge non muovono oggetti dentro o fuori dalle casse d'un trasporto.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTramogge(InventoryMoveItemEvent e) {
        if (!trasporti) return;
        InventoryType isr = e.getSource().getType();
        InventoryType idr = e.getDestination().getType();
        // Only moves that involve a chest on at least one side are checked.
        if (isr != InventoryType.CHEST
                && idr != InventoryType.CHEST) return;
        for (Location l : new Location[]{
                e.getSource().getLocation(), e.getDestination().getLocation()}) {
            if (l == null || l.getWorld() == null) continue;
            // There is no finita check, so a finished transport still left in attive keeps
            // blocking hoppers.
            for (Attiva a : attive.values())
                if (a.tipo == Regole.Missione.TRASPORTO
                        && (stesso(l, a.punto) || stesso(l, a.punto2))) {
                    e.setCancelled(true);
                    return;
                }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onIngressoDoni(PlayerJoinEvent e) {
        long t = plugin.cronoInizio();
        // Timed separately from map removal so the two costs can be told apart.
        togliDoni(e.getPlayer());
        plugin.cronoFine("ingresso:doni", t);
        t = plugin.cronoInizio();
        plugin.mappe.togli(e.getPlayer());
        plugin.cronoFine("ingresso:mappe", t);
    }

}
