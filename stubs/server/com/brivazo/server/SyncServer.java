// Stand-in for the product's sync server (the apps' "https://" + SiteSynchro + "/X.php" site), JDK only, on
// 127.0.0.1 with the keytool certificate target/sync-server.p12. It keeps accounts, profiles (version, edit token,
// last upload), media, GPS positions, history, mail requests and FCM tokens in memory. Every *.php answers 200
// with a JSON object; the download profile is translated from the last upload (shared/notes/servers.md §3).
package com.brivazo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {

    public static final String MAGASIN = System.getProperty("syncserver.keystore", "target/sync-server.p12");
    public static final String MOT_DE_PASSE_MAGASIN = "syncserver";
    static final String H24 = "{\"Secteurs\":[{\"Couleur\":\"-16711936\",\"HeureDeDebut\":\"8:0\",\"HeureDeFin\":\"12:0\"},"
            + "{\"Couleur\":\"-256\",\"HeureDeDebut\":\"12:0\",\"HeureDeFin\":\"14:0\"},{\"Couleur\":\"-49152\",\"HeureDeDebut\":\"14:0\",\"HeureDeFin\":\"18:0\"},"
            + "{\"Couleur\":\"-52276\",\"HeureDeDebut\":\"18:0\",\"HeureDeFin\":\"21:0\"},{\"Couleur\":\"-16776961\",\"HeureDeDebut\":\"21:0\",\"HeureDeFin\":\"8:0\"}]}";
    static final String[] HEURES = {"matinDebutHeure", "08", "matinFinHeure", "12", "midiDebutHeure", "12", "midiFinHeure", "14",
            "apresMidiDebutHeure", "14", "apresMidiFinHeure", "18", "soirDebutHeure", "18", "soirFinHeure", "21", "nuitDebutHeure", "21", "nuitFinHeure", "08"};
    static final String[] DRAPEAUX = {"AfficherProchaineAlerteDansLeCentre", "rappelAutomatique", "respecterDelaiEtape",
            "permettreAnnulationSequence", "validerSequenceSansEffectueEtapes", "vibrationSurFinDelai"};

    /** Délais renvoyés par GetIDSynchro, en secondes. */
    public static int tpsMajGps = 300, tpsMajPlanning = 60;

    public static final Map<String, String> comptes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public static final List<Profil> profils = Collections.synchronizedList(new ArrayList<Profil>());
    /** Médias par compte : nom de fichier → contenu. */
    public static final Map<String, Map<String, byte[]>> medias = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, byte[]>>());
    public static volatile String derniereUpload;
    /** Demandes de courriel (paramètres de sendEmail.php). */
    public static final List<Map<String, String>> courriels = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Jetons FCM : login/IDMateriel → jeton. */
    public static final Map<String, String> jetonsFcm = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Pages reçues, dans l'ordre (par exemple "GetAdminMode.php", "profils"). */
    public static final List<String> requetes = Collections.synchronizedList(new ArrayList<String>());
    /** Mise à jour de la montre : watch_update.manifest et l'APK (/montre.apk) ; 404 tant qu'ils sont null. */
    public static volatile String manifesteMontre;
    public static volatile byte[] apkMontre;

    private static HttpsServer serveur;

    public static class Profil {
        public final int id;
        public final String login;
        public String guid = UUID.randomUUID().toString();
        public int version = 1;
        /** IDMateriel qui tient le jeton d'édition, null s'il est libre. */
        public String jeton;
        /** Dernier profil reçu par SendData (format d'envoi), null avant le premier envoi. */
        public Map<String, Object> donnees;
        /** Positions reçues : IDMateriel, latitude, longitude. */
        public final List<String[]> positions = Collections.synchronizedList(new ArrayList<String[]>());
        public final List<Object> historiques = Collections.synchronizedList(new ArrayList<Object>());

        Profil(int id, String login) {
            this.id = id;
            this.login = login;
        }

        /** Enregistre un profil au format d'envoi, comme SendData.php. */
        @SuppressWarnings("unchecked")
        public synchronized void recevoir(String json) {
            donnees = (Map<String, Object>) Json.lire(json);
            version = Math.max(version + 1, (int) entier(donnees.get("version"), 0));
        }
    }

    /** Démarre le serveur sur 127.0.0.1 (port 0 : un port libre) avec un état vide ; rend le port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        comptes.clear();
        profils.clear();
        medias.clear();
        courriels.clear();
        jetonsFcm.clear();
        requetes.clear();
        derniereUpload = null;
        manifesteMontre = null;
        apkMontre = null;
        KeyStore magasin = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(MAGASIN)) {
            magasin.load(in, MOT_DE_PASSE_MAGASIN.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(magasin, MOT_DE_PASSE_MAGASIN.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serveur.setExecutor(Executors.newCachedThreadPool());
        serveur.createContext("/", SyncServer::traiter);
        serveur.start();
        return serveur.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (serveur != null) {
            serveur.stop(0);
            serveur = null;
        }
    }

    /** Crée un compte et son premier profil (GUID neuf, version 1). */
    public static Profil ajouterCompte(String login, String mdp) {
        comptes.put(login, mdp);
        Profil profil = new Profil(profils.size() + 1, login);
        profils.add(profil);
        return profil;
    }

    public static void ajouterMedia(String login, String nom, byte[] contenu) {
        synchronized (medias) {
            if (!medias.containsKey(login)) medias.put(login, Collections.synchronizedMap(new LinkedHashMap<String, byte[]>()));
            medias.get(login).put(nom, contenu);
        }
    }

    public static Profil profil(int id) {
        synchronized (profils) {
            for (Profil p : profils) if (p.id == id) return p;
        }
        return null;
    }

    /** Le profil d'un GUID, sinon le premier du login. */
    static Profil profil(String guid, String login) {
        synchronized (profils) {
            for (Profil p : profils) if (p.guid.equals(guid)) return p;
            for (Profil p : profils) if (p.login.equals(login)) return p;
        }
        return null;
    }

    private static void traiter(HttpExchange echange) throws IOException {
        String chemin = echange.getRequestURI().getPath();
        byte[] reponse;
        int statut = 200;
        try {
            byte[] corps = lireTout(echange.getRequestBody());
            if (chemin.startsWith("/profils/")) {
                requetes.add("profils");
                String[] parties = chemin.split("/");
                Profil p = parties.length == 4 ? profil(parties[2], null) : null;
                reponse = p == null || medias.get(p.login) == null ? null : medias.get(p.login).get(parties[3]);
                if (reponse == null) {
                    statut = 404;
                    reponse = new byte[0];
                }
            } else if (chemin.equals("/watch_update.manifest") || chemin.equals("/montre.apk")) {
                requetes.add(chemin.substring(1));
                reponse = chemin.endsWith(".apk") ? apkMontre : manifesteMontre == null ? null : manifesteMontre.getBytes(StandardCharsets.UTF_8);
                if (reponse == null) {
                    statut = 404;
                    reponse = new byte[0];
                }
            } else if (chemin.endsWith(".php")) {
                String page = chemin.substring(1);
                requetes.add(page);
                String type = echange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> champs = type != null && type.startsWith("multipart/form-data")
                        ? multipart(corps, type) : formulaire(echange.getRequestURI().getRawQuery() + "&" + new String(corps, StandardCharsets.UTF_8));
                Object resultat;
                try {
                    resultat = repondre(page, champs);
                } catch (Exception e) {
                    resultat = code(-4, "Erreur générale : " + e);
                }
                reponse = Json.ecrire(resultat).getBytes(StandardCharsets.UTF_8);
                echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } else {
                statut = 404;
                reponse = new byte[0];
            }
        } catch (RuntimeException e) {
            statut = 500;
            reponse = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        echange.sendResponseHeaders(statut, reponse.length == 0 ? -1 : reponse.length);
        try (OutputStream out = echange.getResponseBody()) {
            out.write(reponse);
        }
    }

    @SuppressWarnings("unchecked")
    static Object repondre(String page, Map<String, String> champs) {
        if (page.equals("sendEmail.php")) {
            courriels.add(champs);
            return code(1, "");
        }
        String login = champs.get("login");
        if (login == null || !comptes.containsKey(login) || !comptes.get(login).equals(champs.get("psw")))
            return code(-1, "Identifiant ou mot de passe incorrect");
        switch (page) {
            case "upload2.php":
                String nom = champs.get("fileToUpload");
                ajouterMedia(login, nom.substring(nom.lastIndexOf('/') + 1), champs.get("fileToUpload.contenu").getBytes(StandardCharsets.ISO_8859_1));
                derniereUpload = nom.substring(nom.lastIndexOf('/') + 1);
                return code(1, "");
            case "SetToken.php":
                jetonsFcm.put(login + "/" + champs.get("IDMateriel"), champs.get("Token"));
                return code(1, "");
            case "SetGps.php":
            case "GetIDSynchro.php": {
                Profil p = profil(String.valueOf(champs.get("Guid")), login);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("Version", p == null ? "0" : String.valueOf(p.version));
                if (p != null && champs.get("Latitude") != null && Double.parseDouble(champs.get("Latitude")) != -1)
                    p.positions.add(new String[]{champs.get("IDMateriel"), champs.get("Latitude"), champs.get("Longitude")});
                if (p != null && champs.get("Historiques") != null)
                    p.historiques.addAll((List<Object>) ((Map<String, Object>) Json.lire(champs.get("Historiques"))).get("Historiques"));
                if (page.equals("SetGps.php")) return code(1, "");
                r.put("SynchroEnCours", p != null && p.jeton != null && !p.jeton.equals(champs.get("IDMateriel")) ? "1" : "0");
                r.put("RefreshGPS", "0");
                r.put("TpsMajGps", String.valueOf(tpsMajGps));
                r.put("TpsMajPlanning", String.valueOf(tpsMajPlanning));
                return r;
            }
            default:
                break;
        }
        int id = (int) entier(champs.containsKey("IDProfil") ? champs.get("IDProfil") : champs.get("IDProfilSynchro"), 0);
        Profil p = id > 0 ? profil(id) : profil("", login);
        if (p == null || !p.login.equals(login)) return code(-2, "Aucun profil");
        synchronized (p) {
            Map<String, Object> r = code(1, "");
            switch (page) {
                case "GetAdminMode.php":
                    if (p.jeton != null && !p.jeton.equals(champs.get("IDMateriel"))) return code(-3, "Jeton déjà pris");
                    p.jeton = champs.get("IDMateriel");
                    r.put("Version", String.valueOf(p.version));
                    r.put("IDProfilCentral", String.valueOf(p.id));
                    return r;
                case "GetUserMode.php":
                    if (p.jeton != null && !p.jeton.equals(champs.get("IDMateriel"))) return code(-3, "Jeton déjà pris");
                    p.jeton = null;
                    return r;
                case "GetFilesToUpload.php": {
                    List<Object> manquants = new ArrayList<>();
                    for (String fichier : fichiers((Map<String, Object>) Json.lire(champs.get("json")))) {
                        Map<String, byte[]> m = medias.get(login);
                        Map<String, Object> f = Collections.<String, Object>singletonMap("PATH", fichier);
                        if ((m == null || !m.containsKey(fichier)) && !manquants.contains(f)) manquants.add(f);
                    }
                    if (!manquants.isEmpty()) r.put("FilesToTransfert", manquants);
                    return r;
                }
                case "SendData.php":
                    p.recevoir(champs.get("json"));
                    return r;
                case "GetData.php":
                    r.put("Profil", telechargement(p));
                    return r;
                default:
                    return code(-4, "Page inconnue : " + page);
            }
        }
    }

    static Map<String, Object> code(int code, String description) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Code", String.valueOf(code));
        r.put("Description", description);
        return r;
    }

    /** Noms des images et sons des séquences et étapes d'un profil au format d'envoi. */
    @SuppressWarnings("unchecked")
    static List<String> fichiers(Map<String, Object> profil) {
        List<String> noms = new ArrayList<>();
        for (Map<String, Object> s : liste(profil.get("Sequences"))) {
            List<Map<String, Object>> elements = new ArrayList<>(liste(s.get("Etapes")));
            elements.add(0, s);
            for (Map<String, Object> e : elements)
                for (String cle : new String[]{"CheminImage", "CheminSon"})
                    if (e.get(cle) instanceof String && ((String) e.get(cle)).trim().length() > 0)
                        noms.add(((String) e.get(cle)).substring(((String) e.get(cle)).lastIndexOf('/') + 1));
        }
        return noms;
    }

    /** Profil au format de téléchargement (GetData.php) : scalaires en texte, booléens "1"/"0", dates "dd/MM/yyyy HH:mm". */
    static Map<String, Object> telechargement(Profil p) {
        Map<String, Object> u = p.donnees == null ? new LinkedHashMap<String, Object>() : p.donnees;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("IDSynchro", String.valueOf(p.id));
        d.put("Version", String.valueOf(p.version));
        d.put("Guid", p.guid);
        d.put("Nom", texte(u.get("Nom"), p.login));
        d.put("CouleurTimer", texte(u.get("CouleurTimer"), "-16776961"));
        d.put("H24", texte(u.get("H24"), H24));
        d.put("infoAlert", texte(u.get("infoAlert"), ""));
        d.put("SequencesAccessiblesSurMontre", texte(u.get("SequencesActivesMontre"), "1"));
        for (String cle : DRAPEAUX) d.put(cle, texte(u.get(cle), "0"));
        for (int i = 0; i < HEURES.length; i += 2)
            d.put(HEURES[i], u.get(HEURES[i]) == null ? "01/01/2000 " + HEURES[i + 1] + ":00" : date(u.get(HEURES[i]), false));
        for (String cle : new String[]{"courrielAlerte1", "courrielAlerte2", "courrielAlerte3"}) d.put(cle, texte(u.get(cle), null));
        if (u.containsKey("Params")) d.put("Params", copie(liste(u.get("Params")), "Code", "GroupeCode", "Valeur"));
        List<Object> sequences = new ArrayList<>();
        for (Map<String, Object> s : liste(u.get("Sequences"))) {
            Map<String, Object> seq = copie(s, "Guid", "Titre", "Detail", "CheminImage", "CheminSon", "AdresseMAC", "MD5Img", "MD5Son",
                    "Nfc", "visiblePourUtl", "transAuto", "categorie");
            List<Object> etapes = new ArrayList<>();
            for (Map<String, Object> e : liste(s.get("Etapes"))) {
                Map<String, Object> etape = copie(e, "Noord", "InfoComplementaire", "CheminImage", "CheminSon", "MD5Img", "MD5Son", "Guid");
                etape.put("piDureeEtape", texte(e.get("piDureeEtape"), "0"));
                etapes.add(etape);
            }
            seq.put("Etapes", etapes);
            List<Object> alertes = new ArrayList<>();
            for (Map<String, Object> a : liste(s.get("Alertes"))) {
                Map<String, Object> alerte = copie(a, "Guid", "Message", "TypeOccurence", "ValableLundi", "ValableMardi", "ValableMercredi",
                        "ValableJeudi", "ValableVendredi", "ValableSamedi", "ValableDimanche", "Actif", "PresenceSynopte", "SonActif");
                alerte.put("Debut", date(a.get("Debut"), false));
                alerte.put("JourFixe", date(a.get("JourFixe") == null ? a.get("Debut") : a.get("JourFixe"), false));
                alerte.put("ValFrequence", "1");
                alerte.put("Frequence", "DAYS");
                alerte.put("Delai", texte(a.get("Delai"), "0"));
                alerte.put("DelaiFixe", texte(a.get("DelaiFixe"), "0"));
                if (a.get("SemaineType") != null) alerte.put("SemaineType", texte(a.get("SemaineType"), "0"));
                List<Object> aops = new ArrayList<>();
                for (Map<String, Object> o : liste(a.get("AOPs"))) {
                    Map<String, Object> aop = copie(o, "actif");
                    aop.put("dateOri", date(o.get("dateOri"), true));
                    aop.put("date", date(o.get("date"), true));
                    aops.add(aop);
                }
                alerte.put("AOPs", aops);
                alertes.add(alerte);
            }
            seq.put("Alertes", alertes);
            sequences.add(seq);
        }
        d.put("Sequences", sequences);
        return d;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> liste(Object valeur) {
        return valeur instanceof List ? (List<Map<String, Object>>) valeur : Collections.<Map<String, Object>>emptyList();
    }

    static List<Object> copie(List<Map<String, Object>> elements, String... cles) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> e : elements) r.add(copie(e, cles));
        return r;
    }

    static Map<String, Object> copie(Map<String, Object> source, String... cles) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String cle : cles) r.put(cle, texte(source.get(cle), null));
        return r;
    }

    static String texte(Object valeur, String defaut) {
        if (valeur instanceof Boolean) return (Boolean) valeur ? "1" : "0";
        if (valeur instanceof Double && (Double) valeur == Math.rint((Double) valeur)) return String.valueOf(((Double) valeur).longValue());
        return valeur == null ? defaut : valeur.toString();
    }

    static long entier(Object valeur, long defaut) {
        try {
            return valeur == null ? defaut : Long.parseLong(texte(valeur, "").trim());
        } catch (NumberFormatException e) {
            return defaut;
        }
    }

    /** "yyyy/MM/dd HH:mm:ss" ou "yyyy-MM-dd HH:mm:ss" → "dd/MM/yyyy HH:mm[:ss]". */
    static String date(Object valeur, boolean secondes) {
        if (!(valeur instanceof String) || ((String) valeur).length() < 16) return null;
        String s = (String) valeur;
        return s.substring(8, 10) + "/" + s.substring(5, 7) + "/" + s.substring(0, 4) + " " + s.substring(11, secondes && s.length() >= 19 ? 19 : 16);
    }

    static byte[] lireTout(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        int n;
        while ((n = in.read(tampon)) > 0) out.write(tampon, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> formulaire(String texte) throws UnsupportedEncodingException {
        Map<String, String> champs = new LinkedHashMap<>();
        for (String paire : texte.split("&")) {
            int egal = paire.indexOf('=');
            if (egal > 0) champs.put(URLDecoder.decode(paire.substring(0, egal), "UTF-8"), URLDecoder.decode(paire.substring(egal + 1), "UTF-8"));
        }
        return champs;
    }

    /**
     * Lecture tolérante : parties séparées par "--" + boundary, fin "--" facultative. Un fichier donne son nom
     * (filename) sous son nom de champ et ses octets sous nom + ".contenu" (ISO-8859-1, octet pour octet).
     */
    static Map<String, String> multipart(byte[] corps, String type) {
        Map<String, String> champs = new LinkedHashMap<>();
        String limite = "--" + type.replaceAll(".*boundary=([^;]*).*", "$1").trim();
        for (String partie : new String(corps, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(limite))) {
            int fin = partie.indexOf("\r\n\r\n");
            if (fin < 0 || !partie.contains("name=\"")) continue;
            String entete = partie.substring(0, fin);
            String contenu = partie.substring(fin + 4);
            if (contenu.endsWith("\r\n")) contenu = contenu.substring(0, contenu.length() - 2);
            String nom = entete.replaceAll("(?s).*[^e]name=\"([^\"]*)\".*", "$1");
            if (entete.contains("filename=\"")) {
                champs.put(nom, new String(entete.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                champs.put(nom + ".contenu", contenu);
            } else {
                champs.put(nom, new String(contenu.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return champs;
    }

    /** java SyncServer [port [login mdp]...] : démarre sur 127.0.0.1 (8443 par défaut) avec ces comptes. */
    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        for (int i = 1; i + 1 < args.length; i += 2) ajouterCompte(args[i], args[i + 1]);
        System.out.println("Serveur de synchronisation sur https://localhost:" + port + " (SiteSynchro = localhost:" + port + "), comptes "
                + Arrays.toString(comptes.keySet().toArray()));
        Thread.currentThread().join();
    }
}
