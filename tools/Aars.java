import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Unpacks the AARs that Maven copied: each classes.jar (and libs/*.jar) for the class path,
 * each res/ folder for aapt, and writes their paths and package names as properties.
 * Usage: java Aars.java <aar dir> <out dir> <properties file>
 */
public class Aars {
    public static void main(String[] a) throws IOException {
        Path in = Paths.get(a[0]), out = Paths.get(a[1]);
        List<String> jars = new ArrayList<>(), res = new ArrayList<>(), pkgs = new ArrayList<>();
        File[] aars = in.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(aars);
        for (File aar : aars) {
            String base = aar.getName().replaceAll("\\.aar$", "");
            Path resDir = out.resolve("res").resolve(base);
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile z = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    Path target = null;
                    if (n.equals("classes.jar")) target = out.resolve("jars").resolve(base + ".jar");
                    else if (n.startsWith("libs/") && n.endsWith(".jar"))
                        target = out.resolve("jars").resolve(base + "-" + n.substring(5));
                    else if (n.startsWith("res/")) { target = resDir.resolve(n.substring(4)); hasRes = true; }
                    else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(z.getInputStream(e).readAllBytes(), "UTF-8");
                        Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (p.find()) pkg = p.group(1);
                        continue;
                    }
                    if (target == null) continue;
                    Files.createDirectories(target.getParent());
                    try (InputStream s = z.getInputStream(e)) {
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            // aapt (v1) reads ids only in the long form, and wants attr as the first
                            // type, where the app's own ids (public.xml) put array: the libraries'
                            // attrs and styleables, which nothing here inflates, are left out.
                            String x = new String(s.readAllBytes(), "UTF-8")
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                .replaceAll("(?s)<declare-styleable.*?</declare-styleable>", "")
                                .replaceAll("(?s)<attr [^>]*?/>|<attr [^>]*[^/]>.*?</attr>", "");
                            Files.write(target, x.getBytes("UTF-8"));
                        } else Files.copy(s, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    if (target.toString().endsWith(".jar") && !n.startsWith("res/")) jars.add(target.toAbsolutePath().toString());
                }
            }
            if (hasRes) res.add(resDir.toAbsolutePath().toString());
            if (hasRes && pkg != null) pkgs.add(pkg);
        }
        StringBuilder resArgs = new StringBuilder();
        for (String r : res) resArgs.append(" -S ").append(r);
        Properties p = new Properties();
        p.setProperty("aar.cp", String.join(File.pathSeparator, jars));
        p.setProperty("aar.cp.list", String.join(",", jars));
        p.setProperty("aar.res.args", resArgs.toString().trim());
        p.setProperty("aar.packages", String.join(":", new TreeSet<>(pkgs)));
        try (Writer w = Files.newBufferedWriter(Paths.get(a[2]))) { p.store(w, null); }
    }
}
