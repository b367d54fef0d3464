package app.game;

/**
 * Establishes and manages the strings that populate the user interface.
 */
final class StringTable {
   /** The list of all of the strings displayed during gameplay */
   private static String[] strings = null;

   /** Whether the text from the text file has been loaded */
   private static boolean loaded = false;

   /**
    * Constructor
    */
   StringTable() {
      strings = new String[122];
   }

   /**
    * Gets the string with the given index.
    */
   public static String get( int index ) {
      if( !loaded ) { // Load strings text file into array
         // Strings load on the first get. If the file cannot be opened, loaded stays false and
         // every later call tries again.
         if( null == strings ) strings = new String[122];
         TextFileReader textFile = new TextFileReader( "/text.txt" );
         if( textFile.isOpen() ) {
            int i = 0;
            String line;
            while( ( line = textFile.readLine() ) != null ) {
               // readLine skips blank lines, so index n is the nth non-empty line. Lines past 122
               // are read and dropped.
               if( i < 122 ) strings[i++] = line;
            }
            textFile.close();
            loaded = true;
         }
      }

      // An index of 122 or more gives "Dummy".
      return ( index < strings.length ) ? strings[index] : "Dummy";
   }
}
