// Stand-in for the kdoctor environment checker: checks a project folder and this machine for what the flags ask
// (--gradle, --gradle-project, --android, --xcode), prints a line per check, [v] for a pass and [x] for a problem,
// and exits 1 when there is a problem.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class Kdoctor {
  static int problems = 0;

  static void check(String name, boolean ok, String problem) {
    System.out.println(ok ? "[v] " + name : "[x] " + name + ": " + problem);
    if (!ok) problems++;
  }

  static boolean onPath(String program) {
    String path = System.getenv().getOrDefault("PATH", "");
    return Arrays.stream(path.split(File.pathSeparator)).anyMatch(dir -> new File(dir, program).canExecute());
  }

  static boolean anyExists(Path dir, String... names) {
    return Arrays.stream(names).anyMatch(name -> Files.exists(dir.resolve(name)));
  }

  public static void main(String[] args) throws Exception {
    List<String> flags = Arrays.asList(args);
    int projectIndex = flags.indexOf("--project");
    Path project = Path.of(projectIndex >= 0 && projectIndex + 1 < args.length ? args[projectIndex + 1] : ".");
    System.out.println("Environment diagnose for " + project.toAbsolutePath().normalize());
    check("Java", Runtime.version().feature() >= 17, "Java 17 or newer is needed, found " + Runtime.version());
    check("Project folder", Files.isDirectory(project), project + " is not a folder");
    if (flags.contains("--gradle")) {
      check("Gradle", anyExists(project, "gradlew") || onPath("gradle"), "no gradlew in the project and no gradle on the PATH");
    }
    if (flags.contains("--gradle-project")) {
      check("Gradle project", anyExists(project, "settings.gradle", "settings.gradle.kts") && anyExists(project, "build.gradle", "build.gradle.kts"),
            "no settings.gradle(.kts) and build.gradle(.kts) in the project");
    }
    if (flags.contains("--android")) {
      boolean sdk = System.getenv("ANDROID_HOME") != null || System.getenv("ANDROID_SDK_ROOT") != null ||
                    (Files.exists(project.resolve("local.properties")) && Files.readString(project.resolve("local.properties")).contains("sdk.dir"));
      check("Android SDK", sdk, "no ANDROID_HOME, ANDROID_SDK_ROOT or sdk.dir in local.properties");
    }
    if (flags.contains("--xcode")) {
      check("Xcode", onPath("xcodebuild"), "xcodebuild is not on the PATH");
    }
    System.out.println(problems == 0 ? "No problems found" : problems + " problem(s) found");
    System.exit(problems == 0 ? 0 : 1);
  }
}
