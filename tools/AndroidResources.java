/*
 * Build helper for a plain-Maven Android project (run with `java tools/AndroidResources.java ...`,
 * Java 11+ single-file launch; Maven runs it through exec-maven-plugin at generate-sources).
 *
 * What it does, from the AARs that maven-dependency-plugin listed (build-classpath; POMs lie beside them):
 *  1. converts the AARs named by --jetify from the old support library to AndroidX (jetifier-processor,
 *     on this program's class path), then explodes each AAR and unpacks its classes.jar (and libs/*.jar)
 *     into target/classes (test-scope AARs into target/test-classes), because Maven never puts an AAR on
 *     a class path;
 *  2. copies the app's res/ and every AAR's res/ into target/android/res/NN-name, rewriting the
 *     few aapt2-only constructs that Debian's aapt (aapt1) rejects, and dropping what its API 29
 *     framework lacks (android:lStar; the API 31+ folders with @android:color/system_*);
 *  3. links everything with one `aapt package` run into target/android/resources.ap_ and
 *     generates R.java for the app package (+ --extra-packages);
 *  4. writes an R.java for every AAR package from that AAR's R.txt with the app's final ids
 *     (what the Android Gradle plugin does; far smaller than aapt --extra-packages for each AAR);
 *  5. writes com/android/tools/test_config.properties into target/test-classes, which tells
 *     Robolectric where the manifest and the compiled resources are.
 * Inputs unchanged since the last run: steps 2-5 are skipped.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Runs as a single pass in main, which parses repeatable --key value options into OPTS and then
 * calls the helpers in a fixed order. findAars and readPom build Aar records. explode fills each
 * record's dir and pkg, and unpackClasses, precedenceOrder, copySanitized and writeLibraryR then
 * read those fields, so explode must run before them. OPTS and the Aar records are the only shared
 * state; every helper is handed its paths explicitly. Three stamps decide what is skipped:
 * .exploded per AAR, the class-list stamp per class folder, and inputs.txt for the linking steps.
 */
public class AndroidResources {

  /**
   * Each key maps to every value given for it, in argument order; a flag with no value is stored
   * as "true".
   */
  static final Map<String, List<String>> OPTS = new LinkedHashMap<>();

  /**
   * Returns the last value given for k, so a later --k overrides an earlier one; def when k never
   * appeared. Example: --min-sdk 21 --min-sdk 24 yields 24.
   */
  static String opt(String k, String def) {
    List<String> v = OPTS.get(k);
    return v == null || v.isEmpty() ? def : v.get(v.size() - 1);
  }

  /**
   * All values of a repeatable option such as --aars, --res or --jetify, or an empty list.
   */
  static List<String> opts(String k) { return OPTS.getOrDefault(k, List.of()); }

  /**
   * Like opt, but fails with the option's name when it is absent, before any work is done.
   */
  static String req(String k) {
    String v = opt(k, null);
    if (v == null) throw new IllegalArgumentException("missing --" + k);
    return v;
  }

  static void log(String s) { System.out.println("[android-resources] " + s); }

  /** One AAR, main or test scope. */
  static final class Aar {
    /**
     * group stays "unknown" and version empty when no POM is found or it cannot be parsed; name
     * becomes a folder name under work/aar and a res set name.
     */
    String group, artifact, version, name; // name: group_artifact
    Path file, pom, dir;
    boolean test;
    /**
     * Package attribute of the exploded AAR's manifest, set by explode; null when there is none,
     * and then no library R is written for it.
     */
    String pkg;
    /**
     * Filled from every dependency in the POM's top-level dependencies element, whatever its
     * scope; entries under dependencyManagement are not read.
     */
    List<String> deps = new ArrayList<>(); // group:artifact of its POM dependencies
    String ga() { return group + ":" + artifact; }
  }

  /**
   * Runs the five steps in order. An IOException anywhere propagates and fails the run, while an
   * aapt that cannot start or returns non-zero exits with status 1.
   */
  public static void main(String[] args) throws Exception {
    for (int i = 0; i < args.length; i++) {
      if (!args[i].startsWith("--")) throw new IllegalArgumentException("bad argument " + args[i]);
      String k = args[i].substring(2);
      // A value is the next argument unless it starts with "--". Example: --jetify a:b
      // --buildconfig --gen x gives jetify=[a:b], buildconfig=[true], gen=[x].
      String v = i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true";
      OPTS.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }
    long t0 = System.nanoTime();
    // Paths are made absolute, so the aapt command and test_config.properties do not depend on the
    // working directory.
    Path work = Paths.get(req("work")).toAbsolutePath();
    Path classes = Paths.get(req("classes")).toAbsolutePath();
    Path testClasses = Paths.get(req("test-classes")).toAbsolutePath();
    Path gen = Paths.get(req("gen")).toAbsolutePath();
    Path testGen = Paths.get(req("test-gen")).toAbsolutePath();
    Path manifest = Paths.get(req("manifest")).toAbsolutePath();
    Files.createDirectories(work);

    // ---- 1. AARs: find, explode, unpack classes --------------------------------------------
    List<Aar> aars = new ArrayList<>();
    // Each list file holds one scope; a list file that does not exist contributes no AARs.
    for (String d : opts("aars")) aars.addAll(findAars(Paths.get(d), false));
    for (String d : opts("test-aars")) aars.addAll(findAars(Paths.get(d), true));
    Set<String> jetify = new HashSet<>(opts("jetify"));
    for (Aar a : aars) if (jetify.contains(a.ga())) a.file = jetified(a.file, work.resolve("jetified"));
    // Every AAR is exploded before classes are unpacked, because unpackClasses reads a.dir.
    for (Aar a : aars) explode(a, work.resolve("aar").resolve(a.name));
    unpackClasses(aars.stream().filter(a -> !a.test).collect(Collectors.toList()), classes);
    unpackClasses(aars.stream().filter(a -> a.test).collect(Collectors.toList()), testClasses);

    // ---- fingerprint of every input of steps 2-5 -------------------------------------------
    List<Path> appRes = opts("res").stream().map(Paths::get).filter(Files::isDirectory).collect(Collectors.toList());
    List<Path> appAssets = opts("assets").stream().map(Paths::get).filter(Files::isDirectory).collect(Collectors.toList());
    Path framework = Paths.get(req("framework"));
    // The fingerprint starts with the whole argument line, so changing any option forces a
    // rebuild. It then lists size and modification time of every file under each input.
    StringBuilder fp = new StringBuilder(String.join(" ", args)).append('\n');
    fingerprint(fp, manifest);
    String self = opt("self", null);
    // --self names this program's own source, so editing it also invalidates the cached outputs.
    if (self != null) fingerprint(fp, Paths.get(self));
    for (Path p : appRes) fingerprint(fp, p);
    for (Path p : appAssets) fingerprint(fp, p);
    fingerprint(fp, framework);
    // A jetified AAR is fingerprinted through its converted copy, because a.file was replaced
    // above.
    for (Aar a : aars) fingerprint(fp, a.file);
    Path apk = work.resolve("resources.ap_");
    Path testConfig = testClasses.resolve("com/android/tools/test_config.properties");
    Path fpFile = work.resolve("inputs.txt");
    // Steps 2-5 are skipped only when all three outputs exist and the stored fingerprint equals
    // the new one exactly; step 1 has already run under its own stamps.
    if (Files.exists(apk) && Files.exists(testConfig) && Files.isDirectory(gen)
        && Files.exists(fpFile) && Files.readString(fpFile).equals(fp.toString())) {
      log("resources up to date (" + aars.size() + " AARs)");
      return;
    }

    // ---- 2. manifest and resource sets -----------------------------------------------------
    String appPkg = opt("package", null);
    String mtext = Files.readString(manifest);
    // Only the <manifest> start tag is searched: [^>]*? cannot pass its closing >, and DOTALL lets
    // the tag span several lines.
    Matcher pm = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(mtext);
    if (appPkg == null) {
      // Without --package, the manifest must name the package itself.
      if (!pm.find()) throw new IllegalStateException("no package in " + manifest + ": pass --package");
      appPkg = pm.group(1);
    } else if (!pm.find()) { // Gradle 7+ projects keep the namespace in build.gradle, not in the manifest
      // The package attribute is inserted right after the tag name, so aapt sees the namespace
      // passed on the command line.
      mtext = mtext.replaceFirst("<manifest\\b", "<manifest package=\"" + appPkg + "\"");
    } else if (!pm.group(1).equals(appPkg)) {
      // A manifest package that contradicts --package is an error rather than being silently
      // overridden.
      throw new IllegalStateException("--package " + appPkg + " but the manifest says " + pm.group(1));
    }
    mtext = mtext.replace("${applicationId}", appPkg);
    if (!mtext.contains("<uses-sdk")) { // Gradle keeps minSdk/targetSdk in build.gradle; aapt and Robolectric read them here
      // $1 keeps the whole <manifest ...> start tag and places uses-sdk right after it. The
      // defaults 21 and 35 apply only when --min-sdk or --target-sdk is not given.
      mtext = mtext.replaceFirst("(<manifest\\b[^>]*>)", "$1\n    <uses-sdk android:minSdkVersion=\""
          + opt("min-sdk", "21") + "\" android:targetSdkVersion=\"" + opt("target-sdk", "35") + "\" />");
    }
    Path workManifest = work.resolve("AndroidManifest.xml");
    // aapt and Robolectric read this rewritten copy; the source manifest is left untouched.
    Files.writeString(workManifest, mtext);

    // main AARs before test-scope ones: a test library must not override the app's libraries
    List<Aar> ordered = new ArrayList<>(precedenceOrder(aars.stream().filter(a -> !a.test).collect(Collectors.toList())));
    ordered.addAll(precedenceOrder(aars.stream().filter(a -> a.test).collect(Collectors.toList())));
    // The app's res sets come first in -S order, so app resources win over every AAR's.
    List<Path> resSets = new ArrayList<>(appRes);
    List<String> resNames = new ArrayList<>();
    // resNames runs parallel to resSets, index for index; only AARs that have a res folder add an
    // entry to both.
    for (Path p : appRes) resNames.add("app-" + p.getFileName());
    for (Aar a : ordered) {
      Path r = a.dir.resolve("res");
      if (Files.isDirectory(r)) { resSets.add(r); resNames.add(a.name); }
    }
    Map<String, String> macros = new HashMap<>();
    // All sets feed one map; when two sets define the same macro name, the set that comes later
    // replaces the earlier value.
    for (Path r : resSets) collectMacros(r, macros);
    Path resOut = work.resolve("res");
    // Cleared first, so copies of a res set that is gone, or whose index has shifted, do not
    // linger.
    deleteTree(resOut);
    List<Path> sanitized = new ArrayList<>();
    for (int i = 0; i < resSets.size(); i++) {
      // The two-digit index keeps the folders in -S order when listed, e.g. 00-app-res, then
      // 01-group_artifact.
      Path out = resOut.resolve(String.format("%02d-%s", i, resNames.get(i)));
      copySanitized(resSets.get(i), out, macros);
      sanitized.add(out);
    }

    // framework resource table for aapt -I: a jar/apk as is, or a folder with resources.arsc + AndroidManifest.xml
    Path fwApk = framework;
    // The zip is rebuilt on every run that reaches this point; if either file is missing from the
    // folder, Files.copy throws.
    if (Files.isDirectory(framework)) {
      fwApk = work.resolve("framework.apk");
      try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(fwApk))) {
        for (String n : List.of("AndroidManifest.xml", "resources.arsc")) {
          z.putNextEntry(new ZipEntry(n));
          Files.copy(framework.resolve(n), z);
          z.closeEntry();
        }
      }
    }

    // ---- 3. aapt -------------------------------------------------------------------------
    deleteTree(gen);
    deleteTree(testGen);
    Files.createDirectories(gen);
    Files.createDirectories(testGen);
    // -m creates package folders under -J. --auto-add-overlay lets later -S sets add resources the
    // first set lacks. --output-text-symbols writes the R.txt that step 4 reads from work.
    List<String> cmd = new ArrayList<>(List.of(opt("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", workManifest.toString(), "-I", fwApk.toString(),
        "-J", gen.toString(), "--output-text-symbols", work.toString(), "-F", apk.toString()));
    for (Path s : sanitized) { cmd.add("-S"); cmd.add(s.toString()); }
    for (Path s : appAssets) { cmd.add("-A"); cmd.add(s.toString()); }
    for (Aar a : ordered) {
      Path as = a.dir.resolve("assets");
      if (Files.isDirectory(as)) { cmd.add("-A"); cmd.add(as.toString()); }
    }
    String extra = String.join(":", opts("extra-packages"));
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(extra); }
    StringBuilder shown = new StringBuilder(cmd.get(0) + " " + cmd.get(1));
    // The saved command starts a new backslash-continued line at each argument that begins with -,
    // keeping one option with its value per line.
    for (String c : cmd.subList(2, cmd.size())) shown.append(c.startsWith("-") ? " \\\n  " : " ").append(c);
    Files.writeString(work.resolve("aapt-command.txt"), shown + "\n");
    Process pr;
    try {
      // stderr is merged into stdout, so only one stream has to be drained.
      pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      System.err.println("[android-resources] cannot run " + cmd.get(0) + " (Debian: apt-get install aapt): " + e.getMessage());
      System.exit(1);
      // The return after System.exit keeps pr definitely assigned for the code below.
      return;
    }
    // Output is read to the end before waitFor, so aapt cannot stall on a full pipe.
    String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = pr.waitFor();
    if (!out.isBlank()) System.out.print(out);
    if (rc != 0) {
      System.err.println("[android-resources] aapt failed (exit " + rc + "); command in " + work.resolve("aapt-command.txt")
          + "; sanitized copies of each res/ are in " + resOut);
      System.exit(1);
    }

    // ---- 4. R classes of the AAR packages, from each R.txt with the app's final ids ------------
    Map<String, String> finalIds = new HashMap<>();
    // R.txt lines read "type kind name value", e.g. "int string app_name 0x7f0b0001". The limit of
    // 4 keeps an int[] value such as "{ 0x1, 0x2 }" whole. The key is kind plus name; the value is
    // type plus id.
    for (String line : Files.readAllLines(work.resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) finalIds.put(f[1] + " " + f[2], f[0] + " " + f[3]);
    }
    // aapt has already generated R for the app package and for every --extra-packages entry, so
    // these start out as done.
    Set<String> done = new HashSet<>(opts("extra-packages").stream()
        .flatMap(s -> Arrays.stream(s.split(":"))).collect(Collectors.toSet()));
    done.add(appPkg);
    int rClasses = 0, missing = 0;
    for (Aar a : ordered) {
      Path rtxt = a.dir.resolve("R.txt");
      // done.add also skips a second AAR with the same package, so the first in precedence order
      // writes that package's R. An empty or absent R.txt yields no class.
      if (a.pkg == null || !Files.exists(rtxt) || Files.size(rtxt) == 0 || !done.add(a.pkg)) continue;
      // R classes of test-scope AARs go to test-gen, which keeps them out of the main sources.
      missing += writeLibraryR(a.pkg, rtxt, finalIds, a.test ? testGen : gen);
      rClasses++;
    }
    // Version values are taken from the rewritten manifest text, not from the source manifest.
    if (opt("buildconfig", "false").equals("true")) writeBuildConfig(appPkg, mtext, gen);

    // ---- 5. where Robolectric finds manifest and resources -----------------------------------
    Files.createDirectories(testConfig.getParent());
    Properties tc = new Properties();
    tc.setProperty("android_merged_manifest", workManifest.toString());
    tc.setProperty("android_resource_apk", apk.toString());
    tc.setProperty("android_custom_package", appPkg);
    // Properties.store escapes backslashes and colons, so Windows paths read back unchanged.
    try (Writer w = Files.newBufferedWriter(testConfig)) { tc.store(w, "written by tools/AndroidResources.java"); }

    // Written last, so a run that fails earlier leaves no matching fingerprint and the next run
    // repeats steps 2-5.
    Files.writeString(fpFile, fp.toString());
    log(String.format("%d AARs, %d res sets linked, R for %s%s + %d AAR packages%s; %s (%.1f s)",
        aars.size(), sanitized.size(), appPkg, extra.isEmpty() ? "" : ":" + extra, rClasses,
        missing > 0 ? " (" + missing + " stale R.txt symbols skipped)" : "", work.relativize(apk),
        (System.nanoTime() - t0) / 1e9));
  }

  // ------------------------------------------------------------------------------------------

  /** AARs listed (path-separated) by maven-dependency-plugin's build-classpath goal: files in the local repository. */
  static List<Aar> findAars(Path list, boolean test) throws IOException {
    // A missing list file means no dependencies of that scope.
    if (!Files.exists(list)) return List.of();
    List<Aar> res = new ArrayList<>();
    // The list is one line of paths joined by the platform's path separator; empty pieces from a
    // trailing separator are skipped.
    for (String s : Files.readString(list).trim().split(Pattern.quote(File.pathSeparator))) {
      if (s.isBlank()) continue;
      Aar a = new Aar();
      a.file = Paths.get(s.trim());
      a.test = test;
      // Until the POM supplies the real artifactId, the artifact is the file name without .aar,
      // e.g. core-1.9.0 for core-1.9.0.aar.
      String base = a.file.getFileName().toString().replaceFirst("\\.aar$", "");
      a.artifact = base;
      a.group = "unknown";
      a.version = "";
      Path pom = a.file.resolveSibling(base + ".pom"); // the repository keeps the POM beside the AAR
      if (Files.exists(pom)) {
        a.pom = pom;
        readPom(a);
      }
      // name is fixed here after readPom, so it reflects the POM's group and artifact when they
      // could be read.
      a.name = a.group + "_" + a.artifact;
      res.add(a);
    }
    return res;
  }

  /**
   * Returns only a direct child element with that tag, never a deeper descendant; null if there is
   * none.
   */
  static Element child(Element e, String name) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
    return null;
  }

  /**
   * Accepts a null e, so text(child(root, "parent"), ...) works when there is no <parent>; returns
   * trimmed text or null.
   */
  static String text(Element e, String name) {
    Element c = e == null ? null : child(e, name);
    return c == null ? null : c.getTextContent().trim();
  }

  /**
   * groupId falls back to the parent's groupId, which a POM may inherit. Any parse failure is only
   * logged and leaves the defaults set by findAars.
   */
  static void readPom(Aar a) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(a.pom.toFile()).getDocumentElement();
      String g = text(root, "groupId");
      if (g == null) g = text(child(root, "parent"), "groupId");
      if (g != null) a.group = g;
      if (text(root, "artifactId") != null) a.artifact = text(root, "artifactId");
      if (text(root, "version") != null) a.version = text(root, "version");
      a.deps = pomDependencies(a.pom);
    } catch (Exception e) {
      log("cannot read " + a.pom + ": " + e);
    }
  }

  /**
   * Parses the POM on its own and returns group:artifact pairs without version or scope; a
   * dependency lacking either element is skipped, and a parse error yields an empty list.
   */
  static List<String> pomDependencies(Path pom) {
    List<String> deps = new ArrayList<>();
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      Document d = f.newDocumentBuilder().parse(pom.toFile());
      for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!"dependencies".equals(n.getNodeName())) continue;
        for (Node dep = n.getFirstChild(); dep != null; dep = dep.getNextSibling()) {
          if (!"dependency".equals(dep.getNodeName())) continue;
          String g = null, a = null;
          for (Node c = dep.getFirstChild(); c != null; c = c.getNextSibling()) {
            if ("groupId".equals(c.getNodeName())) g = c.getTextContent().trim();
            if ("artifactId".equals(c.getNodeName())) a = c.getTextContent().trim();
          }
          if (g != null && a != null) deps.add(g + ":" + a);
        }
      }
    } catch (Exception e) {
      log("cannot read " + pom + ": " + e);
    }
    return deps;
  }

  /** The AndroidX form of a support-library AAR, made once by jetifier-processor. */
  static Path jetified(Path aar, Path dir) throws IOException {
    // The converted copy keeps the AAR's file name under dir and is reused while it is at least as
    // new as the input.
    Path out = dir.resolve(aar.getFileName());
    if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(aar)) >= 0) return out;
    Files.createDirectories(dir);
    // Converts with jetifier's bundled default configuration and writes the result to out.
    com.android.tools.build.jetifier.processor.Processor.Companion
        .createProcessor3(com.android.tools.build.jetifier.core.config.ConfigParser.INSTANCE.loadDefaultConfig(),
            false, false, true, false, false, null)
        .transform2(Set.of(new com.android.tools.build.jetifier.processor.FileMapping(aar.toFile(), out.toFile())),
            true, false);
    log("jetified " + aar.getFileName());
    return out;
  }

  /** Explode an AAR once (a stamp holds its size and time). */
  static void explode(Aar a, Path dir) throws IOException {
    // a.dir is set even when the stamp matches, so later steps find the folder on every run.
    a.dir = dir;
    // The stamp is the file size and modification time in milliseconds; a change in either
    // re-extracts the AAR.
    String stamp = Files.size(a.file) + " " + Files.getLastModifiedTime(a.file).toMillis();
    Path st = dir.resolve(".exploded");
    if (!(Files.exists(st) && Files.readString(st).equals(stamp))) {
      // Deleting first means entries removed from a newer AAR do not linger.
      deleteTree(dir);
      unzip(a.file, dir, e -> true);
      Files.writeString(st, stamp);
    }
    Path m = dir.resolve("AndroidManifest.xml");
    if (Files.exists(m)) {
      // Takes the first package= found anywhere in the AAR's manifest text.
      Matcher pm = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(m));
      if (pm.find()) a.pkg = pm.group(1);
    }
  }

  /** Unpack classes.jar and libs/*.jar of each AAR into a class folder, unless already done for this set of AARs. */
  static void unpackClasses(List<Aar> aars, Path dest) throws IOException {
    // With no AARs of this scope, the folder and its stamp are left untouched.
    if (aars.isEmpty()) return;
    StringBuilder sb = new StringBuilder();
    // The stamp lists each AAR's path, size and time in list order, so adding, removing,
    // reordering or updating any AAR re-unpacks the whole set.
    for (Aar a : aars) sb.append(a.file).append(' ').append(Files.size(a.file)).append(' ')
        .append(Files.getLastModifiedTime(a.file).toMillis()).append('\n');
    Path stamp = dest.resolve("META-INF/android-aar-classes.txt");
    if (Files.exists(stamp) && Files.readString(stamp).equals(sb.toString())) return;
    int jars = 0;
    for (Aar a : aars) {
      List<Path> js = new ArrayList<>();
      if (Files.exists(a.dir.resolve("classes.jar"))) js.add(a.dir.resolve("classes.jar"));
      Path libs = a.dir.resolve("libs");
      if (Files.isDirectory(libs)) {
        try (Stream<Path> s = Files.list(libs)) {
          // Jars under libs are taken in sorted name order. With REPLACE_EXISTING in unzip, a
          // later jar's or a later AAR's copy of an entry replaces an earlier one.
          s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(js::add);
        }
      }
      for (Path j : js) {
        // Jar manifests, module-info classes and signature files (.SF, .RSA, .DSA, .EC) are not
        // copied into the shared class folder.
        unzip(j, dest, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class")
            && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"));
        jars++;
      }
    }
    // The stamp is written only after every jar is unpacked, so an interrupted run repeats the
    // work.
    Files.createDirectories(stamp.getParent());
    Files.writeString(stamp, sb.toString());
    log("unpacked " + jars + " jars of " + aars.size() + " AARs into " + dest);
  }

  interface NameFilter { boolean accept(String name); }

  /**
   * Copies each matching file entry to the same relative path under dest. Directory entries are
   * skipped because parents are created for each file.
   */
  static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory() || !filter.accept(n)) continue;
        Path out = dest.resolve(n).normalize();
        // Rejects any entry whose normalized path leaves dest, such as ../x.
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + n + " in " + zip);
        Files.createDirectories(out.getParent());
        // Files.copy reads only the current entry's bytes from the zip stream, and an existing
        // file is overwritten.
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Order AARs for aapt's -S list, where the first definition of a resource wins: an AAR comes before
   * the AARs it depends on, so a library overrides its dependencies' resources as with Gradle.
   */
  static List<Aar> precedenceOrder(List<Aar> aars) {
    Map<String, Aar> byGa = new LinkedHashMap<>();
    // Only the first AAR per group:artifact is kept, so duplicates in the input are dropped.
    for (Aar a : aars) byGa.putIfAbsent(a.ga(), a);
    // Counts, for each AAR, how many other AARs in this list name it as a dependency. Dependencies
    // outside the list, self-references and repeated entries are not counted.
    Map<String, Integer> dependents = new HashMap<>();
    for (Aar a : byGa.values()) dependents.putIfAbsent(a.ga(), 0);
    for (Aar a : byGa.values())
      for (String d : new LinkedHashSet<>(a.deps))
        if (byGa.containsKey(d) && !d.equals(a.ga())) dependents.merge(d, 1, Integer::sum);
    List<Aar> out = new ArrayList<>();
    Deque<Aar> ready = new ArrayDeque<>();
    // Kahn's algorithm starts from the AARs that nothing here depends on, in input order.
    for (Aar a : byGa.values()) if (dependents.get(a.ga()) == 0) ready.add(a);
    while (!ready.isEmpty()) {
      Aar a = ready.poll();
      out.add(a);
      for (String d : new LinkedHashSet<>(a.deps)) {
        if (!byGa.containsKey(d) || d.equals(a.ga())) continue;
        // A dependency becomes ready once all its dependents are emitted. Example: lib depends on
        // core and core on annotation gives lib, core, annotation.
        if (dependents.merge(d, -1, Integer::sum) == 0) ready.add(byGa.get(d));
      }
    }
    for (Aar a : byGa.values()) if (!out.contains(a)) out.add(a); // cycles: cannot happen, but keep everything
    return out;
  }

  // ---- aapt2-only constructs that aapt1 rejects -------------------------------------------------

  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path p : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml")
          && p.getParent().getFileName().toString().startsWith("values"))::iterator) {
        Matcher m = MACRO.matcher(Files.readString(p));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
  }

  static void copySanitized(Path from, Path to, Map<String, String> macros) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        // The relative path is passed as a string, so it resolves under to even though from
        // belongs to another tree.
        Path out = to.resolve(from.relativize(p).toString());
        // Files.walk yields a folder before its contents, so the output folder exists before any
        // file is copied into it.
        if (Files.isDirectory(p)) { Files.createDirectories(out); continue; }
        String folder = p.getParent().getFileName().toString();
        // folders for API 31+ hold the @android:color/system_* colours that the API 29 framework lacks
        Matcher api = Pattern.compile("-v([0-9]+)$").matcher(folder);
        // The -vNN qualifier must end the folder name: values-v31 and drawable-night-v33 are
        // skipped, while values-v30 is kept.
        if (api.find() && Integer.parseInt(api.group(1)) > 30) continue;
        if (p.toString().endsWith(".xml")) {
          String t = Files.readString(p, StandardCharsets.UTF_8);
          String u = sanitize(t, folder.startsWith("values"), macros);
          // Only files that sanitize changed are rewritten. All other files, including every
          // non-xml file, are copied byte for byte.
          if (!u.equals(t)) { Files.writeString(out, u, StandardCharsets.UTF_8); continue; }
        }
        Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static String resolveMacro(String name, Map<String, String> macros, int depth) {
    String v = macros.get(name);
    if (v == null) throw new IllegalStateException("undefined @macro/" + name);
    return v.startsWith("@macro/") && depth < 20 ? resolveMacro(v.substring(7), macros, depth + 1) : v;
  }

  static String sanitize(String t, boolean values, Map<String, String> macros) {
    // the framework aapt links against (API 29) has no android:lStar
    t = t.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    t = t.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
    if (t.contains("@macro/")) { // aapt2 macros: inline them
      // Each @macro/name is replaced by its resolved value; quoteReplacement keeps any $ or \ in
      // that value literal.
      Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
      StringBuffer sb = new StringBuffer();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(resolveMacro(m.group(1), macros, 0)));
      m.appendTail(sb);
      t = sb.toString();
    }
    if (values) {
      // After inlining, the macro definitions themselves are removed from values files.
      t = MACRO.matcher(t).replaceAll("");
      // <id name="x"/> -> <item type="id" name="x"/>
      t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
      // <dimen name="x">30%</dimen> -> fraction item
      t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>",
          "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      // <attr format="float" name="android:alpha"/> inside declare-styleable: aapt1 reads a redefinition
      t = t.replaceAll("(<attr\\b[^>]*?)\\s+format=\"[^\"]*\"([^>]*?\\bname=\"android:[^\"]+\")", "$1$2");
      // Together with the preceding pass, removes format= from framework attrs whether it comes
      // before or after the name. For example, <attr format="float" name="android:alpha"/> becomes
      // <attr name="android:alpha"/>.
      t = t.replaceAll("(<attr\\b[^>]*?\\bname=\"android:[^\"]+\"[^>]*?)\\s+format=\"[^\"]*\"", "$1");
      // the same <attr name="x"/> twice in one declare-styleable
      Matcher ds = Pattern.compile("<declare-styleable\\b[^>]*>(.*?)</declare-styleable>", Pattern.DOTALL).matcher(t);
      StringBuffer sb = new StringBuffer();
      // Within each declare-styleable, only the first bare <attr name="x"/> per name is kept.
      // Attrs with other attributes or a body do not match and are left alone; the seen set resets
      // for every styleable.
      while (ds.find()) {
        Set<String> seen = new HashSet<>();
        Matcher at = Pattern.compile("<attr\\s+name=\"([^\"]+)\"\\s*/>").matcher(ds.group());
        StringBuffer inner = new StringBuffer();
        while (at.find()) at.appendReplacement(inner, seen.add(at.group(1)) ? Matcher.quoteReplacement(at.group()) : "");
        at.appendTail(inner);
        // inner holds the whole styleable including its tags, so the block is replaced in place.
        ds.appendReplacement(sb, Matcher.quoteReplacement(inner.toString()));
      }
      ds.appendTail(sb);
      t = sb.toString();
    } else {
      // aapt1 does not see ids that another file defines with @+id when it compiles this one
      t = t.replace("=\"@id/", "=\"@+id/");
    }
    // copySanitized uses equality with the input to decide whether to write a rewritten copy.
    return t;
  }

  // ---- R of the AAR packages -----------------------------------------------------------------

  static int writeLibraryR(String pkg, Path rtxt, Map<String, String> finalIds, Path genRoot) throws IOException {
    // A TreeMap sorts the nested classes by type name, which keeps the generated source stable
    // between runs.
    Map<String, StringBuilder> byType = new TreeMap<>();
    int missing = 0;
    Set<String> seen = new HashSet<>();
    for (String line : Files.readAllLines(rtxt)) {
      String[] f = line.split(" ", 4);
      if (f.length < 3) continue;
      String key = f[1] + " " + f[2];
      // When a kind and name appear twice in R.txt, only the first is emitted.
      if (!seen.add(key)) continue;
      String fin = finalIds.get(key);
      Matcher fw = Pattern.compile("(.+)_android_(.+)").matcher(f[2]);
      // Example: styleable ColorStateListItem_android_lStar, absent from the app's R.txt, takes
      // the id of ColorStateListItem_lStar.
      if (fin == null && f[1].equals("styleable") && fw.matches()) { // a dropped framework attr (lStar): its
        fin = finalIds.get("styleable " + fw.group(1) + "_" + fw.group(2)); // library twin's index, never set
      }
      // Symbols with no final id are counted and left out of the class.
      if (fin == null) { missing++; continue; }
      // tv[0] is int or int[]; tv[1] is copied verbatim as the Java initializer, e.g. "{
      // 0x7f010000, 0x7f010001 }".
      String[] tv = fin.split(" ", 2);
      StringBuilder sb = byType.computeIfAbsent(f[1], x -> new StringBuilder());
      if (tv[0].equals("int[]")) {
        sb.append("    public static final int[] ").append(f[2]).append(" = ").append(tv[1]).append(";\n");
      } else {
        sb.append("    public static final int ").append(f[2]).append(" = ").append(tv[1]).append(";\n");
      }
    }
    StringBuilder src = new StringBuilder("/* generated by tools/AndroidResources.java from R.txt */\npackage ")
        .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
      src.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey())
          .append("() {}\n").append(e.getValue()).append("  }\n");
    }
    src.append("}\n");
    // The file is placed under the package's folder path so javac finds it under the gen root.
    Path out = genRoot.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, src);
    return missing;
  }

  /**
   * Writes fixed debug values. VERSION_CODE and VERSION_NAME come from the first
   * android:versionCode and android:versionName in the manifest text, defaulting to 1 and "1.0".
   */
  static void writeBuildConfig(String pkg, String manifest, Path gen) throws IOException {
    Matcher vc = Pattern.compile("android:versionCode=\"([0-9]+)\"").matcher(manifest);
    Matcher vn = Pattern.compile("android:versionName=\"([^\"]*)\"").matcher(manifest);
    String src = "package " + pkg + ";\n\npublic final class BuildConfig {\n"
        + "  public static final boolean DEBUG = true;\n"
        + "  public static final String APPLICATION_ID = \"" + pkg + "\";\n"
        + "  public static final String BUILD_TYPE = \"debug\";\n"
        + "  public static final int VERSION_CODE = " + (vc.find() ? vc.group(1) : "1") + ";\n"
        + "  public static final String VERSION_NAME = \"" + (vn.find() ? vn.group(1) : "1.0") + "\";\n}\n";
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("BuildConfig.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, src);
  }

  // ---- files ----------------------------------------------------------------------------------

  static void fingerprint(StringBuilder sb, Path p) throws IOException {
    // An absent input is recorded as such, so its later appearance changes the fingerprint.
    if (!Files.exists(p)) { sb.append("absent ").append(p).append('\n'); return; }
    try (Stream<Path> s = Files.walk(p)) {
      // Sorting makes the listing independent of directory order; a single file works too, since
      // walk yields just that file.
      for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator) {
        sb.append(f).append(' ').append(Files.size(f)).append(' ')
            .append(Files.getLastModifiedTime(f).toMillis()).append('\n');
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order lists children before their parents, so each folder is already empty when it
      // is deleted.
      for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
    }
  }
}
