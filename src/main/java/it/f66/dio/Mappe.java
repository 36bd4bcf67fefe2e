/*
 * Gives players a filled map or a lodestone compass that points at a mission's points, and tags
 * each item with the mission's marca string under one persistent-data key. dai gathers the points
 * for the mission type. A single point in a world with a ceiling or in the End goes to bussole;
 * otherwise dai builds one map view framing the points and, when in the same world, the altar.
 * Every giving path, and segna, sets v.segnati. togli later clears tagged items whose marca
 * missioni.marcaAttiva no longer accepts.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;

/**
 * Mappe e bussole che segnano i punti delle missioni. Sono marcate con la missione, così da
 * poterle togliere quando la missione non è più attiva.
 */
final class Mappe {
    private final Dio plugin;
    /**
     * Used only to jitter the PELLEGRINAGGIO point.
     */
    private final Random random = new Random();

    /** Marca su mappe, bussole, libri e acciarini delle missioni. */
    private final NamespacedKey chiave;

    Mappe(Dio plugin) {
        this.plugin = plugin;
        // The same key is written by dai, bussole and segna and read by marca, so renaming it
        // would leave already given items untagged and never removed.
        this.chiave = new NamespacedKey(plugin, "mappa-missione");
    }

    /** Marca e rilegge una mappa di prova, annotando nel log quanto ci ha messo. */
    void scalda() {
        long t0 = System.nanoTime();
        var carta = new ItemStack(Material.FILLED_MAP);
        // segnata only checks that a string is present, so any value makes it report true.
        carta.editMeta(m -> m.getPersistentDataContainer().set(this.chiave, PersistentDataType.STRING, "-"));
        boolean segnata = this.segnata(carta);
        this.plugin.getLogger().fine("mappe scaldate in " + (System.nanoTime() - t0) / 1e6 + " ms (" + segnata + ")");
    }

    /** Disegna i cursori sulla mappa una volta sola. */
    private static final class Segni extends MapRenderer {
        private final List<MapCursor> cursori;
        /**
         * Stays true on this instance after the first render call, so the cursors are added to the
         * canvas once and not again on later calls.
         */
        private boolean fatto;

        Segni(List<MapCursor> cursori) {
            this.cursori = cursori;
        }

        public boolean isExplorerMap() {
            return false;
        }

        @Override
        public void render(MapView mappa, MapCanvas tela, Player p) {
            if (this.fatto) {
                return;
            }
            this.fatto = true;
            for (var s : this.cursori) {
                tela.getCursors().addCursor(s);
            }
        }
    }

    /** Un punto da segnare, in coordinate di blocco. */
    private record Punto(int x, int z, MapCursor.Type tipo, String nome) {
    }

    /**
     * Dà ai giocatori una mappa con l'altare e i punti della missione; in un mondo con soffitto o
     * nell'End, se il punto è uno solo, una bussola che lo indica.
     */
    void dai(Modello.Divinita dio, Missioni.Attiva v, List<Player> giocatori) {
        // When nothing is given here, segnati is left unchanged.
        if (!this.plugin.mappaMissioni || v.punto == null || v.punto.getWorld() == null || dio.altare == null) {
            return;
        }
        var mondo = v.punto.getWorld();
        var punti = new ArrayList<Punto>();
        // Most types add one red X at the mission point; TRASPORTO adds a pickup banner and, if
        // punto2 exists, a delivery X.
        switch (v.tipo) {
            case GARA, RAGGIUNGI, SOSPESO -> punti.add(new Punto(v.punto.getBlockX(), v.punto.getBlockZ(), MapCursor.Type.RED_X, Lang.t(null, "map.finish")));
            case ARENA -> punti.add(new Punto(v.punto.getBlockX(), v.punto.getBlockZ(), MapCursor.Type.RED_X, Lang.t(null, "map.arena")));
            case COSTRUZIONE -> punti.add(new Punto(v.punto.getBlockX(), v.punto.getBlockZ(), MapCursor.Type.RED_X, Lang.t(null, "map.work")));
            case EPURAZIONE -> punti.add(new Punto(v.punto.getBlockX(), v.punto.getBlockZ(), MapCursor.Type.RED_X, Lang.t(null, "map.house")));
            case IDRA -> punti.add(new Punto(v.punto.getBlockX(), v.punto.getBlockZ(), MapCursor.Type.RED_X, Lang.t(null, "map.hydra")));
            case TRASPORTO -> {
                punti.add(new Punto(v.punto.getBlockX(), v.punto.getBlockZ(), MapCursor.Type.BANNER_GREEN, Lang.t(null, "map.pickup")));
                if (v.punto2 != null) {
                    punti.add(new Punto(v.punto2.getBlockX(), v.punto2.getBlockZ(), MapCursor.Type.RED_X, Lang.t(null, "map.delivery")));
                }
            }
            case PELLEGRINAGGIO -> {
                // Il punto è spostato a caso fino a mappaImprecisione blocchi per asse.
                int imp = this.plugin.mappaImprecisione;
                // nextInt(2 * imp + 1) - imp spans -imp to imp inclusive; with imp 5, nextInt(11)
                // gives 0..10, so the shift is -5..5, drawn separately for each axis.
                int ox = imp <= 0 ? 0 : this.random.nextInt(2 * imp + 1) - imp;
                int oz = imp <= 0 ? 0 : this.random.nextInt(2 * imp + 1) - imp;
                punti.add(new Punto(v.punto.getBlockX() + ox, v.punto.getBlockZ() + oz, MapCursor.Type.RED_X, Lang.t(null, "map.chest-zone")));
            }
            // Other mission types get neither map nor compass.
            default -> {return;}
        }
        // Only a single point qualifies for a compass; TRASPORTO with two points always gets a
        // map.
        if (punti.size() == 1 && (mondo.hasCeiling() || mondo.getEnvironment() == World.Environment.THE_END)) {
            this.bussole(dio, v, giocatori, mondo, punti.get(0));
            return;
        }
        v.segnati = true;
        // The altar is compared by world name and enters the bounds only when it lies in the
        // mission's world.
        boolean stessoMondo = dio.altare.mondo.equals(mondo.getName());
        // The bounds start from the altar or the first point, so the loop only widens them.
        int minX = stessoMondo ? dio.altare.cx : punti.get(0).x(), maxX = minX;
        int minZ = stessoMondo ? dio.altare.cz : punti.get(0).z(), maxZ = minZ;
        for (var e : punti) {
            minX = Math.min(minX, e.x());
            maxX = Math.max(maxX, e.x());
            minZ = Math.min(minZ, e.z());
            maxZ = Math.max(maxZ, e.z());
        }
        // Integer midpoint and longer side of the box: altar at (0, 0) and point at (300, -100)
        // give minX 0, maxX 300, minZ -100, maxZ 0, so centre (150, -50) and lato 300.
        int cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        int lato = Math.max(maxX - minX, maxZ - minZ);
        // The same scala is later passed to Regole.cursoreMappa, so the map scale and the cursor
        // positions agree.
        int scala = Regole.scalaMappa(lato, 24);

        var mappa = Bukkit.createMap(mondo);
        mappa.setScale(MapView.Scale.valueOf((byte) scala));
        mappa.setCenterX(cx);
        mappa.setCenterZ(cz);
        // Unlimited tracking keeps a player's marker on the map even beyond its edges.
        mappa.setTrackingPosition(true);
        mappa.setUnlimitedTracking(true);

        var segni = new ArrayList<MapCursor>();
        if (stessoMondo) {
            // Cursor coordinates are offsets from the map centre converted at the chosen scale and
            // cast to byte; 8 is the direction byte shared by every cursor here.
            segni.add(new MapCursor((byte) Regole.cursoreMappa(dio.altare.cx - cx, scala), (byte) Regole.cursoreMappa(dio.altare.cz - cz, scala),
                    (byte) 8, MapCursor.Type.BANNER_RED, true, Component.text(Lang.t(null, "map.altar", "god", dio.nome))));
        }
        for (var e : punti) {
            segni.add(new MapCursor((byte) Regole.cursoreMappa(e.x() - cx, scala), (byte) Regole.cursoreMappa(e.z() - cz, scala),
                    (byte) 8, e.tipo(), true, Component.text(e.nome())));
        }
        // One renderer serves every copy, since all players receive the same map view.
        mappa.addRenderer(new Segni(segni));

        for (var p : giocatori) {
            var pezzo = new ItemStack(Material.FILLED_MAP);
            var meta = (MapMeta) pezzo.getItemMeta();
            meta.setMapView(mappa);
            meta.displayName(Component.text(Lang.t(p, "map.item-name", "god", dio.nome), NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(
                    Component.text(Lang.t(p, "map.lore-1"), NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                    Component.text(Lang.t(p, "map.lore-2"), NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false)));
            // Without this tag togli could not find the map once the mission ends.
            meta.getPersistentDataContainer().set(this.chiave, PersistentDataType.STRING, v.marca);
            pezzo.setItemMeta(meta);
            // addItem returns the stacks that did not fit, which are dropped at the player's feet.
            var avanzo = p.getInventory().addItem(pezzo);
            for (var r : avanzo.values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), r);
            }
        }
    }

    /** Dà ai giocatori una bussola che punta al segno; quel che non entra nell'inventario cade a terra. */
    private void bussole(Modello.Divinita dio, Missioni.Attiva v, List<Player> giocatori, World mondo, Punto dest) {
        // X and Z come from dest with 0.5 added to reach the block centre, while Y is taken from
        // the mission point.
        var punto = new Location(mondo, dest.x() + 0.5, v.punto.getY(), dest.z() + 0.5);
        v.segnati = true;
        for (var p : giocatori) {
            var pezzo = new ItemStack(Material.COMPASS);
            var meta = (CompassMeta) pezzo.getItemMeta();
            meta.setLodestone(punto);
            // Untracked, the compass points at the location without needing a lodestone block
            // there.
            meta.setLodestoneTracked(false);
            meta.displayName(Component.text(Lang.t(p, "map.compass-name", "god", dio.nome), NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(
                    Component.text(Lang.t(p, "map.compass-lore"), NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                    Component.text(Lang.t(p, "map.lore-2"), NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false)));
            meta.getPersistentDataContainer().set(this.chiave, PersistentDataType.STRING, v.marca);
            pezzo.setItemMeta(meta);
            var avanzo = p.getInventory().addItem(pezzo);
            for (var r : avanzo.values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), r);
            }
        }
    }

    /** Mette la marca della missione su un meta preparato altrove. */
    void segna(ItemMeta meta, Missioni.Attiva v) {
        // Callers that build their own item (a book or flint and steel, for example) still mark
        // the mission as having given items.
        v.segnati = true;
        meta.getPersistentDataContainer().set(this.chiave, PersistentDataType.STRING, v.marca);
    }

    /** La marca di missione dell'oggetto, se è una mappa, un libro scritto, un acciarino o una bussola: sennò null. */
    private String marca(ItemStack pezzo) {
        // && binds tighter than ||, so this returns null for a null item, for any type other than
        // the four listed, or for an item without meta.
        if (pezzo == null || pezzo.getType() != Material.FILLED_MAP
                && pezzo.getType() != Material.WRITTEN_BOOK
                && pezzo.getType() != Material.FLINT_AND_STEEL
                && pezzo.getType() != Material.COMPASS || !pezzo.hasItemMeta()) {
            return null;
        }
        // Returns null when the item carries no tag under this key.
        return pezzo.getPersistentDataContainer().get(this.chiave, PersistentDataType.STRING);
    }

    /** Se l'oggetto porta la marca di una missione. */
    boolean segnata(ItemStack pezzo) {
        return this.marca(pezzo) != null;
    }

    /** Toglie da inventario ed enderchest gli oggetti marcati di missioni non più attive. */
    void togli(Player p) {
        // Both the player inventory and the ender chest are scanned slot by slot.
        for(var inv: new Inventory[] { p.getInventory(), p.getEnderChest() }) {
            var pezzi = inv.getContents();
            for(int i = 0; i < pezzi.length; i++) {
                var marca = this.marca(pezzi[i]);
                // Untagged items and items of still active missions are kept.
                if(marca == null || this.plugin.missioni.marcaAttiva(marca)) continue;
                // Clearing the slot removes the whole stack.
                inv.setItem(i, null);
            }
        }
    }

    void togliATutti() {
        // Only online players are cleaned; offline players keep their tagged items until togli
        // runs for them.
        for(var p: Bukkit.getOnlinePlayers()) this.togli(p);
    }
}
