import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper for AARs, run by the JDK's single-file launcher from Maven (exec-maven-plugin):
 *   java tools/AarTool.java classes <aar-list> <outDir>
 *       unzips every AAR's classes.jar and libs/*.jar into outDir (a module's target/classes).
 *       META-INF/*.kotlin_module files get the AAR's name as prefix, since two AARs may ship
 *       the same module file name and the Kotlin compiler needs each one.
 *   java tools/AarTool.java res <aar-list> <outDir>
 *       extracts each AAR's res/ (filtered for Debian's aapt 1, see filter()), AndroidManifest.xml
 *       and R.txt to outDir/<name>/, and writes outDir/packages.txt (the AAR packages, for
 *       aapt --extra-packages) and outDir/res-dirs.txt.
 *   java tools/AarTool.java aapt <aarResDir> <manifest> <res> <assets> <genDir> <apkOut> <androidJar>
 *       runs aapt once: R.java for the app package and every AAR package, plus the resource APK.
 *       An optional last argument names the project's own other R packages (colon-separated):
 *       each gets an R class with the symbols that the project's res defines.
 *   java tools/AarTool.java manifest <manifest> <aarResDir> <out>
 *       copies the app manifest and adds the <activity> elements of AAR manifests (e.g. the
 *       ComponentActivity of compose ui-test-manifest), a small stand-in for AGP's manifest merger.
 *   java tools/AarTool.java testconfig <out.properties> <manifest> <apk> <assets> <package>
 *       writes com/android/tools/test_config.properties the way AGP does for Robolectric.
 * <aar-list> is the file written by maven-dependency-plugin:build-classpath (path-separated).
 */
public class AarTool {
    public static void main(String[] a) throws Exception {
        switch (a[0]) {
            case "classes" -> classes(aars(a[1]), Paths.get(a[2]));
            case "res" -> res(aars(a[1]), Paths.get(a[2]));
            case "aapt" -> aapt(Paths.get(a[1]), a[2], a[3], a[4], a[5], a[6], a[7], a.length > 8 ? a[8] : "");
            case "manifest" -> manifest(Paths.get(a[1]), Paths.get(a[2]), Paths.get(a[3]));
            case "testconfig" -> testconfig(Paths.get(a[1]), a[2], a[3], a[4], a[5]);
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    static List<Path> aars(String listFile) throws IOException {
        String s = Files.readString(Paths.get(listFile)).trim();
        List<Path> out = new ArrayList<>();
        if (s.isEmpty()) return out;
        for (String p : s.split(File.pathSeparator)) if (p.endsWith(".aar")) out.add(Paths.get(p));
        Collections.sort(out);
        return out;
    }

    /** e.g. <repo>/androidx/core/core/1.17.0/core-1.17.0.aar -> androidx.core_core-1.17.0 (groupId from the POM beside it) */
    static String name(Path aar) throws IOException {
        String file = aar.getFileName().toString(), base = file.substring(0, file.length() - 4);
        Path ver = aar.getParent(), art = ver.getParent();
        Path pom = ver.resolve(art.getFileName() + "-" + ver.getFileName() + ".pom");
        String g = art.getParent().getFileName().toString();
        if (Files.exists(pom)) {
            Matcher m = Pattern.compile("<groupId>\\s*([^<\\s]+)\\s*</groupId>").matcher(Files.readString(pom));
            if (m.find()) g = m.group(1);
        }
        return g + "_" + base;
    }

    static void classes(List<Path> aars, Path out) throws IOException {
        Files.createDirectories(out);
        int n = 0;
        for (Path aar : aars) {
            String nm = name(aar);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String en = e.getName();
                    if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                        try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                            for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                                String cn = c.getName();
                                if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF")) continue;
                                if (cn.startsWith("META-INF/") && cn.endsWith(".kotlin_module"))
                                    cn = "META-INF/" + nm + "_" + cn.substring(9);
                                Path t = out.resolve(cn);
                                Files.createDirectories(t.getParent());
                                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                                n++;
                            }
                        }
                    }
                }
            }
        }
        System.out.println("[AarTool] " + aars.size() + " AARs, " + n + " files -> " + out);
    }

    // ---- resources -------------------------------------------------------------------------

    /** Resource folders whose qualifiers need an API level above the framework aapt links against. */
    static final int MAX_API = Integer.getInteger("aar.maxApi", 29);
    static final Pattern API_Q = Pattern.compile("-v(\\d+)(?:$|-)");
    /** attrs of the android namespace that framework-res.apk 29 does not know. */
    static final Set<String> NEW_ANDROID_ATTRS = new HashSet<>(Arrays.asList(
            (System.getProperty("aar.dropAttrs", "lStar")).split(",")));

    static final List<String> dropped = new ArrayList<>();
    static final String STAND_IN = "aapt1_android_";

    static void res(List<Path> aars, Path out) throws IOException {
        deleteTree(out);
        Files.createDirectories(out);
        List<String> pkgs = new ArrayList<>(), dirs = new ArrayList<>();
        for (Path aar : aars) {
            String nm = name(aar);
            Path dir = out.resolve(nm);
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                macros.clear();
                for (ZipEntry e : Collections.list(z.entries()))
                    if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                        Matcher mm = MACRO.matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        while (mm.find()) macros.put(mm.group(1), mm.group(2).trim());
                    }
                for (ZipEntry e : Collections.list(z.entries())) {
                    String en = e.getName();
                    if (e.isDirectory()) continue;
                    if (en.equals("AndroidManifest.xml") || en.equals("R.txt") || (en.startsWith("res/") && filterDir(nm, en))) {
                        Path t = dir.resolve(en);
                        Files.createDirectories(t.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (en.startsWith("res/") && en.endsWith(".xml")) b = filterXml(nm + "/" + en, b);
                        Files.write(t, b);
                        if (en.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(b, StandardCharsets.UTF_8));
                            if (m.find()) pkg = m.group(1);
                        }
                        if (en.startsWith("res/")) hasRes = true;
                    }
                }
            }
            // an AAR needs an R class if it has resources or an R.txt with symbols
            Path rtxt = dir.resolve("R.txt");
            boolean hasSymbols = Files.exists(rtxt) && Files.size(rtxt) > 0;
            if (pkg != null && (hasRes || hasSymbols) && !pkgs.contains(pkg)) pkgs.add(pkg);
            if (hasRes) dirs.add(dir.resolve("res").toString());
        }
        Path standIn = out.resolve("_aapt1-stand-ins/res/values/attrs.xml");
        Files.createDirectories(standIn.getParent());
        StringBuilder sa = new StringBuilder("<resources>\n");
        for (String attr : NEW_ANDROID_ATTRS) sa.append("  <attr name=\"").append(STAND_IN).append(attr).append("\" format=\"float|integer|reference|color|dimension|boolean|string\"/>\n");
        Files.writeString(standIn, sa.append("</resources>\n"));
        dirs.add(standIn.getParent().getParent().toString());
        Files.writeString(out.resolve("packages.txt"), String.join(":", pkgs));
        Files.writeString(out.resolve("res-dirs.txt"), String.join("\n", dirs));
        Files.writeString(out.resolve("dropped.txt"), String.join("\n", dropped) + "\n");
        System.out.println("[AarTool] " + dirs.size() + " AAR res folders, " + pkgs.size() + " R packages, "
                + dropped.size() + " items dropped for aapt 1 (see " + out.resolve("dropped.txt") + ")");
    }

    static boolean filterDir(String nm, String en) {
        String[] parts = en.split("/");
        if (parts.length < 3) return true;
        Matcher m = API_Q.matcher(parts[1]);
        if (m.find() && Integer.parseInt(m.group(1)) > MAX_API) {
            dropped.add(nm + "/" + en + "  (folder for API " + m.group(1) + ")");
            return false;
        }
        return true;
    }

    /** aapt2's <macro name="x">value</macro> (material 1.13): aapt 1 has none, so its uses get the value. */
    static final Pattern MACRO = Pattern.compile("(?s)<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>");
    static final Map<String, String> macros = new HashMap<>();

    static byte[] filterXml(String where, byte[] b) {
        String s = new String(b, StandardCharsets.UTF_8), o = s;
        // aapt2 shorthand <id name="x"/> -> <item name="x" type="id"/>
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        // <attr format="dimension" name="android:translationX"/>: aapt 1 takes it as a redefinition
        s = s.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        s = s.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
        if (!macros.isEmpty()) {
            s = MACRO.matcher(s).replaceAll("");
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) {   // macros may refer to macros
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                s = sb.toString();
            }
        }
        // aapt2 resolves forward references to ids (@id/x before @+id/x), aapt 1 does not
        if (!where.contains("/res/values")) s = s.replace("\"@id/", "\"@+id/");
        // <dimen name="x">30%</dimen>: aapt 1 allows fractions only with an explicit format
        s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([0-9.]+%p?)\\s*</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        String syntax = s;
        for (String attr : NEW_ANDROID_ATTRS) {
            // <attr name="android:lStar"/> inside declare-styleable: a stand-in app attr keeps the
            // styleable index (R.styleable.X_android_lStar is mapped to it, and is never set),
            // and <item name="android:lStar">..</item> in styles is dropped
            s = s.replaceAll("<attr\\s+name=\"android:" + attr + "\"\\s*/>", "<attr name=\"" + STAND_IN + attr + "\"/>");
            s = s.replaceAll("(?s)<item\\s+name=\"android:" + attr + "\"\\s*>.*?</item>", "");
            // android:lStar="..." used as an attribute (color state lists)
            s = s.replaceAll("\\s+android:" + attr + "=\"[^\"]*\"", "");
        }
        if (!s.equals(syntax)) dropped.add(where + "  (android attrs newer than API " + MAX_API + ")");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void aapt(Path aarRes, String manifest, String res, String assets, String gen, String apk, String androidJar,
            String ownPackages) throws Exception {
        Path symDir = Paths.get(apk).getParent();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-crunch", "-m",
                "-J", gen, "-M", manifest, "-F", apk, "-I", androidJar, "--no-version-vectors",
                "--output-text-symbols", symDir.toString()));
        if (Files.isDirectory(Paths.get(res))) cmd.addAll(List.of("-S", res)); // app first: it wins
        for (String d : Files.readAllLines(aarRes.resolve("res-dirs.txt"))) if (!d.isBlank()) cmd.addAll(List.of("-S", d));
        if (Files.isDirectory(Paths.get(assets))) cmd.addAll(List.of("-A", assets));
        deleteTree(Paths.get(gen));
        Files.createDirectories(Paths.get(gen));
        Files.createDirectories(symDir);
        Path cmdFile = symDir.resolve("aapt-command.txt");
        Files.writeString(cmdFile, String.join(" \\\n  ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println("[AarTool] aapt failed (" + rc + "); its command line is in " + cmdFile);
            System.exit(rc);
        }
        libraryRClasses(aarRes, symDir.resolve("R.txt"), Paths.get(gen));
        ownRClasses(Paths.get(res), symDir.resolve("R.txt"), Paths.get(gen), ownPackages);
    }

    /** The project's own R packages: the symbols named in its res (file names, name="x", @+id/x). */
    static void ownRClasses(Path res, Path appRTxt, Path gen, String ownPackages) throws IOException {
        if (ownPackages.isBlank() || !Files.isDirectory(res)) return;
        Set<String> names = new HashSet<>();
        Pattern named = Pattern.compile("(?:name=\"|@\\+id/)([A-Za-z0-9_.]+)");
        try (var files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                names.add(f.getFileName().toString().replaceAll("\\..*$", ""));
                if (f.toString().endsWith(".xml")) {
                    Matcher m = named.matcher(Files.readString(f));
                    while (m.find()) names.add(m.group(1).replace('.', '_'));
                }
            }
        }
        StringBuilder body = new StringBuilder();
        String type = null;
        for (String l : Files.readAllLines(appRTxt)) {
            String[] f = l.split(" ", 4);
            if (f.length != 4) continue;
            boolean own = names.contains(f[2]) || (f[1].equals("styleable") && names.contains(f[2].split("_")[0]));
            if (!own) continue;
            if (!f[1].equals(type)) {
                if (type != null) body.append("  }\n");
                type = f[1];
                body.append("  public static final class ").append(type).append(" {\n");
            }
            body.append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ").append(f[3]).append(";\n");
        }
        if (type != null) body.append("  }\n");
        for (String pkg : ownPackages.split(":")) {
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, "/* generated by tools/AarTool.java from the project's res */\npackage " + pkg
                    + ";\n\npublic final class R {\n  private R() {}\n" + body + "}\n");
        }
    }

    /**
     * One R class per AAR package, holding only the symbols of that AAR's R.txt, with the ids of the
     * app's merged table (what AGP does). aapt's --extra-packages would copy the whole table into
     * every package: 75 x 50,000 fields, 200 MB of Java and 45 s of javac.
     */
    static void libraryRClasses(Path aarRes, Path appRTxt, Path gen) throws IOException {
        Map<String, String> values = new HashMap<>();          // "type name" -> "int[]|int value"
        for (String l : Files.readAllLines(appRTxt)) {
            String[] f = l.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[0] + "\t" + f[3]);
        }
        Map<String, TreeMap<String, TreeSet<String>>> byPkg = new TreeMap<>();  // pkg -> type -> names
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarRes)) {
            for (Path d : ds) {
                Path rtxt = d.resolve("R.txt"), am = d.resolve("AndroidManifest.xml");
                if (!Files.exists(rtxt) || !Files.exists(am)) continue;
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(am));
                if (!m.find()) continue;
                var types = byPkg.computeIfAbsent(m.group(1), k -> new TreeMap<>());
                for (String l : Files.readAllLines(rtxt)) {
                    String[] f = l.split(" ", 4);
                    if (f.length == 4) types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(f[2]);
                }
            }
        }
        List<String> missing = new ArrayList<>();
        for (var e : byPkg.entrySet()) {
            String pkg = e.getKey();
            StringBuilder sb = new StringBuilder("/* generated by tools/AarTool.java from R.txt */\npackage " + pkg
                    + ";\n\npublic final class R {\n  private R() {}\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
                for (String name : t.getValue()) {
                    String v = values.get(t.getKey() + " " + name);
                    if (v == null && name.contains("_android_"))
                        v = values.get(t.getKey() + " " + name.replace("_android_", "_" + STAND_IN));
                    if (v == null) {                       // resource dropped for aapt 1: keep the field
                        missing.add(pkg + ".R." + t.getKey() + "." + name);
                        boolean arr = t.getKey().equals("styleable") && !name.contains("_");
                        v = arr ? "int[]\t{ }" : "int\t0";
                    }
                    String[] tv = v.split("\t", 2);
                    sb.append("    public static ").append(tv[0]).append(' ').append(name).append(" = ").append(tv[1]).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb);
        }
        Files.writeString(aarRes.resolve("r-missing.txt"), String.join("\n", missing) + "\n");
        System.out.println("[AarTool] aapt: app R + R classes for " + byPkg.size() + " AAR packages; "
                + missing.size() + " library symbols have no resource (see " + aarRes.resolve("r-missing.txt") + ")");
    }

    static void manifest(Path manifest, Path aarRes, Path out) throws IOException {
        String m = Files.readString(manifest);
        StringBuilder add = new StringBuilder();
        Pattern act = Pattern.compile("(?s)<activity\\b[^>]*?/>|<activity\\b[^>]*[^/]>.*?</activity>");
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarRes)) {
            List<Path> ls = new ArrayList<>();
            ds.forEach(ls::add);
            Collections.sort(ls);
            for (Path d : ls) {
                Path am = d.resolve("AndroidManifest.xml");
                if (!Files.exists(am)) continue;
                Matcher x = act.matcher(Files.readString(am));
                while (x.find()) add.append("\n        ").append(x.group());
            }
        }
        String merged = add.length() == 0 ? m : m.replaceFirst("</application>", Matcher.quoteReplacement(add + "\n    </application>"));
        Files.createDirectories(out.getParent());
        Files.writeString(out, merged);
    }

    static void testconfig(Path out, String manifest, String apk, String assets, String pkg) throws IOException {
        Files.createDirectories(out.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", manifest);
        p.setProperty("android_resource_apk", apk);
        p.setProperty("android_merged_assets", assets);
        p.setProperty("android_custom_package", pkg);
        try (Writer w = Files.newBufferedWriter(out)) {
            p.store(w, "written by tools/AarTool.java, read by Robolectric (as AGP's unitTests.includeAndroidResources does)");
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
