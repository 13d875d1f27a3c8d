package com.evdevel.util;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

public class FileUtils
{
   public static final String lineSeparator = System.getProperty("line.separator", "\n");
   public static final String zipExtension = ".zip";
   public static final String gzExtension = ".gz";
   
   public FileUtils()
   {
   }
   
   /**
    * @param dir
    * @return boolean
    */
   public static boolean deleteRecursive(File dir)
   {
      // Children are deleted before their directory, and the walk stops at the first failure,
      // returning false with part of the tree gone.
      if ( dir.isDirectory() )
      {
         File[] children = dir.listFiles();
         for (int i = 0; i < children.length; i++)
            if (!FileUtils.deleteRecursive(children[i]))
               return false;
      }
      
      return dir.delete();
   }

   /**
   * @param dir
   */
   public static void clearDirectory(File dir)
   {
      if ( dir.isDirectory())
      {
         File[] children = dir.listFiles();
         for (int i = 0; i < children.length; i++)
            deleteRecursive(children[i]);
      }
   }
      
   /**
    * @param dir
    * @param byteDiv ex: 1 size returned in bytes
    * @return return the size of a directory
    */
   public static long totalSize;
   /**
    * Synchronized because the running total lives in the static totalSize field, which
    * accumulateSize adds to. Two unsynchronized calls would mix their sums. The division is
    * integer: 5000 bytes with byteDiv 1024 gives 4. A byteDiv of 0 throws ArithmeticException.
    */
   public synchronized static long getDirectorySize(File dir, long byteDiv)
   {
      totalSize = 0;
      FileUtils.accumulateSize(dir, byteDiv);
      return totalSize/byteDiv;
   }
   
   /**
    * Adds the size of all files under dir to totalSize
    * @param dir
    * @param byteDiv
    */
   private static void accumulateSize(File dir, long byteDiv)
   {
      
      if (dir.isFile())
      {
         totalSize = totalSize + dir.length();
      }
      if (dir.isDirectory()) 
      {
         File[] children = dir.listFiles();
         if (children != null)
         {
            for (int i = 0; i < children.length; i++)
            {
               accumulateSize(children[i], byteDiv);
            }
         }
      }
   }

   public static boolean isFileLocked(String path)
   {
      if (path == null)
         return false;
      File file = new File(path);
      if(!file.exists())
         return false;
      FileOutputStream fos = null;
      FileLock lock = null;
      boolean locked = false;
      try 
      {
         fos = new FileOutputStream( file, true );
         FileChannel channel = fos.getChannel();
         // tryLock returns null when another process holds the lock, which is reported as locked.
         // The probe opens in append mode so the file's content is untouched.
         lock = channel.tryLock();
         if ( lock == null )
         {
            locked = true;
         } 
      } catch ( OverlappingFileLockException ex ) 
      { // already locked
         locked = true ;
      } catch ( FileNotFoundException ex ) 
      { // not accessible
         locked = true; 
      } catch ( IOException ex ) 
      {
         locked = true;
      } finally 
      {
         if (lock != null) 
         {
            try 
            {
               lock.release();
            } catch (IOException ignored) {}
         }
         if (fos != null) 
         {
            try 
            {
               fos.close( );
            } catch (IOException ignored) {}
         }
      }
      return locked;   
   }   
   
   /**
    * Check if we have permission to write in a directory
    * @param sourceDirectory Path to directory to check
    * @return true if write permission exists, else false.
    */
   public static boolean canWriteDirectory(File sourceDirectory)
   {   
      if (sourceDirectory == null || 
            !sourceDirectory.exists() || 
            sourceDirectory.isFile())
         return false;
      
      File file = null;
      try
      {
         // Write access is proven by actually creating a temporary file, which is deleted again.
         file = File.createTempFile("temp", (String)null, sourceDirectory);
      }
      catch(IOException e)
      {
      }
      if (file == null)
         return false;
      
      boolean canWrite = file.exists();
      if(canWrite)
         file.delete();
      
      return canWrite;
   }
   
   /**
    * @param dir
    */
   public static void deleteOnExitRecursive(File dir)
   {
      // Children are registered before the parent. deleteOnExit deletes in reverse registration
      // order, so the parent is deleted after its contents.
      if ( dir.isDirectory() )
      {
         File[] children = dir.listFiles();
         for (int i = 0; i < children.length; i++)
            deleteOnExitRecursive(children[i]);
      }
      
      dir.deleteOnExit();
   }
   
   /**
   * @param file
   * @return
   * @throws IOException
   */
   public static String readFile(File file) throws IOException
   {
      return readFileWithEncoding(file, "utf-8");
   }

   /**
    * @param file
    * @return
    * @throws IOException
    */
   public static String readFileWithEncoding(File file, String encoding) 
   throws IOException
   {
      return readLinesJoined(file, encoding, lineSeparator);
   }

   public static String readLinesJoined(File file, String encoding, 
         String lineSeparator)
   throws IOException
   {
      // Returns null for a missing file, a bad encoding, or an empty file. Every line, including
      // the last, gets lineSeparator appended.
      if ((file == null) || !file.exists() || !file.isFile())
         return null;
      
      BufferedReader reader;
      try
      {
         reader = new BufferedReader(new InputStreamReader(
               new FileInputStream(file), encoding));
         
      }
      catch(Exception e)
      {
         return null;
      }
      StringBuffer buffer = null;
      String line = null;
      try
      {
         while ((line = reader.readLine()) != null) 
         {
            if (buffer == null)
               buffer = new StringBuffer();
            buffer.append(line).append(lineSeparator);
         }
         
      }
      catch(IOException e)
      {
         throw e;
      }
      finally
      {
         try { reader.close(); } 
         catch(IOException e2) {/* ignored */ }          
      }
      return (buffer == null) ? null : buffer.toString();
   }
   
   /**
    * @param file
    * @return byte[]
    * @throws IOException
    */
   public static byte[] readBytes(File file) 
   throws IOException
   {
      if ((file == null) || !file.exists() || !file.isFile())
         return null;
      
      FileInputStream is = null;
      byte [] buffer = null;
      try
      {
         is = new FileInputStream(file);
         // The buffer is sized from file.length() as an int and filled by a single read call.
         buffer = new byte[(int)file.length()];
         is.read(buffer, 0, buffer.length);
      }
      catch(IOException e)
      {
         throw e;
      }
      finally
      {
         if (is != null)
         {
            try { is.close();} catch (IOException e) {/*ignored*/}
         }
      }
      
      return (buffer == null) ? null : buffer;
   } 

   /**
    * write the bytes to the given file
    * @param bytes
    * @param file
    * @throws IOException
    */
   public static void writeBytes(byte[] bytes, File file) 
   throws IOException
   {
      FileOutputStream os = null;
     
      try
      {
         os = new FileOutputStream(file);
         os.write(bytes);      
      }
      catch(IOException e)
      {
         throw e;
      }
      finally
      {
         if (os != null)
         {
            try { os.close();} catch (IOException e) {/*ignored*/}
         }
      }
   }

   /**
   * @param src
   * @param dst
   * @param propsFileName
   * @return
   * @throws IOException
   */
   public static boolean copyDirectory(File src, File dst,
         String propsFileName) throws IOException
   {
      return copyDirectoryInternal(src, dst, null, true, propsFileName);
   }
   
   /**
   * @param src
   * @param dst
   * @param exclude
   * @return
   * @throws IOException
   */
   private static boolean copyDirectoryInternal(File src, File dst, 
         String exclude, boolean overwrite, String propsFileName)
   throws IOException
   {
      return copyDirectoryTree(src, dst, exclude, overwrite, true, propsFileName);
   }
   
/**
* @param src
* @param dst
* @param exclude
* @return
* @throws IOException
*/
public static boolean copyDirectoryTree(File src, File dst, 
      String exclude, boolean overwrite, boolean differentEncoding, 
      String propsFileName)
throws IOException
{
   if (!src.isDirectory() || !dst.isDirectory())
      return false;
   
   File[] files = src.listFiles();
   for (int i = 0; i < files.length; i++)
   {
      String fileName = files[i].getName();
      // The exclude name is skipped only when differentEncoding is true; the match ignores case.
      if ( (exclude != null) && differentEncoding && fileName.equalsIgnoreCase(exclude))
         continue;
      
      if (files[i].isDirectory())
      {
         File subDir = new File(dst, files[i].getName());
         // mkdir on an existing directory fails quietly and the copy continues into it. dst must
         // already exist, or the method returns false at the top.
         subDir.mkdir();
         copyDirectoryTree(files[i], subDir, exclude, overwrite, differentEncoding, propsFileName);
      }
      else
      {
         File dstFile = new File(dst, files[i].getName());
         // ".txt" or ".css" anywhere in the name, not only at the end, routes the file to the
         // re-encoding text copy.
         if ((dstFile.getName().indexOf(".txt") != -1) ||
              (dstFile.getName().indexOf(".css") != -1))
            copyTextFile(files[i], dstFile, overwrite, propsFileName);
         else
            copyFile(files[i], dstFile, overwrite);
      }
   }
   return true;
}

/**
 * Copies a text file line by line, writing it with the given encoding */
public static boolean copyTextFile(File src, File dst, boolean overwrite, 
      String propsFileName)
throws IOException
{
   // In no-overwrite mode, an existing destination that differs line by line is first renamed to
   // "<name>_bak_<Julian day>". If the rename fails, nothing is copied and false is returned. An
   // equal destination is simply rewritten.
   if (!overwrite && dst.exists() && !filesEqual(src, dst))
   {
      String bakFileName = null;
      if (dst.isFile())
         bakFileName = dst.getAbsolutePath() + "_bak_" + (new AbstractJulianDay()).GetJulianDay();
      else
         bakFileName = dst.getAbsolutePath() + File.separator + "_bak_" + (new AbstractJulianDay()).GetJulianDay();

      File bakDir = new File(bakFileName);
      if (!dst.renameTo(bakDir))
         return false;
   }
   
   BufferedReader in = null;
   PrintWriter out = null;
   if (!src.exists() || !src.isFile())
      return false;
   
   if (!src.canRead())
      return false;
   
   try
   {
      in = new BufferedReader(new FileReader(src));
      // propsFileName is used as the charset name for the written file, while the source is read
      // with the platform default charset. An unknown name throws UnsupportedEncodingException.
      out = new PrintWriter(
            new BufferedWriter(
                  new OutputStreamWriter(
                        new FileOutputStream(dst), propsFileName)));
      // println writes the platform line separator after every line, so the copy always ends with
      // a separator and line endings are normalised.
      for (String line = null; (line = in.readLine()) != null; out.println(line));
      return true;      
   }
   catch(IOException e)
   {
      throw e;
   }
   finally
   {
      if (in != null)
         in.close();   
      if (out != null)
         out.close();   
   }
}


/**
* @param src
* @param dst
* @return
* @throws IOException
*/
public static boolean copyDirectory(File src, File dst) 
throws IOException
{
   return copyDirectory(src, dst, null, true);
}

/**
* @param src
* @param dst
* @param exclude
* @param overwrite
* @return
* @throws IOException
*/
public static boolean copyDirectory(File src, File dst,
      String exclude, boolean overwrite) 
throws IOException
{
   return copyDirectory(src, dst, exclude, overwrite, true, true);
}

/**
* 
* @param src
* @param dst directory ca exista
* @param exclude
* @param overwrite trebe pus true ca sa suprascrie fisierele si subdirector
* @return
* @throws IOException
*/
public static boolean copyDirectory(File src, File dst,
      String exclude, boolean overwrite, boolean differentEncoding)
throws IOException
{
   return copyDirectory(src, dst, exclude, overwrite, differentEncoding, true);
}

/**
* 
* @param src
* @param dst director ca exista
* @param exclude
* @param overwrite trebe pus true ca sa suprascrie fisierele si subdirector
* @return
* @throws IOException
*/
public static boolean copyDirectory(File src, File dst,
      String exclude, boolean overwrite, boolean differentEncoding, 
      boolean searchHidden)
throws IOException
{
   if (!src.isDirectory() || !dst.isDirectory())
      return false;
   
   File[] files = src.listFiles();
   for (int i = 0; i < files.length; i++)
   {
      String fileName = files[i].getName();
      boolean dontExclude = true;
      if(exclude != null)
      {
         // With differentEncoding true, only names containing exclude are copied. With it false,
         // names containing exclude are skipped. A null exclude copies everything.
         dontExclude = (differentEncoding) ? 
                        fileName.indexOf(exclude) != -1 : 
                        fileName.indexOf(exclude) == -1 ;          
      }
      // searchHidden false skips hidden files and hidden directories along with their whole
      // subtrees.
      if (dontExclude && (searchHidden || !files[i].isHidden()))  
      { 
         if (files[i].isDirectory())
         {
            File subDir = new File(dst, files[i].getName());
            subDir.mkdir();
            copyDirectory(files[i], subDir, exclude, overwrite, differentEncoding, searchHidden);
         }
         else
         {
            File dstFile = new File(dst, files[i].getName());
            copyFile(files[i], dstFile, overwrite);
         }
         
      }
   }
   return true;
}

/**
* Plain old file copy method
* @param src source
* @param dst destination
* @return
* @throws IOException
*/
public static boolean copyFile(File src, File dst) 
throws IOException
{
   return copyFile(src, dst, true);
}

/**
* Plain old file copy method
* @param src source
* @param dst destination
* @param overwrite wether to overwrite an existing destination file
* @return
* @throws IOException
*/
public static boolean copyFile(File src, File dst, boolean overwrite)
throws IOException
{
   // Same backup rule as copyTextFile. Here any existing file at the backup name is deleted first,
   // so a second backup on the same Julian day replaces the earlier one.
   if (!overwrite && dst.exists() && !filesEqual(src, dst))
   {
      String bakFileName = null;
      if (dst.isFile())
         bakFileName = dst.getAbsolutePath() + "_bak_" 
            + (new AbstractJulianDay()).GetJulianDay();
      else
         bakFileName = dst.getAbsolutePath() + File.separator 
             + "_bak_" + (new AbstractJulianDay()).GetJulianDay();

      File bakDir = new File(bakFileName);
      bakDir.delete();
      if (!dst.renameTo(bakDir))
         return false;
   }
      

   FileInputStream in = null;
   FileOutputStream out = null;

   if(!src.exists() || !src.isFile())
      return false;  

   if(!src.canRead())
      return false;
   
   int len;
   try
   {
      in = new FileInputStream(src);
      out = new FileOutputStream(dst);
      // Binary copy through a 1 KB buffer, with no change to line endings.
      for (byte[] buffer = new byte[1024]; (len = in.read(buffer)) != -1; out.write(buffer, 0, len)); 
      return true;
   }
   catch(IOException e)
   {
      throw e;
   }
   finally
   {
      if (in!= null)
         in.close();
      if (out != null)
         out.close();   
   }
}

/**
* Copy a data stream to a destination file
* @param srcStream
* @param dst
* @return
* @throws IOException
*/
public static boolean copyStream(InputStream srcStream, File dst) 
throws IOException
{
   if (srcStream == null)
      return false;
   
   FileOutputStream out = null;

   int len;
   try
   {
      out = new FileOutputStream(dst);
      for (byte[] buffer = new byte[1024]; (len = srcStream.read(buffer)) != -1; out.write(buffer, 0, len)); 
      return true;
   }
   catch(IOException e)
   {
      throw e;
   }
   finally
   {
      if (srcStream!= null)
         srcStream.close();
      if (out != null)
         out.close();   
   }
}



/**
 * Compares text line by line via readLine, so files that differ only in line terminators or a
 * final newline count as equal. Any read error, including a missing file, counts as not equal.
 */
public static boolean filesEqual(File file1, File file2)
{
   if ((file1 == null) || (file2 == null))
      return false;
   
   BufferedReader in1 = null;
   BufferedReader in2 = null; 
   String line1, line2;
   boolean done = false, result = true;
   try
   {
      in1 = new BufferedReader(new FileReader(file1));
      in2 = new BufferedReader(new FileReader(file2));
      while (!done)
      {
         line1 = in1.readLine();
         line2 = in2.readLine();
         if ( (line1 == null && line2 != null) || 
              (line1 != null && line2 == null) )
         {
            result = false;
            done = true;
         } 
         else if (line1 == null && line2 == null)
         {
            done = true;
            result = true;
         } 
         else
         {
            result = line1.equals(line2);
            done = ! result;
         }
      }
   } 
   catch (IOException e) { result = false; }
   finally
   {
      if (in1 != null)
         try { in1.close();  } catch (IOException e) { /* ignored */ }
      if (in2 != null)
         try { in2.close(); } catch (IOException e) { /* ignored */ }
   }
   return result;
}


/**
 * @param dir
 */
public static void deleteDirectory(File dir)
{
   
   if ( dir.isDirectory() )
   {
      String dirList[] = dir.list();
      for(int i = 0; i < dirList.length; i++)
      {
         File file = new File(dir, dirList[i]);
         if(file.isDirectory())
            deleteDirectory(file);
         else
            file.delete();
      }
      dir.delete();
   }
}

/**
 * Deletes the direct child directory with the given name, with all its content
 * @param dir
 * @param subdirName
 */
public static void deleteSubdirectory(File dir, String subdirName)
{
   if ( dir.isDirectory() )
   {
      String subdirList[] = dir.list();
      for(int i = 0; i < subdirList.length; i++)
      {
         File file = new File(dir, subdirList[i]);
         if (file.isDirectory() && (file.getName().compareTo(subdirName) == 0))
         {
            deleteRecursive(file);
            break;
         }
      }
   }
}


/**
 * totalFiles is added to the count found, so callers pass 0 for a plain count.
 */
public static int countFiles(File dir, int totalFiles) 
{
   return countFiles(dir, totalFiles, null, null);
}

/**
 * @param dir
 * @param totalFiles
 * @return fisierele dintr-un director (si recursive)
 */
public static int countFiles(File dir, int totalFiles, String[] extensions, 
      String [] excludeDirs) 
{
   if (dir == null)
      return 0;
   
   String [] dirList;
   if ((dirList = dir.list()) == null) 
      return 0;
   
   for(int i = 0; i < dirList.length; i++)
   {
      File file = new File(dir, dirList[i]);
      if (file.isDirectory())
      {
         // The recursion runs once per subdirectory. A subdirectory named in the list is
         // counted without the extension filter; others are counted with it.
         if ( (excludeDirs != null) && (excludeDirs.length != 0))
         {
            boolean excluded = false;
            for(int j = 0; j < excludeDirs.length; j++)
            {
               if (excludeDirs[j].equals(file.getName()))
               {
                  excluded = true;
               }
            }
            totalFiles += countFiles(file, 0, excluded ? null : extensions, excludeDirs);
         }
         else
            totalFiles += countFiles(file, 0, extensions, null);
      }
      else
      {
         if ( (extensions == null) || (extensions.length == 0))
            totalFiles = totalFiles + 1;
         else
         {
            String fileName = file.getName();
            for(int j = 0; j < extensions.length; j++)
            {
               // A suffix test, so an extension given as "txt" also matches "atxt".
               if(fileName.endsWith(extensions[j]))
               {
                  totalFiles = totalFiles + 1;
                  break;
               }
            }
         }
      }
   }
   return totalFiles;
}

/**
* Adds a complete directory to a Zip file
* @param source    the full name of the directory to zip up
* @param zos    ZipOutputStream for the whole archive
* @param maskedPath  prefix removed from the entry names
* @param listener    notified after each added file
* @throws IOException
* @throws IllegalArgumentException
*/
public static void addDirectoryToZip (String source, ZipOutputStream zos, 
   String maskedPath, TransferListener listener)
throws IOException, IllegalArgumentException 
{
   FileUtils.addDirectoryToZip (source, zos, maskedPath, null, listener);
}

/**
 * Adds a complete directory to a Zip file
 * @param dirName    the full name of the directory to zip up
 * @param zos    ZipOutputStream for the whole archive
 * @param maskedPath  prefix removed from the entry names
 * @param extensions  add to the zip only files whose path ends with one 
 *                    of these
 * @param listener    notified after each added file
 * @throws IOException
 * @throws IllegalArgumentException
 */
public static void addDirectoryToZip (String dirName, ZipOutputStream zos, 
      String maskedPath, String [] extensions, TransferListener listener)
throws IOException, IllegalArgumentException 
{
   // Recursive method to maintain the original directory structure
   
   File sourceDir = new File(dirName);
   
   if(!sourceDir.isDirectory()) 
      throw new IllegalArgumentException("Compress: " 
            + "not a directory:  " + dirName);
   
   String dirFiles[];
   
   // Get files and subdirectories in the directory
   dirFiles = sourceDir.list();
   // Process each of the children
   for(int ctI=0; ctI < dirFiles.length; ++ctI) 
   {
      File child = new File(sourceDir, dirFiles[ctI]);
      if(child.isDirectory())
      {
         // Subdirectories recurse with the same extensions, so the extension filter
         // applies to the whole tree.
         addDirectoryToZip(child.getPath(), zos, maskedPath, extensions, listener);
      }
      else
      {
         if ( (extensions == null) || (extensions.length == 0))
         {
            addFileToZip(zos, child, maskedPath);
            // The listener is notified after each file has been written, once per file added.
            if (listener != null)
               listener.onStart();
         }
         else
         {
            boolean containsTok = false;
            // Matches against the end of the absolute path, so an extension like ".txt" also
            // matches a name that is exactly ".txt".
            for(int i = 0; i < extensions.length && !containsTok; i++)
               if (child.getAbsolutePath().endsWith(extensions[i]))
                  containsTok = true;
            
            if (containsTok)
            {
               addFileToZip(zos, child, maskedPath);
               if (listener != null)
                  listener.onStart();
            }
         }
      }
   }
}
   
/**
 * Zips the given files and directories into one archive
 * @param files
 * @param zipName
 * @param removeDir
 * @throws IOException
 */
public static void zipFiles(List files, String zipName, String removeDir) 
throws IOException
{
   // Create a stream for the zip file
   ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipName));
   File child = null;
   for(Iterator it = files.iterator(); it.hasNext();) 
   {
      child = (File)it.next();
      if (child.isDirectory())
         addDirectoryToZip(child.getAbsolutePath(), zos, removeDir, null);
      else
         addFileToZip(zos, child, removeDir);
   }
   // Finish and close the zip file
   zos.close();
}

/**
 * @param name
 * @return numele fara extensie
 */
public static String getBaseName(String name)
{
   if (name == null)
      return null;
   // Cuts at the first dot of the name only, so "a.tar.gz" gives "a" and ".profile" gives "".
   String baseName = new File(name).getName();
   if (baseName.indexOf(".") != -1)
      baseName = baseName.substring(0, baseName.indexOf("."));
   
   return baseName;   
}
   
   
/**
 * @param list
 * @return true daca a reusit sa stearga tot
 */
public static boolean deleteAll(List list)
{
   File file = null;
   boolean result = true;
   
   for(Iterator it = list.iterator(); it.hasNext();)
   {
      file = (File)it.next();
      // A missing entry is neither a file nor accepted by delete, so it makes the result false.
      if (file.isFile())
      {
         if (!file.delete() && result)
            result = false;
      }
      else if (!deleteRecursive(file) && result)
         result = false;
   }
   
   return result;   
}

/**
 * True when the file starts with a byte order mark (UTF-8 or UTF-16), so its encoding is known
 * without asking.
 */
public static boolean hasKnownEncoding(File file) throws IOException
{
   byte[] head = new byte[3];
   int read = 0;
   FileInputStream in = new FileInputStream(file);
   try
   {
      int n;
      while (read < head.length && (n = in.read(head, read, head.length - read)) != -1)
         read += n;
   }
   finally
   {
      in.close();
   }
   if (read >= 3 && head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF)
      return true;
   return read >= 2 && ((head[0] == (byte) 0xFE && head[1] == (byte) 0xFF)
      || (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE));
}

public static void addFileToZip(ZipOutputStream zipos, File file, 
      String maskedPath)
throws IOException
{   
   if ((file == null) || (zipos == null) || !file.exists())
      return;
   
   byte[] buffer = new byte[4096];
   FileInputStream bis = null;
   
   // Add ZIP entry to output stream.
   String filePath = file.getPath();
   // The entry name is the file path with the first maskedPath.length() characters cut off, so
   // maskedPath must be a prefix of the file path. For example, "C:\data\" with file
   // "C:\data\x\y.txt" gives "x/y.txt". A null maskedPath throws NullPointerException.
   String zipEntry = filePath.substring(maskedPath.length(), 
      filePath.length()).replace(File.separatorChar, '/');
   // The entry is opened before the file is read. If the file then cannot be opened, an empty
   // entry under that name is still closed into the archive.
   zipos.putNextEntry(new ZipEntry(zipEntry));
   
   int len;
   try
   {
      bis = new FileInputStream(file);
      while((len = bis.read(buffer)) != -1)
         zipos.write(buffer, 0, len);
   }
   catch(FileNotFoundException e) 
   {
   }
   catch(IOException e)
   {
      throw e;
   }
   finally
   {
      if (bis != null)
         bis.close();
   }
   
   zipos.closeEntry();
}

public static void addStreamToZip(ZipOutputStream zipos, InputStream is, 
      String fileName, String dir)
throws IOException
{   
   byte[] buffer = new byte[4096];
   FileInputStream bis = null;
   
   // Add ZIP entry to output stream.
   String zipEntry = 
      (dir != null) ? (dir + "/" + fileName) : fileName;
   zipos.putNextEntry(new ZipEntry(zipEntry));
   
   int len;
   try
   {
      while((len = is.read(buffer)) != -1)
         zipos.write(buffer, 0, len);
   }
   catch(FileNotFoundException e) 
   {
   }
   catch(IOException e)
   {
      throw e;
   }
   finally
   {
      if (bis != null)
         bis.close();
   }
   
   zipos.closeEntry();
}

public static void addFileToZip2(ZipOutputStream zipos, File file, String dirPath)
throws IOException
{   
   if ((file == null) || (zipos == null) || !file.exists())
      return;
   
   byte[] buffer = new byte[4096];
   FileInputStream bis = null;
   
   // Add ZIP entry to output stream.
   String zipEntry = dirPath + "/" + file.getName(); 
   zipos.putNextEntry(new ZipEntry(zipEntry));
   
   int len;
   try
   {
      bis = new FileInputStream(file);
      while((len = bis.read(buffer)) != -1)
         zipos.write(buffer, 0, len);
   }
   catch(FileNotFoundException e) 
   {
   }
   catch(IOException e)
   {
      throw e;
   }
   finally
   {
      if (bis != null)
         bis.close();
   }
   
   zipos.closeEntry();
}

public static void addFileToZip(ZipOutputStream zipos, File file)
throws IOException
{
   if ((file == null) || (zipos == null))
      return;
   
   byte[] buffer = new byte[4096];
   FileInputStream bis = null;
   
   // Add ZIP entry to output stream.
   zipos.putNextEntry(new ZipEntry(file.getName()));
   
   int len;
   try
   {
      bis = new FileInputStream(file);
      while((len = bis.read(buffer)) != -1)
         zipos.write(buffer, 0, len);
   }
   catch(IOException e)
   {
      throw e;
   }
   finally
   {
      if (bis != null)
         bis.close();
   }
   
   zipos.closeEntry();
}

/**
 * This method will compress a given file with GZIP  
 * @param inputFile the full path of the input file (un compressed) 
 * @return - false, if the file does not exist or is not accessible or is a directory
 *         - true, otherwise 
 */
public static boolean gzipFile(String inputFile, String gzFileName) 
{
   try 
   {
      GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gzFileName));
            
      FileInputStream in = new FileInputStream (inputFile);
      byte[] buffer = new byte [1024];
      // Transfer bytes from the file to the gzip file
      int len;
      // Ends on a read of 0 or less, not only -1.
      while ((len = in.read(buffer)) > 0) 
         out.write(buffer, 0, len);
      in.close();
      // finish() writes the gzip trailer; without it the output is not a complete gzip stream. Any
      // IOException, including a missing input file, returns false. A stream opened before the
      // failure is left unclosed.
      out.finish();
      // Close the gzip output stream
      out.close();
   } 
   catch (IOException e) 
   {
      return false;
   }
   
   return true;
}

/**
* @param archive
* @param target
* @throws Exception
*/
public static void unzip(String archive, String target) 
throws Exception
{
   unzip(archive, target, null);
}

public static void unzip(String archive, String targetDir, 
      String excludePrefix) throws Exception 
{
   ZipInputStream zis = null;
   zis = new ZipInputStream(new FileInputStream(archive));
   try 
   {
      extractEntries(zis, targetDir, excludePrefix);
   } 
   catch (Exception e) 
   {
      throw new Exception(e);
   } 
   finally 
   {
      try 
      {
         zis.close();
      } 
      catch (IOException ignore) {}
   }
}

private static void extractEntries (ZipInputStream zis, String targetDir,
      String excludePrefix) 
throws IOException, IllegalArgumentException 
{
   // Create directories as needed
   ZipEntry ze = null;
   // The target is created up front so that isInsideDirectory can resolve a real directory.
   File parent = new File(targetDir);
   if (!parent.isDirectory()) 
      parent.mkdirs();
  
   while((ze = zis.getNextEntry()) != null) 
   {
      // File or directory
      String filename = ze.getName();
      // A null prefix extracts every entry. Otherwise only entry names that start with the prefix
      // are extracted, and the prefix itself is kept in the output path.
      if (excludePrefix == null || filename.startsWith(excludePrefix)) 
      {
         // Find a possible parent directory path
         String parentPath = null;              
         int parentEnd = filename.lastIndexOf("/");       
         // With no '/' in the name, a directory entry is its own parent path. A file entry gets
         // "/", which resolves to the target directory itself.
         if (parentEnd == -1)
            parentPath = (ze.isDirectory()) ? filename : "/";
         else
            parentPath = filename.substring(0, parentEnd);
        
         // Make any parent dirs
         String makeDirs = targetDir + File.separator + parentPath;
         File dir = new File(makeDirs);
         File entryFile = new File(targetDir + File.separator + filename);
         // Every entry is checked against the canonical target directory before anything is
         // created or written. An entry name such as "../x" resolves outside the target and stops
         // the whole extraction with an IOException. Entries already written stay on disk.
         if (!isInsideDirectory(parent, dir) || !isInsideDirectory(parent, entryFile))
            throw new IOException("Zip entry is outside of the target directory: " 
                  + filename);
         if (!dir.exists())
            dir.mkdirs();
        
         // Write the entry content; a directory entry has none, its folder was made above
         if (!ze.isDirectory())
            writeEntry(zis, targetDir + File.separator + filename);
      }
   }
}

/**
 * Appends a separator before the prefix test so that a sibling like "/tmp/out2" is not taken as
 * inside "/tmp/out". Both paths are made canonical first, so ".." segments and links are resolved
 * before comparing.
 */
private static boolean isInsideDirectory(File dir, File file) 
throws IOException
{
   String dirPath = dir.getCanonicalPath();
   String filePath = file.getCanonicalPath();
   String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
   return filePath.equals(dirPath) || filePath.startsWith(prefix);
}

/**
* 
* @param zis
* @param destinationPath
*/
public static void writeEntry(ZipInputStream zis, String destinationPath)
throws IOException
{
   BufferedOutputStream bos = null;
   byte[] data = new byte[2048];
   try 
   {
      FileOutputStream fos = new FileOutputStream(destinationPath);
      bos = new BufferedOutputStream(fos, data.length);
      int len;
      while ((len = zis.read(data, 0, data.length)) != -1) 
        bos.write(data, 0, len);
      bos.flush();
      bos.close();
      // Closes the current entry so the next getNextEntry starts at the following entry. A write
      // or read error closes the file and is passed on, so the extraction stops there.
      zis.closeEntry();
   } 
   catch (IOException e) 
   {
      if (bos != null)
      {
         try { bos.close(); } catch (IOException i) {}
      }
      throw e;
   }
}

public static void zipDirectory(String source, String zipName,
      String maskedPath, TransferListener listener)
throws IOException
{
   zipDirectory(source, zipName, maskedPath, null, listener);
}

/**
 * Adds a complete directory to a Zip file
 * @param source       the full name of the directory to zip up
 * @param zipName      
 * @param maskedPath
 * @param exceptions    add to the zip only files whose path ends with one 
 *                      of these
 * @throws IOException
 * @throws IllegalArgumentException
 */
public static void zipDirectory(String source, String zipName, 
      String maskedPath, String [] exceptions, TransferListener listener)
throws IOException
{   
   ZipOutputStream zos = null;
   try 
   {
      zos = new ZipOutputStream (new FileOutputStream (zipName));
      addDirectoryToZip(source, zos, maskedPath, exceptions, listener);
   } 
   catch(IOException e) 
   {
      throw e;
   } 
   finally 
   {
      if(zos != null)
         zos.close();
   }
}

   public static boolean isSubdirectoryOf(String subDirName, String 
         parentName)
   {
      if (subDirName == null || parentName == null)
         return false;
      
      subDirName = subDirName.trim();
      parentName = parentName.trim();
      if (subDirName.length() == 0 || parentName.length() == 0)
         return false;
      
      File subDir = new File(subDirName);
      if (!subDir.isDirectory() || !subDir.isDirectory())
         return false;
      
      if (OsDetector.isWindows() || OsDetector.isMac())
      {
         // subdirNames will be reported as subfolder to 
         // another one even if they only differ in case. In windows and 
         // mac case is ignored
         subDirName = subDirName.toLowerCase();
         parentName = parentName.toLowerCase();
      }
      
      // A name without any separator has no parent part and is never reported as a subdirectory.
      int resultPos = subDirName.lastIndexOf(File.separatorChar);
      if (resultPos == -1)
         return false;
      
      // This is a path-component prefix test on the parent path of subDirName, so "/ab/c" is
      // not reported under "/a". On Windows and Mac both strings are lower-cased
      // first, so case is ignored there.
      String prefix = parentName.endsWith(File.separator) ? parentName : parentName + File.separator;
      if ((subDirName.substring(0, resultPos) + File.separator).startsWith(prefix))
         return true;
      
      return false;
   }

   private static final String[] invalidChars = { "\\", "/", ":", "*", "?", ">", 
      "<", "|", "\"" };
   
   public static boolean isValidFileName(String fileName)
   {
      if (fileName == null)
         return false;
      
      fileName = fileName.trim();
      if (fileName.length() == 0)
         return false;
      
      // Names longer than 64 characters after trimming are rejected.
      if (fileName.length() > 64)
         return false;
      
      for(int i = 0; i < invalidChars.length; i++)
      {
         if (fileName.lastIndexOf(invalidChars[i]) >= 0)
            return false;
      }
      return true;
   }
   
   public static String getInvalidChars()
   {
      StringBuffer strBuff = new StringBuffer();
      
      for(int i = 0; i < invalidChars.length; i++)
      {
         if (i != 0)
            strBuff.append(" ");
         strBuff.append(invalidChars[i]);
      }
      return strBuff.toString();
   }
   
   /**
    * @param dir
    * @param childName
    * @return true daca dir contine un copil cu numele childeName 
    */
   public static boolean hasChild(File dir, String childName)
   {
      if ((dir == null) || !dir.isDirectory())
         return false;
      
      String[] children = dir.list();
      // Scans from the end with an exact, case-sensitive match. A null childName never matches.
      int i = children.length;
      while(--i >= 0)
         if (children[i].equals(childName))
            return true;
      
      return false;
   }
   
   public static URL toUrl (File file) throws MalformedURLException 
   {
      return new URL ("file://"+ normalizePath(
            file.getAbsolutePath(), file.isDirectory()));
   }
   
   private static String normalizePath(String path, boolean isDirectory) 
   {
      String normalized = path;
      if (File.separatorChar != '/')
         normalized = normalized.replace( File.separatorChar, '/' );
      if (!normalized.startsWith("/"))
         normalized = "/" + normalized;
      if (!normalized.endsWith("/") && isDirectory)
         normalized = normalized + "/";
      return normalized;
   }

   public static boolean writeString(String file, String string)
   throws IOException
   {
      FileOutputStream fos = null;
      PrintWriter pw = null;
      try
      {
         fos = new FileOutputStream(file);
         pw = new PrintWriter(fos);
         pw.print(string);
         pw.flush();
         return true;
      }
      catch(IOException e)
      {
         throw e;
      }
      finally
      {
         if (fos != null)
            try { fos.close(); } catch (Exception e) { /*ignored*/ }
         if (pw != null)
            try { pw.close(); } catch (Exception e) { /*ignored*/ }
      }
   }
   
   public static void chmod(File file, String mode)
   {      
      if(OsDetector.isWindows())
         return;
      
      try
      {
         Runtime.getRuntime().exec("chmod "+ mode + " " + 
               file.getAbsolutePath());
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }
   }
   
   public static int serializedSize(Object obj) throws Exception
   {             
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    
      ObjectOutputStream out = new ObjectOutputStream(bOut);
      // Closing flushes the object stream so the byte count includes all written data.
      out.writeObject(obj);
      out.close();

      return bOut.toByteArray().length;
   }
   
   public static boolean isAscii(File file)
   {
      FileInputStream input = null;  
      try 
      {
        input = new FileInputStream(file);
      } 
      catch (Exception ex) { /* a file that cannot be opened counts as ascii */ }
      
      if (input == null)
         return true;
      
      try 
      {
        int i = -1;
        while ( (i = input.read()) != -1) 
        {
          // The stream is read one byte at a time as 0..255, so any byte of 0x80 or higher means
          // not ASCII. Read errors end the scan and count as ASCII.
          if (i > 0x0000007F)
          {
             closeQuietly(input);
             return false;
          }
        }
      } 
      catch (Exception ex) 
      {
      }
      closeQuietly(input);
      return true;
   }
   
   public static void closeQuietly(InputStream input)
   {
      if (input != null) 
      {
        try 
        {
          input.close();
        } 
        catch (Exception ex) 
        {
         //ignore
        }
      }
   }
   
   public static boolean confirmOverwrite(Component comp, 
         ResourceBundle resources)
   {
      // Only the OK choice, value 0, returns true; Cancel or closing the dialog returns false.
      if(JOptionPane.showConfirmDialog(
            comp, 
            LocalizedStrings.getString(resources, "file.overwrite"), 
            LocalizedStrings.getString(resources, "warning"), 
            JOptionPane.OK_CANCEL_OPTION, 
            JOptionPane.WARNING_MESSAGE) != 0)
         return false;
      else 
         return true; 
   }
   
   //ex, C:/a/b.cpp C
   public static String getDrive(String path)
   {
      if(path == null)
         return null;
      
      if(path.indexOf(":")!=-1)
         return path.substring(0, path.indexOf(":")); 
      else
         return null;
   }
   
   /**
    * very dummy 
    * @param file
    * @param files
    */
   public static void collectFiles(File file, List files)
   {
      if (file.isDirectory())
      {
         File[] children = file.listFiles();
         if(children != null)
         {
            for(int i = 0; i < children.length; i++ )
               FileUtils.collectFiles(children[i], files);
         }
      }
      else if(file.isFile())
         files.add(file);
   }
   
   /**
    * very dummy 
    * @param filter
    * @param all
    * @param file
    */
   public static void collectFiles(FileFilter filter, Vector all, File file)
   {
      if (file.isDirectory())
      {
         File[] children = file.listFiles(filter);
         if(children != null)
         {
            for(int i = 0; i < children.length; i++ )
               FileUtils.collectFiles(filter, all, children[i]);
         }
      }
      else if(file.isFile())
         all.add(file);
   }

   public static boolean isNetworkDrive(String file)
   {
      if (file.startsWith("//"))
         return true;
      
      boolean isNetwork = false;
      // Only the first character is taken as the drive letter. "//" paths count as network without
      // running anything.
      String drive = file.charAt(0) + ":\\invalid_file_name.invalid_file_name";
      String command = "chkdsk "+ drive;
      try
      {
         Process p = Runtime.getRuntime().exec(command);
         InputStream is = p.getInputStream();
         if (is == null)
            return false;
         
         BufferedReader reader = null;
         StringBuffer strBuff = null;
         String line = null;
         try
         {
            reader = new BufferedReader(new InputStreamReader(is));
            strBuff = new StringBuffer();
            while ((line = reader.readLine()) != null) 
            {
               strBuff.append(line).append(lineSeparator);
            }
            // The result rests on the command's output containing "network" past its first
            // character. Any failure to run the command yields false.
            if ((strBuff.length() > 0) && (strBuff.toString().indexOf("network") > 0))
               isNetwork = true;
         }
         catch(Exception e) 
         {
            isNetwork = false;
         }
         finally
         {
            if (reader != null)
               try {reader.close();} catch (IOException e2) 
               {/* ignored */ }
         }
      }
      catch(Exception e)
      { }
      return isNetwork;
   }
   
   public static String computeMd5(File target) 
   throws NoSuchAlgorithmException, FileNotFoundException
   {
      MessageDigest digester = MessageDigest.getInstance("MD5");
      InputStream is = new FileInputStream(target);

      byte[] buf = new byte[8192];
      int read = 0;
      try {
         // Stops on a read of 0 as well as -1. A read error becomes an unchecked RuntimeException
         // rather than an IOException.
         while((read = is.read(buf)) > 0) 
         {
            digester.update(buf, 0, read);
         }
         byte[] digest = digester.digest();
         // Signum 1 makes the digest read as an unsigned number. toString(16) drops leading zeros,
         // so a digest starting with a zero byte yields fewer than 32 hex digits.
         BigInteger bigInt = new BigInteger(1,digest);
         return bigInt.toString(16);
      } 
      catch(IOException e) 
      {
         throw new RuntimeException("Unable to process file for MD5", e);
      }
      finally 
      {
         try 
         {
            is.close();
         }
         catch(IOException e) 
         {
            throw new RuntimeException("Unable to close input stream for MD5 calculation", e);
         }
      }
   }

   /**
    * return a list containing all the parent directories of fileName. 
    * Name of the item at position i is the i-th parent of fileName.
    * @param fileName
    * @return list, null in case of error
    */
   private static List getPathComponents(File fileName) 
   {
     // Walks up from the canonical file, so the last element is the root's name (an empty string
     // on Unix). Returns null if canonicalisation fails, and getRelativePath then gets no list to
     // work with.
     List    components = new ArrayList();
     File    element;

     try 
     {
       // extract the file name from path
       for (element = fileName.getCanonicalFile();
            element != null;
            element = element.getParentFile()) 
       {
         components.add(element.getName());
       }
     } 
     catch (IOException ex) 
     {
       components = null;
     }
     return components;
   }
   
   /**
    * Both lists run leaf first and root last, so matching starts from the root end. The source
    * counts as a directory: each of its unmatched levels, including its own name, becomes "..".
    * For example, source /a/b/c and dest /a/d/e.txt give f=[c,b,a,""] and t=[e.txt,d,a,""]. The
    * shared "" and "a" are skipped, leaving fi=1 and ti=1, and the result is "../../d/e.txt".
    */
   private static String relativePath(List f, List t) 
   {
      int      fi = f.size() - 1;
      int      ti = t.size() - 1;
      String   result = "";

        // traverse the 2 lists until they match
      while ((fi >= 0) &&
             (ti >= 0) &&
             (((String)f.get(fi)).equals(t.get(ti)))) 
      {
         --fi;
         --ti;
      }

      // for each remaining level in the home path, add a ..
      for (; fi >= 0; --fi) 
      {
         result += ".." + File.separator;
      }

      // for each level in the file path, add the path
      for (; ti >= 1; --ti) 
      {
         result += ((String)t.get(ti)) + File.separator;
      }

      // file name
      result += (String)t.get(ti);
      return result;
   }

   /**
    * Gets the relative path from source to dest, expressed as a String 
    * such as "../myfile.txt".
    * @param source
    * @param dest
    * @return 
    */
   public static String getRelativePath(File source, File dest)
   {
      return relativePath(getPathComponents(source), getPathComponents(dest));
   }
   
public static class LockFile
{ 
   public LockFile(String path)
   { 
      this.path = path;
   }
   
   public boolean isLocked()
   {
      return FileUtils.isFileLocked(path);
   }
   
   public String getPath()
   {
      return path;
   }
   
   public boolean lock()
   throws IOException
   {
      if (path == null)
         return false;
      
      File file = new File(path);
      createParentDirectories(file);
      
      try 
      {
         // The stream is kept open in the field because the lock lasts only while its channel is
         // open. Opening it truncates the file. A lock held inside this JVM is ignored and true is
         // still returned.
         outputStream = new FileOutputStream(file);
         FileChannel channel = outputStream.getChannel();
         fileLock = channel.tryLock();
      } 
      catch ( OverlappingFileLockException ex ) 
      { // already locked
      } 
      catch (ClosedChannelException ex) 
      {
         throw ex;
      } 
      catch (IOException ex) 
      {
         throw ex;
      }
      return true;
   }
   
   public boolean release()
   throws IOException
   {
      if (path == null)
         return false;
      
      try 
      {
         if (fileLock != null)
         {
            fileLock.release();
         }
         // Closing the stream also drops the lock. The lock file is then only marked for deletion
         // at JVM exit.
         if (outputStream != null)
         {
            outputStream.close();
            (new File(path)).deleteOnExit();
         } 
      } 
      catch (IOException ignored) 
      {
         throw ignored;
      }
      return true;
   }
   
   /**
    * @param file
    */
   private void createParentDirectories(File file)
   {
      // Parent directories are created only when the lock file itself does not exist yet.
      if (file == null || file.exists())
         return;
      File parent = file.getParentFile();
      if (parent == null || parent.exists())
         return;
      parent.mkdirs();      
   }
   private FileOutputStream outputStream;
   private FileLock fileLock;
   private String path;
}
}
