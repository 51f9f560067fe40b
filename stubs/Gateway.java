/*
 * Stand-in for the p2f4sap gateway (p2fServer), the print server that drives the printers and is
 * not part of this project. It lets submit and poll run end to end on this machine and drives no
 * printer: submit saves the print data in a folder, poll tells which spool IDs were saved there.
 *
 * Run: java stubs/Gateway.java <port> [<folder>]
 * It listens on 127.0.0.1 only, takes one connection at a time and runs until it is stopped.
 * Request and reply are framed as SapBackend frames them: a decimal length, a ';' and then that
 * many bytes. The request holds the URL-encoded line "<cmd> <printer> <group> <spool id or job
 * list>\n", and for submit the raw print data right after it.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class Gateway {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : ".");
        folder.mkdirs();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("gateway stand-in on 127.0.0.1:" + port + ", folder " + folder.getAbsolutePath());
            while (true) {
                try (Socket client = server.accept()) {
                    String reply = answer(client.getInputStream(), folder);
                    System.out.println(reply);
                    OutputStream out = client.getOutputStream();
                    out.write((reply.length() + ";").getBytes(StandardCharsets.US_ASCII));
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    System.out.println("request failed: " + e);
                }
            }
        }
    }

    private static String answer(InputStream in, File folder) throws IOException {
        StringBuilder header = new StringBuilder();
        int b;
        while ((b = in.read()) != ';') {
            if (b < 0) {
                throw new IOException("connection closed before the length");
            }
            header.append((char) b);
        }
        byte[] payload = in.readNBytes(Integer.parseInt(header.toString().trim()));
        int end = 0;
        while (end < payload.length && payload[end] != '\n') {
            end++;
        }
        String[] fields = new String(payload, 0, end, StandardCharsets.US_ASCII).split(" ", -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = URLDecoder.decode(fields[i], StandardCharsets.UTF_8);
        }
        String cmd = fields[0];
        if (cmd.equalsIgnoreCase("submit") && fields.length == 4) {
            byte[] data = Arrays.copyOfRange(payload, Math.min(end + 1, payload.length), payload.length);
            Files.write(new File(folder, fields[3]).toPath(), data);
            return "spool " + fields[3] + " for printer " + fields[1] + ": " + data.length + " bytes received";
        }
        if (cmd.equalsIgnoreCase("poll") && fields.length == 4) {
            StringBuilder reply = new StringBuilder();
            for (String job : fields[3].trim().split(" +")) {
                File file = new File(folder, job);
                reply.append(reply.length() > 0 ? "\n" : "").append("job ").append(job)
                        .append(file.isFile() ? ": received, " + file.length() + " bytes" : ": not received");
            }
            return reply.toString();
        }
        return "command " + cmd + " not understood";
    }
}
