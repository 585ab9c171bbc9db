package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.PlatformUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Static index of stored messages, kept as a Properties table written to msg.dat in the message
 * dir, where each message's keys are a prefix below plus its id.
 */
public class PathConfig extends ImManager
{
  /*************************************************************************
   * Often used data
   *************************************************************************/
  public static final int ACTION_SENT    = 0;
  public static final int ACTION_RECEIVE = 1;  
  public static final int ACTION_STATUS  = 2;

  /* Client specific content type representing stored information received in a chat session */
  public static final String STORE_CONTENT_TYPE = "client/store";

  /*************************************************************************
   * Define file and directory names
   *************************************************************************/
  // this is the root user dir, for a particular user of this store
  private static String userDir       = "";
  private static String baseDir       = "";
  public static  String defaultDir    = "";
  // this is the message dir
  private static String messageDir    = "";
  // this is the sound dir, where all sounds are stored
  private static String soundDir     = "";
  // copy of the message dir path
  public static  String messageDirCopy;
  // scratch dir for files a message is composed from
  public static final String DEFAULT_TEMP_DIR = ".";
  public static  String tempDir = System.getProperty("java.io.tmpdir", DEFAULT_TEMP_DIR);

  public final static String UPDATES_DIR  = "updates";
  public final static String SOUNDS_DIR   = "sounds";
  public final static String MESSAGES_DIR = "messages";

  /*************************************************************************
   * Define prefixes for the properties file
   *************************************************************************/
  static final String STORAGE_FILE      = "msg.dat";
  static final String MSG_FILE_PREFIX   = "msg.file.";
  static final String MSG_SUBJECT_PREFIX= "msg.subj.";
  static final String MSG_FROM_PREFIX   = "msg.from.";
  static final String MSG_DATE_PREFIX   = "msg.date.";
  static final String TOPIC_ID_PREFIX   = "topic.id.";
  static final String ALERT_ID_PREFIX   = "alert.id.";
  static final String REPLY_ID_PREFIX   = "reply.id.";
  static final String CHAT_ID_PREFIX    = "chat.id.";
  static final String SENT_ID_PREFIX    = "sent.id.";
  static final String STORE_ID_PREFIX   = "store.id.";
  static final String STATUS_ID_PREFIX  = "status.id.";

  /*************************************************************************
   * Member variables
   *************************************************************************/

  private static Vector replyIds;
  private static Vector missingFiles;
  private static Properties properties;
  private static Hashtable  idTypes;

  /**
   * Runs init() on class load; if config is still null then, the collections stay null until
   * init() or reload() runs again.
   */
  static
  {
    init();
  }

  public static final void reload()
  {
    // Empties the old collections before init() replaces them with new ones.
    shutdownServices();
    init();
  }

  /*************************************************************************
   * Initialization
   *************************************************************************/

  public static final void init()
  {
    debugLog( "DEBUG: StorageManager.init()");

    if(config == null )
    {
      return;  // no configuration available yet
    }

    /* single threaded variables */
    replyIds     = new Vector( 2 );
    missingFiles = new Vector( 2 );
    idTypes      = new Hashtable( 2 );

    // A fresh index replaces any previous one and is then loaded from msg.dat.
    properties = new Properties();

    // All directories below are derived from the current user's UID.
    initUserDirs( ((iIMPrincipal)config.me).getUID() );

    loadProperties();
    rebuildIndex();
  }

  public static final String getMessageDir() { return messageDir; }
  public static final String getUserDir()    { return userDir; }

  public static final void shutdownServices()
  {
    if( replyIds != null )
        replyIds.removeAllElements();

    if( idTypes != null )
        idTypes.clear();

    if( missingFiles != null )
        missingFiles.removeAllElements();
  }

  /*************************************************************************
   * Specific content type access methods
   *************************************************************************/

  /**
   * Given a status reply id check if we contain a copy of that message
   *
   * @param replyId the id
   */
  public static final boolean isReplyId( String replyId )
  {
    return replyIds.contains( replyId );
  }

  /**
   * Remove a status reply id from our list
   * @param replyId the id
   */
  public static final void removeReplyId( String replyId )
  {
    replyIds.removeElement( replyId );
  }

  public static final String[] getStoreIds()
  {
    return getIdsOfType( STORE_ID_PREFIX );
  }

  public static final String[] getChatIds()
  {
    return getIdsOfType( CHAT_ID_PREFIX );
  }

  public static final String[] getSentIds()
  {
    return getIdsOfType( SENT_ID_PREFIX );
  }

  public static final String[] getReplyIds()
  {
    return getIdsOfType( REPLY_ID_PREFIX );
  }

  public static final String[] getTopicIds()
  {
    return getIdsOfType( TOPIC_ID_PREFIX );
  }

  public static final String[] getAlertIds()
  {
    return getIdsOfType( ALERT_ID_PREFIX );
  }

  public static final String[] getStatusIds()
  {
    return getIdsOfType( STATUS_ID_PREFIX );
  }

  /**
   * Returns the ids whose type in idTypes equals prefix exactly, so prefix must be one of the
   * *_ID_PREFIX constants; order is whatever the Hashtable yields.
   */
  public static final String[] getIdsOfType( String prefix )
  {
    Vector foundIds = new Vector();
    // Enumerates a clone so changes to idTypes during the loop cannot disturb it; lookups still
    // hit the live table, so an id removed meanwhile gives null and is skipped.
    Enumeration ids = ((Hashtable)idTypes.clone()).keys();
    String id;
    String type;

    while( ids.hasMoreElements() )
    {
      id   = (String)ids.nextElement();
      type = (String)idTypes.get( id );
      if( type != null && type.equals( prefix ) )
      {
        foundIds.addElement( id );
      }
    }

    String[] msg_ids = new String[ foundIds.size() ];
    foundIds.copyInto( msg_ids );

    return msg_ids;
  }

  /**
   * Drops every per-message key for msgId; the message file itself is left alone.
   */
  public static final void removeMessageKeys( String msgId )
  {
    properties.remove( MSG_SUBJECT_PREFIX + msgId );
    properties.remove( MSG_FILE_PREFIX    + msgId );
    properties.remove( MSG_DATE_PREFIX    + msgId );
    properties.remove( MSG_FROM_PREFIX    + msgId );
    properties.remove( REPLY_ID_PREFIX    + msgId );
    properties.remove( ALERT_ID_PREFIX    + msgId );
    properties.remove( TOPIC_ID_PREFIX    + msgId );
    properties.remove( STORE_ID_PREFIX    + msgId );
    properties.remove( CHAT_ID_PREFIX     + msgId );
    properties.remove( STATUS_ID_PREFIX   + msgId );
  }

  public static final void deleteMessage( String id )
  {
    // Read before removeMessageKeys, which deletes this entry; an unknown id gives "", which
    // isFileInDir rejects, so nothing is deleted.
    String fileName = properties.getProperty( MSG_FILE_PREFIX+id, "");

    removeMessageKeys( id );

    File messageFile = new File( messageDir, fileName);

    // Only direct children of the message dir are deleted, so a stored name like "../x" cannot
    // reach other files.
    if( isFileInDir( messageDir, fileName ) && messageFile.exists() )
    {
      messageFile.delete();
    }

    // Refreshes idTypes only; the index on disk is rewritten only by saveProperties().
    rebuildIndex();
  }

  public static final Message loadMessage( String id )
  {
    String fileName = properties.getProperty( MSG_FILE_PREFIX+id, "");
    Message retVal  = null;
    if( isFileInDir( messageDir, fileName ) )
    {
      retVal = (Message)FileStoreUtil.readObject( new File( messageDir, fileName) );
    }
    // An unknown id or unreadable file yields null, and its keys are dropped from the index.
    if( retVal == null )
    {
      removeMessageKeys( id );
    }
    return retVal;
  }

  public static final String getSubject( String id )
  {
    return properties.getProperty( MSG_SUBJECT_PREFIX+id, "empty");
  }

  public static final String getSender( String id )
  {
    return properties.getProperty( MSG_FROM_PREFIX+id, "empty");
  }

  public static final String getDateText( String id )
  {
    // A missing date defaults to "0", the epoch; a non-numeric value makes parseLong throw
    // NumberFormatException.
    String date = properties.getProperty( MSG_DATE_PREFIX+id, "0");
    Date theDate = new Date( Long.parseLong( date ) );

    return formatDate( theDate );
  }

  /**
   * Formats as "M/D h:mm" on a 12-hour clock with no AM/PM, e.g. 3 March 14:05 gives "3/3 2:05",
   * 00:07 gives "12:07" and 12:30 stays "12:30".
   */
  public static final String formatDate( Date date )
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    StringBuffer theDateBuf  = new StringBuffer();
    theDateBuf.append( cal.get( Calendar.MONTH ) + 1 ); // Calendar months are 0 indexed
    theDateBuf.append( "/" );
    theDateBuf.append( cal.get( Calendar.DAY_OF_MONTH ) );
    theDateBuf.append( " " );
    if( cal.get( Calendar.HOUR_OF_DAY ) >  12 )
      theDateBuf.append( cal.get( Calendar.HOUR_OF_DAY ) - 12 );
    else if( cal.get( Calendar.HOUR_OF_DAY ) == 0 )
      theDateBuf.append( 12 );
    else
      theDateBuf.append( cal.get( Calendar.HOUR_OF_DAY ) );
    theDateBuf.append( ":" );

    if( cal.get( Calendar.MINUTE ) < 10 )
      theDateBuf.append( "0" );

    theDateBuf.append( cal.get( Calendar.MINUTE ) );
    return theDateBuf.toString();
  }

  public static final String getDateValue( String id )
  {
    return properties.getProperty( MSG_DATE_PREFIX+id, "0");
  }

  /**
   * Verify that a file exists, remembering it as missing otherwise
   *
   * @param fileName the name of the file in the message dir
   * @return true if the file exists
   */
  public static final boolean verifyFile( String fileName )
  {
    // Names of missing files are collected in missingFiles for rebuildIndex; shutdownServices()
    // clears the list.
    File msgFile = new File( messageDir, fileName );

    if( !msgFile.exists() )
    {
      missingFiles.addElement( fileName );
      return false;
    }
    return true;
  }

  /**
   * Look for missing files and remove the lost link in the properties
   * Build separate hashes of replies, alerts, etc
   */
  public static final void rebuildIndex()
  {
    String prop;
    String val;
    Enumeration keys;

    // This also empties replyIds, which the loop below refills.
    shutdownServices(); // prepare to rebuild

    keys = properties.keys();
    while( keys.hasMoreElements() )
    {
      prop = (String)keys.nextElement();
      val  = properties.getProperty( prop );


      // Each type key's value is checked as a file name in the message dir, and idTypes maps that
      // value to its prefix.
      if( prop.startsWith( ALERT_ID_PREFIX ) )
      {
        if( verifyFile( val ) )
        {
          idTypes.put( val, ALERT_ID_PREFIX );
        }
      }
      else if( prop.startsWith( TOPIC_ID_PREFIX ) )
      {
        if( verifyFile( val ) )
        {
          idTypes.put( val, TOPIC_ID_PREFIX );
        }
      }
      else if( prop.startsWith( REPLY_ID_PREFIX ) )
      {
        if( verifyFile( val ) )
        {
          replyIds.addElement( val );
          idTypes.put( val, REPLY_ID_PREFIX );
        }
      }
      else if( prop.startsWith( SENT_ID_PREFIX ) )
      {
        if( verifyFile( val ) )
        {
          idTypes.put( val, SENT_ID_PREFIX );
        }
      }
      else if( prop.startsWith( CHAT_ID_PREFIX ) )
      {
        if( verifyFile( val ) )
        {
          idTypes.put( val, CHAT_ID_PREFIX );
        }
      }
      else if( prop.startsWith( STORE_ID_PREFIX ) )
      {
        if( verifyFile( val ) )
        {
          idTypes.put( val, STORE_ID_PREFIX );
        }
      }
      else if( prop.startsWith( STATUS_ID_PREFIX ) )
      {
        if( verifyFile( val ) )
        {
          idTypes.put( val, STATUS_ID_PREFIX );
        }
      }
    }

    // Keys are removed only after the loop so the properties enumeration is not altered while it
    // runs.
    for( int x = 0; x < missingFiles.size(); x++ )
    {
      removeMessageKeys( (String)missingFiles.elementAt( x ) );
    }
  }

  /**
   * Save a buffer to specified file name, creates the file
   *
   * @param buffer the file payload
   * @param fileName the name of the file
   * @returns the path to the new file
   */
  public static final String saveFile( byte[] buffer, String fileName )
  {
    // Writes into the sound dir, deleting any existing file first so the new buffer replaces it.
    File soundFile = new File( soundDir, fileName );
    if( soundFile.exists() )
    {
      soundFile.delete();
    }

    FileUtility.save( soundFile, buffer );
    return soundFile.getAbsolutePath();
  }

  /**
   * Add a message to the proper store types based upon the content type
   *
   * @param msgId id of the file
   * @param message the message to store
   */
  public static final void storeByType( String msgId, Message message )
  {
    String contentType = message.getContentType();
    // TopicMsg is tested before the content type, so topics are filed as topics whatever their
    // type; any other message needs a non-null content type.
    if( message instanceof TopicMsg )
    {
      // set topic id
      properties.put( TOPIC_ID_PREFIX+msgId, msgId );
      // set last updated date for this topic
      properties.put( MSG_DATE_PREFIX+msgId, Long.toString( message.getCreationDate().getTime() ) );
      // and from field
      Destination[] dest = ((TopicMsg)message).getTo();
      // The first destination is used, so getTo() must have at least one entry.
      String sender = dest[0].getName() +
                    "@" + dest[0].getLocation();
      // Topics keep their creation date, while every other type below is stamped with the current
      // time.
      properties.put( MSG_FROM_PREFIX+msgId, sender );
    }
    else if( contentType.equals( "net/reply" ) ||
             contentType.equals( "net/pollreply" ) )
    {
      // is this a reply message?
      replyIds.addElement( message.getMsgid() );
      // make reply id property
      properties.put( REPLY_ID_PREFIX+msgId, msgId );
      properties.put( MSG_DATE_PREFIX+msgId, Long.toString( System.currentTimeMillis() ) );
      properties.put( MSG_FROM_PREFIX+msgId, message.getFrom().getUID() );
    }
    else if( contentType.equals( "net/chat" ) )
    {
      // is this a chat message?
      // make chat id property
      properties.put( CHAT_ID_PREFIX+msgId, msgId );
      properties.put( MSG_DATE_PREFIX+msgId, Long.toString( System.currentTimeMillis() ) );
      properties.put( MSG_FROM_PREFIX+msgId, message.getFrom().getUID() );
    }
    else if( contentType.equals( STORE_CONTENT_TYPE ) )
    {
      // is this a a saved chat log?
      // make store id property
      properties.put( STORE_ID_PREFIX+msgId, msgId );
      properties.put( MSG_DATE_PREFIX+msgId, Long.toString( System.currentTimeMillis() ) );
      properties.put( MSG_FROM_PREFIX+msgId, message.getFrom().getUID() );
    }
    else
    {
      // is this the alert type
      // make alert id property
      properties.put( ALERT_ID_PREFIX+msgId, msgId );
      properties.put( MSG_DATE_PREFIX+msgId, Long.toString( System.currentTimeMillis() ) );
      properties.put( MSG_FROM_PREFIX+msgId, message.getFrom().getUID() );
    }
  }

  public static final void saveMessage( Message message, int action )
  {
    String fileName;
    File msgFile;

    // Filled in with the current user so the getFrom().getUID() calls below have a sender.
    if( message.getFrom() == null )
    {
      message.setFrom(new iIMQueue( ClientPolicy.getCurrentUser()));
    }

    fileName = message.getMsgid();

    // The message id becomes the file name unless it is null or would not resolve to a direct
    // child of the message dir.
    if( fileName == null || !isFileInDir( messageDir, fileName ) )
    {
      // generate our own id
      Random random = new Random();
      random = new Random( random.nextLong() );
      int localId  = random.nextInt();
      // Makes the id non-negative, except that Integer.MIN_VALUE stays negative after negation and
      // gives "-2147483648".
      if( localId < 0 )
        localId *= -1;
      fileName = Integer.toString( localId );
    }

    // create a file to store the message
    msgFile = new File( messageDir, fileName );

    // Any other action value adds no type key, so rebuildIndex() never lists that message.
    switch( action )
    {
      case ACTION_SENT:
        {

          properties.put( MSG_FROM_PREFIX+fileName, message.getFrom().getUID() );
          properties.put( SENT_ID_PREFIX+fileName, fileName );
          properties.put( MSG_DATE_PREFIX+fileName, Long.toString( System.currentTimeMillis() ) );

          break;
        }
      case ACTION_RECEIVE:
        {
          storeByType( fileName, message );
          break;
        }
      case ACTION_STATUS:
        {
          properties.put( MSG_FROM_PREFIX+fileName, message.getFrom().getUID() );
          properties.put( STATUS_ID_PREFIX+fileName, fileName );
          properties.put( MSG_DATE_PREFIX+fileName, Long.toString( System.currentTimeMillis() ) );
          break;
        }
    }
    // The file and subject keys are written for every action.
    properties.put( MSG_FILE_PREFIX+fileName, fileName );
    properties.put( MSG_SUBJECT_PREFIX+fileName, message.getSubject() );

    // save it
    FileStoreUtil.writeObject( msgFile, message );

    // persist the index
    saveProperties();
  }
  public static final void discardMessage( Message message, int action )
  {
  }

  /**
   * True only if name resolves to a direct child of dir, e.g. dir "/m" with "../msg.dat" has
   * parent "/" and "sub/f" has parent "/m/sub", so both are false; an IOException also gives
   * false.
   */
  private static boolean isFileInDir( String dir, String name )
  {
    try
    {
      File base   = new File( dir, "." ).getCanonicalFile();
      File target = new File( dir, name ).getCanonicalFile();
      return base.equals( target.getParentFile() );
    }
    catch( IOException io )
    {
      return false;
    }
  }

  public static final void saveProperties()
  {
    if( properties == null )
    {
      return;
    }
    try
    {
      // The whole index is rewritten into msg.dat in the message dir.
      FileOutputStream out = new FileOutputStream( new File( messageDir, STORAGE_FILE ) );
      properties.store( out, null );
      out.flush();
      out.close();
    }
    catch( IOException io )
    {
      // TODO: Replace with a real exception handler
      System.err.println( "ERROR Could not save storage properties file ");
    }
  }

  /**
   * Any failure, including a missing msg.dat, leaves an empty index.
   */
  private static final void loadProperties()
  {
    // create the object
    properties = new Properties();

    try
    {
      // open the file
      File infoFile = new File( messageDir, STORAGE_FILE );
      FileInputStream in = new FileInputStream( infoFile );
      properties.load( in );
      in.close();

    }
    catch( Exception io )
    {
      System.out.println(" Storage Props file not found" );
    }
  }

  /**
   * Creates a cache directory below the given base directory if it does
   * not exist yet.
   *
   * @param bDir   the base storage directory
   * @param pDir   the name of the directory to create
   * @param center if true the date is applied to the directory
   * @param date   the date to apply
   * @return the path of the directory, or null if it could not be created
   */
  private static final String createCacheDir(String bDir, String pDir, boolean center, Date date) {

    File indexFile = new File( bDir, pDir );

    debugLog( "DEBUG: StorageManager.createCache: " + indexFile );

    // An existing directory is reused; only a failed mkdirs gives null.
    if( !indexFile.isDirectory() )
    {
      if( !indexFile.mkdirs() )
      {
        System.err.println( "ERROR StorageManager: Could not create: " + bDir );
        return null;
      }
    }

    if( center )
      FileStoreUtil.setDirectoryDate( indexFile, date );

    return indexFile.getPath();
  }

  /**
   * Initialize the user dirs.
   * Builds the base, user, message and sound directories for the given user.
   *
   * @param uid the id of the current user
   */
  public static final void initUserDirs( String uid )
  {
    // Get the max keep days and change it to milliseconds
    int age      = ConfigStore.getMaxKeepDays( config.userSettings );
    // Days to milliseconds, e.g. 7 gives 604,800,000; the 24L keeps the product in long
    // arithmetic.
    long delta   = ( age * 24L * 60 * 60 ) * 1000;

    if(age == 0 )
    {
      delta = delta * 1000; // if infinity lets get old
    }

    String home;

    // The "net.user.cache" setting, when present, replaces the home dir as the root.
    if( config.userSettings.containsKey( "net.user.cache" ) )
    {
      home  = (String)config.userSettings.get( "net.user.cache");
    }
    else
    {
      home = PlatformUtil.getHomeDir();
    }

    // Each directory is created inside the one before it, so a null from a failed step is passed
    // on as the parent of the next.
    baseDir    = createCacheDir( home, ".sunmsgr", false, null );
    userDir    = createCacheDir( baseDir, FileStoreUtil.toDirName(uid), true, null );
    messageDir = createCacheDir( userDir, MESSAGES_DIR, true, null );
    // Public mirror of messageDir, set in the same step.
    messageDirCopy = messageDir;
    soundDir   = createCacheDir( userDir, SOUNDS_DIR, false, null );

  }
}
