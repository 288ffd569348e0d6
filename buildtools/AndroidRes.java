/*
 * Prepares Android resources for a Robolectric test run as a standalone build step. It clears its
 * output directories, unpacks the AARs into one directory per library, and unzips their jars onto
 * the main or test class path. It then builds a single aapt command: each main AAR adds its res
 * directory as a further -S overlay, its assets to one merged assets directory, and its manifest
 * package to --extra-packages when it needs an R class. After aapt has written R.java and the
 * resources package, a properties file pointing at the manifest copy and that package is written.
 * Any failure ends the process through fail with exit status 1.
 */
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by exec-maven-plugin as a JDK 11+ single-file program
 * ({@code java buildtools/AndroidRes.java ...}); needs nothing but the JDK and Debian's aapt.
 *
 * <ol>
 *   <li>Unzips every AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar)
 *       into target/aar/{main,test}/NAME/.</li>
 *   <li>Puts each AAR's classes.jar and libs/*.jar on the class path by unzipping them into
 *       target/classes (main AARs) or target/test-classes (test-only AARs).</li>
 *   <li>Runs aapt: R.java for the app package plus --extra-packages for every main AAR package
 *       whose R.txt is not empty,
 *       resources apk (-F), merged assets (-A).</li>
 *   <li>Writes com/android/tools/test_config.properties for Robolectric.</li>
 * </ol>
 *
 * Usage: AndroidRes.java BASEDIR BUILD_DIR FRAMEWORK_RES_APK APP_PACKAGE
 */
public class AndroidRes {
    /**
     * Captures the quoted value of the first package attribute, allowing spaces around '='. The \b
     * keeps it from matching inside a longer attribute name such as "xpackage".
     */
    private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

    /**
     * Order matters here. The AARs must be unpacked before the loop reads their manifests, R.txt
     * and res directories, and all assets and the manifest copy must be in place before aapt runs.
     */
    public static void main(String[] args) throws Exception {
        // Exactly four positional arguments are required, and anything else stops the run before
        // the build directory is touched.
        if (args.length != 4) {
            throw new IllegalArgumentException("usage: BASEDIR BUILD_DIR FRAMEWORK_RES_APK APP_PACKAGE");
        }
        // Base and build directories are made absolute so the paths written into the aapt command
        // and the properties file do not depend on the working directory.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path build = Paths.get(args[1]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[2]);
        String appPackage = args[3];
        // Checked up front so a missing framework package gives an install hint instead of an aapt
        // error later.
        if (!Files.isRegularFile(frameworkRes)) {
            fail(frameworkRes + " missing: apt-get install -y aapt android-framework-res");
        }

        Path out = build.resolve("android");
        Path gen = build.resolve("generated-sources/r");
        Path cfgDir = build.resolve("generated-test-resources/robolectric/com/android/tools");
        // Old outputs are removed first, so files from an AAR dropped since the last run cannot
        // linger in the unpacked tree, the generated R sources or the merged assets.
        deleteTree(out);
        deleteTree(gen);
        deleteTree(build.resolve("aar"));
        Files.createDirectories(out.resolve("merged-assets"));
        Files.createDirectories(gen);
        Files.createDirectories(cfgDir);

        // Only the main AAR directories are kept, because only they feed aapt; test AARs are
        // unpacked just for their classes.
        List<Path> mainAars = unpackAll(build.resolve("aar-files/main"), build.resolve("aar/main"),
                build.resolve("classes"));
        unpackAll(build.resolve("aar-files/test"), build.resolve("aar/test"),
                build.resolve("test-classes"));

        // -m makes package subdirectories under -J. --auto-add-overlay lets the library -S
        // directories add resources the app does not define instead of failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", out.resolve("AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(),
                "-S", base.resolve("src/main/res").toString())); // first -S wins overlay conflicts
        // A LinkedHashSet keeps first-seen order and drops repeats, so two AARs that share a
        // package give one --extra-packages entry.
        Set<String> packages = new LinkedHashSet<>();
        int libResDirs = 0;
        for (Path aar : mainAars) {
            Path manifest = aar.resolve("AndroidManifest.xml");
            Path rTxt = aar.resolve("R.txt");
            // An AAR whose R.txt is empty has no code referring to its own R class: no R for it.
            boolean needsR = !Files.isRegularFile(rTxt) || Files.size(rTxt) > 0;
            if (needsR && Files.isRegularFile(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
                // The app's own package is left out because aapt already generates its R. A
                // manifest without a package attribute adds nothing.
                if (m.find() && !m.group(1).equals(appPackage)) {
                    packages.add(m.group(1));
                }
            }
            Path res = aar.resolve("res");
            // A res tree that is missing, empty, or holds only directories is not passed. Each
            // library -S is added after the app's, so it ranks below it in conflicts.
            if (hasFiles(res)) {
                cmd.add("-S");
                cmd.add(res.toString());
                libResDirs++;
            }
            // AARs are handled in sorted file-name order with overwriting, so for the same asset
            // path a later AAR replaces an earlier one. The two copies after the loop then
            // override them all.
            copyTree(aar.resolve("assets"), out.resolve("merged-assets"));
        }
        copyTree(base.resolve("stubs/assets"), out.resolve("merged-assets")); // stand-in JS runtime
        copyTree(base.resolve("src/main/assets"), out.resolve("merged-assets")); // app assets win
        // "merged" manifest = app manifest (support-library manifests add nothing Robolectric needs)
        Files.copy(base.resolve("src/main/AndroidManifest.xml"), out.resolve("AndroidManifest.xml"),
                StandardCopyOption.REPLACE_EXISTING);

        // -J receives the generated R.java sources and -A adds the merged assets to the package.
        cmd.addAll(List.of("-A", out.resolve("merged-assets").toString(), "-J", gen.toString()));
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // aapt takes all extra packages as one colon-separated argument, e.g. "a.b:c.d".
            cmd.add(String.join(":", packages));
        }
        cmd.add("-F");
        cmd.add(out.resolve("resources.ap_").toString());
        // Echoes the full command so a failing aapt call can be rerun by hand.
        System.out.println("[android-res] " + String.join(" ", cmd));
        int rc;
        try {
            // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt exits
            // and returns its exit code.
            rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (IOException e) {
            fail("cannot run aapt (" + e.getMessage() + "): apt-get install -y aapt android-framework-res");
            // fail already exits the JVM; this return only lets the compiler see rc as assigned
            // below.
            return;
        }
        if (rc != 0) {
            fail("aapt failed with exit code " + rc);
        }

        // Robolectric 4.18.1 DefaultManifestFactory reads exactly these three keys.
        try (Writer w = Files.newBufferedWriter(cfgDir.resolve("test_config.properties"))) {
            // esc doubles backslashes because the properties format reads a single one as an
            // escape, which would mangle Windows paths.
            w.write("android_merged_manifest=" + esc(out.resolve("AndroidManifest.xml")) + "\n");
            w.write("android_resource_apk=" + esc(out.resolve("resources.ap_")) + "\n");
            w.write("android_custom_package=" + appPackage + "\n");
        }
        // Summary line, e.g. "R for app.pkg + 2 library packages; 3 library res dirs; 5 main
        // AARs".
        System.out.println("[android-res] R for " + appPackage + " + " + packages.size()
                + " library packages; " + libResDirs + " library res dirs; " + mainAars.size()
                + " main AARs");
    }

    /** Unzips each *.aar of srcDir into destRoot/NAME and its jars into classesDir; returns AAR dirs. */
    private static List<Path> unpackAll(Path srcDir, Path destRoot, Path classesDir) throws IOException {
        // A missing source directory yields an empty list, as when no test AARs were copied.
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(srcDir)) {
            return result;
        }
        List<Path> aars;
        try (Stream<Path> s = Files.list(srcDir)) {
            // Sorting fixes the unpack order, and with it which AAR's files win overwrites in
            // classesDir, so each run gives the same result.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // "foo-1.0.aar" becomes the directory "foo-1.0"; only the trailing extension is
            // removed.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = destRoot.resolve(name);
            unzip(aar, dir);
            Path classesJar = dir.resolve("classes.jar");
            if (Files.isRegularFile(classesJar)) {
                // AARs of one scope share classesDir, so a class present in two of them ends up as
                // the copy from the AAR unpacked later.
                unzip(classesJar, classesDir);
            }
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                // Only jars directly inside libs are matched; the glob does not descend into
                // subdirectories.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                    for (Path jar : ds) {
                        unzip(jar, classesDir);
                    }
                }
            }
            // Each AAR's directory is returned even without a classes.jar, so main still checks it
            // for res, assets and a manifest.
            result.add(dir);
        }
        return result;
    }

    /**
     * Extracts every entry under dest, creating directories as needed and overwriting files that
     * are already there.
     */
    private static void unzip(Path zip, Path dest) throws IOException {
        Files.createDirectories(dest);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // META-INF manifests and signature files are skipped, so jars unzipped into one
                // classes directory do not overwrite each other's copies of them.
                if (n.startsWith("META-INF/") && (n.endsWith("MANIFEST.MF") || n.endsWith(".SF")
                        || n.endsWith(".RSA") || n.endsWith(".DSA"))) {
                    continue;
                }
                // Normalizing and then checking the prefix rejects an entry such as "../x" that
                // would land outside dest; it aborts the whole build.
                Path target = dest.resolve(n).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("bad zip entry " + n + " in " + zip);
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parents are created here because an archive need not list a directory entry
                    // before the files in it.
                    Files.createDirectories(target.getParent());
                    // Copies just the current entry's bytes, since the stream ends at that entry
                    // until getNextEntry moves on.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * True only if at least one regular file exists at any depth below dir.
     */
    private static boolean hasFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * Recreates the directory structure of from under to and copies each file, overwriting
     * existing ones; a missing source does nothing.
     */
    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(d).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Removes p and everything below it; a path that does not exist is left alone.
     */
    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            // Sorting by descending depth deletes each child before its parent, because
            // Files.delete fails on a non-empty directory. For example, a/b/c.txt (3 names) goes
            // before a/b (2).
            for (Path x : s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).collect(Collectors.toList())) {
                Files.delete(x);
            }
        }
    }

    private static String esc(Path p) {
        return p.toString().replace("\\", "\\\\");
    }

    /**
     * Prints the message and exits with status 1, so main never continues past a call to it.
     */
    private static void fail(String msg) {
        System.err.println("[android-res] ERROR: " + msg);
        System.exit(1);
    }
}
