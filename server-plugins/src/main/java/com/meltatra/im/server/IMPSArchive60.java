/*
 * Archives instant-messaging activity as SOIF documents posted to a portal search servlet; covers
 * alerts, news messages, polls and answers, chat rooms and conferences. Each event callback finds
 * or creates an ArchiveData60 record in the shared static htArchiveData table, keyed by message
 * id, poll id or conference address. It appends HTML to full_text and plain words to description,
 * then sets dirty. submitRD turns dirty records into SOIF with toSOIF and posts them through
 * callServlet, dropping records marked remove once the post succeeds. readConfig, run from open
 * before a Timer60 is started, sets the attribute names, URLs and timers everything else reads.
 * When a backup file is configured, each change is appended to it, and after a failed post the
 * saved backup is resent.
 */
package com.meltatra.im.server;

import com.meltatra.am.util.SystemProperties;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.soif.SOIFOutputStream;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class IMPSArchive60
  extends ArchiveProvider
  implements PollArchiveProvider, NewsArchiveProvider
{
    /**
     * _dateFormat stamps the time of day on each conference transcript line; _dayFormat puts a
     * bracketed date such as "[yyyy/MM/dd]" at the start of document titles.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat _dayFormat = new SimpleDateFormat("[yyyy/MM/dd]");

    /**
     * Joins names in titles, recipient lists and keywords; submitMessage removes the last one by
     * the length of its %-escaped form, which is 2 characters.
     */
    private final static String NAME_SEPARATOR = ", ";
    private final static String PROVIDER_KEY = "impsarch"; 
    /**
     * Event codes handed to writeConferenceEvent. CLOSE (2) is also passed as the type when a
     * room's record is first created, so a room starts as type 2 (conference) until OPEN switches
     * it to type 1 (chat).
     */
    private final static int JOIN = 1;
    private final static int CLOSE = 2;
    private final static int LEFT = 3;
    private final static int OPEN = 4;
    private final static int MESSAGE = 5;
    private final static int LOGIN = 6;
    private final static int LOGOUT = 7;
    /**
     * SOIF attribute names and settings filled by readConfig from the iim_arch.* settings; they
     * stay null until readConfig has run.
     */
    private static String DESCRIPTION;
    private static String FULLTEXT; 
    private static String TITLE;
    private static String KEYWORDS;
    private static String READACL;
    private static String ADMIN;
    private static String CLASSIFICATION;
    private static String DATABASE;
    /**
     * Classification values; each per-kind name falls back to CATEGORYNAME, and any of them may
     * hold %Y, %M or %D, which expandMacro replaces when a document is built.
     */
    public static String CATEGORYNAME = "";
    public static String ALERT_CATEGORYNAME;
    public static String CHAT_CATEGORYNAME;
    public static String CONFERENCE_CATEGORYNAME;
    public static String POLL_CATEGORYNAME;
    public static String NEWS_CATEGORYNAME;   
    /**
     * Millisecond values after readConfig. DELAY is fixed at 2*60*1000 = 120000 ms and only enters
     * the lower bound enforced on MAX_WAIT_TIME.
     */
    public static long QUIET_TIME; 
    public static long MAX_WAIT_TIME; 
    public static long SUBMIT_TIMER; 
    public static long INVOKE_RDMGR;
    public static long DELAY = 2*60*1000;
    /**
     * All true unless iim_arch.categories is non-empty, in which case readConfig clears them all
     * and sets only the listed kinds.
     */
    public static boolean ARCHIVE_ALERT = true;
    public static boolean ARCHIVE_CHAT = true;
    public static boolean ARCHIVE_CONFERENCE = true;
    public static boolean ARCHIVE_POLL = true;
    public static boolean ARCHIVE_NEWS = true;
    /**
     * With ADMIN_ONLY true, per-user ReadACL lists are not filled and toSOIF writes only the ADMIN
     * entries. IGNORE_EXPLICIT_DENY starts true here, but readConfig's setting default is "false".
     */
    public static boolean ADMIN_ONLY = false;
    public static boolean IGNORE_EXPLICIT_DENY = true;
    /**
     * TEST makes the four-argument callServlet print its arguments to psTest, which is standard
     * output unless iim_arch.test_file names a file opened for appending.
     */
    public static boolean TEST = false;
    public static PrintStream psTest = System.out;
    /**
     * Pending records shared by every callback and by submitRD. The two lists hold SOIF requests
     * that submitRD sends with the removeacl and delete operations; each list is replaced by an
     * empty one only after a successful post, so it is retried otherwise.
     */
    static Hashtable htArchiveData = new Hashtable();
    static LinkedList removeaclList = new LinkedList();
    static LinkedList deleteList = new LinkedList();
    /**
     * Link prefix used as the DOCUMENT URL in delete requests, followed by "&scope=" and the
     * document id; readConfig swaps in a configured channel name.
     */
    public static String SEARCH_SERVLET = "dt?provider=IMChannel&display=true&last=false";
    public static String SUBMIT_SERVLET = "IMArchiveSubmit";
    private static String SUBMIT_SERVLET_URL;
    /**
     * Values sent as the op= form parameter or used to choose the submit-operation in the SOIF
     * request.
     */
    private final static String GET = "get";
    private final static String REMOVE_ACL = "removeacl";
    private final static String DELETE = "delete";
    private final static String RUN_RDMGR = "runrdmgr";
    private final static String CGI_URL = "cgiurl";
    /**
     * Precedes Date.getTime() milliseconds inside %{0}...{0}date% tags, giving text such as
     * "TIMESTAMP-" followed by the epoch digits.
     */
    private final static String TIMESTAMP = "TIMESTAMP-";
    /**
     * Separator line for the single-part multipart/form-data upload built in callServlet.
     */
    private static String BOUNDARY = "---------------------------soimsoif";
    /**
     * Outcome of the last post. When false and a backup file is set, the next post sends the
     * contents of BACKUP_FILE_TMP instead of the fresh SOIF list. readConfig sets it false if the
     * backup file already exists at startup.
     */
    private static boolean SUCCESSFUL_SUBMISSION = false;
    /**
     * Guards the backup file and its temporary copy across submitRD, backup and restoreBackup.
     */
    private static Object lock = new Object();
    /**
     * BACKUP_FILE is null when no backup file is configured; BACKUP_FILE_TMP is a new temporary
     * file that submitRD creates for each batch it posts.
     */
    private static String BACKUP_FILE;
    private static String BACKUP_FILE_TMP = null;
    /**
     * Inserted into the RDMHEADER only when both are non-empty.
     */
    private static String ADMIN_DN;
    private static String ADMIN_PASSWORD;

    public IMPSArchive60()
    {
        super();
        _dateFormat = new SimpleDateFormat("HH:mm:ss");
    }

    /**
     * Posts to SUBMIT_SERVLET_URL. With a SOIF list, it uploads one multipart file part; without
     * one, it sends a form body of op, user and data. For example, op "removeacl", user "u@d" and
     * data "r1 or r2" give "op=removeacl&user=u%40d&data=r1+or+r2". It returns true on every path,
     * so callers check SUCCESSFUL_SUBMISSION instead.
     */
    public static synchronized boolean callServlet(List soifList,String urlData,String op,String user)
    {
        if(TEST)
          printTestData(urlData,op,user);
        try
        {
            StringBuffer arg = new StringBuffer();
            // Each present field adds a trailing "&" except data, so a body without data ends in
            // "&"; the body is sent only when soifList is null.
            if(op !=null)
            {
              arg.append("op=");
              arg.append(op);
              arg.append("&");
            }
            if(user != null)
            {
              arg.append("user=");
              arg.append(URLEncoder.encode(user));
              arg.append("&");
            }
            if(urlData != null)
            {
              arg.append("data=");
              arg.append(URLEncoder.encode(urlData));
            } 
             
            URL url = new URL(SUBMIT_SERVLET_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            DataOutputStream outStream = null;
            if(soifList != null)
            {
              conn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + BOUNDARY);
              outStream = new DataOutputStream(conn.getOutputStream());
              outStream.writeBytes("--" + BOUNDARY + "\r\n");
              outStream.writeBytes("Content-type: text/plain\r\n");
      	      outStream.writeBytes("Content-disposition: form-data; filename=\"im.soif\"\r\n");
              outStream.writeBytes("\r\n");
              // After a failed post, the batch comes from BACKUP_FILE_TMP, which submitRD filled
              // from the backup file. That backup holds the current records and any earlier unsent
              // ones, so the fresh list is not needed.
              if(SUCCESSFUL_SUBMISSION || BACKUP_FILE == null)
                for(Iterator iter = soifList.iterator(); iter.hasNext();) 
                {                  
                  SOIF soif = (SOIF)iter.next();
                  outStream.write(soif.toByteArray()); 
                }
              else
              {
                Log.out.info("[IMPSArchive60] Submitting the data from backup file " + BACKUP_FILE);
                byte [] b = FileUtility.readByte( BACKUP_FILE_TMP);
                if(b !=null)
      	          outStream.write(b);
              }
              outStream.writeBytes("\r\n--" + BOUNDARY + "--" +"\r\n");
           }
           else
           { 
              outStream = new DataOutputStream(conn.getOutputStream());
              outStream.writeBytes(arg.toString());
           }   

           // The stream is closed before reading the reply; getOutputStream has already opened the
           // connection, so the later connect call has no further effect.
           if(outStream != null)
           {
               outStream.close();
               outStream = null;
           } 
           conn.connect();
           BufferedReader inStream = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
           String currentLine = null;
           // Every reply line is checked in turn. A line equal to "Error" marks failure and merges
           // the backup; any other line marks success and deletes the temporary copy. The last
           // line decides the flag: "OK" then "Error" leaves it false.
           while(null != (currentLine = inStream.readLine()))
           {               
              if(currentLine.equals("Error"))
              {
                Log.out.error("[IMPSArchive60] Submit RD failed");
	           if(soifList != null)
	           {
		          SUCCESSFUL_SUBMISSION = false;
	              if(BACKUP_FILE != null)
		              restoreBackup();
	           } 
              }
              else
	           if(soifList != null)
	           {
		          SUCCESSFUL_SUBMISSION = true;
	              if(BACKUP_FILE != null)
		          {
		            File f = new File(BACKUP_FILE_TMP);
		            if(f.exists())
		               f.delete();
		          }
	           }    
            } 
            
            inStream.close();
            inStream = null;
            return true;
        }
        catch(java.net.ConnectException e)
        {
             Log.out.printStackTrace(e);
             SUCCESSFUL_SUBMISSION = false;
             restoreBackup();
        }
        catch(Exception e)
        {
             Log.out.printStackTrace(e);
             SUCCESSFUL_SUBMISSION = false;
             restoreBackup();
        }
        return true;
    }

    /**
     * Talks the SOIF request protocol with the servlet: an RDMHEADER record, a Request record,
     * then the documents. It returns every SOIF in the reply, null when a reply header carries
     * rdm-error-message, or the records gathered so far on an exception.
     */
    public static synchronized List callServlet(List soifList,String op)
    {
        LinkedList retList = new LinkedList();
        try
        {
            URL url = new URL(SUBMIT_SERVLET_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            DataOutputStream outStream = null;
            if(soifList != null)
            {  
              SOIFOutputStream sos = new SOIFOutputStream(conn.getOutputStream());
              // The SOIF records are written after connect; getOutputStream has already opened the
              // connection, so this call changes nothing.
              conn.connect();
              SOIF hdr = new SOIF("RDMHEADER","-");
              hdr.insert("rdm-type","rd-submit-request");
              if(!ADMIN_DN.equals("") && !ADMIN_PASSWORD.equals(""))
              {
                 hdr.insert("rdm-user",ADMIN_DN);
                 hdr.insert("rdm-password",ADMIN_PASSWORD);
              }
              if(!DATABASE.equals(""))
                 hdr.insert("submit-database",DATABASE);
              sos.write(hdr);
              // the header may carry the admin password, so only its schema name is logged
              Log.out.info("[IMPSArchive60] Written " + hdr.getSchemaName());
              SOIF req = new SOIF("Request","-");
              req.insert("submit-type","nonpersistent");
              // Only the delete operation selects "delete"; null, removeacl or any other op is
              // sent as "update".
              if(op != null && op.equals(DELETE)) 
                req.insert("submit-operation","delete");
              else
                 req.insert("submit-operation","update");
              sos.write(req);
              Log.out.info("[IMPSArchive60] Written " + req);
              SOIF soif;
              // Same choice as the multipart variant: resend the SOIF records parsed from the
              // temporary backup copy when the previous post failed.
              if(SUCCESSFUL_SUBMISSION || BACKUP_FILE == null)
                for(Iterator iter = soifList.iterator(); iter.hasNext(); ) 
                {                  
                  soif = (SOIF)iter.next();
                  sos.write(soif);
                  Log.out.info("[IMPSArchive60] Written " + soif);
                }
              else
              {
                Log.out.info("[IMPSArchive60] Submitting the data from backup file " + BACKUP_FILE);
                SOIFInputStream sis = new SOIFInputStream(BACKUP_FILE_TMP);
                while((soif = sis.readSOIF()) != null)
                {
                  sos.write(soif);
                  Log.out.info("[IMPSArchive60] Written " + soif);
                }
              }
              sos.close();
           }
           if(outStream != null)
           {
               outStream.close();
               outStream = null;
           } 
           
           // Any record other than an error header, including an RDMHEADER without an error, marks
           // success, deletes the temporary copy and is added to the returned list.
           SOIFInputStream sis = new SOIFInputStream(conn.getInputStream());
           SOIF soif;
           while((soif = sis.readSOIF()) != null)
           {
              if(soif.getSchemaName().equalsIgnoreCase("RDMHEADER"))
              {
                 if(soif.contains("rdm-error-message"))
                 {
                    Log.out.error("[IMPSArchive60] Submit RD failed");
 	                SUCCESSFUL_SUBMISSION = false;
                     if(BACKUP_FILE != null)
                        restoreBackup();
                     return null;
                 }
              } 
              SUCCESSFUL_SUBMISSION = true;
              if(BACKUP_FILE != null)
              {
                File f = new File(BACKUP_FILE_TMP);
                if(f.exists())
                   f.delete();
              }
              retList.add(soif);
           }
           
           sis.close();
           sis = null;
        }
        catch(java.net.ConnectException e)
        {
             Log.out.printStackTrace(e);
             SUCCESSFUL_SUBMISSION = false;
             restoreBackup();
        }
        catch(Exception e)
        {
             Log.out.printStackTrace(e);
             SUCCESSFUL_SUBMISSION = false;
             restoreBackup();
        }
        return retList;
    }

    /**
     * Flushes the table to the servlet. It builds SOIF for every dirty, enabled record, appends
     * each to the backup file, and posts the batch. It then clears dirty on the posted records and
     * sends any pending removeacl and delete lists. It is static and synchronized on the class, so
     * it never runs at the same time as another submitRD or callServlet call.
     */
    public static synchronized void submitRD()
    {
        PrintWriter os = null;
        long StartTime = System.currentTimeMillis();
        LinkedList soifList = new LinkedList();
        Vector v = new Vector();
        try
        {
           String key;
           for(Enumeration e = htArchiveData.keys(); e.hasMoreElements();)
           {
               key = (String)e.nextElement();
               ArchiveData60 ad = (ArchiveData60)htArchiveData.get(key);
               // Chat and conference records are skipped while their kind is disabled, but they
               // are left in the table.
               if((ad.TYPE == 1 && !ARCHIVE_CHAT) || (ad.TYPE == 2 && !ARCHIVE_CONFERENCE))
                   continue;
           	   // A clean poll record older than MAX_WAIT_TIME since its start is removed. The key
           	   // used is ad.id with its first five characters dropped. The same record then falls
           	   // through to the dirty check below.
           	   if(!ad.dirty && ad.TYPE == 3 && (System.currentTimeMillis() - ad.startTime) > MAX_WAIT_TIME)
                {
                    htArchiveData.remove(ad.id.substring(5));
                    Log.out.info("[IMPSArchive60] Removing the Poll data from the global buffer");
                }
           	   if(!ad.dirty)
                   continue;
           	   // Unless ADMIN_ONLY is set, alert and chat records with no ReadACL entries are
           	   // dropped without being posted.
           	   if(!ADMIN_ONLY && (ad.TYPE == 1 || ad.TYPE == 0) && (ad.readacl.size() == 0))
           	   {
                   htArchiveData.remove(key);
                   continue;
           	   }
           	   // Records leaving the table get navigation links: <center><a href=back>
           	   // %back%</a><a href=next> %next%</a></center>, each link only when its URL is set.
           	   if(ad.remove)
           	   {
                   ad.full_text.append("<center>");
                   if(ad.back != null)
                   {
                       ad.full_text.append("<a href=");
                       ad.full_text.append(ad.back);
                       ad.full_text.append("> ");
                       ad.full_text.append("%back%");
                       ad.full_text.append("</a>");
                   }
                   if(ad.next != null)
                   {
                       ad.full_text.append("<a href=");
                       ad.full_text.append(ad.next);
                       ad.full_text.append("> ");
                       ad.full_text.append("%next%");
                       ad.full_text.append("</a>");
                   }
                   ad.full_text.append("</center>");
           	   }
                SOIF soif = toSOIF(ad);
                if(soif == null)
                continue;
                soifList.add(soif);
                // Each SOIF is appended to the backup file before the post, and its key is kept in
                // v so the record can be updated after the result is known.
                backup(soif);
                v.add(key);
           }
           if (!soifList.isEmpty())
           {
            synchronized (lock)
            {
                // Under the backup lock, the current backup is copied to a new temporary file and
                // the original is deleted. Records saved during the post then go into a fresh
                // backup file, while the temporary copy holds this batch for a resend or for
                // restoreBackup.
                if(BACKUP_FILE != null)
                {
                   byte b[] = FileUtility.readByte(BACKUP_FILE);
                   BACKUP_FILE_TMP = File.createTempFile("soif" , null).getAbsolutePath();
                   FileUtility.writeByte(BACKUP_FILE_TMP,b,false); 
                   new File(BACKUP_FILE).delete();
                } 
            }
			callServlet(soifList,null,null,null);
	        // Only after success: dirty is cleared, and records marked remove, such as closed
	        // rooms, finished alerts and rotated RDs, leave the table. After a failure they stay
	        // dirty and are retried.
	        if(SUCCESSFUL_SUBMISSION)
	        for(int i=0; i< v.size(); i++)
            { 
                String id = (String)v.get(i);
                ArchiveData60 temp = (ArchiveData60)htArchiveData.get(id);
            	temp.dirty = false;
            	if(temp.remove)
            	   htArchiveData.remove(id);
            }
            // Document updates are sent before ACL removals and deletes; each list is kept until a
            // post of it succeeds.
            if(removeaclList.size() > 0)
            {
               Log.out.debug("[IMPSArchive60] Calling servlet with removeacl command"); 
               callServlet(removeaclList,REMOVE_ACL);
               if(SUCCESSFUL_SUBMISSION)
                 removeaclList = new LinkedList();
            }
            if(deleteList.size() > 0)
            {
               Log.out.debug("[IMPSArchive60] Calling servlet with delete command"); 
               callServlet(deleteList,DELETE);
               if(SUCCESSFUL_SUBMISSION)
                  deleteList = new LinkedList();
            }        
           }
        }
        catch(Exception e)
        {
        	Log.out.warning("[IMPSArchive60] Failed to archive message " + e);
           	Log.out.printStackTrace(e);
        }
        Log.out.info("[IMPSArchive60] Total time required for submitting RD's is " + (System.currentTimeMillis() - StartTime) + " msec");
    }

    /**
     * Loads all settings into the static fields. It ends by sending the servlet the rdmgr interval
     * and, if set, a CGI URL, so SUBMIT_SERVLET_URL must be computed before those calls. A
     * non-numeric timer setting makes Long.parseLong throw out of open.
     */
    private void readConfig()
    {    
      ServerConfig sc = ServerConfig.getServerConfig();
      DESCRIPTION = sc.getSetting("iim_arch.description.attr", "Description");
      FULLTEXT = sc.getSetting("iim_arch.full-text.attr", "Full-Text");
      KEYWORDS = sc.getSetting("iim_arch.keywords.attr", "Keywords");
      TITLE = sc.getSetting("iim_arch.title.attr", "Title");
      READACL = sc.getSetting("iim_arch.readacl.attr", "ReadACL");
      ADMIN = sc.getSetting("iim_arch.readacl.admin","");
      try
      { 
              // An unparsable boolean is logged and the field keeps its declared initial value.
              ADMIN_ONLY = StringUtility.getBoolean(sc.getSetting("iim_arch.readacl.adminonly","false"));
      }
      catch(IllegalArgumentException e)
      {
           Log.out.error("[IMPSArchive60] iim_arch.readacl.adminonly contains invalid value");
      } 
      try
      { 
          IGNORE_EXPLICIT_DENY = StringUtility.getBoolean(sc.getSetting("iim_arch.ignoreexplicitdeny","false"));
      }
      catch(IllegalArgumentException e)
      {
           Log.out.error("[IMPSArchive60] iim_arch.ignoreexplicitdeny contains invalid value");
      }  
      // Tokens are matched without regard to case. Unknown tokens are logged and ignored, so
      // "chat,Poll,x" enables chat and polls, logs one error, and leaves the other kinds off.
      String categories = sc.getSetting("iim_arch.categories", "");
      if(!categories.equals(""))
      {
                ARCHIVE_ALERT = false;
                ARCHIVE_CHAT = false;
                ARCHIVE_POLL = false;
                ARCHIVE_CONFERENCE = false;
                ARCHIVE_NEWS = false;
                StringTokenizer st = new StringTokenizer(categories, ",");
                while(st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    if(token.equalsIgnoreCase("alert"))
                    {
                        ARCHIVE_ALERT = true;
                        continue;
                    }
                    if(token.equalsIgnoreCase("chat"))
                    {
                        ARCHIVE_CHAT = true;
                        continue;
                    }
                    if(token.equalsIgnoreCase("conference"))
                    {
                        ARCHIVE_CONFERENCE = true;
                        continue;
                    }
                    if(token.equalsIgnoreCase("news"))
                    {
                        ARCHIVE_NEWS = true;
                        continue;
                    }
                    if(token.equalsIgnoreCase("poll"))
                    {
                        ARCHIVE_POLL = true;
                        continue;
                    }
                    Log.out.error("[IMPSArchive60] iim_arch.categories contains invalid value");
                }
      }
     
      CLASSIFICATION = sc.getSetting("iim_arch.category.attr", "Classification");
      CATEGORYNAME = sc.getSetting("iim_arch.categoryname", "");
      ALERT_CATEGORYNAME = sc.getSetting("iim_arch.alert.categoryname", CATEGORYNAME);
      CHAT_CATEGORYNAME = sc.getSetting("iim_arch.chat.categoryname", CATEGORYNAME);
      CONFERENCE_CATEGORYNAME = sc.getSetting("iim_arch.conference.categoryname", CATEGORYNAME);
      POLL_CATEGORYNAME = sc.getSetting("iim_arch.poll.categoryname", CATEGORYNAME);
      NEWS_CATEGORYNAME = sc.getSetting("iim_arch.news.categoryname", CATEGORYNAME);
      // With defaults, QUIET_TIME and MAX_WAIT_TIME are 10 min = 600000 ms, SUBMIT_TIMER is 120000
      // ms and INVOKE_RDMGR is 300000 ms.
      QUIET_TIME = Long.parseLong(sc.getSetting("iim_arch.conference.quiettime", "10"))*60*1000;
      MAX_WAIT_TIME = Long.parseLong(sc.getSetting("iim_arch.poll.maxwaittime", "10"))*60*1000;
      SUBMIT_TIMER = Long.parseLong(sc.getSetting("iim_arch.submit_timer", "120"))*1000;
      INVOKE_RDMGR = Long.parseLong(sc.getSetting("iim_arch.invokerdmgr", "300"))*1000;
      // Bound is 120000+300000+120000 = 540000 ms, so the default 600000 ms stays. A maxwaittime
      // of 5 (300000 ms) is raised to 540000 ms, logged as 540 sec.
      if(MAX_WAIT_TIME < (SUBMIT_TIMER + INVOKE_RDMGR + DELAY))
      {
          Log.out.notice("[IMPSArchive60] iim_arch.poll.maxwaittime should be greater " +
                               " than (iim_arch.submit_timer. Resetting the value to " + 
                              ((SUBMIT_TIMER + INVOKE_RDMGR + DELAY)/1000) + " sec.");
          MAX_WAIT_TIME = SUBMIT_TIMER + INVOKE_RDMGR + DELAY;
      }
      SUBMIT_SERVLET_URL = sc.getSetting("iim_arch.portal.search", "");
      if(SUBMIT_SERVLET_URL.equals(""))
      {
          String protocol = SystemProperties.get("com.meltatra.am.server.protocol");
          String host = SystemProperties.get("com.meltatra.am.server.host");
          String port = SystemProperties.get("com.meltatra.am.server.port");
          String uri = sc.getSetting("iim_arch.portal.deployuri", "/portal");
          SUBMIT_SERVLET_URL = protocol + "://" + host + ":" + port + uri + "/" + SUBMIT_SERVLET;
      }
      ADMIN_DN = sc.getSetting("iim_arch.portal.admindn", "");
      ADMIN_PASSWORD = sc.getSetting("iim_arch.portal.adminpassword", "");
      DATABASE = sc.getSetting("iim_arch.portal.search.database", "");
      String provider = sc.getSetting("iim_arch.portal.channelname", "IMChannel");
      if(!provider.equals("IMChannel"))
          SEARCH_SERVLET = "dt?provider="+ provider + "&display=true&last=false";
      try
      { 
          TEST = StringUtility.getBoolean(sc.getSetting("iim_arch.test","false"));
      }
      catch(IllegalArgumentException e)
      {
           Log.out.error("[IMPSArchive60] iim_arch.test contains invalid value");
      }           

      // An empty setting turns the backup off. A backup file already present at startup forces the
      // first post to resend its contents.
      BACKUP_FILE = sc.getSetting("iim_arch.backup_file", "");
      if(BACKUP_FILE.equals(""))
         BACKUP_FILE = null;
      else
         if(new File(BACKUP_FILE).exists())
            SUCCESSFUL_SUBMISSION = false;
         else
            SUCCESSFUL_SUBMISSION = true;

      String cgi_url = sc.getSetting("iim_arch.submit_cgi", "");
      String test_file = sc.getSetting("iim_arch.test_file", "");
      if(!test_file.equals(""))
      {
      	try
      	{
      	   psTest = new PrintStream(new FileOutputStream(test_file,true)) ;
      	}
      	catch(FileNotFoundException e)
      	{
      	  Log.out.info("[IMPSArchive60] Test file not found");
      	  psTest = System.out;
      	}   
      }
      
      // Sends op=runrdmgr with the interval in milliseconds as data, e.g. "300000" with defaults.
      callServlet(null,(new Long(INVOKE_RDMGR)).toString(),RUN_RDMGR,null);

      if(!cgi_url.equals(""))
         callServlet(null,cgi_url,CGI_URL,null);   
    }

    /**
     * Resolves a user address through the realm's search base for its domain, defaulting the
     * domain to NMS.getName(). It falls back to the raw uid when no user is found or a
     * RealmException occurs.
     */
    private String getDisplayName(String uid)
    {
        iIMUser u= null;
        try
        {
            String userName = StringUtility.getLocalPartFromAddress(uid);
            String userDomain = StringUtility.getDomainFromAddress(uid, NMS.getName());
            Realm r = NMS.getRealm();
            String searchBase = r.getSearchBase(userDomain);
            u = NMS.getRealm()._getiIMUser(searchBase, uid);
            if (u == null) return uid;
        } catch (RealmException e)
        {
            Log.out.printStackTrace(e);
            return uid;
        }
        return ((iIMPrincipal)u).getDisplayName();
    }

    /**
     * Converts HTML to plain text; on any exception it logs and returns the input unchanged.
     */
    private String removeHTML(String str)
    {
        try
    	{
          return NMS.convertHTMLtoText(str);
    	}
    	catch(Exception e)
    	{
    	  Log.out.error(e.toString());
    	}
    	return str;
    }

    /** remove the tags eg %subject% */
    private StringBuffer removeTags(String str)
    {
        // Text between a pair of single % characters is dropped along with both markers; e.g.
        // "a%x%b" sets found at index 1, skips 'x', clears found at index 3 and keeps 'b', giving
        // "ab".
        str = removeHTML(str); 			 	    
        StringBuffer ret = new StringBuffer();
        boolean found = false;			
        for(int i=0; i<str.length(); i++)
        {			
            if(str.charAt(i) == '%' && i < str.length() - 1)
            {						
                if(str.charAt(i+1) != '%')
                {					
                    if(found)
                    {
                        found = false;
                        i++;
                    } 
                    else
                        found = true;
                } 
                else 
                {
                    i++;
                    ret.append(str.charAt(i));
                } 
            } 
            if(!found)
                ret.append(str.charAt(i));
        } 
        return ret;
    } 

    /**
     * Replaces %Y or %y with the current year and %M or %m with Calendar month + 1, not
     * zero-padded. %D or %d becomes the day of the month and %% becomes %. Any other %c is kept as
     * typed, and a lone % at the end is dropped.
     */
    private static String expandMacro(String macro)
    {
        char source[] = macro.toCharArray();
        StringBuffer dest = new StringBuffer();
        int j = 0;
        for(int i = 0; i < source.length; i++)
            if(source[i] != '%')
                dest.append(source[i]);
            else
            {
                i++;
                if(i >= source.length)
                    break;
                char ch = source[i];
                switch(ch)
                {
                case 'Y':
                case 'y':
                    dest.append(Calendar.getInstance().get(1));
                    break;

                case 'M':
                case 'm':
                    dest.append(Calendar.getInstance().get(2) + 1);
                    break;

                case 'D':
                case 'd':
                    dest.append(Calendar.getInstance().get(5));
                    break;

                case '%':
                    dest.append('%');
                    break;

                default:
                    dest.append("%");
                    dest.append(ch);
                    break;
                }
            }
        return dest.toString();
    }

    /**
     * Doubles every % so user text is not taken for a tag marker, e.g. "50%" becomes "50%%".
     */
    private String addEscapeChar(String str)
    {
        return StringUtility.replaceString("%", "%%", str);
    }
	
    /**
     * Falls back to the uid itself when the distinguished-name lookup throws.
     */
    private String getDN(String uid)
    {
        try
        {
            return NMS.getDistinguishedName(uid);
        }
        catch(Exception e)
        {
            Log.out.printStackTrace(e);
        }
        return uid;
    }

    private ArchiveData60 getArchiveData(String address, int type)
    {
    	return getArchiveData(address, type, true);
    }
	
    /**
     * Returns null for a null address. A new record is stored at once so later events share it.
     * For an existing record the type argument is ignored.
     */
    private ArchiveData60 getArchiveData(String address, int type, boolean create)
    {
    	if(address == null)
    		return null;
            ArchiveData60 ad = (ArchiveData60)htArchiveData.get(address);
            if(ad == null)
            {
            	if(!create)
                    return null;
                ad = new ArchiveData60(address, type);
                htArchiveData.put(address, ad);
            }
            return ad;
    }
    
    /**
     * Fills a record's read access from a destination's access-control list; a null list leaves
     * readacl as it is. deny_access is reset first, so each call decides it afresh.
     */
    private void setReadacl(String address ,ArchiveData60 ad)
    {
        try
        {
            ad.deny_access = false;
            AccessControlList acl = NMS.getAccessControlList(address);
	        if(acl == null)
	           return;
            int def = acl.getDefaultAccess();
            // When the default access is not 1, any item with access 1 is logged as an explicit
            // deny. Unless IGNORE_EXPLICIT_DENY is set, it also sets deny_access, which makes
            // writeMessage drop later messages.
            if(def != 1)
            {
                AccessControlItem item; 
                for(Enumeration e = acl.getAccessControlItems(); e.hasMoreElements(); )
                {
                    item = (AccessControlItem)e.nextElement();
                    if(item.access == 1)
                    {
                        if(IGNORE_EXPLICIT_DENY)
                            Log.out.warning("[IMPSArchive60] An RD with explicit deny access to " 
                            				+ item.subjectDistinguishedName + " has been added");
                        else
                        {
                       	    Log.out.warning("[IMPSArchive60] Messages to room " + address + " will not be added");
                        	ad.deny_access = true;
                        }
                    }
                }
            }
            else
            {
                // When the default access is 1, every item whose access is not 1 adds its DN to
                // readacl, skipping DNs already listed.
                AccessControlItem item;
                for(Enumeration e = acl.getAccessControlItems(); e.hasMoreElements();)
                {
                    item = (AccessControlItem)e.nextElement();
                    if(item.access != 1 && (!ad.readacl.contains(item.subjectDistinguishedName)))
                    {
                        ad.readacl.add(item.subjectDistinguishedName);
                        Log.out.debug("[IMPSArchive60] Adding " + item.subjectDistinguishedName 
                        			+ " to ReadAcl list for " + address);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.out.error("[IMPSArchive60] " + e.toString());
        }
    }
    
    private void submitMessage(ReadOnlyMessage message, ArchiveData60 ad)
    {
    	submitMessage(message, ad, null);
    }
	
    /**
     * Builds one complete document for an alert or news message: a title of "[date] subject
     * [sender]", then tagged from, to, subject and date lines and the body. A non-null accessList
     * replaces the originator and recipients as the source of ReadACL entries for type 0 records.
     */
    private void submitMessage(ReadOnlyMessage message, ArchiveData60 ad, List accessList)
    {
        Date date = new Date();
        ad.title.append(_dayFormat.format(date));
        ad.title.append(" ");
        ad.title.append(message.getHeader("subject"));
        ad.title.append(" [");
        ad.title.append(getDisplayName(message.getOriginator()));
        ad.title.append("]");
	    StringBuffer ret = new StringBuffer("%{0}");
	    ret.append(addEscapeChar(getDisplayName(message.getOriginator())));
	    addNonHTMLText(ad, getDisplayName(message.getOriginator()));
	    ret.append("{0}from%");
	    ret.append("<br>");
        try
        {
            // For alerts the sender's DN is readable. News records (type 4) get no originator
            // entry; each recipient goes through setReadacl instead.
            if(accessList == null)
            {
               if(!ADMIN_ONLY)
	               if(ad.TYPE == 0)	           
                      ad.readacl.add(getDN(message.getOriginator()));
            }
            String to[] = message.getRecipients();

            ret.append("%{0}");
            for(int i = 0; i < to.length; i++)
            {
                ret.append(addEscapeChar(getDisplayName(to[i])));
                addNonHTMLText(ad, getDisplayName(to[i]));
            	if(accessList == null && !ADMIN_ONLY)
            	{
                    if(ad.TYPE == 0)
                       ad.readacl.add(getDN(to[i]));
                    else
                       setReadacl(to[i], ad);             
            	}
            	ret.append(addEscapeChar(NAME_SEPARATOR));                
            }
            
            if(accessList != null && !ADMIN_ONLY)
              if(ad.TYPE == 0)
              {
                for(Iterator i = accessList.iterator(); i.hasNext(); )
                    ad.readacl.add(getDN((String)i.next()));
              }
            // Removes the separator added after the last recipient, e.g. "A, B, " becomes "A, B".
            int nsLength = addEscapeChar(NAME_SEPARATOR).length();
            ret.delete(ret.length() - nsLength, ret.length());
            ret.append("{0}to%");
            ret.append("<br>");
            ret.append("%subject%");
            ret.append(HtmlUtility.escape(addEscapeChar(message.getHeader("subject"))));
	        addNonHTMLText(ad, message.getHeader("subject"));
            ret.append("<br>");
            ret.append("%{0}");
            ret.append(TIMESTAMP);
            ret.append(date.getTime());
            ret.append("{0}date%");
            ret.append("<br>");
            String message_content = appendMessageContent(message);
            ret.append(message_content);
	        addNonHTMLText(ad, removeHTML(message_content));
            addHTMLText(ad, ret.toString());  
            // Setting both dirty and remove makes submitRD post the record once and then drop it,
            // so each message is its own document.
            ad.dirty = true;
            ad.remove = true;
            backup(ad);
        }
        catch(Exception e)
        {
          Log.out.warning("[IMPSArchive60] Failed to archive message " + e);
          Log.out.printStackTrace(e);
        }
    }
    
    /**
     * Appends one timestamped line to a room transcript. Messages are ignored while deny_access is
     * set.
     */
    private void writeMessage(ReadOnlyMessage message, ArchiveData60 ad)
    { 
    	if(ad.deny_access)
    		return;
        // && binds tighter than ||, so renew_access alone forces a new RD; otherwise the room must
        // have data and be idle longer than QUIET_TIME. E.g. 11 minutes of quiet against the
        // default 10 starts a new document.
        if(ad.renew_access || System.currentTimeMillis() - ad.lastModified > QUIET_TIME && ad.has_data)
        {
            // Only the local variable moves to the new record; createNextRD has already put it in
            // the table, and chat rooms then add its id to every user's map.
            ad = createNextRD(ad, ad.address);
            setReadacl(ad.address,ad);
            Log.out.info("[IMPSArchive60] A new RD created for conference " + ad.address);
            if(ad.TYPE == 1)
                updateUserACL(ad);
        }
        try
        {
             Date date = new java.util.Date();
             StringBuffer ret = new StringBuffer("");
	         ret.append("<span class=eventTimestamp>"); 
             ret.append(addEscapeChar(getDisplayName(message.getOriginator())));
	         addNonHTMLText(ad, getDisplayName(message.getOriginator()));
             ret.append(" ");
             ret.append(_dateFormat.format(date));
	         ret.append("</span>");
             String message_content = appendMessageContent(message);
             ret.append(message_content);
	         addNonHTMLText(ad, removeHTML(message_content.trim()));
             addHTMLText(ad, ret.toString());
             ad.has_data = true;
     	     ad.dirty = true;
     	     ad.lastModified = System.currentTimeMillis();
     	     backup(ad);
        }
        catch(Exception e)
        {
            Log.out.warning("[IMPSArchive60] Failed to archive message " + e);
            Log.out.printStackTrace(e);
        }
    }
 
    /**
     * Records a room event under the class lock. It creates the record as type 2 if missing,
     * appends a tagged line such as "<span>time</span>%{0}Name{0}has_joined_the_room%", grows the
     * title with new participant names, and keeps the per-user ACL maps for chat rooms.
     */
    private void writeConferenceEvent(String conferenceAddress, int type, String uid)
    {
     synchronized (IMPSArchive60.class)
     {
    	ArchiveData60 ad = getArchiveData(conferenceAddress, CLOSE, true);
        Date date = new Date();
        try
        {
           StringBuffer ret = new StringBuffer();
    	   if(uid != null)
    	   {
	           ret.append("<span class=eventTimestamp>"); 
               ret.append(_dateFormat.format(date));
	           ret.append("</span>");
               ret.append("%{0}");
               ret.append(addEscapeChar(getDisplayName(uid)));
	           addNonHTMLText(ad, getDisplayName(uid));
               ret.append("{0}");
    	   } 
    	   switch (type) 
    	   {
           	   		case JOIN:
           	   			ret.append("has_joined_the_room%");
                        // has_data is cleared while the room has fewer than two participants, so a
                        // room used by one person does not trigger writeMessage's rotation; the
                        // second joiner sees count 1, clears it, and raises it to 2.
                        if(ad.numParticipants < 2)
                            ad.has_data = false;
           	   			ad.numParticipants++;
           	   			break;
           	   		case LEFT:
           	   			ret.append("has_left_the_room%");
                        ad.numParticipants--;
           		        if(ad.numParticipants < 2)
           		        	ad.has_data = false;
                        // With conference archiving off, an emptied conference record is dropped
                        // at once.
                        if(!ARCHIVE_CONFERENCE && ad.TYPE == 2 && ad.numParticipants == 0)
                        {
                            htArchiveData.remove(conferenceAddress);
                            return;
                        }
         	   			break;
           	   		case OPEN:
           	   			ret.append("has_opened_the_room%");
           	   			if(ad != null)
           	   			{
           	   				ad.TYPE = 1;
           	   				ad.category = CHAT_CATEGORYNAME;
           	   			}
           	   			break;
           	   		case CLOSE:
           	   			ret.append("has_closed_the_room%");
                        // With chat archiving off, the record is dropped on close whatever its
                        // type.
                        if(!ARCHIVE_CHAT)
                        {
                            htArchiveData.remove(conferenceAddress);
                            return;
                        }
           		       	break;
           	   		case MESSAGE:
           	   			break;
           	   		case LOGIN:
           	   			ret.append("has_logged_in%");
           	   			break;
           	   		case LOGOUT:
           	   			ret.append("has_logged_out%");
           	   			break;
           	   		default:
           	   			ret.append("unknown%");
           	   			break;
           	}
    	  if(ad != null)
          {
              // Disabled kinds stop here after the counters above have been updated, so
              // participant counts stay right.
              if(!ARCHIVE_CHAT && ad.TYPE == 1)
                  return;
              if(!ARCHIVE_CONFERENCE && ad.TYPE == 2)
                  return;
              String displayName = getDisplayName(uid);
              // Each new participant name is added once. The first name starts the title with the
              // bracketed date, and later ones are joined by ", ".
              if(ad.title.toString().indexOf(displayName) < 0)
              {
                   if(ad.title.length() > 0)
                   {
          	          ad.title.append(NAME_SEPARATOR);
          	          ad.title.append(displayName);
                   } 
          	       else
          	       {                
          		          ad.title = new StringBuffer(_dayFormat.format(date));
                          ad.title.append(" ");
                          ad.title.append(displayName);
          	       }
              }
              ad.full_text.append(ret.toString());
              ad.full_text.append("<br>");
              ad.dirty = true;
              // The room's context under PROVIDER_KEY maps each uid to its own map of RD id to
              // that RD's readacl list.
              if(!ADMIN_ONLY)
              {
                  Map userACL;
          	      if(type == JOIN && ad.TYPE == 1)
          	      {
                      // A join into a chat that already has data starts a new RD before the joiner
                      // is added.
                      if((ad.has_data))
                      {
                    	  Log.out.info("[IMPSArchive60] " + uid + " joining existing conference "+ conferenceAddress);
                    	  ad = createNextRD(ad,conferenceAddress);
                    	  setReadacl(conferenceAddress,ad);
                          userACL = updateUserACL(ad);
                      }
                      else
                      {
                          Log.out.info("[IMPSArchive60] " + uid + " joining blank conference "+ conferenceAddress);
                          userACL = (Map)NMS.getDestinationContext(conferenceAddress,PROVIDER_KEY);
                          if(userACL == null)
                          {
                        	  Log.out.info("[IMPSArchive60] No hashtable found for conference" + conferenceAddress);
                              userACL = new Hashtable();
                              NMS.setDestinationContext(conferenceAddress, PROVIDER_KEY, userACL);                       
                          }
                          if(!(ad.readacl.contains(getDN(uid))))
                              ad.readacl.add(getDN(uid));
                      }  
                      // Each join replaces the user's map with one entry. It holds a reference to
                      // the record's readacl list, not a copy, so later additions to the list show
                      // through it.
                      Map rdAcl = new Hashtable();
                      rdAcl.put(ad.id,ad.readacl);
                      userACL.put(uid,rdAcl);
          	 	  }		
          		  // On leaving a chat, pending content is posted first. If the user's DN is in the
          		  // room ACL, the RDs stay readable, and renew_access is set when the map holds
          		  // more than two users. Otherwise the user is taken off every RD in their map.
          		  if(type == LEFT && ad.TYPE == 1)							
          	 	  {
          	   		  submitRD();
          	   		  userACL = (Map)NMS.getDestinationContext(conferenceAddress,PROVIDER_KEY);
          	   		  Log.out.info("[IMPSArchive60] RD's for user " + getDisplayName(uid) + " is " + userACL.get(uid));
          	   		  boolean doArchive = false;
          	   		  AccessControlList acl = null;
                      acl = NMS.getAccessControlList(conferenceAddress);
                      if(acl!= null)
                      {
                          AccessControlItem aci;
                          for(Enumeration e = acl.getAccessControlItems(); e.hasMoreElements();)
                          {
                        	  aci = (AccessControlItem) e.nextElement();
                              if(aci.subjectDistinguishedName.equals(getDN(uid)))
                              {
                            	  doArchive = true;
                            	  break;
                              }
                          }
                      }   
                      if(doArchive)
                      {
                    	  Log.out.info("[IMPSArchive60] Archiving for user " + uid + " is enabled");
                          if(userACL.size() > 2) 
                              ad.renew_access = true;
                      }
                      else
                      {   
                          Log.out.info("[IMPSArchive60] Archiving for user " + uid + " is disabled");
          	          removeacl((Hashtable)userACL.get(uid),getDN(uid));
                      }
                      userACL.remove(uid);
          		  }
              }
              // A closed room's record leaves the table after the next successful submitRD.
              if(type == CLOSE)
                  ad.remove = true;
              backup(ad);
    	   }
        }
        catch(Exception e)
        {
            Log.out.warning("[IMPSArchive60] Failed to archive conference event " + e);
            Log.out.printStackTrace(e);
        }
     }
     }

     /**
      * Requires a record for the address already in the table, created by an earlier setup or join
      * event; this method never creates one.
      */
     public void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message)
     {
      ArchiveData60 ad = (ArchiveData60)htArchiveData.get(conferenceAddress);
      if(ad.TYPE == 1 && !ARCHIVE_CHAT)
          return; 
      if(ad.TYPE == 2 && !ARCHIVE_CONFERENCE)
          return;
      synchronized (IMPSArchive60.class)
      {
          writeMessage(message,(ArchiveData60)htArchiveData.get(conferenceAddress));
      }
     }

     public void onSetup(String conferenceAddress, String uid)
     {
    	 writeConferenceEvent(conferenceAddress, OPEN, uid);
     }
     /**
      * readConfig must complete before the timer starts, because it sets the intervals and servlet
      * URL.
      */
     public void open() throws Exception
     {
     	readConfig();
     	Timer60 t = new Timer60();
     	t.start();
     }
     
     public void onLogin(String uid)
     {
     }

     public void onJoin(String conferenceAddress, String uid)
     {
         writeConferenceEvent(conferenceAddress, JOIN, uid);
     }

     public void onMessage(ReadOnlyMessage message)
     { 
    	 if(!ARCHIVE_ALERT)
    		 return;
        // Each alert is keyed by its message id, so every message gets its own record of type 0.
        ArchiveData60 ad = getArchiveData(message.getMessageId(), 0);
        submitMessage(message,ad);
     }

   public void onMessage(List accessList, ReadOnlyMessage message)
     { 
      if(!ARCHIVE_ALERT)
    	 return;
      ArchiveData60 ad = getArchiveData(message.getMessageId(), 0);
      submitMessage(message,ad, accessList);
     }

     public void onLogout(String uid)
     {
     }

     public void close()
     {
     }

     public void onClose(String conferenceAddress, String uid)
     {
    	 writeConferenceEvent(conferenceAddress, CLOSE, uid);
     }

     public void onLeave(String conferenceAddress, String uid)
     {
       writeConferenceEvent(conferenceAddress, LEFT, uid);
     }
     
     public void onInvite(String conferenceAddress, ReadOnlyMessage message) 
     {
     }

     public void onNewsMessage(String addr, ReadOnlyMessage message)
     {
      if(!ARCHIVE_NEWS)
    	 return;
      // The destination address is not used; the record is keyed by message id with type 4.
      ArchiveData60 ad = getArchiveData(message.getMessageId(), 4);
      submitMessage(message,ad);
     }

     public void onSubscribe(String addr, String uid)
     {
     }

     public void onUnsubscribe(String addr, String uid)
     {
     }
     
     public void newPoll(String originator, Poll pollData)
     {
      if(!ARCHIVE_POLL)
    	 return;
	  // With no admin ReadACL configured, a poll with access "none" is not archived.
	  if(ADMIN.length()<1 && pollData.getAccess().equals("none"))
         return;
      ArchiveData60 ad = getArchiveData(pollData.getPollID(), 3, false);
      Log.out.debug("[IMPSArchive60] new poll: id=" + pollData.getPollID()
            + " question=" + pollData.getQuestion());
      // A repeated announcement of a poll already in the table is ignored.
      if(ad != null)
          return;

      ad = getArchiveData(pollData.getPollID(),3,true);
      Date date = new java.util.Date();
      StringBuffer ret = new StringBuffer("");
      ret.append("%poll_question%");
      ret.append("<br>");
      ret.append(HtmlUtility.escape(addEscapeChar(pollData.getQuestion())));
      addNonHTMLText(ad,pollData.getQuestion());
      ad.title = new StringBuffer(_dayFormat.format(date));
      ad.title.append(" ");
      ad.title.append(new StringBuffer().append(pollData.getQuestion()).append(" [").append(getDisplayName(originator)).append("]").toString());
      addNonHTMLText(ad,getDisplayName(originator));
      ret.append("<br>");
      ret.append("%{0}");
      ret.append(TIMESTAMP);
      ret.append(date.getTime());
      ret.append("{0}date%");

      ret.append("<br>");
      ret.append("%poll_answers%");
      // Each answer becomes a tag such as "%{0}1{0}{1}No{1}answer%", its index followed by the
      // escaped answer text.
      for(int i = 0; i < pollData.countAnswers(); i++)
      {
          ret.append("<br>");
          ret.append("%{0}");		
          ret.append(i);
          ret.append("{0}");
          ret.append("{1}");
          ret.append(HtmlUtility.escape(addEscapeChar(pollData.getAnswer(i))));
          addNonHTMLText(ad,pollData.getAnswer(i));
          ret.append("{1}answer%");
      }
      addHTMLText(ad, ret.toString());
      ad.access = pollData.getAccess();
      // Non-public polls are readable by their creator; public ones get only the admin entries.
      if(!ADMIN_ONLY && !ad.access.equals("public"))
          ad.readacl.add(getDN(originator));
      // The poll is not marked remove, so it stays in the table after posting to collect answers
      // until submitRD's MAX_WAIT_TIME cleanup.
      ad.dirty = true;
      backup(ad);
     }

     /**
      * Appends a "<p>%{0}Name{0}replied%answer</p>" entry to a poll. If the poll is not in the
      * table, its stored document is first fetched from the servlet with op=get and its fields
      * restored. The poll is then marked remove, so it is posted once and dropped again.
      */
     public void pollAnswer(String originator, String pollId, String answer)
     {
      if(!ARCHIVE_POLL)
    	  return;
      StringBuffer ret = new StringBuffer("");
      ret.append("<p>");
      ret.append("%{0}");
      ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(originator))));
      ret.append("{0}");
      ret.append("replied%");
      ret.append(HtmlUtility.escape(addEscapeChar(answer)));
      ret.append("</p>");
      Log.out.info("[IMPSArchive60] Received poll answer from" + getDisplayName(originator) + " answer = " + answer);		  
      boolean submit_now = false;
      ArchiveData60 ad = getArchiveData(pollId, 3, false);
      if(ad == null)
      {
    	 Log.out.info("[IMPSArchive60] Getting the Poll data from database."); 
	 	 // The record is stored before the fetch, so if the fetch fails the answer still goes into
	 	 // a record with empty title and text.
	 	 ad = new ArchiveData60(pollId, 3);
	 	 htArchiveData.put(pollId, ad);
	 	 try
	 	 {
	 	   URL url = new URL(SUBMIT_SERVLET_URL);
           URLConnection connection = url.openConnection();
           connection.setDoOutput(true);
           PrintStream outStream = new PrintStream(connection.getOutputStream());
           String dataString = "data=" + URLEncoder.encode(ad.id);
           outStream.println("op=" + GET +  "&" + dataString);
           outStream.println("");
           outStream.close();
    	   SOIFInputStream inStream = new SOIFInputStream(connection.getInputStream());
    	   SOIF soif = inStream.readSOIF();
    	   ad.full_text = new StringBuffer(soif.getValue(FULLTEXT));
    	   ad.description = new StringBuffer(soif.getValue(DESCRIPTION));
    	   ad.title = new StringBuffer(soif.getValue(TITLE));
    	   ad.category = soif.getValue(CLASSIFICATION);
    	   String value;
    	   int i = 0;
    	   // ReadACL values are read by index from 0 until the first missing one.
    	   for(;(value = soif.getValue(READACL,i++)) != null;)
               ad.readacl.add(value);
    	   submit_now = true;
	    } 
	    catch(Exception e)
	    {
           Log.out.warning("[IMPSArchive60] Error parsing portal server search response: " + e.toString());
            Log.out.printStackTrace(e);
	    }
       }
      if(ad == null)
    	  return;
      synchronized (IMPSArchive60.class)
      {
      addHTMLText(ad, ret.toString());
      addNonHTMLText(ad, getDisplayName(originator));
      addNonHTMLText(ad, answer);
      backup(ad);
      if(submit_now)
    	  ad.remove = true;

      ad.dirty = true;
      }
     }

     /**
      * Returns the text before the first "replied%" tag whose next character is not %, cut at that
      * tag's opening %. For "<p>%{0}Name{0}replied%yes</p>" it returns "<p>". An input with no
      * such tag is returned whole.
      */
     private String retrivePoll(String str)
     {
        int endTag = 0;
	    int startTag = 0;
        do
        {
	      endTag = str.indexOf("replied%",endTag + 1);
	      if(endTag == -1)
	         return str;
	    } while(str.charAt(endTag + 8) == '%');
		   
		String substr = str.substring(0,endTag); 
		while(true)
  	    {
		  // A % preceded by another % is an escaped literal, so the search moves further left past
		  // the pair.
		  startTag = substr.lastIndexOf('%');
  	      if(substr.charAt(startTag - 1) != '%')
  		  return str.substring(0,startTag);
	    	  substr = substr.substring(0,startTag - 1);
  	    }
     }

    private void addHTMLText(ArchiveData60 ad, String text)
    {
        ad.full_text.append(text);
        Log.out.debug("[IMPSArchive60] Archived HTML text: " + text);
    }

    /**
     * Text already present anywhere in the description is skipped, as a substring test; "an" is
     * skipped once "plan " is there, and an empty string always is. New text is stored trimmed and
     * followed by one space.
     */
    private void addNonHTMLText(ArchiveData60 ad, String text)
    {
        if(ad.description.toString().indexOf(text) >= 0)
            return;
    	ad.description.append(text.trim());
    	ad.description.append(" ");
        Log.out.debug("[IMPSArchive60] Archived Non HTML text: " + text);
    }

    /**
     * Only the first message part is used, with % doubled and CRLF turned into LF; a message with
     * no parts gives "".
     */
    private String appendMessageContent(ReadOnlyMessage message) throws CollaborationException
    {
        StringBuffer ret = new StringBuffer();
        ReadOnlyMessagePart parts[] = message.getReadOnlyParts();
        if(parts.length > 0)
        { 
            String text = addEscapeChar(parts[0].getContent());
            text = StringUtility.substitute(text, "\r\n","\n");
            ret.append(text);
        } 
        return ret.toString();
    }

    /**
     * Starts a follow-on document for the same address and type, linking the old and new records
     * through their next and back URLs. The title buffer object is shared by both records.
     */
    private ArchiveData60 createNextRD(ArchiveData60 ad,String key)
    {
	    ArchiveData60 newad = new ArchiveData60(ad.address,ad.TYPE);
	    ad.next = newad.URL;
        newad.back = ad.URL;
	    newad.title = ad.title;
	    ad.dirty = true;
	    ad.remove = true;
        // The old record is posted while it is still in the table under key, which lets submitRD
        // drop it on success; the new record replaces it only afterwards.
        submitRD();
        htArchiveData.put(key,newad);
	    Log.out.debug("[IMPSArchive60] created next RD: " + newad.URL);
        return newad;
    }
    
    /**
     * Builds the document SOIF under the record's URL, with keywords set to the record's keywords,
     * ", " and the title.
     */
    private static SOIF toSOIF(ArchiveData60 ad)
    {
        SOIF soif = new SOIF("DOCUMENT", ad.URL);
        soif.insert(TITLE, ad.title.toString());
        soif.insert(DESCRIPTION, ad.description.toString());
        soif.insert(FULLTEXT, ad.full_text.toString());
        String strKeyword = ad.keywords + NAME_SEPARATOR + ad.title.toString();
        soif.insert(KEYWORDS, strKeyword);
        // ReadACL is written for every non-conference record, and for conferences only when
        // ADMIN_ONLY is set or readacl is non-empty. Entries of ADMIN separated by ";" take the
        // first indexes and readacl follows. E.g. "cn=a;cn=b" with readacl [d1] gives indexes 0, 1
        // and 2.
        if(ad.TYPE != 2 || ADMIN_ONLY || !ad.readacl.isEmpty())
        {
            StringTokenizer st = new StringTokenizer(ADMIN, ";");
            int count = 0;
            while(st.hasMoreTokens())
            {
                String stracl = st.nextToken();
                soif.insert(READACL, stracl, count);
                count++;
            }
            if(!ADMIN_ONLY && (!ad.readacl.isEmpty()))
            {
              for(int i = 0; i < ad.readacl.size(); i++)
              {
                String stracl = (String)ad.readacl.get(i);
                soif.insert(READACL, stracl, i + count);
              }
            }
        }
        // A null category becomes "", which adds no Classification attribute.
        if(ad.category == null)
            ad.category = "";
        if(!ad.category.equals(""))
        {
            String str = expandMacro(ad.category);
            soif.insert(CLASSIFICATION, str);
        }
        return soif;
    }

    /**
     * Appends a record's current SOIF to the backup file unless no file is set or the record's
     * kind is disabled. Types 0 to 4 are alert, chat, conference, poll and news, and 5 is checked
     * against the poll flag. Failures are logged only.
     */
    private static void backup(ArchiveData60 ad)
    { 
      if(BACKUP_FILE == null)
           return;
    	switch(ad.TYPE)  
 	   	{  
 	   		case 0:
 	   			if(!ARCHIVE_ALERT)
 	   				return;
 	   			break;
  	   		case 1:
  	   			if(!ARCHIVE_CHAT)
  	   				return;
  	   			break;
  	   		case 2:
  	   			if(!ARCHIVE_CONFERENCE)
  	   				return;
  	   			break;
  	   		case 3:
  	   			if(!ARCHIVE_POLL)
  	   				return;
  	   			break;
  	   		case 4: 
  	   			if(!ARCHIVE_NEWS)
  	   				return;
  	   			break;
  	   		case 5:
  	   			if(!ARCHIVE_POLL)
  	   			    return;
  	   			break;
 	   		default:
 	   			break;
 	   	}
        try
        {
            SOIF soif = toSOIF(ad);
            backup(soif);
        } 
        catch (Exception e)
        {
            Log.out.printStackTrace(e);
        }
    }

    private static void backup(SOIF soif)
    {
        if(BACKUP_FILE == null)
            return;
        // The lock keeps appends apart from submitRD's copy-and-delete of the same file.
        synchronized (lock)
      	{
          try
          {
            FileUtility.writeByte(BACKUP_FILE,soif.toByteArray(),true); 
          }
          catch(java.io.IOException e)
          {
            Log.out.printStackTrace(e);
          }
      	}
    }

    /**
     * Merges for a resend: the temporary copy gains whatever was appended to the backup since the
     * batch began, then that merged content overwrites the backup. The backup then holds the
     * unsent batch followed by newer records.
     */
    public static void restoreBackup()
    {
      synchronized (lock)
      {
        byte [] b = FileUtility.readByte(BACKUP_FILE);
        if(b != null) 
           FileUtility.writeByte(BACKUP_FILE_TMP,b,true);
        b = FileUtility.readByte(BACKUP_FILE_TMP);
        if(b != null)
           FileUtility.writeByte(BACKUP_FILE,b,false);
      }
    }

    /**
     * For each RD in the user's map, removes the user's DN from its ACL list, which is the same
     * list object that records in the table use. It then asks the servlet to drop the DN from
     * those RDs, or to delete RDs left with no reader.
     */
    private void removeacl(Hashtable list, String user)
    {
       StringBuffer deleteData = new StringBuffer();
       StringBuffer removeaclData = new StringBuffer();
       for(Enumeration e = list.keys(); e.hasMoreElements();)
       {
    	 String id = (String)e.nextElement();   	
    	 LinkedList acl = (LinkedList)list.get(id);
    	 Log.out.debug("[IMPSArchive60] RD = " + id);
    	 if(acl.remove(user))
    	 {
    	 	Log.out.debug("[IMPSArchive60] Removed user " + user + " from the acl list of " + id );
    	 	// With no admin entries, an RD whose list is now empty is queued for deletion as
    	 	// "@DOCUMENT { <link>&scope=<id>\n}\n" instead of an ACL removal.
    	 	if(ADMIN.equals("") && acl.size() == 0)
    		{
    		   Log.out.debug("[IMPSArchive60] ReadACL size is 0");
    		   deleteData.append("@DOCUMENT { ");
    		   deleteData.append(SEARCH_SERVLET);
    		   deleteData.append("&scope=");
    		   deleteData.append(id);
    		   deleteData.append("\n}\n");
    		   continue;
    		}
    		else
    			if(removeaclData.length() > 0)
    			{
                   removeaclData.append(" or "); 
    			}
    		// Ids are joined with " or ", e.g. "r1 or r2", and sent in one removeacl request
    		// together with the user's DN.
    		removeaclData.append(id);
    		Log.out.debug("[IMPSArchive60] Added " + id + " to the removeacl list");
    	 }
       }
      
       if(removeaclData.length() > 0)
       {
    	  Log.out.debug("[IMPSArchive60] Calling servlet with removeacl command" + removeaclData.toString());
          callServlet(null,removeaclData.toString(),REMOVE_ACL, user);
       }
       
       if(deleteData.length() > 0)
       {
         Log.out.debug("[IMPSArchive60] Calling servlet with delete command" + deleteData.toString());
         callServlet(null,deleteData.toString(),DELETE,null);
       }
    }

    /**
     * Adds the current RD's id and readacl list to every user's map for the room, creating and
     * registering an empty map when the room has none; it returns the map either way.
     */
    private Map updateUserACL(ArchiveData60 ad)
    {
        Map userACLMap = (Map)NMS.getDestinationContext(ad.address, PROVIDER_KEY);
       	if(userACLMap != null)
        {
	        for(Iterator iter = userACLMap.entrySet().iterator(); 
                iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)iter.next(); 
                Map newval = (Map)entry.getValue(); 
            	newval.put(ad.id,ad.readacl);
            	entry.setValue(newval);
            }
            return userACLMap;
        }
        Log.out.info("[IMPSArchive60] No hashtable found for conference" + ad.address);
        userACLMap = new Hashtable();
        NMS.setDestinationContext(ad.address, PROVIDER_KEY, userACLMap);
        return userACLMap;
    }
    
    /**
     * Writes the three values, each between its own start and end marker lines, to psTest.
     */
    private static void printTestData(String data,String op,String user)
    {
        psTest.println("---START OP---");
        psTest.println(data);
        psTest.println("---END OP---");
        
        psTest.println("---START USER---");
        psTest.println(op);
        psTest.println("---END USER---");
        
        psTest.println("---START DATA---");
        psTest.println(user);
        psTest.println("---END DATA---");
    }
}
