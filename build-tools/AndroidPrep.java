/*
 * Prepares Android libraries and compiled resources for a Maven build, run as a single-file Java
 * program whose first argument picks one of two modes. The aars mode does several things. It
 * unpacks each AAR into its own folder, merges the classes of all their jars into one classes
 * folder, and rewrites the resource XML that aapt v1 rejects. It then writes res-dirs.txt,
 * asset-dirs.txt and packages.txt into the exploded folder. The aapt mode must run after aars,
 * since it reads those lists back to build one aapt package command that writes R.java and the
 * resource APK together. A CRC fingerprint of the whole AAR set, plus one stamp file per AAR,
 * decides what an earlier run left that can be reused.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (exec-maven-plugin, `java AndroidPrep.java ...`, Java 11+ single-file launch).
 *
 *   aars  <aarFilesDir> <explodedDir> <classesDir>
 *       Unpacks every *.aar of aarFilesDir into explodedDir/<name>/, merges each AAR's classes.jar and
 *       libs/*.jar into classesDir, and writes explodedDir/res-dirs.txt (res/ folders, one a line) and
 *       explodedDir/packages.txt (manifest packages of the AARs that have resources).
 *
 *   aapt  <aapt> <frameworkRes> <manifest> <appResDir> <explodedDir> <genDir> <apkOut> <extraPackages,...>
 *       Runs `aapt package` once to generate R.java (app package + extra packages + every AAR package)
 *       into genDir and once to build the compiled resource APK apkOut (app res overrides AAR res).
 */
public class AndroidPrep {
    /**
     * A missing first argument throws ArrayIndexOutOfBoundsException; an unknown mode throws
     * IllegalArgumentException carrying the mode text.
     */
    public static void main(String[] a) throws Exception {
        switch (a[0]) {
            case "aars" -> aars(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
            case "aapt" -> aapt(a);
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    static void aars(Path aarFiles, Path exploded, Path classes) throws Exception {
        Files.createDirectories(exploded);
        Files.createDirectories(classes);
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarFiles)) {
            // Sorting makes the fingerprint and the merge order repeatable: later jars overwrite
            // earlier ones at the same class path, so the sorted order decides which duplicate
            // class survives.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        // Any change in the set of AARs (added, removed, other version) -> start from scratch, so no
        // stale classes or res of an old version survive; otherwise reuse what was unpacked before.
        var crc = new CRC32();
        // Both the file name and the full content feed the CRC, so a renamed AAR with identical
        // bytes still changes the fingerprint.
        for (Path aar : aars) { crc.update(aar.getFileName().toString().getBytes()); crc.update(Files.readAllBytes(aar)); }
        // The AAR count is appended to the hex CRC, giving a value such as "1a2b3c4d/3" for three
        // AARs.
        String fingerprint = Long.toHexString(crc.getValue()) + "/" + aars.size();
        Path fpFile = exploded.resolve(".fingerprint");
        // A missing fingerprint file means either a first run or an earlier run that threw before
        // the fingerprint was written, and both cases wipe everything.
        if (!Files.exists(fpFile) || !Files.readString(fpFile).equals(fingerprint)) {
            // The classes folder is wiped as well, because merged class files cannot be traced
            // back to the AAR they came from.
            deleteTree(exploded); deleteTree(classes);
            Files.createDirectories(exploded); Files.createDirectories(classes);
        }
        List<String> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>();
        // A LinkedHashSet keeps first-seen order and lists a package shared by two AARs only once.
        Set<String> packages = new LinkedHashSet<>();
        // Captures the first package="..." value and allows spaces around the equals sign; \b
        // stops a match inside a longer word such as "xpackage".
        Pattern pkg = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");
        for (Path aar : aars) {
            // Only a trailing .aar is stripped, so "lib-a.aar" unpacks into exploded/lib-a.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = exploded.resolve(name);
            Path stamp = dir.resolve(".unpacked");
            // Unpacking is redone when the stamp is missing or older than the AAR file. After a
            // fingerprint wipe no stamps exist, so every AAR is unpacked again.
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                // Extracts over whatever is already in the folder, replacing files that have the
                // same name.
                unzip(aar, dir);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
                // classes.jar is merged first and then the sorted libs jars, so a libs jar wins
                // over classes.jar for the same entry.
                for (Path j : jars) unzipClasses(j, classes);
                // Newer qualifier folders are deleted before sanitizing, so macros defined only in
                // a -v30+ values folder are never collected or inlined.
                dropNewerQualifiers(dir.resolve("res"));
                sanitizeValues(dir.resolve("res"));
                // The stamp is written last, so an exception anywhere above leaves no stamp and
                // the AAR is processed again on the next run.
                Files.writeString(stamp, "");
            }
            // The asset and res lists are rebuilt on every run, including for AARs whose unpacked
            // folder is reused.
            if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets").toAbsolutePath().toString());
            Path res = dir.resolve("res");
            boolean hasRes = false;
            if (Files.isDirectory(res)) try (Stream<Path> s = Files.walk(res)) {
                // A res folder that holds only empty subfolders counts as having no resources, so
                // neither its folder nor its package is listed.
                hasRes = s.anyMatch(Files::isRegularFile);
            }
            if (hasRes) {
                resDirs.add(res.toAbsolutePath().toString());
                Path mf = dir.resolve("AndroidManifest.xml");
                if (Files.exists(mf)) {
                    Matcher m = pkg.matcher(Files.readString(mf));
                    // Only AARs with resources contribute a package; a manifest without a package
                    // attribute adds nothing.
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        // The fingerprint is stored only after every AAR has been handled, which makes a run that
        // fails part-way start from scratch next time.
        Files.writeString(fpFile, fingerprint);
        // Each list element becomes one UTF-8 line, which is the format aapt mode reads back with
        // readAllLines.
        Files.write(exploded.resolve("res-dirs.txt"), resDirs);
        Files.write(exploded.resolve("asset-dirs.txt"), assetDirs);
        Files.write(exploded.resolve("packages.txt"), packages);
        System.out.println("[AndroidPrep] " + aars.size() + " AARs, " + resDirs.size() + " with res, packages: " + packages);
    }

    /**
     * AAR values were written by AGP for aapt2; aapt v1 rejects two constructs in them:
     *  - {@code <id name="x"/>}  -> rewritten as {@code <item type="id" name="x"/>}
     *  - {@code <attr name="android:foo" format="..."/>} inside declare-styleable (a re-definition of a
     *    framework attribute for aapt v1)  -> format and enum/flag children dropped.
     */
    static void sanitizeValues(Path res) throws Exception {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Selects XML files lying directly in a folder whose name starts with "values", for
            // example values, values-fr or values-v21.
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        // aapt2-only <macro name="m">value</macro> (material >= 1.8): inline every @macro/m, drop the macros
        Map<String, String> macros = new HashMap<>();
        // Matches a macro with a plain-text body, together with its leading spaces or tabs and
        // trailing newline. For example, "    <macro name=\"m\">@dimen/x</macro>\n" stores
        // m→"@dimen/x" and the removal leaves no blank line.
        Pattern macro = Pattern.compile("[ \\t]*<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*?\\n?");
        for (Path f : files) {
            String text = Files.readString(f);
            // The cheap contains check skips the regex and the rewrite for files without macros.
            if (!text.contains("<macro ")) continue;
            Matcher m = macro.matcher(text);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            // A fresh matcher on the original text removes every macro element from the file once
            // its values have been recorded.
            Files.writeString(f, macro.matcher(text).replaceAll(""));
        }
        // aapt2 accepts <dimen name="x">30%</dimen>; aapt v1 wants an explicit fraction item
        Pattern fracDimen = Pattern.compile("<dimen name=\"([^\"]+)\">(-?[0-9.]+%p?)</dimen>");
        for (Path f : files) {
            String text = Files.readString(f);
            if (!text.contains("%</dimen>")) continue;
            Files.writeString(f, fracDimen.matcher(text).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>"));
        }
        // aapt v1 does not accept a forward reference @id/x before the @+id/x that declares it (aapt2 does)
        List<Path> xmls;
        // This pass covers every XML under res, layouts and values alike, because macro references
        // can appear in any of them.
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : xmls) {
            String text = Files.readString(f), orig = text;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            // In non-values files, each quoted "@id/ becomes "@+id/, which both declares and
            // references the id, so the order in which they appear no longer matters.
            if (!values && text.contains("\"@id/")) text = text.replace("\"@id/", "\"@+id/");
            if (!macros.isEmpty() && text.contains("@macro/")) {
                // Up to five rounds resolve macros whose values name other macros. An unknown name
                // is left as it is through getOrDefault, and the round limit ends the loop that
                // such leftovers would otherwise keep running.
                for (int round = 0; round < 5 && text.contains("@macro/"); round++) {
                    // quoteReplacement keeps a $ or \ inside a macro value literal instead of
                    // treating it as a group reference.
                    text = macroRef.matcher(text).replaceAll(r -> Matcher.quoteReplacement(
                            macros.getOrDefault(r.group(1), r.group(0))));
                }
            }
            // Files are written only when one of the two rewrites changed them, so untouched files
            // keep their timestamps.
            if (!text.equals(orig)) Files.writeString(f, text);
        }
        for (Path f : files) {
            String text = Files.readString(f);
            // The string check is only a filter; a file that passes but needs no change stays
            // unwritten because changed remains false.
            if (!text.contains("<id ") && !text.contains("name=\"android:")) continue;
            var dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            var doc = dbf.newDocumentBuilder().parse(f.toFile());
            boolean changed = false;
            var ids = doc.getElementsByTagName("id");
            // getElementsByTagName returns a live list that shrinks as each id is replaced.
            // Walking backwards keeps the indices still to be visited valid, whereas a forward
            // walk would skip every other element.
            for (int i = ids.getLength() - 1; i >= 0; i--) {
                var e = (org.w3c.dom.Element) ids.item(i);
                var item = doc.createElement("item");
                item.setAttribute("type", "id");
                // Only the name is carried over; any other attributes or children of the id
                // element are dropped.
                item.setAttribute("name", e.getAttribute("name"));
                e.getParentNode().replaceChild(item, e);
                changed = true;
            }
            var styleables = doc.getElementsByTagName("declare-styleable");
            for (int i = 0; i < styleables.getLength(); i++) {
                var attrs = ((org.w3c.dom.Element) styleables.item(i)).getElementsByTagName("attr");
                for (int j = 0; j < attrs.getLength(); j++) {
                    var a = (org.w3c.dom.Element) attrs.item(j);
                    // Only android: attrs that carry a format or any child node, including
                    // whitespace text, are stripped. For example, <attr name="android:textSize"
                    // format="dimension"/> becomes <attr name="android:textSize"/>.
                    if (a.getAttribute("name").startsWith("android:")
                            && (a.hasAttribute("format") || a.hasChildNodes())) {
                        a.removeAttribute("format");
                        while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                        changed = true;
                    }
                }
            }
            if (changed) {
                // The whole file is re-serialized from the DOM, not just the changed elements.
                var t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
                t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(f.toFile()));
            }
        }
    }

    /** aapt v1 links against API 29: qualifier folders for API 30+ (material's -v31) refer to newer framework names. */
    static void dropNewerQualifiers(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        // The match must sit at the end of the folder name: values-v31 and drawable-night-v30 are
        // deleted, while values-v29 stays.
        Pattern v = Pattern.compile("-v(\\d+)$");
        try (Stream<Path> s = Files.list(res)) {
            for (Path d : s.collect(Collectors.toList())) {
                Matcher m = v.matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(d);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // In reverse path order every child comes before its parent, so each directory is
            // already empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // An entry name that normalizes to a path outside dest, such as "../x", is skipped
                // rather than written.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes from the stream, replacing any existing
                // file.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Skips directory entries (folders are created as needed), the jar manifest,
                // signature files directly under META-INF, and module-info.class at any depth.
                // Other META-INF files are copied, with a later jar overwriting an earlier one at
                // the same path.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                        || n.endsWith("module-info.class")) continue;
                Path out = dest.resolve(n).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void aapt(String[] a) throws Exception {
        String aapt = a[1], framework = a[2], manifest = a[3], appRes = a[4];
        Path exploded = Path.of(a[5]), gen = Path.of(a[6]), apk = Path.of(a[7]);
        // The extra-packages argument is optional; without it only packages.txt supplies extra
        // packages.
        String extra = a.length > 8 ? a[8] : "";
        List<String> resDirs = Files.readAllLines(exploded.resolve("res-dirs.txt"));
        Set<String> pkgs = new LinkedHashSet<>();
        // Splits on commas or colons and trims each part, so "com.a, com.b:com.c" gives three
        // packages and blank parts are ignored.
        for (String p : extra.split("[,:]")) if (!p.isBlank()) pkgs.add(p.trim());
        // AAR packages come after the command-line ones, and duplicates keep their first position.
        pkgs.addAll(Files.readAllLines(exploded.resolve("packages.txt")));
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        // --auto-add-overlay lets a later -S folder add resources that no earlier folder declares.
        List<String> common = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest, "-I", framework));
        // The app res folder is optional; without it, only AAR resources are packaged.
        if (Files.isDirectory(Path.of(appRes))) { common.add("-S"); common.add(appRes); }
        for (String r : resDirs) { common.add("-S"); common.add(r); }
        // assets: the app's src/main/assets (beside res/) first, then the AARs'
        Path appAssets = Path.of(appRes).toAbsolutePath().getParent().resolve("assets");
        if (Files.isDirectory(appAssets)) { common.add("-A"); common.add(appAssets.toString()); }
        Path assetList = exploded.resolve("asset-dirs.txt");
        // asset-dirs.txt may be absent, and then only the app assets are passed.
        if (Files.exists(assetList)) for (String d : Files.readAllLines(assetList)) { common.add("-A"); common.add(d); }
        List<String> cmd = new ArrayList<>(common);
        // A single invocation writes R.java under genDir in package folders (-m -J) and the
        // resource APK (-F).
        cmd.addAll(List.of("-m", "-J", gen.toString(), "-F", apk.toString()));
        // aapt takes the extra packages joined by colons; the flag is omitted when there are none.
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        run(cmd);
    }

    static void run(List<String> cmd) throws Exception {
        // Only the first 12 arguments are logged, followed by the total count, because the -S and
        // -A lists can be long.
        System.out.println("[AndroidPrep] " + String.join(" ", cmd.subList(0, Math.min(cmd.size(), 12))) + " ... (" + cmd.size() + " args)");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        // inheritIO sends aapt's output straight to the build console, and a nonzero exit becomes
        // an exception that ends the run with an error.
        if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
    }
}
