/*
 * Loads game assets from a packed resource file and per-locale string files, caching images, raw
 * byte blobs and localized strings in static arrays. init reads an offset table from "r0", then
 * pulls entries through readBytes, which keeps one stream open and skips forward when the next
 * entry lies later in the same pack, so ascending reads avoid reopening it. Entries stored as
 * their own file are requested with the top ID bit set. Strings come from "l<n>" files via
 * loadLocale and formatString. init must run first, since every method relies on instance or its
 * tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PackedResources
{
   /**
    * Only used as the object whose class loads resources through getResourceAsStream.
    */
   private static PackedResources instance       = null;
   /**
    * Indices 0-80 hold each entry's byte offset in its pack, or its negated length when the entry
    * is a separate file; from index 81 on, the value used as the length of a pack's final entry.
    */
   private static int[]           entryTable     = null;
   private static int[]           stringOffsets  = null;
   /**
    * Byte offset currentStream has reached in its pack; -2 means unknown, so the next read reopens
    * the file instead of skipping.
    */
   private static int             streamPosition = -2;
   private static DataInputStream currentStream;
   private static String          currentResourceName;
   /**
    * Index of the string stringStream currently sits at, or -2 when unknown.
    */
   private static int             lastStringIndex = -2;
   private static DataInputStream stringStream;
   private static Image[]         images          = null;
   private static String[]        strings;
   /**
    * Blobs for entries 73-80, stored at entry index minus 73.
    */
   private static byte[][]        embeddedBlobs;
   private static String[]        localeNames     = null;
   /**
    * Locale file number formatString reopens when it must read a string from the start.
    */
   private static int             currentLocaleIndex = 0;


   private PackedResources()
   {
   }
  
   
   public static void init()
   {
      if(instance == null)
         instance = new PackedResources();

      try
      {
         currentResourceName = "r0";
         InputStream inputStream = instance.getClass().getResourceAsStream(currentResourceName);
         currentStream = new DataInputStream(inputStream);
         entryTable = new int[82];
         for(int index = 0; index < entryTable.length; index++)
            entryTable[index] = currentStream.readInt();
         // After 82 ints the stream sits at byte 328, so recording that lets readBytes keep
         // skipping forward on the same stream.
         streamPosition = entryTable.length * 4;
         // In-pack entries are read first in ascending index order so the stream is reused;
         // separate-file entries come afterwards because each one resets streamPosition.
         images = new Image[73];
         for(int index = 0; index < 73; index++)
            if(entryTable[index] >= 0)
               images[index] = loadImage(index);
         embeddedBlobs = new byte[81 - 73][];
         for(int index = 73; index < 81; index++)
            if(entryTable[index] >= 0)
               embeddedBlobs[index - 73] = readBytes(index);
         // entries with a negative table value are stored in separate files
         for(int index = 0; index < 73; index++)
            if(entryTable[index] < 0)
               images[index] = loadImage(index | 0x80000000);
         for(int index = 73; index < 81; index++)
            if(entryTable[index] < 0)
               embeddedBlobs[index - 73] = readBytes(index | 0x80000000);
         lastStringIndex = -2;
         // Sized 96 to match the number of offsets loadLocale reads per locale.
         strings = new String[96];
         stringOffsets = new int[96];
         // The saved option is used as the locale file number.
         loadLocale(SaveStore.getOption(2));
      }
      catch(Exception e)
      {
      }
   }

            
   /**
    * Returns an entry's bytes, or null for -1 or any read failure. The ID keeps the entry index in
    * its low 15 bits, the pack number from bit 16 and a separate-file flag in the top bit; blobs
    * already in memory are returned directly.
    */
   public static byte[] readBytes(int resourceID)
   {
      byte[] data = null;
      if(resourceID != -1)
      {
         if((resourceID & 32767) >= 73)
            data = embeddedBlobs[(resourceID & 32767) - 73];
         if(data == null)
         {
            try
            {
               DataInputStream stream;
               int packNumber = (resourceID & 0x7fffffff) >> 16;
               // Reuse the open stream only if its position is known, the target is not behind it
               // (skipping only moves forward), it is the right pack and the entry is in-pack.
               // Example: after reading an entry at 100 of length 150, position is 250, so an
               // entry at 400 skips 150 bytes.
               if((streamPosition != -2) && ((entryTable[resourceID & 32767] >= streamPosition) && (currentResourceName.equals("r" + packNumber) && ((resourceID & 0x80000000) == 0))))
               {
                  stream = currentStream;
                  stream.skipBytes(entryTable[resourceID & 32767] - streamPosition);
               }
               else
               {
                  if (currentStream != null)
                  {
                     currentStream.close();
                     currentStream = null;
                  }
                  // Set before opening so the next reuse check compares against this pack.
                  currentResourceName = "r" + packNumber;
                  stream = openStream(resourceID);
               }
               data = new byte[getDataLength(resourceID)];
               stream.readFully(data);
               // Only in-pack reads leave the stream open for reuse; a separate file is closed and
               // the position marked unknown.
               if((resourceID & 0x80000000) == 0)
               {
                  streamPosition = entryTable[resourceID & 32767] + data.length;
                  currentStream = stream;
               }
               else
               {
                  streamPosition = -2;
                  stream.close();
                  stream = null;
               }
            }
            catch (Exception e)
            {
               data = null;
            }
         }
      }
      return data;
   }


   /**
    * Returns a stream at the start of the entry: from memory for a loaded blob, otherwise from its
    * own file or from the pack skipped to the entry's offset. streamPosition becomes -2 because
    * the caller moves the stream; readBytes overwrites it afterwards.
    */
   public static DataInputStream openStream(int resourceID)
   {
      DataInputStream stream = null;
      if(resourceID != -1)
      {
         try
         {
            if((resourceID & 32767) >= 73)
            {
               int blobIndex = (resourceID & 32767) - 73;
               if(embeddedBlobs[blobIndex] != null)
                  stream = new DataInputStream(new ByteArrayInputStream(embeddedBlobs[blobIndex]));
            }
            if(stream == null){
               String fileName;
               if((resourceID & 0x80000000) != 0)
               {
                  // Separate files are named by bare index, e.g. ID 0x80000005 opens "5".
                  fileName = "" + (resourceID & 32767);
               }
               else
               {
                  // Pack number from bits 16-30, e.g. ID 0x00010005 opens "r1".
                  fileName = "r" + ((resourceID & 0x7fffffff) >> 16);
               }
               InputStream inputStream = instance.getClass().getResourceAsStream(fileName);
               if(inputStream != null)
                  stream = new DataInputStream(inputStream);
               if((resourceID & 0x80000000) == 0)
                  stream.skipBytes(entryTable[resourceID & 32767]);
            }
         }
         catch (Exception e)
         {
         }
      }
      streamPosition = -2;
      return stream;
   }


   /**
    * Returns the cached image or decodes the bytes from readBytes; a decoding failure yields null,
    * and the result is not stored here, only by init.
    */
   public static Image loadImage(int resourceID)
   {
      Image image = null;
      if(resourceID != -1)
      {
         image = images[resourceID & 32767];
         if(image == null)
         {
            byte[] data = readBytes(resourceID);
            try
            {
               image = Image.createImage(data, 0, data.length);
            }
            catch (Exception e)
            {
            }
         }
      }
      return image;
   }



   /**
    * In-pack length is the distance to the next entry with a non-negative offset, skipping
    * separate files; without a larger one before index 81 the pack's stored length is used.
    * Example: offsets 100, -40, 250 at indices 5-7 give entry 5 length 150; entry 6 is a separate
    * file of 40 bytes.
    */
   public static int getDataLength(int resourceID)
   {
      int nextOffsetIndex = 0;
      int len = 0;
      if(resourceID != -1)
      {
         int resourceIndex = resourceID & 32767;
         if((resourceID & 0x80000000) == 0)
         {
            nextOffsetIndex = resourceIndex + 1;
            while(entryTable[nextOffsetIndex] < 0)
               nextOffsetIndex++;
            if(nextOffsetIndex < 81 && entryTable[nextOffsetIndex] > entryTable[resourceIndex])
               len = entryTable[nextOffsetIndex] - entryTable[resourceIndex];
            else
               len = entryTable[81 + ((resourceID & 0x7fffffff) >> 16)];
         }
         else
         {
            len = -entryTable[resourceIndex];
         }
      }
      return len;
   }


   /**
    * Positions are reset to -2 so the next read reopens rather than skipping on a closed stream.
    */
   public static void closeStreams()
   {
      try
      {
         if(currentStream != null)
         {
            streamPosition = -2;
            currentStream.close();
            currentStream = null;
         }
         if(stringStream != null)
         {
            lastStringIndex = -2;
            stringStream.close();
            stringStream = null;
         }
      }
      catch (Exception e)
      {
      }
   }


   /**
    * Reads each locale file l0, l1, ... until one is missing, taking the UTF name after 7 header
    * bytes; cached after the first call. stringStream is borrowed here, so lastStringIndex is
    * reset.
    */
   public static String[] getLocales()
   {
      if(localeNames == null)
      {
         Vector localeVector = new Vector();
         int index = 0;
         try
         {
            while(true)
            {
               InputStream inputStream = instance.getClass().getResourceAsStream("l" + index);
               if(inputStream == null)
                  break;
               stringStream = new DataInputStream(inputStream);
               stringStream.skipBytes(7);
               localeVector.addElement(stringStream.readUTF());
               stringStream.close();
               stringStream = null;
               ++index;
            }
         }
         catch (IOException e)
         {
         }
         localeNames = new String[localeVector.size()];
         for(index = 0; index < localeNames.length; index++)
            localeNames[index] = (String)localeVector.elementAt(index);
         lastStringIndex = -2;
      }
      return localeNames;
   }


   /**
    * Matches the first two characters of the platform's microedition.locale property against the
    * UTF string at the start of each locale file, returning the first matching number, or -1 when
    * the property is absent, nothing matches or an error occurs.
    */
   public static int findLocaleIndex()
   {
      int index;
      int result = -1;
      try
      {
         index = 0;
         String localeString = System.getProperty("microedition.locale");
         if(localeString != null)
         {
            while(true)
            {
               InputStream inputStream = instance.getClass().getResourceAsStream("l" + index);
               if(inputStream == null)
                  break;
               stringStream = new DataInputStream(inputStream);
               String resourceLocale = stringStream.readUTF();
               stringStream.close();
               stringStream = null;
               if(resourceLocale.substring(0, 2).equals(localeString.substring(0, 2)))
               {
                  result = index;
                  break;
               }
               ++index;
            }
         }
         lastStringIndex = -2;
      }
      catch (Exception e)
      {
      }
      return result;
   }


   /**
    * File layout read here: 7 skipped bytes, the locale name, 96 string offsets, then 96 strings.
    * A missing file returns without changing the current locale.
    */
   public static void loadLocale(int index)
   {
      try
      {
         InputStream inputStream = instance.getClass().getResourceAsStream("l" + index);
         if(inputStream == null)
            return;
         stringStream = new DataInputStream(inputStream);
         stringStream.skipBytes(7);
         stringStream.readUTF();
         for(int i = 0; i < stringOffsets.length; i++)
            stringOffsets[i] = stringStream.readInt();
         for(int i = 0; i < strings.length; i++)
            strings[i] = stringStream.readUTF();
         stringStream.close();
         stringStream = null;
         lastStringIndex = -2;
         currentLocaleIndex = index;
      }
      catch (Exception e)
      {
      }
   }


   /**
    * Replaces only the first occurrence, e.g. ("Hi %U", "%U", "Ann") gives "Hi Ann"; without the
    * token the string is unchanged.
    */
   private static String replaceToken(String string, String token, String replacement)
   {
      int index;
      if((index = string.indexOf(token)) >= 0)
      {
         string = string.substring(0, index) + replacement + string.substring(index + token.length());
      }
      return string;
   }


   public static synchronized String getString(int resourceID)
   {
      return formatString(resourceID, null);
   }


   /**
    * Returns the cached string, or reads it at its offset and caches it, then fills placeholders.
    */
   public static synchronized String formatString(int resourceID, String[] arguments)
   {
      String result;
      result = null;
      if(resourceID != -1)
      {
         try
         {
            result = strings[resourceID];
            if(result == null)
            {
               // lastStringIndex is the index just after the last read, e.g. after string 10 it is
               // 11, so asking for 14 skips offsets[14] minus offsets[11] bytes.
               if((lastStringIndex != -2) && (resourceID >= lastStringIndex))
               {
                  stringStream.skipBytes(stringOffsets[resourceID] - stringOffsets[lastStringIndex]);
               }
               else
               {
                  if(stringStream != null)
                  {
                     stringStream.close();
                     stringStream = null;
                  }
                  InputStream inputStream = instance.getClass().getResourceAsStream("l" + currentLocaleIndex);
                  stringStream = new DataInputStream(inputStream);
                  stringStream.skipBytes(stringOffsets[resourceID]);
               }
               result = stringStream.readUTF();
               // After the last string, 95, there is no following index, so the position is marked
               // unknown.
               if(resourceID < 95)
                  lastStringIndex = resourceID + 1;
               else
                  lastStringIndex = -2;
               strings[resourceID] = result;
            }
            // One argument replaces "%U"; several replace "%0U", "%1U" and so on, each only at its
            // first occurrence.
            if(arguments != null)
            {
               if(arguments.length == 1)
               {
                  result = replaceToken(result, "%U", arguments[0]);
               }
               else
               {
                  int index;
                  for(index = 0; index < arguments.length; index++)
                     result = replaceToken(result, "%" + index + "U", arguments[index]);
               }
            }
         }
         catch (Exception e)
         {
         }
      }
      return result;
   }
}
