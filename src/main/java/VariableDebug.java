import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Writes debug messages to any number of destinations, i.e. files or stdout.
 * Nothing is written until a destination has been added.
 */
public class VariableDebug {

    private String header = null; // Written first to each destination
    private ArrayList<PrintStream> outputs = new ArrayList<PrintStream>();

    /**
     * Creates a new instance of the class without a header.
     */
    public VariableDebug(){}

    /**
     * Creates a new instance of the class.
     * @param header The header that is written first to each destination.
     */
    public VariableDebug(String header){
        this.header = header;
    }

    /**
     * Adds a destination for the debug messages.
     * @param fileName The path of the file to write to. '-' means stdout.
     */
    public void add(String fileName){
        try{
            // "-" shares System.out rather than opening a stream; files get autoflush, so each
            // println is flushed at once.
            PrintStream ps = fileName.equals("-") ? System.out :
                    new PrintStream(new FileOutputStream(fileName), true);
            // Only reached if the stream opened, so a destination that cannot be opened is never
            // listed.
            this.outputs.add(ps);
            // The header goes out when a destination is added, so later destinations still get it
            // first.
            if(this.header != null) ps.println(this.header);
        }
        catch(Exception e){
            // An unopenable destination is reported on stderr and skipped; other destinations are
            // unaffected.
            e.printStackTrace();
        }
    }

    /**
     * Writes a message as one line to every destination; each destination flushes it at once.
     * @param message The message to be written.
     */
    public void write(String message){
        // With no destinations added, messages are dropped silently.
        for(PrintStream ps : this.outputs){
            ps.println(message);
        }
    }

    /**
     * Writes a throwable with its stack trace to every destination.
     * @param e The throwable to be written.
     */
    public void write(Throwable e){
        for(PrintStream ps : this.outputs){
            e.printStackTrace(ps);
        }
    }

}
