/*
 * Appends the entries of one run to p2f4sap.log in the working directory, one entry a line. Each
 * line is flushed as it is written, so the log holds everything written before a System.exit.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

class Log {

    private final PrintWriter out;

    Log() throws IOException {
        this.out = new PrintWriter(new FileWriter("p2f4sap.log", true), true);
    }

    /**
     * Starts the run's entries with the time and the argument list on one line.
     */
    void writeArgs(String[] args) {
        writeLine(new Date() + " args: " + String.join(" ", args));
    }

    void writeLine(String line) {
        out.println(line);
    }

    void closeLog() {
        out.close();
    }
}
