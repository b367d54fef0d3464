package app.game;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Used to read the text values in the external file that determines what should be displayed in the user interface.
 */
final class TextFileReader {
   /**
    * Buffer used to read the characters of a line, and then converted to a string.
    */
   private char[] lineBuffer;

   /**
    * The current length of the string being read.
    */
   private int lineLength;

   /** The file from resources that is read to establish the strings in the game */
   private InputStreamReader reader;

   /**
    * Flag that is set once the file has been opened
    */
   private boolean opened;

   /**
    * Constructor. Opens the given resource for reading.
    */
   TextFileReader( String fileName ) {
      try {
         // A missing resource gives a null stream, the reader constructor throws, and opened stays
         // false.
         reader = new InputStreamReader( getClass().getResourceAsStream( fileName ) );
      } catch( Exception e ) {
         System.out.println( "ERR: Unable to load file  " + fileName );
         return;
      }

      opened = true;
      lineLength = 0;
      lineBuffer = new char[1024];
   }

   public final boolean isOpen() {
      return opened;
   }

   public final String readLine() {
      int inCh;
      String line = null;

      if( opened ) {
         try {
            lineLength = 0;

            for( int i = 0 ; i < 1024 ; ++i )
               lineBuffer[i] = 0;

            // Skip over any CR/LF that might be at this point in the file
            while( ( ( inCh = reader.read() ) == 13 ) || ( inCh == 10 ) )
               ;

            while( ( inCh != -1 ) && ( inCh != 13 ) && ( inCh != 10 ) ) {
               lineBuffer[lineLength++] = (char)inCh;
               // A line holds at most 1023 characters. The rest of a longer line is returned by
               // the next call.
               if( lineLength == 1023 ) break;
               inCh = reader.read();
            }
         } catch( IOException ie ) {
            System.out.println( "exception!!!!!!1!" );
         }

         // Nothing read means end of file, and null is returned.
         if( lineLength > 0 ) {
            lineBuffer[lineLength] = 0;
            final String encoded = new String( lineBuffer , 0 , lineLength );
            // The chars are turned back into bytes and decoded as UTF-8. This relies on the
            // default encoding mapping each file byte to one char.
            line = decodeUtf8( encoded.getBytes() );
         }
      }

      return line;
   }

   /**
    * Convert a byte array encoded in UTF-8 to a unicode string, dropping byte order marks and NUL characters.
    */
   private static String decodeUtf8( byte[] buffer ) {
      int n = 0 , c2 , i = 0 , count = 0;
      final char[] newBuffer = new char[buffer.length];
      while( i < buffer.length ) {
         n = buffer[i++] & 0xff;
         if( n >= 0x80 ) {
            // Lead bytes below 0xE0 start two-byte sequences, and all higher ones start three-byte
            // ones. For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
            if( n < 0xE0 ) {
               c2 = buffer[i++] & 0x3f;
               n = ( ( n & 0x1f ) << 6 ) | c2;
            }
            else {
               c2 = buffer[i++] & 0x3f;
               int c3 = buffer[i++] & 0x3f;
               n = ( ( n & 0x0f ) << 12 ) | ( c2 << 6 ) | c3;
            }
         }
         // The byte order mark and NUL padding are dropped.
         if( n != 0xFEFF && n != 0x0000 ) {
            newBuffer[count++] = (char)n;
         }
      }
      return new String( newBuffer , 0 , count );
   }

   public final void close() {
      if( null != reader ) {
         try {
            reader.close();
         } catch( IOException ie ) {
         }
         reader = null;
         opened = false;
      }
   }
}
