package fendato.sree.adm.deploy;

import fendato.sree.internal.SUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * DeployHelper is a helper class to handle deploy file.
 */

public class DeployHelper {
	
   /**
	* get full name of a file given the short name
	* the file should be in the directory that is defined by CLASSPATH
	*
	* @param shortName String
	* @return String
	*/
   public static String getFileFullName(String shortName) {
        String classPath;
        StringTokenizer tokenizer;
        Object path = null;

        // current dir
        File file = new File(shortName);

        // A name that resolves from the working directory wins and is returned as an absolute
        // path. Classpath entries are tried only after that.
        if( file.exists() )
            return file.getAbsolutePath();

        // get from CLASSPATH
        classPath = System.getProperty("java.class.path");
        tokenizer = new StringTokenizer( classPath, System.getProperty("path.separator") );

        while(tokenizer.hasMoreTokens()) {
            path = tokenizer.nextToken();

            // The entry and the name are joined with a separator, e.g. "/opt/lib" and "a.jar" give
            // "/opt/lib/a.jar". An entry that already ends with the name is used as is.
            if(!((String) path).endsWith(shortName))
                path = new File((String) path, shortName).getPath();

            if(new File((String) path).exists()) {
                break;
            }

            path = null;
        }

        // Null when no entry matched, since path is reset after each miss.
        return (String) path;
   }

	/**
	 * Copy a file to directory.
	 * @param src source file.
	 * @param dest target directory.
	 */
   public static boolean fileCopy(File src, File dest) {
        // The copy keeps only the last name component of the source and places it directly in
        // dest.
        if(!dest.isDirectory())
            return false;

        //get full name of the src file
        String fullName;

        if(src.exists())
            fullName = src.toString();
        else
            fullName = getFileFullName( src.toString() );

	// fullName is null when the file is not found
	return fullName != null && SUtil.fileCopy(fullName, dest.toString() + File.separator
		+ src.getName());		
   }

   /**
	* Delete a file or directory.
	*
	* @param f File
	* @return boolean
	*/
   public static boolean delete(File f) {
       // Directories are emptied depth-first before the directory itself is removed.
       if(f == null)
           return false;

       boolean b = false;

       if(f.isDirectory()) {
           File[] fileArray = f.listFiles();

           if(fileArray.length == 0)
               b = f.delete();
           else {
               for(int i = 0; i < fileArray.length; i++)
                   b = delete(fileArray[i]);

               if(b)
                   b = f.delete();
           }
       } else
           b = f.delete();

        return b;
   }

   public static String getClassName(File f) throws IOException {
        InputStream fin;
        long len;

        try {
            fin = new FileInputStream(f);
            len = f.length();
            return getClassName(fin, len);
        }
        catch(IOException e) {
            throw new IOException( e.toString() + " at file " + f );
        }
   }

	/**
	 * Read class file and get class full name.
	 * @param fin class file.
	 * @param clen bytes needed to read.
	 */
   protected static String getClassName(InputStream fin, long clen)
       throws IOException
   {
       byte[] cbuf = new byte[(int) clen];

       try {
           int cstart = 0;

           // Reads until clen bytes are in cbuf, and cstart is the offset already filled. For
           // example, with a 100-byte buffer and 60 bytes still to read, reading resumes at offset
           // 40.
           for(; clen > 0; clen -= fin.read(cbuf, cstart, (int) clen)) {
               cstart = cbuf.length - (int) clen;
           }

           fin.close();
           return getClassName(cbuf);
       }
       catch(IOException e) {
           try {
               fin.close();
           }
           catch(IOException ex) {
           }

           throw e;
       }
   }

	/**
	 * Scan the class data to extract class full name.
	 * @param cbuf class file bytes.
	 */
   protected static String getClassName(byte[] cbuf)
       throws IOException
   {
       DataInputStream din
           = new DataInputStream(new ByteArrayInputStream(cbuf));

       // Skips the 4-byte magic number and the 2-byte minor and major versions that come before
       // the constant pool count.
       din.readInt();
       din.readUnsignedShort();
       din.readUnsignedShort();


       int csize = din.readUnsignedShort();
       // Constant pool indices start at 1, so slot 0 stays null. Only class and UTF-8 entries keep
       // data, since only they are needed for the lookup at the end.
       Constant[] cpool = new Constant[csize];

       for(int i = 1; i < csize; i++) {
           int ctag = din.readUnsignedByte();
           Constant constant = new Constant();
           constant.tag = ctag;
           cpool[i] = constant;

           switch(ctag) {
               // A class entry holds the pool index of the UTF-8 entry that carries its name.
               case 7:
                   constant.index = din.readUnsignedShort();
                   break;

               case 1:
                   constant.name = extractClass(din.readUTF());
                   break;

               case 16: // fall through
               case 8:
                   din.readUnsignedShort();
                   break;

               case 6: // fall through
               // A long or double is 8 bytes: this readInt plus the one after the fall-through. It
               // also takes two pool slots, hence the extra i++.
               case 5:
                   // long and double take two constant pool entries
                   din.readInt();
                   i++;
                   // fall through

               case 12: // fall through
               case 11: // fall through
               case 10: // fall through
               case 9: // fall through
               case 3: // fall through
               case 18: // fall through
               case 17: // fall through
               // Each of these entries is exactly 4 bytes after the tag.
               case 4:
                   din.readInt();
                   break;

               case 15:
                   din.readUnsignedByte();
                   din.readUnsignedShort();
                   break;

               default:
                   // Any tag not listed above stops parsing, because the size of its entry is
                   // unknown.
                   throw new IOException("Unknown tag value: " + ctag);
           }
       }

       // Skips the access flags, so the next value is the this_class index into the pool.
       din.readUnsignedShort();

       int ctemp = din.readUnsignedShort();
       // Follows this_class to its class entry and then to the UTF-8 name. For example, "pkg/Name"
       // becomes "pkg/Name.class", a slash-separated relative path.
       String className = cpool[(cpool[ctemp].index)].name;

       return className + ".class";
   }

   /**
    * Returns the text between the first 'L' and the first ';', e.g. "[Ljava/lang/String;" gives
    * "java/lang/String". Strings with no ';' after index 0 are returned unchanged.
    */
   private static String extractClass(String className) {
       int index = className.indexOf(";");

        if(index > 0) {
            int cs = className.indexOf("L");

            if(cs >= 0)
                return className.substring(cs + 1, index);
        }

        return className;
   }

   private static class Constant {
       int tag;
       int index;
       String name;
   }
}
