import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts the library and processes command line options.
 */
public class Starter {
    
    // Some static variables
    private static Info info = new Info();
    private static VariableDebug vd = null;
    private static final String lineSeparator = System.getProperty("line.separator");

    // Empty constructor
    public Starter(){}

    // Command line
    public static void main(String args[]){

        // Mode 0 runs nothing and exits with 0. When both -e and -c are given, -c is applied last
        // and wins.
        int mode = 0; // 1 - edit, 2 - check
        int exitValue = 0;
        int index = 0;
        String libraryFile = "";
        // "-" means stdin and stdout, so both streams are used unless -i or -o name a file.
        String inputFile = "-";
        String outputFile = "-";

        ArrayList argList = new ArrayList(Arrays.asList(args));

        Starter starter = new Starter();

        // Header
        String headerLine = "Name: '" + info.get("name") + "'\n" +
                            "Version: '" + info.get("version") + "'\n" +
                            "Compilation Date: '" + info.get("date") + "'\n" +
                            "Author: '" + info.get("author");

        vd = new VariableDebug(headerLine);
	
        // Check wether '-v' flag is present. If TRUE, show version,
        // exit programm.
        index = argList.indexOf("-v");
        // -v and -h are checked before any other option and exit at once, so all other options are
        // ignored.
        if(index != -1){
            showVersion();
            System.exit(0);
        }

        // Check wether '-h' flag is present. If TRUE, show help,
        // exit programm.
        index = argList.indexOf("-h");
        if(index != -1){
            showVersion();
            showHelp();
            System.exit(0);
        }

	// Check if Debug file should be set
        index = argList.indexOf("-d");
        // Only the first occurrence of each option is handled. A repeated option stays in argList
        // and is never looked at again.
        if(index != -1){
            if(index == argList.size()-1){
                System.out.println("Expecting a path name after option '-d'.");
                showHelp();
                System.exit(1);
            }
            vd.add((String)argList.get(index+1));
            // The value is removed before the option so that index still points at the option. The
            // other order would remove the wrong element. The -l, -i and -o blocks below follow
            // the same rule.
            argList.remove(index+1);
            argList.remove(index);
        }

        vd.write("Reading non-standard command line options.");

        // Check if Edit is requested.
	index = argList.indexOf("-e");
	if(index != -1){
		mode = 1;
                argList.remove(index);
                vd.write("Edit mode is requested.");
	}

        // Check if Check is requested.
	index = argList.indexOf("-c");
	if(index != -1){
		mode = 2;
                argList.remove(index);
                vd.write("Check mode is requested.");
	}

        // Check if a library file name is requested.
	index = argList.indexOf("-l");
	if(index != -1){
            if(index == argList.size()-1){
                vd.write("Option '-l' must be followed by a filename.");
                System.out.println("Expecting a file name after option '-l'.");
                showHelp();
                System.exit(1);
            }
            libraryFile = (String)argList.get(index+1);
            argList.remove(index+1);
            argList.remove(index);
            vd.write("Using DLL '" + libraryFile + "'.");
	}

        // Check if input file name is given
        index = argList.indexOf("-i");
	if(index != -1){
            if(index == argList.size()-1){
                vd.write("Option '-i' must be followed by a filename.");
                System.out.println("Expecting a file name after option '-i'.");
                showHelp();
                System.exit(1);
            }
            inputFile = (String)argList.get(index+1);
            argList.remove(index+1);
            argList.remove(index);
            vd.write("Using input file '" + inputFile + "'.");
	}

        // Check if output file name is given
        index = argList.indexOf("-o");
	if(index != -1){
            if(index == argList.size()-1){
                vd.write("Option '-o' must be followed by a filename.");
                System.out.println("Expecting a file name after option '-o'.");
                showHelp();
                System.exit(1);
            }
            outputFile = (String)argList.get(index+1);
            argList.remove(index+1);
            argList.remove(index);
            vd.write("Using output file '" + outputFile + "'.");
	}

        // ---------------------------------
        // Let's start the editor
        // ---------------------------------

        if(mode == 1) {
            // The result of the edit is only seen through getMolfile. A failed edit yields null
            // there and exit code 1.
            exitValue = starter.launchEditor(libraryFile, inputFile, outputFile);
        }
        else if(mode == 2) {
            exitValue = starter.check(libraryFile);
        }

	vd.write("Exiting.");

	System.exit(exitValue);
    }

    /**
     * Launches the editor
     * @param libraryFile The path to the library file.
     * @param inputFile The input file as the input structure or the path to it.
     * If omitted or an empty string, no structure will be used as the input structure.
     * -> The path "-" means "stdin".
     * @param outputFile The output file where the output structure is written to or the path to it.
     * If omitted or an empty string, no structure will be written to a file.
     * -> The path "-" means "stdout".
     * @return Error value, 0 if everything went OK.
     */
    private int launchEditor(String libraryFile, String inputFile, String outputFile){

        vd.write("Creating external library interface.");
        // Created unloaded; the init call below does the actual load.
        EditLib library = new EditLib();
        library.setVD(vd);
		
        // Initalize library
        vd.write("Initializing library file '" + libraryFile + "'.");

        // Without -l the library path is empty, so this always fails and returns 1.
        if(library.init(libraryFile)){
            vd.write("Library file initialized.");

            /* Read input structure */
            String inputStructure = readInputStructure(inputFile);

            // Let's edit the structure
            if(inputStructure != null && !inputStructure.equals("")){
                // A missing, empty or unreadable input file all lead to editing without a
                // structure.
                vd.write("Starting editing with input structure.");
                library.edit(inputStructure.getBytes());
            }
            else{
                vd.write("Starting editing without input structure.");
                library.edit();
            }
            vd.write("Finished editing.");

            /* Dump output structure */
            boolean written = writeOutputStructure(outputFile, library.getMolfile());

            vd.write("Closing library.");
            // The library is released before the result is checked, so it is freed on both
            // outcomes.
            library.done();

            // False both when editing produced no molfile and when writing the output failed.
            if(!written){
                vd.write("Editing has failed.");
                return 1;
            }
            vd.write("Editing has finished - everything is fine.");
            return 0;
        }

        vd.write("Error while initializing library file.");
        System.out.println("Cannot edit - library not ready.");
        return 1;
    }

    /**
     * Checks if the library works properly by querying it.
     * @param libraryFile The path to the library file.
     * @return 0 if the library works properly, 1 otherwise.
     */
    private int check(String libraryFile){

        int iReturn = 1;
        EditLib library = new EditLib();

        if(library.init(libraryFile)){

            // Only a check code of 1 counts as working; 0 and every other code map to 1, which is
            // also printed to stdout.
            if(library.check() == 1) iReturn = 0;
            else iReturn = 1; // Error
            
            library.done();

        }
        else{
            iReturn = 1; // Error
        }

        // Write return code to stdout
        System.out.println(iReturn);
        
        return iReturn;

    }

    /**
     * Reads the input structure file given by the command line.
     * @param inputFile The file name which should be read as the input structure.
     * If <i>null</i> or an empty string, no structure is read.
     * -> The path "-" means "stdin".
     * @return The input structure as the type
     * as being queried by the library.
     */
    private String readInputStructure(String inputFile){

        // Stays null for an empty name, a missing or 0-byte file, or any exception. Stdin with no
        // data gives an empty string.
        String inputStructure = null;

        if(inputFile == null || inputFile.equals("")){
            vd.write("Input structure file not given - using no structure as input.");
        }
        else{
            
            try{

                boolean fileOk = true;

                // Is the input structure read from stdin or
                // from a file?
                if(inputFile.equals("-")){
                    vd.write("Reading input structure from stdin.");
                }
                else{
                    vd.write("Reading input structure file '" + inputFile + "'.");
                
                    // Check if file exists and if it has an appropriate size
                    File f = new File(inputFile);
                    // The existence and size checks apply only to files; stdin is read whatever it
                    // contains.
                    if(!f.exists()){
                        vd.write("Input file does not exist.");
                        fileOk = false;
                    }
                    else if(f.length() <= 0){
                        vd.write("Input file seems to be empty - has a size of 0 bytes.");
                        fileOk = false;
                    }
                    else{
                        vd.write("Input file has a size of " + f.length() + " bytes.");
                    }
                }

                if(fileOk){
                    // Create input stream
                    InputStreamReader isr = null;
                    if(inputFile.equals("-")){
                        vd.write("Preparing stdin input stream.");
                        isr = new InputStreamReader(System.in);
                    }
                    else{
                        vd.write("Preparing file input stream.");
                        FileInputStream fin =
                                new FileInputStream(inputFile);
                        isr = new InputStreamReader(fin);
                    }

                    vd.write("Opening input stream.");

                    // Create reader
                    BufferedReader myInput = new BufferedReader(isr);

                    // Read structure
                    vd.write("Input stream ready, starting to read file.");
                    // readLine drops the line endings, so every line is rejoined with the platform
                    // separator. Line endings therefore become platform style, and the last line
                    // also gets one.
                    inputStructure = "";
                    String line;
                    int i=0;
                    while((line = myInput.readLine()) != null){
                        i++;
                        inputStructure += line + lineSeparator;
                    }
                    vd.write("File has been read; buffer length is "
                            + inputStructure.length() + " bytes in "
                            + i + " lines.");
                }
            }
            catch(SecurityException se){
                vd.write("Read access to input file is denied by security manager.");
                vd.write(se);
            }
            catch(FileNotFoundException fe){
                vd.write("Input file cannot be found.");
                vd.write(fe);
            }
            catch(IOException ie){
                vd.write("IO Error while reading input file.");
                vd.write(ie);
            }
            catch(Throwable t){
                vd.write("Unknown exception.");
                vd.write(t);
            }
        }

        return inputStructure;
    }

    /**
     * Writes the output structure.
     * @param outputFile The path of the output file.
     * If empty or <i>null</i> no output will be created.
     * -> The path "-" means "stdout".
     * @param buffer The buffer to be written as the output structure
     * as <i>bytes</i>.
     * @return <i>false</i> if no structure is available or it cannot be written.
     */
    private boolean writeOutputStructure(String outputFile, byte[] buffer){

        vd.write("Retrieving output structure.");
        // No structure is available when editing failed
        if(buffer == null){
            // Null comes from getMolfile when the edit failed.
            vd.write("No output structure available - no output will be created.");
            return false;
        }
        vd.write("Output structure has a length of " + buffer.length + " bytes.");

        // A missing output name counts as success: true is returned without writing anything.
        if(outputFile == null || outputFile.equals("")){
            vd.write("Output file is not given - no output will be created.");
        }
        else{
            if(outputFile.equals("-")){
                vd.write("Output structure will be dumped to stdout.");
                // Dump structure to stdout
                System.out.write(buffer, 0, buffer.length);
                // Flushed so the bytes reach stdout before the program exits.
                System.out.flush();
            }
            else{
                try{
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    fos.write(buffer);
                    fos.close();
                }
                catch(SecurityException se){
                    vd.write("Write access to output file is denied by security manager.");
                    vd.write(se);
                    return false;
                }
                catch(FileNotFoundException fe){
                    vd.write("Output file or its parent directoy cannot be created.");
                    vd.write(fe);
                    return false;
                }
                catch(IOException ie){
                    vd.write("IO Error while writing output file.");
                    vd.write(ie);
                    return false;
                }
                catch(Throwable t){
                    vd.write("Unknown exception.");
                    vd.write(t);
                    return false;
                }
            }            
        }

        return true;

    }

    /**
    * Shows the current version of the code.
    */
    private static void showVersion(){
            System.out.println("This is " + info.get("name") + " by " + info.get("author") + ". " +
                               "  Version " + info.get("version") + ", " +
                                           "compiled at " + info.get("date"));
    }

    /**
     * Shows the help message.
     */
    private static void showHelp(){
            System.out.println("  ");
            System.out.println("Usage: java -jar <path/to/ReaxysSEAdmin.jar> [options]");
            System.out.println("  where opetions may be");
            System.out.println("  -v: Show version and exit.");
            System.out.println("  -h: Show help and exit.");
            System.out.println("  -d <filename>: If given, debug messages will be dumped to given file. '-' dumps to stdout.");
            System.out.println("  -l <filename>: The path to the dll library.");
            System.out.println("  -i <filename>: The path to the input file.");
            System.out.println("  -o <filename>: The path to the output file.");
            System.out.println("  -e: Start the edit function, i.e. launch the editor.");
            System.out.println("  -c: Start the check function, i.e. check the editor.");
    }

}
