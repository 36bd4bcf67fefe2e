/*
 * Holds the persistent data model for gods and their members and altars, private locks and their
 * templates, and factions with their war waits, and converts each to and from Bukkit YAML
 * configurations. The writing methods set keys under the fixed roots "dei", "serrature",
 * "modelli", "fazioni" and "attese-guerra". The salva methods call them for a whole collection,
 * and the testo methods run them on a fresh configuration to get YAML text. The loading methods
 * read the same keys back, fill in defaults, clamp some numbers and skip incomplete entries. The
 * copia overloads build independent copies, so one object can be changed without touching another.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Il modello dei dati: gradi, dei, membri, altari, serrature, fazioni. */
public final class Modello {

    /**
     * Only static members and nested types live here, so no instance is ever needed.
     */
    private Modello() {
    }

    /**
     * Constant order is the rank order, from lowest to highest: successivo and precedente move by
     * ordinal, so inserting or reordering constants changes promotions. Grades are saved by
     * name(), so renaming a constant makes saved members load as NOVIZIO.
     */
    public enum Grado {
        NOVIZIO("Novizio"),
        FEDELE("Fedele"),
        CHIERICHETTO("Chierichetto"),
        SACERDOTE("Sacerdote"),
        VESCOVO("Vescovo"),
        CARDINALE("Cardinale"),
        PAPA("Papa");

        /** Nome in italiano. Per mostrarlo tradotto c'è {@link #testo}. */
        public final String nome;

        Grado(String nome) {
            this.nome = nome;
        }

        /** Il grado nella lingua di chi invoca. */
        public String testo(CommandSender ds) {
            // The translation key comes from the lower-cased constant name, so SACERDOTE looks up
            // "common.grade.sacerdote". Locale.ROOT keeps the key the same under any default
            // locale.
            return Lang.t(ds, "common.grade." + name().toLowerCase(java.util.Locale.ROOT));
        }

        /** Riconosce il grado per costante, per nome italiano o per testo tradotto. */
        public static Grado daNome(String s) {
            // The strict constant match is tried first. Only if it fails is the trimmed input
            // compared, ignoring case, with each Italian name and each translated text (fetched
            // with a null sender). " papa " is already found by da as PAPA. An input equal only to
            // a translated label is found in the loop. Null input, or input that matches nothing,
            // returns null.
            Grado g = da(s);
            if (g == null && s != null) {
                for (Grado x : values()) {
                    if (x.nome.equalsIgnoreCase(s.trim())) return x;
                    if (x.testo(null).equalsIgnoreCase(s.trim())) return x;
                }
            }
            return g;
        }

        public Grado successivo() {
            // Gives the next grade up, or null from the top. FEDELE has ordinal 1, and 2 < 7, so
            // the result is CHIERICHETTO. PAPA has ordinal 6, and 7 is not < 7, so the result is
            // null.
            return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
        }

        public Grado precedente() {
            // Gives the next grade down, or null from NOVIZIO, whose ordinal is 0.
            return ordinal() > 0 ? values()[ordinal() - 1] : null;
        }

        /**
         * Strict parsing of a constant name: trimmed and upper-cased, so "vescovo " gives VESCOVO.
         * Null or an unknown name gives null instead of the IllegalArgumentException thrown by
         * valueOf.
         */
        public static Grado da(String s) {
            if (s == null) return null;
            try {
                return Grado.valueOf(s.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * Saved under the name "stato" by constant name. An absent or unknown name loads as
     * MAI_RISCATTATO.
     */
    public enum Stato {
        MAI_RISCATTATO,
        ATTIVO,
        SENZA_ALTARE
    }

    /**
     * Constants run from the worst mood to the best, matching the bands checked in da.
     */
    public enum Umore {
        FURIOSO("Furioso", "&4"),
        SCONTENTO("Scontento", "&c"),
        NEUTRALE("Neutrale", "&7"),
        COMPIACIUTO("Compiaciuto", "&a"),
        ESALTATO("Esaltato", "&6");

        /** Nome in italiano. Per mostrarlo tradotto c'è {@link #testo}. */
        public final String nome;
        /**
         * An ampersand-style colour code, such as "&4" for FURIOSO, that goes with the mood.
         */
        public final String colore;

        Umore(String nome, String colore) {
            this.nome = nome;
            this.colore = colore;
        }

        /** L'umore nella lingua di chi invoca. */
        public String testo(CommandSender ds) {
            return Lang.t(ds, "common.mood." + name().toLowerCase(java.util.Locale.ROOT));
        }

        /**
         * Checks the bands from the bottom up, and the first threshold the value falls below wins.
         * The two lower limits come from Regole, and the upper ones are fixed at 20 and 70. Once a
         * value is past both Regole thresholds, 19 gives NEUTRALE, 20 gives COMPIACIUTO, and 70 or
         * more gives ESALTATO.
         */
        public static Umore da(int umore) {
            if (umore < Regole.SOGLIA_FURIOSO) return FURIOSO;
            if (umore < Regole.SOGLIA_SCONTENTO) return SCONTENTO;
            if (umore < 20) return NEUTRALE;
            if (umore < 70) return COMPIACIUTO;
            return ESALTATO;
        }
    }

    /** Un materiale desiderato dal dio, con la sua domanda. */
    public static final class Desiderio {
        /**
         * Saved as the single string "materiale,domanda". Loading splits on commas and keeps only
         * two-part entries, so a material containing a comma does not come back.
         */
        public String materiale;
        /**
         * Parsed from text on load after trimming, so " 12" reads as 12. A non-number drops the
         * whole wish.
         */
        public int domanda;

        public Desiderio(String materiale, int domanda) {
            this.materiale = materiale;
            this.domanda = domanda;
        }
    }

    /** Un blocco del confine: dov'è e che blocco c'era prima. */
    public static final class BloccoConfine {
        /**
         * Coordinates of a placed border block, saved with originale as one "x,y,z,originale"
         * string.
         */
        public int x, y, z;
        /**
         * The last field of the saved string. Loading splits at most four ways, so this text may
         * itself contain commas.
         */
        public String originale;

        public BloccoConfine(int x, int y, int z, String originale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.originale = originale;
        }
    }

    /** Il confine dell'altare. */
    public static final class Confine {
        /** Se è visibile nel mondo. */
        public boolean visibile = true;
        /** Di quanti blocchi il confine è affondato. */
        public int profondita;
        /**
         * May be null: loading uses null when the key is absent.
         */
        public String materiale;
        /** I blocchi posati dal confine. */
        public final List<BloccoConfine> blocchi = new ArrayList<>();
        /** L'ultimo uso del comando sul confine. */
        public long ultimoComando;
    }

    /** Un altare: cassa, cartello e confine. */
    public static final class Altare {
        /**
         * The world name. Loading defaults it to "world" when absent.
         */
        public String mondo;
        /**
         * Chest coordinates, saved as the three-element list "cassa". The altar is discarded on
         * load unless the list has exactly three integers.
         */
        public int cx, cy, cz;
        /**
         * Sign coordinates, saved as the three-element list "cartello", with the same
         * exactly-three rule as the chest.
         */
        public int sx, sy, sz;
        public final Confine confine = new Confine();
        /** Chi l'ha posato e quando scade. */
        public java.util.UUID posatore;
        /**
         * Saved and loaded as a plain long. An absent key loads as 0.
         */
        public long scadenza;
    }

    /** I comandamenti riconosciuti: solo queste chiavi vengono lette dal file. */
    public static final java.util.List<String> COMANDAMENTI = java.util.List.of(
            "cibo-sacro", "cibo-proibito", "mob-sacro-pacifico", "mob-sacro-ostile", "mob-odiato");

    /** Un membro di un dio. */
    public static final class Membro {
        /**
         * The key under which the member is stored in Divinita.membri, and the section name used
         * when saving.
         */
        public UUID id;
        public String nome;
        /**
         * New members start as NOVIZIO. Saved grades that da cannot parse also load as NOVIZIO.
         */
        public Grado grado = Grado.NOVIZIO;
        public int fede;
        public int preghiere;
        public long ultimaPreghiera;
        public int preghiereOggi;
        /** Offerte di oggi. */
        public int offerteOggi;
        /** Il giorno a cui si riferiscono i contatori quotidiani. */
        public long giorno = -1;
        public boolean autorizzato;
        public long entrato;
        /** Il coniuge. */
        public UUID coniuge;
        /** La fede condivisa col coniuge. */
        public int fedeCondivisa;
        /**
         * Like giorno, starts at -1 and loads as -1 when absent.
         */
        public long giornoCopia = -1;
        /**
         * Starts at -1 and loads as -1 when absent.
         */
        public long giornoDivorzio = -1;
        public int rispettatiOggi;
        public int violatiOggi;
        public long tickSenzaPregare;
        public long secondiOnline;
        public long decaduto;
        public boolean avvisoDecadimento;
        public long prossimaChiamata;
        /** Fino a quando non può diventare Papa. */
        public long noPapaFino;
        public int missioni;
        /**
         * Saved and loaded as a plain int. An absent key loads as 0.
         */
        public int ignorate;
        /** Gli aiuti del dio ricevuti oggi. */
        public int grazieOggi;
        public long ultimoAiuto;
        public long ultimaGrazia;
        public long ultimaReliquia;
        /** Quando è stato visto l'ultima volta. */
        public long visto;
        /** Punti-offerta accumulati. */
        public double puntiOfferta;
        /** Quanta fede per offerte oggi. */
        public int fedeOfferteOggi;
        public double puntiUmore;
        public int umoreOfferteOggi;
        /** Le missioni saltate. */
        public int saltate;
        /** Quando è stato concesso l'ultimo scudo. */
        public long ultimoScudo;
        public boolean fugaObbligatoria;
        /**
         * Written only when positive. When absent it loads as 0, so 0 and negative values all
         * reload as 0.
         */
        public long obbligoDa;
        /** Se ha già sentito i comandamenti del suo dio. */
        public boolean comandamentiLetti;
    }

    /** Una divinità del server. */
    public static final class Divinita {
        /**
         * The section key under "dei". carica keeps the original case here but keys its result map
         * by the lower-cased name.
         */
        public String nome;
        /**
         * Never saved as null: the writer turns null into "" for dominio and sigla, and loading
         * defaults both to "".
         */
        public String dominio = "";
        public String sigla = "";
        /**
         * Loading defaults it to 40 when the key is absent.
         */
        public int raggio;
        public UUID fondatore;
        public Stato stato = Stato.MAI_RISCATTATO;
        /**
         * altare and attesa may each be null. A null altar writes nothing, and so it loads back as
         * null.
         */
        public Altare altare;
        public Altare attesa;
        /**
         * Insertion-ordered, so members are written, copied and searched in the order they were
         * added.
         */
        public final Map<UUID, Membro> membri = new LinkedHashMap<>();
        public final Map<UUID, String> banditi = new HashMap<>();
        /** Inviti pendenti, per UUID. */
        public final Map<UUID, Long> inviti = new HashMap<>();
        public long ultimoPromemoria;
        /** Il libro sacro. */
        public String bibbiaTitolo = "";
        public String bibbiaAutore = "";
        public final List<String> bibbia = new ArrayList<>();
        /**
         * Clamped to the range -100..100 on load.
         */
        public int umore;
        public double permalosita;
        /** L'ultima variazione d'umore e il suo motivo. */
        public int ultimoDelta;
        public String ultimoMotivo = "";
        public long tickUmore;
        public long tickSenzaPreghiere;
        /** Raggio ridotto (0 = pieno). */
        public int raggioRidotto;
        /**
         * Clamped to zero or more on load.
         */
        public int punti;
        /**
         * Keys are commandment names. Loading keeps only names in COMANDAMENTI that have non-empty
         * values.
         */
        public final Map<String, String> comandamenti = new LinkedHashMap<>();
        /** I comandamenti già rivelati. */
        public final Set<String> rivelati = new LinkedHashSet<>();
        public boolean abbandonato;
        public long tickFuria;
        public final List<Desiderio> desideri = new ArrayList<>();
        public final Map<UUID, Integer> pegni = new HashMap<>();
        public long ultimaMissione;
        public long ultimaReliquia;
        /** Quando fu dichiarata l'ultima crociata. */
        public long ultimaCrociata = -1;
        /** La cadenza delle missioni. */
        public int cadenza;
        /** Permalosità sulla scala 1-10. */
        public boolean permalositaNuova;
        /** L'ordine d'elenco. */
        public int ordine;

        /** Il raggio d'azione, ridotto se necessario. */
        public int raggioEffettivo() {
            // A positive reduction can only shrink the radius, never enlarge it. With raggio 40, a
            // raggioRidotto of 25 gives 25 and 60 gives 40. With 0, or a negative value, the
            // result is 40.
            return raggioRidotto > 0 ? Math.min(raggio, raggioRidotto) : raggio;
        }

        public Membro membro(UUID id) {
            // A null id short-circuits to null before the map is consulted.
            return id == null ? null : membri.get(id);
        }

        public Membro membroPerNome(String nome) {
            // A linear scan in insertion order, ignoring case, that returns the first match.
            // Members with a null name are skipped, and a null argument matches nobody.
            for (Membro m : membri.values()) {
                if (m.nome != null && m.nome.equalsIgnoreCase(nome)) return m;
            }
            return null;
        }

        public boolean eFondatore(UUID id) {
            // Gives false for a null id and also when fondatore is null.
            return id != null && id.equals(fondatore);
        }

        /** Il Papa in carica, se c'è. */
        public Membro papa() {
            // Returns the first PAPA in insertion order, or null if no member holds that grade.
            for (Membro m : membri.values()) {
                if (m.grado == Grado.PAPA) return m;
            }
            return null;
        }

    }

    /**
     * Only sets keys: sections already in cfg for gods missing from the map are left as they are.
     */
    public static void salva(Map<String, Divinita> divinità, YamlConfiguration cfg) {
        for (Divinita d : divinità.values()) scriviDio(cfg, d);
    }

    /** Scrive un dio nella sua sezione. */
    public static void scriviDio(YamlConfiguration cfg, Divinita d) {
        // The name goes into the path as is. Bukkit's default path separator is '.', so a dot in a
        // name would nest the section one level deeper.
        String p = "dei." + d.nome + '.';
        cfg.set(p + "dominio", d.dominio == null ? "" : d.dominio);
        cfg.set(p + "sigla", d.sigla == null ? "" : d.sigla);
        cfg.set(p + "raggio", d.raggio);
        // In Bukkit, setting null removes the key. On load, uuid(null) then gives back a null
        // founder.
        cfg.set(p + "fondatore", d.fondatore == null ? null : d.fondatore.toString());
        cfg.set(p + "stato", d.stato.name());
        salvaAltare(cfg, p + "altare", d.altare);
        salvaAltare(cfg, p + "attesa", d.attesa);
        for (Membro m : d.membri.values()) {
            // The member's UUID string becomes the section name, and carica parses it back as the
            // member id.
            String pm = p + "membri." + m.id + '.';
            cfg.set(pm + "nome", m.nome);
            cfg.set(pm + "grado", m.grado.name());
            cfg.set(pm + "fede", m.fede);
            cfg.set(pm + "preghiere", m.preghiere);
            cfg.set(pm + "ultima-preghiera", m.ultimaPreghiera);
            cfg.set(pm + "preghiere-oggi", m.preghiereOggi);
            cfg.set(pm + "offerte-oggi", m.offerteOggi);
            cfg.set(pm + "giorno", m.giorno);
            cfg.set(pm + "autorizzato", m.autorizzato);
            cfg.set(pm + "entrato", m.entrato);
            cfg.set(pm + "coniuge", m.coniuge == null ? null : m.coniuge.toString());
            cfg.set(pm + "fede-condivisa", m.fedeCondivisa);
            cfg.set(pm + "giorno-copia", m.giornoCopia);
            cfg.set(pm + "giorno-divorzio", m.giornoDivorzio);
            cfg.set(pm + "rispettati-oggi", m.rispettatiOggi);
            cfg.set(pm + "violati-oggi", m.violatiOggi);
            cfg.set(pm + "senza-pregare-tick", m.tickSenzaPregare);
            cfg.set(pm + "secondi-online", m.secondiOnline);
            cfg.set(pm + "decaduto", m.decaduto);
            cfg.set(pm + "avviso-decadimento", m.avvisoDecadimento);
            cfg.set(pm + "prossima-chiamata", m.prossimaChiamata);
            cfg.set(pm + "no-papa-fino", m.noPapaFino);
            cfg.set(pm + "missioni", m.missioni);
            cfg.set(pm + "ignorate", m.ignorate);
            cfg.set(pm + "grazie-oggi", m.grazieOggi);
            cfg.set(pm + "ultimo-aiuto", m.ultimoAiuto);
            cfg.set(pm + "ultima-grazia", m.ultimaGrazia);
            cfg.set(pm + "ultima-reliquia", m.ultimaReliquia);
            cfg.set(pm + "visto", m.visto);
            cfg.set(pm + "punti-offerta", m.puntiOfferta);
            cfg.set(pm + "fede-offerte-oggi", m.fedeOfferteOggi);
            cfg.set(pm + "punti-umore", m.puntiUmore);
            cfg.set(pm + "umore-offerte-oggi", m.umoreOfferteOggi);
            cfg.set(pm + "missioni-saltate", m.saltate);
            cfg.set(pm + "ultimo-scudo", m.ultimoScudo);
            cfg.set(pm + "fuga-obbligatoria", m.fugaObbligatoria);
            // Written only when positive. The loader defaults the key to 0.
            if (m.obbligoDa > 0) cfg.set(pm + "obbligo-da", m.obbligoDa);
            cfg.set(pm + "comandamenti-letti", m.comandamentiLetti);
        }
        cfg.set(p + "punti", d.punti);
        cfg.set(p + "umore", d.umore);
        cfg.set(p + "permalosita", d.permalosita);
        cfg.set(p + "umore-tick", d.tickUmore);
        cfg.set(p + "senza-preghiere-tick", d.tickSenzaPreghiere);
        cfg.set(p + "raggio-ridotto", d.raggioRidotto);
        cfg.set(p + "abbandonato", d.abbandonato);
        cfg.set(p + "furia-tick", d.tickFuria);
        cfg.set(p + "ultima-missione", d.ultimaMissione);
        cfg.set(p + "ultima-reliquia", d.ultimaReliquia);
        cfg.set(p + "ultima-crociata", d.ultimaCrociata);
        cfg.set(p + "cadenza", d.cadenza);
        cfg.set(p + "permalosita-1-10", d.permalositaNuova);
        cfg.set(p + "ordine", d.ordine);
        List<String> desideri = new ArrayList<>();
        // Each wish becomes "materiale,domanda": a wish for "oro" with demand 12 gives "oro,12".
        for (Desiderio x : d.desideri) desideri.add(x.materiale + "," + x.domanda);
        cfg.set(p + "desideri", desideri);
        // One integer per UUID key under "pegni". On load, keys that are not valid UUIDs are
        // skipped.
        for (Map.Entry<UUID, Integer> e : d.pegni.entrySet()) cfg.set(p + "pegni." + e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : d.comandamenti.entrySet()) cfg.set(p + "comandamenti." + e.getKey(), e.getValue());
        // The revealed list shares the "comandamenti" section under the key "rivelati". carica
        // reads commandments only for names in COMANDAMENTI, so this list is never taken for a
        // commandment.
        if (!d.rivelati.isEmpty()) cfg.set(p + "comandamenti.rivelati", new ArrayList<>(d.rivelati));
        // The whole book block, title and author included, is written only when there are pages.
        // Otherwise both load back as "".
        if (!d.bibbia.isEmpty()) {
            cfg.set(p + "bibbia.titolo", d.bibbiaTitolo);
            cfg.set(p + "bibbia.autore", d.bibbiaAutore);
            cfg.set(p + "bibbia.pagine", new ArrayList<>(d.bibbia));
        }
        // Banished players map their UUID to a name. A missing name loads as "?".
        for (Map.Entry<UUID, String> e : d.banditi.entrySet()) cfg.set(p + "banditi." + e.getKey(), e.getValue());
        // Invitations map a UUID to a long value read back with getLong.
        for (Map.Entry<UUID, Long> e : d.inviti.entrySet()) cfg.set(p + "inviti." + e.getKey(), e.getValue());
    }

    /**
     * Shared by god altars, waiting altars and faction hearths. A null altar writes nothing, which
     * caricaAltare later turns back into null.
     */
    static void salvaAltare(YamlConfiguration cfg, String p, Altare a) {
        if (a == null) return;
        cfg.set(p + ".mondo", a.mondo);
        cfg.set(p + ".cassa", java.util.List.of(a.cx, a.cy, a.cz));
        cfg.set(p + ".cartello", java.util.List.of(a.sx, a.sy, a.sz));
        cfg.set(p + ".confine.visibile", a.confine.visibile);
        cfg.set(p + ".confine.profondita", a.confine.profondita);
        cfg.set(p + ".confine.materiale", a.confine.materiale);
        cfg.set(p + ".confine.ultimo-comando", a.confine.ultimoComando);
        List<String> blocchi = new ArrayList<>();
        // A border block at 10, 64, -3 that replaced "stone" is stored as "10,64,-3,stone".
        for (BloccoConfine b : a.confine.blocchi) blocchi.add(b.x + "," + b.y + "," + b.z + "," + b.originale);
        cfg.set(p + ".confine.blocchi", blocchi);
        // A null placer removes the key, and it loads back as null.
        cfg.set(p + ".posatore", a.posatore == null ? null : a.posatore.toString());
        cfg.set(p + ".scadenza", a.scadenza);
    }

    /** Il testo YAML di un dio. */
    public static String testoDio(Divinita d) {
        // A fresh configuration, so the text holds only this god's section under dei.<nome>.
        YamlConfiguration cfg = new YamlConfiguration();
        scriviDio(cfg, d);
        return cfg.saveToString();
    }

    /** Copia completa di un dio, membri e altari compresi. */
    public static Divinita copia(Divinita d) {
        // Copies the same fields that scriviDio saves, leaving ultimoPromemoria, ultimoDelta and
        // ultimoMotivo at their defaults. A field added to Divinita needs matching changes here,
        // in scriviDio and in carica. Collections are refilled in new containers, and altars,
        // members and wishes are rebuilt through their own copies. UUIDs and strings are shared,
        // since they are immutable.
        Divinita c = new Divinita();
        c.nome = d.nome;
        c.dominio = d.dominio;
        c.sigla = d.sigla;
        c.raggio = d.raggio;
        c.fondatore = d.fondatore;
        c.stato = d.stato;
        c.altare = copia(d.altare);
        c.attesa = copia(d.attesa);
        // Each copy is re-keyed by its own id, so the copy's map keeps the source's insertion
        // order.
        for (Membro m : d.membri.values()) c.membri.put(m.id, copia(m));
        c.banditi.putAll(d.banditi);
        c.inviti.putAll(d.inviti);
        c.bibbiaTitolo = d.bibbiaTitolo;
        c.bibbiaAutore = d.bibbiaAutore;
        c.bibbia.addAll(d.bibbia);
        c.umore = d.umore;
        c.permalosita = d.permalosita;
        c.tickUmore = d.tickUmore;
        c.tickSenzaPreghiere = d.tickSenzaPreghiere;
        c.raggioRidotto = d.raggioRidotto;
        c.punti = d.punti;
        c.comandamenti.putAll(d.comandamenti);
        c.rivelati.addAll(d.rivelati);
        c.abbandonato = d.abbandonato;
        c.tickFuria = d.tickFuria;
        for (Desiderio x : d.desideri) c.desideri.add(new Desiderio(x.materiale, x.domanda));
        c.pegni.putAll(d.pegni);
        c.ultimaMissione = d.ultimaMissione;
        c.ultimaReliquia = d.ultimaReliquia;
        c.ultimaCrociata = d.ultimaCrociata;
        c.cadenza = d.cadenza;
        c.permalositaNuova = d.permalositaNuova;
        c.ordine = d.ordine;
        return c;
    }

    /**
     * Every field of Membro is a primitive, an enum, a String or a UUID, so this copy shares
     * nothing mutable with the source.
     */
    public static Membro copia(Membro m) {
        Membro c = new Membro();
        c.id = m.id;
        c.nome = m.nome;
        c.grado = m.grado;
        c.fede = m.fede;
        c.preghiere = m.preghiere;
        c.ultimaPreghiera = m.ultimaPreghiera;
        c.preghiereOggi = m.preghiereOggi;
        c.offerteOggi = m.offerteOggi;
        c.giorno = m.giorno;
        c.autorizzato = m.autorizzato;
        c.entrato = m.entrato;
        c.coniuge = m.coniuge;
        c.fedeCondivisa = m.fedeCondivisa;
        c.giornoCopia = m.giornoCopia;
        c.giornoDivorzio = m.giornoDivorzio;
        c.rispettatiOggi = m.rispettatiOggi;
        c.violatiOggi = m.violatiOggi;
        c.tickSenzaPregare = m.tickSenzaPregare;
        c.secondiOnline = m.secondiOnline;
        c.decaduto = m.decaduto;
        c.avvisoDecadimento = m.avvisoDecadimento;
        c.prossimaChiamata = m.prossimaChiamata;
        c.noPapaFino = m.noPapaFino;
        c.missioni = m.missioni;
        c.ignorate = m.ignorate;
        c.grazieOggi = m.grazieOggi;
        c.ultimoAiuto = m.ultimoAiuto;
        c.ultimaGrazia = m.ultimaGrazia;
        c.ultimaReliquia = m.ultimaReliquia;
        c.visto = m.visto;
        c.puntiOfferta = m.puntiOfferta;
        c.fedeOfferteOggi = m.fedeOfferteOggi;
        c.puntiUmore = m.puntiUmore;
        c.umoreOfferteOggi = m.umoreOfferteOggi;
        c.saltate = m.saltate;
        c.ultimoScudo = m.ultimoScudo;
        c.fugaObbligatoria = m.fugaObbligatoria;
        c.obbligoDa = m.obbligoDa;
        c.comandamentiLetti = m.comandamentiLetti;
        return c;
    }

    /**
     * Null gives null. The Confine is created with each Altare, so its fields go into the new
     * altar's own Confine, and border blocks are rebuilt one by one.
     */
    public static Altare copia(Altare a) {
        if (a == null) return null;
        Altare c = new Altare();
        c.mondo = a.mondo;
        c.cx = a.cx;
        c.cy = a.cy;
        c.cz = a.cz;
        c.sx = a.sx;
        c.sy = a.sy;
        c.sz = a.sz;
        c.confine.visibile = a.confine.visibile;
        c.confine.profondita = a.confine.profondita;
        c.confine.materiale = a.confine.materiale;
        c.confine.ultimoComando = a.confine.ultimoComando;
        for (BloccoConfine b : a.confine.blocchi)
            c.confine.blocchi.add(new BloccoConfine(b.x, b.y, b.z, b.originale));
        c.posatore = a.posatore;
        c.scadenza = a.scadenza;
        return c;
    }

    /** Le voci di una mappa, in ordine di valore: la mappa di partenza resta intatta. */
    public static <T> Map<String, T> inOrdine(Map<String, T> mappa, ToIntFunction<T> ordine) {
        // The entries are copied into a list so that sorting never touches the source map.
        List<Map.Entry<String, T>> voci = new ArrayList<>(mappa.entrySet());
        // List.sort is stable, so entries with equal values keep the source's iteration order.
        // From {a=3, b=1, c=3} ordered by value, the result is b, a, c.
        voci.sort(Comparator.comparingInt(e -> ordine.applyAsInt(e.getValue())));
        // A LinkedHashMap keeps the sorted order when the result is iterated.
        Map<String, T> out = new LinkedHashMap<>();
        for (Map.Entry<String, T> e : voci) out.put(e.getKey(), e.getValue());
        return out;
    }

    /**
     * Builds one Divinita per child section of "dei" and keys the result by the lower-cased name.
     * A section "Zeus" gives the key "zeus", with nome still "Zeus". Two sections differing only
     * in case leave the later one in the map.
     */
    public static Map<String, Divinita> carica(YamlConfiguration cfg) {
        Map<String, Divinita> out = new LinkedHashMap<>();
        ConfigurationSection dei = cfg.getConfigurationSection("dei");
        if (dei == null) return out;
        for (String nome : dei.getKeys(false)) {
            ConfigurationSection s = dei.getConfigurationSection(nome);
            // Scalar values directly under "dei" are not sections and are skipped.
            if (s == null) continue;
            Divinita d = new Divinita();
            d.nome = nome;
            d.dominio = s.getString("dominio", "");
            d.sigla = s.getString("sigla", "");
            d.bibbiaTitolo = s.getString("bibbia.titolo", "");
            d.bibbiaAutore = s.getString("bibbia.autore", "");
            d.bibbia.addAll(s.getStringList("bibbia.pagine"));
            d.raggio = s.getInt("raggio", 40);
            d.fondatore = uuid(s.getString("fondatore"));
            try {
                // valueOf is exact and case-sensitive, so an absent key (default "MAI_RISCATTATO")
                // parses, while "attivo" or any other unknown text falls to the catch below.
                d.stato = Stato.valueOf(s.getString("stato", "MAI_RISCATTATO"));
            } catch (IllegalArgumentException e) {
                d.stato = Stato.MAI_RISCATTATO;
            }
            d.altare = caricaAltare(s.getConfigurationSection("altare"));
            d.attesa = caricaAltare(s.getConfigurationSection("attesa"));
            ConfigurationSection membri = s.getConfigurationSection("membri");
            if (membri != null) {
                for (String idStr : membri.getKeys(false)) {
                    ConfigurationSection ms = membri.getConfigurationSection(idStr);
                    UUID id = uuid(idStr);
                    // Entries whose key is not a UUID, or whose value is not a section, are
                    // dropped.
                    if (ms == null || id == null) continue;
                    Membro m = new Membro();
                    m.id = id;
                    m.nome = ms.getString("nome", "?");
                    // Uses the strict da parser, not daNome, so only constant names are recognised
                    // here.
                    Grado g = Grado.da(ms.getString("grado"));
                    m.grado = g == null ? Grado.NOVIZIO : g;
                    m.fede = ms.getInt("fede");
                    m.preghiere = ms.getInt("preghiere");
                    m.ultimaPreghiera = ms.getLong("ultima-preghiera");
                    m.preghiereOggi = ms.getInt("preghiere-oggi");
                    m.offerteOggi = ms.getInt("offerte-oggi");
                    m.giorno = ms.getLong("giorno", -1);
                    m.autorizzato = ms.getBoolean("autorizzato");
                    m.entrato = ms.getLong("entrato");
                    m.coniuge = uuid(ms.getString("coniuge"));
                    m.fedeCondivisa = ms.getInt("fede-condivisa");
                    m.giornoCopia = ms.getLong("giorno-copia", -1);
                    m.giornoDivorzio = ms.getLong("giorno-divorzio", -1);
                    m.rispettatiOggi = ms.getInt("rispettati-oggi");
                    m.violatiOggi = ms.getInt("violati-oggi");
                    m.tickSenzaPregare = ms.getLong("senza-pregare-tick");
                    m.secondiOnline = ms.getLong("secondi-online");
                    m.decaduto = ms.getLong("decaduto");
                    m.avvisoDecadimento = ms.getBoolean("avviso-decadimento");
                    m.prossimaChiamata = ms.getLong("prossima-chiamata");
                    m.noPapaFino = ms.getLong("no-papa-fino");
                    m.missioni = ms.getInt("missioni");
                    m.ignorate = ms.getInt("ignorate");
                    m.grazieOggi = ms.getInt("grazie-oggi");
                    m.ultimoAiuto = ms.getLong("ultimo-aiuto");
                    m.ultimaGrazia = ms.getLong("ultima-grazia");
                    m.ultimaReliquia = ms.getLong("ultima-reliquia");
                    m.visto = ms.getLong("visto");
                    m.puntiOfferta = ms.getDouble("punti-offerta");
                    m.fedeOfferteOggi = ms.getInt("fede-offerte-oggi");
                    m.puntiUmore = ms.getDouble("punti-umore");
                    m.umoreOfferteOggi = ms.getInt("umore-offerte-oggi");
                    m.saltate = Math.max(0, ms.getInt("missioni-saltate"));
                    m.ultimoScudo = ms.getLong("ultimo-scudo");
                    m.fugaObbligatoria = ms.getBoolean("fuga-obbligatoria");
                    m.obbligoDa = ms.getLong("obbligo-da", 0);
                    m.comandamentiLetti = ms.getBoolean("comandamenti-letti");
                    d.membri.put(id, m);
                }
            }
            d.punti = Math.max(0, s.getInt("punti"));
            // Clamps to -100..100: 150 loads as 100 and -250 as -100.
            d.umore = Math.max(-100, Math.min(100, s.getInt("umore")));
            d.permalosita = s.getDouble("permalosita");
            d.tickUmore = s.getLong("umore-tick");
            d.tickSenzaPreghiere = s.getLong("senza-preghiere-tick");
            d.raggioRidotto = s.getInt("raggio-ridotto");
            d.abbandonato = s.getBoolean("abbandonato");
            d.tickFuria = s.getLong("furia-tick");
            d.ultimaMissione = s.getLong("ultima-missione");
            d.ultimaReliquia = s.getLong("ultima-reliquia");
            d.ultimaCrociata = s.getLong("ultima-crociata", -1);
            d.cadenza = Math.max(0, s.getInt("cadenza"));
            d.permalositaNuova = s.getBoolean("permalosita-1-10");
            d.ordine = s.getInt("ordine");
            for (String x : s.getStringList("desideri")) {
                // A plain split on commas: "oro, 12" gives "oro" and " 12", and the number is
                // trimmed before parsing. "oro,12,3" has three parts and is skipped. "oro,x" fails
                // to parse and is skipped too. The material part is not trimmed.
                String[] parti = x.split(",");
                if (parti.length != 2) continue;
                try {
                    d.desideri.add(new Desiderio(parti[0], Integer.parseInt(parti[1].trim())));
                } catch (NumberFormatException ignored) {
                }
            }
            ConfigurationSection pegni = s.getConfigurationSection("pegni");
            if (pegni != null) {
                for (String ds : pegni.getKeys(false)) {
                    UUID id = uuid(ds);
                    // The value is read with getInt, so a non-numeric value loads as 0.
                    if (id != null) d.pegni.put(id, pegni.getInt(ds));
                }
            }
            // Only the known commandment names are read, and an empty value counts as absent.
            for (String c : COMANDAMENTI) {
                String e = s.getString("comandamenti." + c, "");
                if (!e.isEmpty()) d.comandamenti.put(c, e);
            }
            for (String c : s.getStringList("comandamenti.rivelati")) {
                if (COMANDAMENTI.contains(c)) d.rivelati.add(c); // solo comandamenti noti
            }
            ConfigurationSection banditi = s.getConfigurationSection("banditi");
            if (banditi != null) {
                for (String ids : banditi.getKeys(false)) {
                    UUID id = uuid(ids);
                    // A banished entry without a name string loads with the name "?".
                    if (id != null) d.banditi.put(id, banditi.getString(ids, "?"));
                }
            }
            ConfigurationSection inviti = s.getConfigurationSection("inviti");
            if (inviti != null) {
                for (String ids : inviti.getKeys(false)) {
                    UUID id = uuid(ids);
                    if (id != null) d.inviti.put(id, inviti.getLong(ids));
                }
            }
            // Lower-casing the key lets lookups ignore case.
            out.put(nome.toLowerCase(Locale.ROOT), d);
        }
        return out;
    }

    /**
     * An absent section gives null. The altar is kept only if both coordinate lists have exactly
     * three integers. A partial altar is dropped entirely rather than half-filled.
     */
    static Altare caricaAltare(ConfigurationSection s) {
        if (s == null) return null;
        Altare a = new Altare();
        a.mondo = s.getString("mondo", "world");
        List<Integer> cassa = s.getIntegerList("cassa");
        List<Integer> cartello = s.getIntegerList("cartello");
        if (cassa.size() != 3 || cartello.size() != 3) return null; // altare incompleto
        a.cx = cassa.get(0);
        a.cy = cassa.get(1);
        a.cz = cassa.get(2);
        a.sx = cartello.get(0);
        a.sy = cartello.get(1);
        a.sz = cartello.get(2);
        a.confine.visibile = s.getBoolean("confine.visibile", true);
        // Reads "confine.profondita" first. If it is absent, the boolean "confine.sprofondato"
        // gives 1 when true and 0 otherwise. Negative depths are clamped to 0.
        a.confine.profondita = Math.max(0, s.getInt("confine.profondita",
                s.getBoolean("confine.sprofondato", false) ? 1 : 0));
        a.confine.materiale = s.getString("confine.materiale", null);
        a.confine.ultimoComando = s.getLong("confine.ultimo-comando");
        for (String riga : s.getStringList("confine.blocchi")) {
            // The limit of 4 keeps commas inside the original block text: "1,2,3,a,b" gives
            // originale "a,b". The coordinates are parsed without trimming, so "1, 2,3,x" fails
            // and is skipped.
            String[] parti = riga.split(",", 4);
            if (parti.length != 4) continue;
            try {
                a.confine.blocchi.add(new BloccoConfine(Integer.parseInt(parti[0]), Integer.parseInt(parti[1]),
                        Integer.parseInt(parti[2]), parti[3]));
            } catch (NumberFormatException ignored) {
            }
        }
        a.posatore = uuid(s.getString("posatore"));
        a.scadenza = s.getLong("scadenza");
        return a;
    }

    /** Una serratura privata: il cartello e i blocchi che protegge. */
    public static final class Serratura {
        /**
         * The world name. Loading defaults it to "world".
         */
        public String mondo;
        /**
         * Coordinates of the lock's sign, saved as the three-element "cartello" list, which must
         * have exactly three integers to load.
         */
        public int sx, sy, sz;
        /**
         * Each element is an x, y, z triple. A lock that loads with no valid block is discarded.
         */
        public final List<int[]> blocchi = new ArrayList<>();
        /** I blocchi di appoggio. */
        public final List<int[]> appoggi = new ArrayList<>();
        /**
         * Loading defaults it to "serratura".
         */
        public String tipo;
        /**
         * Required: a lock without a parseable owner UUID is skipped on load, and writing calls
         * toString on it.
         */
        public java.util.UUID proprietario;
        public String nome;
        /**
         * A list of plain strings, saved and reloaded in order.
         */
        public final List<String> fiducia = new ArrayList<>();
    }

    /**
     * Writes the locks and then the templates into the same configuration.
     */
    public static void salvaSerrature(List<Serratura> serrature, Map<java.util.UUID, List<String>> modelli, YamlConfiguration cfg) {
        scriviSerrature(cfg, serrature);
        scriviModelli(cfg, modelli);
    }

    public static void scriviSerrature(YamlConfiguration cfg, List<Serratura> serrature) {
        // Keys are regenerated from list position each time, so the third lock goes under
        // "serrature.s2.". These numbers are not a stable identity between saves.
        int indice = 0;
        for (Serratura x : serrature) {
            String s = "serrature.s" + (indice++) + '.';
            cfg.set(s + "mondo", x.mondo);
            cfg.set(s + "cartello", java.util.List.of(x.sx, x.sy, x.sz));
            cfg.set(s + "blocchi", posizioni(x.blocchi));
            cfg.set(s + "appoggi", posizioni(x.appoggi));
            cfg.set(s + "tipo", x.tipo);
            // proprietario must be non-null here, since toString is called on it directly.
            cfg.set(s + "proprietario", x.proprietario.toString());
            cfg.set(s + "nome", x.nome);
            cfg.set(s + "fiducia", new ArrayList<>(x.fiducia));
        }
    }

    public static void scriviModelli(YamlConfiguration cfg, Map<java.util.UUID, List<String>> modelli) {
        for (Map.Entry<java.util.UUID, List<String>> e : modelli.entrySet()) {
            // Owners with empty template lists are not written, so they are absent from the map
            // after a load.
            if (!e.getValue().isEmpty()) cfg.set("modelli." + e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    /** Il testo YAML delle serrature. */
    public static String testoSerrature(List<Serratura> serrature) {
        // A fresh configuration, so the text holds only the "serrature" section.
        YamlConfiguration cfg = new YamlConfiguration();
        scriviSerrature(cfg, serrature);
        return cfg.saveToString();
    }

    /**
     * Produces YAML text containing only the "modelli" section.
     */
    public static String testoModelli(Map<java.util.UUID, List<String>> modelli) {
        YamlConfiguration cfg = new YamlConfiguration();
        scriviModelli(cfg, modelli);
        return cfg.saveToString();
    }

    /**
     * Each position array is cloned, so moving a block in the copy leaves the source unchanged.
     */
    public static Serratura copia(Serratura s) {
        Serratura c = new Serratura();
        c.mondo = s.mondo;
        c.sx = s.sx;
        c.sy = s.sy;
        c.sz = s.sz;
        for (int[] b : s.blocchi) c.blocchi.add(b.clone());
        for (int[] a : s.appoggi) c.appoggi.add(a.clone());
        c.tipo = s.tipo;
        c.proprietario = s.proprietario;
        c.nome = s.nome;
        c.fiducia.addAll(s.fiducia);
        return c;
    }

    /**
     * The child keys themselves are ignored. An entry is kept only if it is a section, has a valid
     * owner UUID, has a three-integer sign position and has at least one valid block.
     */
    public static List<Serratura> caricaSerrature(YamlConfiguration cfg) {
        List<Serratura> out = new ArrayList<>();
        ConfigurationSection s = cfg.getConfigurationSection("serrature");
        if (s == null) return out;
        for (String k : s.getKeys(false)) {
            ConfigurationSection x = s.getConfigurationSection(k);
            // A non-section child gives a null section. Both lines below guard against it so that
            // the check after them skips the entry instead of failing.
            java.util.UUID prop = x == null ? null : uuid(x.getString("proprietario"));
            List<Integer> cart = x == null ? java.util.List.<Integer>of() : x.getIntegerList("cartello");
            if (prop == null || cart.size() != 3) continue; // voce incompleta: salta
            Serratura v = new Serratura();
            v.mondo = x.getString("mondo", "world");
            v.sx = cart.get(0);
            v.sy = cart.get(1);
            v.sz = cart.get(2);
            v.blocchi.addAll(leggiPosizioni(x.getStringList("blocchi")));
            v.appoggi.addAll(leggiPosizioni(x.getStringList("appoggi")));
            if (v.blocchi.isEmpty()) continue; // una serratura senza blocchi viene scartata
            v.tipo = x.getString("tipo", "serratura");
            v.proprietario = prop;
            v.nome = x.getString("nome", "?");
            // The list is copied as read, in file order.
            v.fiducia.addAll(x.getStringList("fiducia"));
            out.add(v);
        }
        return out;
    }

    /**
     * Keys that are not valid UUIDs are skipped. Each value is copied into a new mutable list.
     */
    public static Map<java.util.UUID, List<String>> caricaModelli(YamlConfiguration cfg) {
        Map<java.util.UUID, List<String>> out = new HashMap<>();
        ConfigurationSection m = cfg.getConfigurationSection("modelli");
        if (m == null) return out;
        for (String k : m.getKeys(false)) {
            java.util.UUID id = uuid(k);
            if (id != null) out.put(id, new ArrayList<>(m.getStringList(k)));
        }
        return out;
    }

    /** Una fazione: i suoi membri e il suo territorio. */
    public static final class Fazione {
        /**
         * The section key under "fazioni". The result map uses it lower-cased.
         */
        public String nome;
        public String sigla = "";
        /**
         * Required on load: a faction without a parseable leader is dropped. A null leader also
         * removes the key when writing.
         */
        public java.util.UUID leader;
        /** UUID -> nome del membro. */
        public final java.util.Map<java.util.UUID, String> membri = new java.util.LinkedHashMap<>();
        public Altare focolare;
        /**
         * Clamped to zero or more on load.
         */
        public int raggio;
        public long protezioneFino;
        public long ultimaLegna;
        public long ultimoIngresso;
        public int ordine;
        /** Alleanze: chiavi col nome in minuscolo. */
        public final java.util.Set<String> alleati = new java.util.LinkedHashSet<>();
        /** UUID -> nome dei giocatori autorizzati. */
        public final java.util.Map<java.util.UUID, String> autorizzati = new java.util.LinkedHashMap<>();
        /** Protezione senza scadenza. */
        public boolean permanente;

        /** La protezione residua di una fazione permanente. */
        public static final long SEMPRE = Long.MAX_VALUE / 4;

        /** Quanto resta di protezione, mai negativo. */
        public long rimasti(long adesso) {
            // With protezioneFino 1000 and adesso 400, the result is 600. At adesso 1500 it is 0.
            return permanente ? SEMPRE : Math.max(0, protezioneFino - adesso);
        }

        public String nomeDi(java.util.UUID id) {
            // An id that is not a member gives "?".
            String n = membri.get(id);
            return n == null ? "?" : n;
        }

        public java.util.UUID membroPerNome(String nome) {
            for (java.util.Map.Entry<java.util.UUID, String> e : membri.entrySet()) {
                // A linear scan in insertion order that ignores case and returns the first
                // matching UUID, or null if none matches.
                if (e.getValue().equalsIgnoreCase(nome)) return e.getKey();
            }
            return null;
        }
    }

    /**
     * Writes every faction and then the war waits into the same configuration.
     */
    public static void salvaFazioni(Collection<Fazione> fazioni, java.util.Map<String, Long> attese, YamlConfiguration cfg) {
        for (Fazione f : fazioni) scriviFazione(cfg, f);
        scriviAttese(cfg, attese);
    }

    public static void scriviFazione(YamlConfiguration cfg, Fazione f) {
        // As with gods, a '.' in the name would split the path into nested sections.
        String p = "fazioni." + f.nome + '.';
        cfg.set(p + "sigla", f.sigla);
        // Writing a null leader removes the key, and caricaFazioni then drops the faction.
        cfg.set(p + "leader", f.leader == null ? null : f.leader.toString());
        for (java.util.Map.Entry<java.util.UUID, String> e : f.membri.entrySet()) {
            cfg.set(p + "membri." + e.getKey(), e.getValue());
        }
        cfg.set(p + "raggio", f.raggio);
        // A null hearth writes nothing and loads back as null.
        salvaAltare(cfg, p + "focolare", f.focolare);
        cfg.set(p + "protezione-fino", f.protezioneFino);
        cfg.set(p + "ultima-legna", f.ultimaLegna);
        cfg.set(p + "ultimo-ingresso", f.ultimoIngresso);
        cfg.set(p + "ordine", f.ordine);
        if (f.permanente) cfg.set(p + "permanente", true);
        // Written only when not empty. An absent list loads as an empty set.
        if (!f.alleati.isEmpty()) cfg.set(p + "alleati", new ArrayList<>(f.alleati));
        for (java.util.Map.Entry<java.util.UUID, String> e : f.autorizzati.entrySet()) {
            cfg.set(p + "autorizzati." + e.getKey(), e.getValue());
        }
    }

    public static void scriviAttese(YamlConfiguration cfg, java.util.Map<String, Long> attese) {
        // Each entry goes under "attese-guerra" with its string key as is.
        for (java.util.Map.Entry<String, Long> e : attese.entrySet()) cfg.set("attese-guerra." + e.getKey(), e.getValue());
    }

    /** Il testo YAML di una fazione. */
    public static String testoFazione(Fazione f) {
        // A fresh configuration, so the text holds only this faction's section.
        YamlConfiguration cfg = new YamlConfiguration();
        scriviFazione(cfg, f);
        return cfg.saveToString();
    }

    /**
     * Produces YAML text containing only the "attese-guerra" section.
     */
    public static String testoAttese(java.util.Map<String, Long> attese) {
        YamlConfiguration cfg = new YamlConfiguration();
        scriviAttese(cfg, attese);
        return cfg.saveToString();
    }

    /**
     * The maps and the set are refilled in new containers, and the hearth is rebuilt with
     * copia(Altare). UUIDs and strings are shared.
     */
    public static Fazione copia(Fazione f) {
        Fazione c = new Fazione();
        c.nome = f.nome;
        c.sigla = f.sigla;
        c.leader = f.leader;
        c.membri.putAll(f.membri);
        c.focolare = copia(f.focolare);
        c.raggio = f.raggio;
        c.protezioneFino = f.protezioneFino;
        c.ultimaLegna = f.ultimaLegna;
        c.ultimoIngresso = f.ultimoIngresso;
        c.ordine = f.ordine;
        c.permanente = f.permanente;
        c.alleati.addAll(f.alleati);
        c.autorizzati.putAll(f.autorizzati);
        return c;
    }

    /**
     * Builds one Fazione per section under "fazioni" that has a valid leader, and keys the result
     * by the lower-cased name. A faction "Nord" is found under "nord".
     */
    public static java.util.Map<String, Fazione> caricaFazioni(YamlConfiguration cfg) {
        java.util.Map<String, Fazione> out = new java.util.LinkedHashMap<>();
        ConfigurationSection fz = cfg.getConfigurationSection("fazioni");
        if (fz == null) return out;
        for (String nome : fz.getKeys(false)) {
            ConfigurationSection s = fz.getConfigurationSection(nome);
            // A non-section child, or a leader that is missing or malformed, gives null and the
            // faction is skipped.
            java.util.UUID leader = s == null ? null : uuid(s.getString("leader"));
            if (leader == null) continue;
            Fazione f = new Fazione();
            f.nome = nome;
            f.sigla = s.getString("sigla", "");
            f.leader = leader;
            f.raggio = Math.max(0, s.getInt("raggio", 0));
            ConfigurationSection membri = s.getConfigurationSection("membri");
            if (membri != null) {
                for (String ids : membri.getKeys(false)) {
                    java.util.UUID id = uuid(ids);
                    // Members whose key is not a UUID are skipped. A member without a name gets
                    // "?".
                    if (id != null) f.membri.put(id, membri.getString(ids, "?"));
                }
            }
            if (!f.membri.containsKey(leader)) f.membri.put(leader, "?"); // il leader c'è sempre
            f.focolare = caricaAltare(s.getConfigurationSection("focolare"));
            f.protezioneFino = s.getLong("protezione-fino");
            f.ultimaLegna = s.getLong("ultima-legna");
            f.ultimoIngresso = s.getLong("ultimo-ingresso");
            f.ordine = s.getInt("ordine");
            f.permanente = s.getBoolean("permanente");
            // Names are lower-cased on load, so "Sud" and "sud" collapse into one entry.
            for (String k : s.getStringList("alleati")) f.alleati.add(k.toLowerCase(Locale.ROOT));
            ConfigurationSection aut = s.getConfigurationSection("autorizzati");
            if (aut != null) {
                for (String ids : aut.getKeys(false)) {
                    java.util.UUID id = uuid(ids);
                    // Works like members: invalid UUID keys are skipped, and a missing name
                    // becomes "?".
                    if (id != null) f.autorizzati.put(id, aut.getString(ids, "?"));
                }
            }
            out.put(nome.toLowerCase(Locale.ROOT), f);
        }
        return out;
    }

    /**
     * A HashMap, so the file order is not kept. Values are read with getLong, so a non-numeric
     * value loads as 0.
     */
    public static java.util.Map<String, Long> caricaAtteseGuerra(YamlConfiguration cfg) {
        java.util.Map<String, Long> out = new java.util.HashMap<>();
        ConfigurationSection aw = cfg.getConfigurationSection("attese-guerra");
        if (aw == null) return out;
        for (String k : aw.getKeys(false)) out.put(k, aw.getLong(k));
        return out;
    }

    private static List<String> posizioni(List<int[]> blocchi) {
        List<String> out = new ArrayList<>();
        // Uses the first three elements of each array: {5, 70, -2} gives "5,70,-2". An array
        // shorter than three throws.
        for (int[] b : blocchi) out.add(b[0] + "," + b[1] + "," + b[2]);
        return out;
    }

    private static List<int[]> leggiPosizioni(List<String> righe) {
        List<int[]> out = new ArrayList<>();
        for (String riga : righe) {
            // Each part is trimmed before parsing, so " 5, 70 ,-2" gives {5, 70, -2}. Lines
            // without exactly three parts, or with a non-number, are skipped.
            String[] parti = riga.split(",");
            if (parti.length != 3) continue;
            try {
                out.add(new int[]{Integer.parseInt(parti[0].trim()), Integer.parseInt(parti[1].trim()),
                        Integer.parseInt(parti[2].trim())});
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private static UUID uuid(String s) {
        // Null or empty text gives null. Malformed text also gives null instead of an exception.
        // Every UUID read from the files goes through here, so bad ids simply cause their entries
        // to be skipped.
        if (s == null || s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
