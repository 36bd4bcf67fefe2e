package it.f66.dio;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.FailedLoadRegionSet;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;

import org.bukkit.Location;

/**
 * Solo qui si entra nelle classi di WorldGuard: WorldGuard, regioni,
 * StateFlag. Cosi' su un server senza WorldGuard nessuna classe di questo
 * file viene caricata finche' non la si usa.
 */
final class Wg {

    /**
     * Stays null until registration or recovery succeeds. Without it, protection rests on the
     * region count alone.
     */
    private static StateFlag flag;

    private Wg() {
    }

    // Registra la flag col nome dato; se c'e' gia' una StateFlag con quel nome
    // (reload, altro plugin) si riprende quella.
    static void registra(String nome) {
        FlagRegistry registro = WorldGuard.getInstance().getFlagRegistry();
        try {
            // Defaults to false when no region sets the flag.
            StateFlag nuova = new StateFlag(nome, false);
            registro.register(nuova);
            flag = nuova;
        } catch (FlagConflictException e) {
            // A same-named flag of another type is not taken, so the flag keeps its earlier value,
            // possibly null.
            if (registro.get(nome) instanceof StateFlag recuperata) {
                flag = recuperata;
            }
        }
    }

    static boolean haFlag() {
        return flag != null;
    }

    /** Protetta se le regioni non si sono caricate o se le regole la dicono protetta. */
    static boolean protetta(Location base) {
        ApplicableRegionSet regioni = insieme(base);
        // When regions failed to load, the place counts as protected. A location with no world
        // counts as unprotected.
        return regioni != null && (regioni instanceof FailedLoadRegionSet || protetta(regioni));
    }

    private static ApplicableRegionSet insieme(Location punto) {
        if (punto.getWorld() == null) return null;
        return WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
                .getApplicableRegions(BukkitAdapter.adapt(punto));
    }

    private static boolean protetta(ApplicableRegionSet regioni) {
        // The null subject asks for the plain region value, tied to no player.
        StateFlag.State stato = flag == null ? null : regioni.queryState(null, flag);
        // Passes null when the flag is unset or missing, otherwise whether it is ALLOW, together
        // with the number of regions.
        return Regole.protettaWg(stato == null ? null : stato == StateFlag.State.ALLOW, regioni.size());
    }

    /** Il nome della protezione WorldGuard sul punto, o null se non e' protetto. */
    static String regione(Location punto) {
        ApplicableRegionSet regioni = insieme(punto);
        if (regioni == null) return null;
        if (regioni instanceof FailedLoadRegionSet) return "WorldGuard";
        if (!protetta(regioni)) return null;
        Iterator<ProtectedRegion> it = regioni.iterator();
        // Names only the first region the set yields.
        return it.hasNext() ? "WorldGuard:" + it.next().getId() : "WorldGuard";
    }
}
