/*
 * Keeps application preferences in static fields and moves one serialized block to and from record
 * 1 of a named record store. openForRead loads the whole record into memory, closes the store at
 * once and returns a stream over the bytes, or null when the store or record cannot be read.
 * openForWrite returns a stream over an in-memory buffer, and nothing reaches the store until
 * closeStreams copies that buffer into record 1. closeStreams ends both a read and a write
 * session, so it must follow a write for the data to be saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** 
 *  The SaveStore class holds the game and application preferences and
 *  reads and writes them through a record store.
 */
public final class SaveStore {
   public static int      selectedRow  = 0;
   private static int     currentScene = 0;
   private static int     viewMode     = 5;
   
   public static int      selectedRows[];
   public static boolean  showBanner;
   
   /**
    * Name given to openForWrite, used by flushToRecord when the buffer is saved.
    */
   private static String  openStoreName = null;
   
   private static ByteArrayOutputStream outBuffer = null;
   private static DataOutputStream      writer = null;
   private static DataInputStream       reader = null;
   
// ---------------------------------------------------------------------------
//  Options, menu entry states and input texts
// ---------------------------------------------------------------------------
   
   private static int[] options = new int[13];
   /**
    * Index ranges are fixed: 13 options, 22 entry states, 1 input text. Other indexes throw
    * ArrayIndexOutOfBoundsException.
    */
   private static int[] entryStates = new int[22];
   private static String[] inputTexts = new String[1];
   
// ---------------------------------------------------------------------------
//  Methods 
// ---------------------------------------------------------------------------
   
   public static void setOption( int index, int value ) {
      options[index] = value;
   }
   
   public static int getOption( int index ) {
      return options[index];
   }
   
   public static void setEntryState( int index, int value ) {
	  entryStates[index] = value;
   }
   
   public static int getEntryState( int index ) {
	  return entryStates[index];
   }
   
   public static void setInputText( int index, String value ) {
	  inputTexts[index] = value;
   }
   
   public static String getInputText( int index ) {
      return inputTexts[index];
   }
   
   public static void setCurrentScene( int scene ) {
      currentScene = scene;
   }
   
   public static int getCurrentScene() {
      return currentScene;
   }
   
   public static void setViewMode( int mode ) {
      viewMode = mode;
   }
   
   public static int getViewMode() {
      return viewMode;
   }
   
   public static DataInputStream openForRead( String storename ) {
      RecordStore store = null;
      try {
         // false means the store is not created, so a missing store throws and ends in the null
         // return.
         store = RecordStore.openRecordStore( storename, false );
         // The whole of record 1 is read into memory, so the store can be closed before the caller
         // reads.
         reader = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
         store.closeRecordStore();
         store = null;
      }
      catch (Exception notFound) {
         reader = null;
         // store is still set only when opening succeeded and a later step failed; otherwise
         // closeStore sees null and does nothing.
         closeStore( store );
      }
      
      return reader;
   }
   
   public static DataOutputStream openForWrite( String storename ) {
      try {
         openStoreName = storename;
         // Each call starts a fresh, empty buffer, dropping whatever an earlier unsaved write
         // held.
         outBuffer = new ByteArrayOutputStream();

         writer = new DataOutputStream( outBuffer );
      }
      catch (Exception ignored) {
         // ignored
      }
      
      return writer;
   }
   
   public static void closeStreams() {
      try {
         // A pending write buffer is saved first; flushToRecord sets it to null, so a second call
         // does not write again.
         if (outBuffer != null)
            flushToRecord();
         
         if (writer != null) {
            writer.close();
            writer = null;
         }
         
         if (reader != null) {
            reader.close();
            reader = null;
         }
      }
      catch (Exception ex) {
         // No problem if exception on close
      }
   }
   
   private static void flushToRecord() {
      RecordStore store = null;
      try {
         byte data[] = outBuffer.toByteArray();
         
         outBuffer.close();
         outBuffer = null;
         
         store = RecordStore.openRecordStore( openStoreName, true );
         
           // A store with any record gets record 1 overwritten; an empty or new store gets the
           // data added as its first record, which the record store numbers 1.
           if (store.getNumRecords() > 0)
            store.setRecord( 1, data, 0, data.length );
           else
            store.addRecord( data, 0, data.length );
         
         store.closeRecordStore();
      }
      catch (Exception ex) {
         // No problem if exception while flushing
         closeStore( store );
      }
   }
   
   private static void closeStore( RecordStore store ) {
      try {
         if (store != null)
            store.closeRecordStore();
      }
      catch (Exception ignored) {
         // ignored
      }
   }
}
