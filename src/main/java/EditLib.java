import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Adminsitrates the external library calls for the ctabedit libray editor.
 * The library must be written in such a manner that it can be called through
 * the JNA library Interface.
 */
class EditLib {

    private String libraryPath; // The path to the dll or so file
    private Edit library; // The external library
    private boolean libraryLoaded = false; // Flags if the library has been loaded
    private boolean molfileEdited = false; // Flags if the structure has been edited

    private String classError = "";
    /**
     * The same buffer carries data both ways: the input is copied in, the library writes its
     * result back, and maxLen is passed to the library as the size limit.
     */
    private int maxLen = 640*1024; // 640 kBytes
    private byte[] molfileBuffer = new byte[maxLen]; // The buffer for the molfile
    /**
     * Obtained from Init when the library loads and passed to every later library call; done sets
     * it back to null.
     */
    private Pointer handle; // The protected pointer when library is used

    private VariableDebug vd = new VariableDebug();

    /**
     * Creates a new instance of the class without initializing the external library.
     * To work with the external library, call @init.
     */
    public EditLib(){
        setError();
        // An empty path makes loadLibrary do nothing, so this instance stays unloaded until init
        // is called with a real path.
        init("");
    }

    /**
     * Creates a new instance of the class and initializes the external editing
     * library.
     * @param Path The path to the external edit library.
     */
    public EditLib(String Path){
        setError();
        init(Path);
    }

    /**
     * Initializes the class iself and the external dll library.
     * @param Path The path to the external edit library.
     */
    public boolean init(String Path){
        this.libraryPath = Path;
        // Only the first successful load takes effect. While the library is loaded, a new path is
        // stored but not loaded.
        return loadLibrary();
    }

    /**
     * Queries the library for its name.
     * @return The library name as a String.
     */
    public String getName(){
        if(!this.libraryLoaded){
            setError("Library not loaded.");
            return "";
        }

        return this.library.Name();
    }

    /**
     * Queries the library for its version string.
     * @return The version string as a String
     */
    public String getVersion(){
        if(!this.libraryLoaded){
            setError("Library not loaded.");
            return "";
        }

        return this.library.Version();
    }

    /**
     * Queries the library for some additional information.
     * @return Additional information as a String.
     */
    public String getInfo(){
        if(!this.libraryLoaded){
            setError("Library not loaded.");
            return "";
        }

        return this.library.Info();
    }

    /**
     * Retrieves the message that is produced by the library function.
     * @return The message produced by the library.
     */
    public String message(){
        String sReturn = "";

        if(this.libraryLoaded){

            try{

                sReturn = this.library.Message(this.handle);

            }
            catch(Throwable e){
                this.vd.write("Fatal error while retrieving message.");
                this.vd.write(e);
            }

        }
        
        return sReturn;
    }

    /**
     * If an error occured while using the functions of this class, it can be
     * retrieved with this function.
     * @return The latest error or an empty string if no error occured.
     */
    public String getError(){
        return this.classError;
    }

    /**
     * Sets a 'VariableDebug' class instance that will
     * be used to debug this class.
     * @param vd The 'vd' instance.
     */
    public void setVD(VariableDebug vd){
        this.vd = vd;
    }

    /**
     * Starts the editor with no input structure.
     * @return 'true' if the editing went OK.
     */
    public boolean edit(){
        // An empty array puts only the 0 terminator into the buffer, so the library starts with no
        // structure.
        return this.edit("".getBytes());
    }

    /**
     * Starts the editor with an input structure.
     * @param molfile The structure to be edited in ctab format (either mol or rxn).
     * @return 'true' if the editing went OK.
     */
    public boolean edit(byte[] molfile){

        int i=0;

        if(!this.libraryLoaded){
            this.vd.write("Library not loaded.");
            setError("Library not loaded.");
            return false;
        }

        // Clear buffer
        this.molfileBuffer[0] = 0;

        // Reset first so that a failed or throwing edit makes getMolfile return null instead of an
        // earlier result.
        this.molfileEdited = false;

        try{

            // Copy molfile to buffer
            this.vd.write("Copying input structure of " + molfile.length + " bytes.");

            // The input needs one byte more than its length for the 0 terminator. Input of maxLen
            // bytes or more runs past the buffer, is caught below and makes the edit return false.
            for(i=0; i<molfile.length; i++){
                this.molfileBuffer[i] = molfile[i];
            }
            this.molfileBuffer[i] = 0;

            // Start editing
            this.vd.write("Starting edit process, maxLen is " + this.maxLen + " bytes.");
            // JNA passes the array to the library and copies the native contents back into
            // molfileBuffer after the call. A return of 0 means success.
            int error = this.library.Edit(this.handle, this.molfileBuffer, this.maxLen);            
            if(error != 0){
                this.vd.write("Edit process finished with error " + error + ".");
                setError("Error while editing structure");
            }
            else{
                this.vd.write("Edit process finished, length is now " + this.molfileBuffer.length + ".");
                this.molfileEdited = true;                
            }
            
        }
        catch(Throwable e){
            this.vd.write("Fatal error while editing structure.");
            this.vd.write(e);
        }

        return this.molfileEdited;
    }

    /**
     * Retrieves the edited molfile from the buffer.
     * @return The edited molfile or <i>null</i> if no molfile has been edited yet.
     */
    public byte[] getMolfile(){

        if(!this.molfileEdited) return null;

        this.vd.write("Retrieving molfile.");
        // Decoded with the platform default charset. Only the text before the first 0 char is
        // returned.
        String molfile = new String(this.molfileBuffer);
        // Substring to there where the 0 is
        molfile = molfile.substring(0, molfile.indexOf(0));
        this.vd.write("Molfile retrieved.");
        return molfile.getBytes();
    }

    /**
     * Loads the external library and, if not yet done,
     * initializes the library.
     * @return <i>true</i> if everything OK.
     */
    private boolean loadLibrary(){

        // Loading happens at most once until done clears the loaded flag. A null or empty path is
        // skipped and reported as not loaded.
        if(this.libraryPath != null &&
            !this.libraryPath.equals("") &&
            !this.libraryLoaded){

            this.vd.write("Loading library '" + this.libraryPath + "'.");
            try{
                this.library = Native.loadLibrary(this.libraryPath, Edit.class);
                this.vd.write("Library loaded.");

                // The flag is set only after Init returns, so a throwing Init leaves the instance
                // unloaded.
                this.handle = this.library.Init();
                this.vd.write("Library initialized.");

                this.libraryLoaded = true;
            }
            catch(Throwable e){
                this.vd.write("Cannot load library.");
                this.vd.write(e);
            }
            
        }

        return this.libraryLoaded;

    }

    /**
     * Signalizes to the library to free its resources etc and unloads
     * the library.
     */
    public void done(){
        if(this.libraryLoaded){
            this.vd.write("Unloading library.");
            try{
                // Cleared before calling Done, so the instance counts as unloaded even if Done
                // throws.
                this.libraryLoaded = false;
                this.library.Done(this.handle);
                this.vd.write("Library unloaded.");
                this.handle = null;
            }
            catch(Throwable e){
                this.vd.write("Cannot unload library.");
                this.vd.write(e);
            }
        }
    }

    /**
     * Checks if the internal library works properly.
     * @return An error code.<br>
     * 0 - Library is not loaded or failed while being queried.<br>
     * 1 - Library is up and working.<br>
     * other - Library has an internal error and is not working.<br>
     */
    public int check(){
        // Stays 0 when the library is not loaded or the query throws, matching the documented code
        // 0.
        int iReturn = 0;
        if(this.libraryLoaded){
            try{
                iReturn = this.library.Check(this.handle);
            }
            catch(Throwable e){
                this.vd.write("Cannot load library.");
                this.vd.write(e);
            }
        }
        return iReturn;
    }

    /**
     * Sets the Error field to a empty string.
     */
    private void setError(){
        setError("");
    }

    /**
     * Sets the Error field only if it is empty.
     * @param newError The new error to be set.
     */
    private void setError(String newError){
        // Only the first non-empty error is kept. An empty string never changes the field, and
        // later errors cannot overwrite an earlier one.
        if(newError.length() > 0 && this.classError.length() == 0)
            this.classError = newError;
    }

    /*
     * The functions exported by the external edit library.
     */
    private static interface Edit extends Library{
        /**
         * JNA binds each method to the exported native function of the same name, and String
         * returns are read from the native char pointer.
         */
        public String Name();
        public String Version();
        public String Info();

        public Pointer Init();
        public void Done(Pointer handle);
        /**
         * The array is passed as a pointer to its data, and len tells the library the buffer size.
         */
        public int Edit(Pointer handle, byte[] ctab, int len);
        public int Fetch(Pointer handle, byte[] ctab, int len);
        public String Message(Pointer handle);
        public int Check(Pointer handle);

    }

}
