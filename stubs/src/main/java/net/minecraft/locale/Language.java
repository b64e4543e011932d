// Stand-in for Minecraft's Language (host, not rebuilt): translations read from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.jar.JarFile;

public class Language {
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static synchronized Language m_128107_() { // getInstance()
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String m_6834_(String key, String fallback) { // getOrDefault(key, fallback)
        String v = table.get(key);
        return v != null ? v : vanillaEntityName(key) != null ? vanillaEntityName(key) : fallback;
    }

    public String m_118919_(String key) { return m_6834_(key, key); } // getOrDefault(key)

    public boolean m_6722_(String key) { return table.containsKey(key) || vanillaEntityName(key) != null; } // has(key)

    // The game's own entity names (its language pack is not served here): "entity.minecraft.iron_golem" -> "Iron Golem".
    private static String vanillaEntityName(String key) {
        if (!key.startsWith("entity.minecraft.") || key.indexOf('.', 17) >= 0) return null;
        StringBuilder b = new StringBuilder();
        for (String w : key.substring(17).split("_")) if (!w.isEmpty()) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        ClassLoader cl = Language.class.getClassLoader();
        for (String ns : namespaces(cl)) {
            try (InputStream in = cl.getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception e) {
                System.err.println("[Language] could not read lang file of " + ns + ": " + e);
            }
        }
        return table;
    }

    /** Namespaces under assets/ in every classpath root (directories and jars). */
    private static Set<String> namespaces(ClassLoader cl) {
        Set<String> out = new TreeSet<>();
        out.add("minecraft");
        out.add("morphosof");
        try {
            for (URL url : Collections.list(cl.getResources("assets"))) {
                if ("file".equals(url.getProtocol())) {
                    String[] dirs = new File(url.toURI()).list();
                    if (dirs != null) out.addAll(Arrays.asList(dirs));
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("assets/") && n.endsWith("/lang/en_us.json"))
                            .forEach(n -> out.add(n.substring(7, n.indexOf('/', 7))));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
