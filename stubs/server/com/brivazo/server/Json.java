// Stand-in for the product's sync server (its JSON reading and writing): objects become LinkedHashMap,
// arrays ArrayList, numbers Long or Double.
package com.brivazo.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String texte;
    private int pos;

    private Json(String texte) {
        this.texte = texte;
    }

    static Object lire(String texte) {
        Json json = new Json(texte);
        Object valeur = json.valeur();
        json.blancs();
        if (json.pos != texte.length()) throw new IllegalArgumentException("JSON invalide à " + json.pos);
        return valeur;
    }

    private void blancs() {
        while (pos < texte.length() && Character.isWhitespace(texte.charAt(pos))) pos++;
    }

    private boolean suivant(char c) {
        blancs();
        if (pos < texte.length() && texte.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void attendre(char c) {
        if (!suivant(c)) throw new IllegalArgumentException("'" + c + "' attendu à " + pos);
    }

    private Object valeur() {
        blancs();
        if (suivant('{')) {
            Map<String, Object> objet = new LinkedHashMap<>();
            if (suivant('}')) return objet;
            do {
                blancs();
                String cle = chaine();
                attendre(':');
                objet.put(cle, valeur());
            } while (suivant(','));
            attendre('}');
            return objet;
        }
        if (suivant('[')) {
            List<Object> liste = new ArrayList<>();
            if (suivant(']')) return liste;
            do {
                liste.add(valeur());
            } while (suivant(','));
            attendre(']');
            return liste;
        }
        if (pos < texte.length() && texte.charAt(pos) == '"') return chaine();
        for (String mot : new String[]{"true", "false", "null"}) {
            if (texte.startsWith(mot, pos)) {
                pos += mot.length();
                return mot.equals("null") ? null : Boolean.valueOf(mot);
            }
        }
        int debut = pos;
        while (pos < texte.length() && "+-.eE0123456789".indexOf(texte.charAt(pos)) >= 0) pos++;
        String nombre = texte.substring(debut, pos);
        if (nombre.isEmpty()) throw new IllegalArgumentException("valeur attendue à " + debut);
        return nombre.matches("-?\\d+") ? (Object) Long.valueOf(nombre) : (Object) Double.valueOf(nombre);
    }

    private String chaine() {
        attendre('"');
        StringBuilder sb = new StringBuilder();
        char c;
        while ((c = texte.charAt(pos++)) != '"') {
            if (c == '\\') {
                c = texte.charAt(pos++);
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u': c = (char) Integer.parseInt(texte.substring(pos, pos + 4), 16); pos += 4; break;
                    default: break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static String ecrire(Object valeur) {
        StringBuilder sb = new StringBuilder();
        ecrire(sb, valeur);
        return sb.toString();
    }

    private static void ecrire(StringBuilder sb, Object valeur) {
        if (valeur instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) valeur).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                ecrire(sb, e.getKey().toString());
                sb.append(':');
                ecrire(sb, e.getValue());
            }
            sb.append('}');
        } else if (valeur instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) valeur) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                ecrire(sb, o);
            }
            sb.append(']');
        } else if (valeur instanceof String) {
            sb.append('"');
            for (char c : ((String) valeur).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(valeur);
        }
    }
}
