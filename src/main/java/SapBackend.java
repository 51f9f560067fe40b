/*
 * Sends one command to a gateway over TCP and prints its reply. The constructor takes the command
 * from args[0], reads flag/value pairs into fields and checks the required ones. execute calls
 * sendCommand, which builds the request with prepareRequest (readArgs, then readPrintData for
 * submit, then createHeader). It then opens the socket, writes the request, reads the reply and
 * closes the socket. Request and reply are both framed as a decimal length, a ';' and then that
 * many bytes or characters.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Real SAP Backend.
 */
class SapBackend {

    private Socket client;
    private final Log log;
    /**
     * Stays 0 unless "-p2fPort" is given.
     */
    private int serverPort;
    private String[] args;
    private final String sapCmd;
    //default parameters
    private String serverIP = "";
    private String spoolID = "";  // -EI
    private String rplyMsgGrp = ""; // -EG
    private String printer = ""; // -P
    private String jobList = ""; // -EL
    private String printFilePath = "";
    private String printFileName = "";
    final static HashSet<String> filter = new HashSet<> (Arrays.asList(
            new String[] {"-p2fip", "-p2fport", "-f"}));

    /**
     * With no arguments it prints a status line, closes the log and exits the process before any
     * field is set.
     */
    SapBackend(String[] args, Log log) {
        // no arguments passed -> exit
        if (args.length == 0) {
            System.out.println("2.00 01 05 - p2f4sap\\ Exception:\\ Called\\ without\\ arguments");
            if (log != null) {
                log.writeLine("Called without arguments -> exit");
                log.closeLog();
            }
            System.exit(0);
        }
        this.log = log;
        this.sapCmd = args[0];
        // arguments for p2fServer server
        processArgs(args);

        this.args = args;
    }

    private void connectGateway() throws IOException {
        this.client = new Socket();
        // Gives up on connecting after 5000 ms.
        client.connect(new InetSocketAddress(this.serverIP, this.serverPort), 5000);
    }

    private void closeGateway() throws IOException {
        this.client.close();
    }

    private String sendCommand() throws IOException {
        
        StringBuilder serverResponse = new StringBuilder();
        byte[] cmdRequest = prepareRequest();

        connectGateway();

        try {
            // Each read that waits longer than 15000 ms throws a SocketTimeoutException, which
            // reaches Main's handler; the socket is closed on every path.
            this.client.setSoTimeout(15000);

            DataOutputStream out = new DataOutputStream(this.client.getOutputStream());
            out.write(cmdRequest);
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(this.client.getInputStream()));
            // message size is retreived first
            // read bytes to the ;

            int sign;

            // Collects the decimal length up to the ';', so a reply starting "12;" gives
            // bytesToRead = 12. A gateway that closes before the reply ends gives an IOException.
            while ((sign = in.read()) != ';') {
                if (sign == -1) {
                    throw new IOException("Gateway closed the connection");
                }
                serverResponse.append((char) sign);
            }
            // now convert the response to integer

            int bytesToRead = Integer.parseInt(serverResponse.toString());
            serverResponse = new StringBuilder();
            // read the msg
            for (int i = 0; i < bytesToRead; i++) {
                // Reads exactly bytesToRead characters, decoded by the reader's default charset.
                if ((sign = in.read()) == -1) {
                    throw new IOException("Gateway closed the connection");
                }
                serverResponse.append((char) sign);
            }
        } finally {
            closeGateway();
        }

        String outs = serverResponse.toString();
        int i;
        // skip leading newlines
        for (i = 0; i < outs.length() && outs.charAt(i) == '\n'; i++);

        outs = outs.substring(i);
        
        return outs;
    }

    private byte[] prepareRequest() throws IOException {
        
        byte[] printData = new byte[0];
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // if the request is submit, PrintData array will contain the content of the file
        StringBuilder arguments = readArgs();

        // URLEncoder output is pure ASCII, so this character count equals the byte count once
        // encoded as US-ASCII.
        int payloadLen = arguments.length();

        if ("submit".equalsIgnoreCase(sapCmd)) {
            printData = readPrintData();
            payloadLen += printData.length;
        }
        
        // For submit with the argument line "submit P1 G1 42\n" (16 characters) and a 100-byte
        // file, the header is "116;". The length never counts the header itself.
        StringBuilder payload = createHeader(payloadLen);
        payload.append(arguments);
        byteStream.write(payload.toString().getBytes(Charset.forName("US-ASCII")));
        if ("submit".equalsIgnoreCase(sapCmd)) {
            byteStream.write(printData);
        }
        
        return byteStream.toByteArray();
    }

    private StringBuilder readArgs() {
        
        StringBuilder arguments = new StringBuilder();

        // Spaces inside values become '+', e.g. printer "HP 1" becomes "HP+1", so the single
        // spaces added here stay the only field separators.
        arguments.append(URLEncoder.encode(sapCmd));
        arguments.append(" ");
        arguments.append(URLEncoder.encode(printer));
        arguments.append(" ");
        arguments.append(URLEncoder.encode(rplyMsgGrp));
        arguments.append(" ");
        if ("submit".equalsIgnoreCase(sapCmd)) {
            arguments.append(URLEncoder.encode(spoolID));
        } else if ("poll".equalsIgnoreCase(sapCmd)) {
            arguments.append(URLEncoder.encode(jobList));
        } else {
            // Any command other than submit or poll fails here, before prepareRequest returns and
            // before any socket is opened.
            throw new RuntimeException("Unsupported command " + sapCmd);
        }
        
        // The newline ends the argument line; for submit the raw print data follows directly after
        // it.
        arguments.append("\n");
        
        return arguments;
    }

    private byte[] readPrintData() throws IOException {

        if (printFilePath == null) {
            throw new RuntimeException("File not found.");
        }

        File printFile = new File(printFilePath);
        FileInputStream printFileStream = new FileInputStream(printFile);
        // The buffer is sized from the file's length at this moment.
        byte[] printData = new byte[(int) printFile.length()];
        if (log != null) {
            log.writeLine("printfile: " + printFile.getAbsolutePath());
        }
        printFileStream.read(printData);
        printFileStream.close();

        return printData;

    }

    private StringBuilder createHeader(int payloadLen) {
        StringBuilder header = new StringBuilder();
        // The two inserts at position 0 produce "<payloadLen>;".
        header.insert(0, ";");
        header.insert(0, payloadLen);

        return header;

    }

    /**
     * Writes the reply to standard output and to the log, and returns it unchanged.
     */
    String execute() throws IOException {
        String s = sendCommand();
        System.out.println(s);
        if (log != null) {
            log.writeLine("printed: " + s);
        }

        return s;
    }

    private void processArgs(String... args) {
        // Start with argument 1 because the sapCmd is arg[0]
        // Reads from index 1 in flag/value pairs and compares flags case-insensitively; an unknown
        // flag is skipped together with the argument after it.
        for (int i = 1; i < args.length; i += 2) {
            if (args[i].equalsIgnoreCase("-p2fIP")) {
                // ip of the p2f4sap server
                serverIP = args[i + 1].trim();
            } else if (args[i].equalsIgnoreCase("-p2fPort")) {
                serverPort = Integer.parseInt(args[i + 1].trim());
            } else if (args[i].equalsIgnoreCase("-F")) {
                // path and file of the data to print
                printFilePath = args[i + 1].trim();
                // Keeps the part after the last File.separator, e.g. "/tmp/job.ps" gives "job.ps";
                // a path without a separator is kept whole.
                printFileName = printFilePath.substring(printFilePath.lastIndexOf(File.separator) + 1, printFilePath.length());
            } else if (args[i].equalsIgnoreCase("-EI")) {
                // The number of the spoolid
                spoolID = args[i + 1].trim();
            } else if (args[i].equalsIgnoreCase("-EG")) {
                // gets the value of the replymessagegroup specified via command Line
                rplyMsgGrp = args[i + 1].trim();
            } else if (args[i].equalsIgnoreCase("-P")) {
                // gets the printer id
                printer = args[i + 1].trim();
            } else if (args[i].equalsIgnoreCase("-EL")) {
                //gets the job id(s), separator is space byte
                StringBuilder buildList = new StringBuilder();
                // "-EL" takes every following argument up to the next one starting with "-". For
                // ["poll","-EL","1","2","-P","lp"] the inner loop stops at i=4, sets i back to 2,
                // and the outer i += 2 lands on "-P". If the list runs to the end, i equals
                // args.length and the outer loop ends.
                for (i++ ; i < args.length; i++) {
                    if (args[i].startsWith("-")) { // param was read
                        i -= 2;
                        break;
                    }
                    buildList.append(args[i]);
                    buildList.append(" ");
                }
                jobList = buildList.toString().trim();
            }
        }
        // Each failing check throws a RuntimeException, which Main logs and reports as its status
        // line.
        if (printer.trim().isEmpty()) {
            throw new RuntimeException("No printer");
        }
        if (rplyMsgGrp.trim().isEmpty()) {
            throw new RuntimeException("No reply message group");
        }
        if (sapCmd.trim().equalsIgnoreCase("poll") && jobList.trim().isEmpty()) {
            throw new RuntimeException("No joblist");
        }
        if (sapCmd.trim().equalsIgnoreCase("submit") && spoolID.trim().isEmpty()) {
            throw new RuntimeException("No spoolid");
        }

        this.args = args;
    }
}
