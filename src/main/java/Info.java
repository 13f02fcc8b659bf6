import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Retrieves version information from the classpath resource 'version'.
 */
public class Info implements Serializable {

    private static final long serialVersionUID = 1L;

    // Variables
    private boolean fileRead = false;
    private HashMap info = new HashMap();

    /**
     * Creates a new instance of the class.
     */
    public Info(){
        readInfo();
    }

    /**
     * Reads the file and all info therein.
     */
    private void readInfo(){
        
        this.fileRead = false;
        this.info = new HashMap<String, String>();

        try{
            
            // If the resource is missing, getResource returns null. The resulting exception leaves
            // fileRead false, so get and toXML return null.
            URL uVersion = this.getClass().getClassLoader().getResource("version");
            InputStream is = uVersion.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String sLine = null;
            while((sLine = br.readLine()) != null) {

                sLine = sLine.trim();
                // Only lines that start with word characters followed by a colon count. The value
                // is everything after the first colon, so it may contain further colons.
                if(sLine.matches("^\\w+:.*$")){
                    // This is an info field.
                    int iIndex = sLine.indexOf(":");
                    // Keys are lower-cased, so lookups must use lower-case keys. A repeated key
                    // keeps its last value.
                    String key = sLine.substring(0, iIndex).trim().toLowerCase();
                    String val = sLine.substring(iIndex+1).trim();
                    this.info.put(key, val);
                }
                
            }

            this.fileRead = true;
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Retrieves the value associated with the given key.
     * @return The value associated with the key.
     */
    public String get(String key){

        if(!this.fileRead) return null;
        
        return (String)this.info.get(key);
    }

    /**
     * Converts the file to a suitable xml string.
     * @return XML representation of the file.
     */
    public String toXML(){
        
        if(!this.fileRead) return null;

        String sXml = "<info>";
        Set ref = this.info.keySet();
        Iterator it = ref.iterator();
        // HashMap order is unspecified, so the order of the XML elements can vary between runs.
        while(it.hasNext()){

            String key = (String)it.next();
            String val = (String)this.info.get(key);

            sXml += "<" + key + ">" +
                    "<![CDATA[" + val + "]]>" +
                    "</" + key + ">";
        }

        sXml += "</info>";

        return sXml;
    }
    
}
