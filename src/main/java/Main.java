/*
 * Reads the command-line arguments and either prints bundled version text for a "-v" argument or
 * records the arguments in the log and runs one SapBackend request. Any exception from that
 * request is written to the log with its stack trace and reported on standard output as a single
 * line whose spaces are backslash-escaped. Each of these paths ends with exit status 0.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class Main {

    private Main(){
        
    }

    public static void main(String[] args) {
        // log stays null if the Log constructor throws, which is why every later use checks it,
        // here and in SapBackend.
        Log log = null;
        try {
            log = new Log();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        for (String s : args) {
            if (s.trim().equalsIgnoreCase("-v")) {
                try {
                    InputStream input = Main.class.getResourceAsStream("version.txt");
                    // The "\\A" delimiter matches only at the start of input, so next() returns
                    // the whole resource as one token; an empty resource gives "".
                    Scanner scanner = new Scanner(input).useDelimiter("\\A");
                    String result = scanner.hasNext() ? scanner.next() : "";
                    System.out.println(result);
                } catch (Exception e) {
                    System.err.println("version info missing!");
                }
                // "-v" ends the program as soon as the version is printed, whatever other
                // arguments follow.
                System.exit(0);
            }
        }

        if (log != null) {
            log.writeArgs(args);
        }

        try {
            SapBackend print = new SapBackend(args, log);
            print.execute();
        } catch (Exception e) {
            if (log != null) {
                log.writeLine("Exception: " + e.getMessage());
                for(StackTraceElement s : e.getStackTrace()){
                    log.writeLine(s.toString());
                }
            }
            String s = e.toString();
            // Escapes every space, so "java.io.IOException: bad file" becomes
            // "java.io.IOException:\ bad\ file", in the same style as the fixed prefix printed
            // next.
            s = s.replaceAll(" ", "\\\\ ");
            System.out.println("2.00 01 05 - p2f4sap\\ exception:\\ " + s);
            if (log != null) {
                log.closeLog();
            }
            System.exit(0);
        }

        if (log != null) {
            log.closeLog();
        }

        System.exit(0);
    }
}
