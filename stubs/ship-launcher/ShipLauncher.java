// Stand-in for the workspace launcher program. `launch --workspace-id ID --caches DIR [--project PATH]` listens on a
// free loopback port, prints `port=N` and greets each connection with the workspace id, until
// `stop --workspace-id ID --caches DIR` asks it to end.
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ShipLauncher {
  public static void main(String[] args) throws IOException {
    Map<String, String> options = new HashMap<>();
    for (int i = 1; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
    String id = options.get("--workspace-id");
    String caches = options.get("--caches");
    if (args.length == 0 || id == null || caches == null) {
      System.out.println("error: usage: launch|stop --workspace-id ID --caches DIR [--project PATH]");
      System.exit(2);
    }
    Path stopFile = Path.of(caches, id + ".stop");
    if (args[0].equals("stop")) {
      Files.createDirectories(stopFile.getParent());
      Files.writeString(stopFile, "stop");
      return;
    }
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      server.setSoTimeout(200);
      System.out.println("launching workspace " + id + " for " + options.getOrDefault("--project", "an empty workspace"));
      System.out.println("port=" + server.getLocalPort());
      System.out.flush();
      while (!Files.exists(stopFile)) {
        try (Socket socket = server.accept()) {
          new PrintWriter(socket.getOutputStream(), true).println("workspace " + id);
        } catch (SocketTimeoutException e) {
          // check the stop file again
        }
      }
      Files.delete(stopFile);
      System.out.println("stopped");
    }
  }
}
