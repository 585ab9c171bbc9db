/*
 * Turns incoming text/calendar messages into popup alerts. init stores the messenger application
 * context and registers this instance as the listener for that content type; it must run before
 * any alert is shown, because showAlert uses the stored context. onMessage picks a title from the
 * subject and parses the body as an event or a task, trying the other kind if the first parse
 * fails and using a generic text if both fail. It fills a resource-bundle template by replacing
 * brace tokens and hands the result to showAlert.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerException;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarReminder extends MessengerBeanFactory
                              implements MessengerMessageListener
{
    //////////////////////////
    //  Constant variables  // 
    //////////////////////////

    /**
     * Content type
     */
    private static final String CALENDAR_CONTENT_TYPE = "text/calendar";
    /**
     * Placeholders the bundle templates may contain; each is replaced by the matching field of the
     * parsed component, and description and alarm description become empty strings when absent.
     */
    private static final String DESCRIPTION_TOKEN = "{DESCRIPTION}";
    private static final String LOCATION_TOKEN    = "{LOCATION}";
    private static final String SUMMARY_TOKEN     = "{SUMMARY}";
    private static final String START_TOKEN       = "{DTSTART}";
    private static final String END_TOKEN         = "{DTEND}";
    private static final String DUE_TOKEN         = "{DTDUE}";
    private static final String OWNER_TOKEN       = "{OWNER}";
    private static final String ALARM_DESCRIPTION_TOKEN       = "{ALARM_DESCRIPTION}";
    
    /**
     * Source of every title, text and template below; onMessage also looks it up with the whole
     * subject as key to get a subject-specific title.
     */
    private static SafeResourceBundle resources =
        new SafeResourceBundle("com.meltatra.im.client.swing.calendar.calendar");

    //////////////////////////
    //  member variables    // 
    //////////////////////////

	MessengerAppContext appContext = null;

    /**
     * Fixed sender name for alerts; the static block turns a blank value into null, so onMessage
     * then uses each message's own originator.
     */
    private static String originator = resources.getString("calendar.originator");
    static {
        if (originator != null) {
            originator = originator.trim();
            if (originator.length() == 0) {
                originator = null;
            }
        }
    }
    /**
     * Default titles, used when the bundle has no entry for the subject: the alarm title if
     * ".alarm." occurs after the subject's first character, otherwise the notification title.
     */
    private static String alarmTitle = resources.getString("calendar.alarm");
    private static String notificationTitle =
        resources.getString("calendar.notification");
    /**
     * Generic bodies, used when neither template could be filled from the message.
     */
    private static String alarmText = resources.getString("calendar.alarm.text");
    private static String notificationText =
        resources.getString("calendar.notification.text");
    private static String eventFormat = resources.getString("calendar.format.event");
    private static String todoFormat = resources.getString("calendar.format.todo");

    /**
     * Displays an alert through the messenger application context
     */
    private final void showAlert(String originator, String subject, String content)
    {
        ImManager.debugLog("[calreminder] originator: " + originator);
        ImManager.debugLog("[calreminder] subject   : " + subject);
        ImManager.debugLog("[calreminder] content   : " + content);
        // appContext is only set by init, so this relies on init having run first.
        appContext.displayAlert(originator, subject, content);
    }

    /* MessengerMessageListener */
   
    /**
     * Analyzes the incoming message as a calendar object, then
     * invokes send alert to display a new popup window
     */
   
    public final void onMessage(ReadOnlyMessage message)
    {
        String content = null;
        // Local copy, so a null configured originator is replaced per message without changing the
        // shared static value.
        String originator = CalendarReminder.originator;

        try
        {
            String subject = message.getHeader("subject");
            // The message is read as a part, and its text is the raw calendar data that the
            // formatters parse.
            String calendarText = ((ReadOnlyMessagePart)message).getContent();
            ImManager.debugLog("New Calendar reminder received: \n" + calendarText);
            ImManager.debugLog("[calreminder] subject   : " + subject);
            // parse text
            ImManager.debugLog("[calreminder] parsing:\n" + calendarText);
            // The user setting is checked on each message, so a change applies to the next
            // reminder.
            if (!ConfigStore.isCalendarEnabled(ClientPolicy.getUserSettings())) {
                ImManager.debugLog("Calendar popup is disabled.");
                return;
            }
            if (originator == null) {
                originator = message.getOriginator();
            }
            // E.g. subject "x.alarm.event" with no bundle entry gets alarmTitle and is formatted
            // with the event template first.
            String alert = resources.getString(subject);
            if (alert == null) {
                alert = subject.indexOf(".alarm.") > 0 ? alarmTitle : notificationTitle;
            }
            if (subject.endsWith(".event")) {
                try {
                    content = formatEvent(eventFormat, calendarText);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        content = formatTodo(todoFormat, calendarText);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } else {
                try {
                    content = formatTodo(todoFormat, calendarText);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        content = formatEvent(eventFormat, calendarText);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // Both formatters failed, so a generic text is shown, again chosen by whether the
            // subject names an alarm.
            if (content == null) {
                content = subject.indexOf(".alarm.") > 0 ? alarmText : notificationText;
            }
            showAlert(originator, alert, content);
        }
        catch(Exception e)
        {
            // Any failure, including a null subject, is only printed, and no alert appears for
            // that message.
            e.printStackTrace();
        }
    }

    public final void init()
    {
        try
        {

            ImManager.debugLog( "[calreminder] init" );
            appContext = MessengerAppContext.getAppContext();
            // This registration routes text/calendar messages to onMessage; if it throws, the
            // exception is printed and init returns normally.
            appContext.addMessageListener(CALENDAR_CONTENT_TYPE, this);
        }
        catch( MessengerException me )
        {
            me.printStackTrace();
        }
    }

    private final String substituteTime(String msg, String token, DateTime date)
    {
        // A null time leaves the token unreplaced. Otherwise the date object is switched to the
        // default time zone before its text is inserted, so the caller's DateTime is changed too.
        if (date != null) {
            ((Calendar)date).setTimeZone(TimeZone.getDefault());
            return StringUtility.substitute(msg, token, date.toString());
        }
        return msg;
    }

    private final String unescapeText(String text)
    {
        // Undoes calendar text escaping: a literal backslash-r-backslash-n sequence becomes an
        // HTML line break, and backslash-semicolon and backslash-colon lose their backslash, e.g.
        // "Room 4\; bring notes" becomes "Room 4; bring notes".
        return StringUtility.substitute(
            StringUtility.substitute(
                StringUtility.substitute(text, "\\r\\n", "<br>"),
                "\\;", ";"),
            "\\:", ":");
    }

    private final String formatEvent(String format, String text)
    {
        String eventText = text;
        // When text comes before BEGIN:VEVENT and an END:VEVENT follows it, only that block goes
        // to the VEvent parser; otherwise the whole text does.
        int index = text.indexOf("BEGIN:VEVENT");
        int end = text.indexOf("END:VEVENT");
        if (index > 0 && end > index) {
            eventText = text.substring(index, end + 10);
        }
        VEvent event = new VEvent(eventText);
        String content = StringUtility.substitute(format, LOCATION_TOKEN, event.getLocation());
        content = substituteTime(content, START_TOKEN, ((CalendarComponent)event).getStart());
        content = substituteTime(content, END_TOKEN, event.getEndTime());
        content = StringUtility.substitute(content, SUMMARY_TOKEN, event.getSummary());
        if (event.getDescription() != null) {
            content = StringUtility.substitute(content, DESCRIPTION_TOKEN, unescapeText(event.getDescription()));
        } else {
            content = StringUtility.substitute(content, DESCRIPTION_TOKEN, "");
        }
        // Only the first alarm supplies the alarm description; with no alarms the token is
        // cleared.
        VAlarm[] alarms = event.getAlarmComponents();
        if (alarms != null && alarms.length > 0) {
            content = substituteAlarm(content, alarms[0]);
        } else {
            content = StringUtility.substitute(content, ALARM_DESCRIPTION_TOKEN, "");
        }
        return content;
    }

    private final String substituteAlarm(String text, VAlarm alarm)
    {
        // A missing alarm description clears the token instead of leaving the placeholder visible.
        String description = alarm.getDescription();
        if (description != null) {
            return StringUtility.substitute(text, ALARM_DESCRIPTION_TOKEN, unescapeText(description));
        }
        return StringUtility.substitute(text, ALARM_DESCRIPTION_TOKEN, "");
    }

    private final String formatTodo(String format, String text)
    {
        String todoText = text;
        // Same block extraction as formatEvent, using the VTODO markers.
        int index = text.indexOf("BEGIN:VTODO");
        int end = text.indexOf("END:VTODO");
        if (index > 0 && end > index) {
            todoText = text.substring(index, end + 10);
        }
        VTodo todo = new VTodo(todoText);
        String content = substituteTime(format, DUE_TOKEN, todo.getDueTime());
        content = StringUtility.substitute(content, SUMMARY_TOKEN, todo.getSummary());
        if (todo.getDescription() != null) {
            content = StringUtility.substitute(content, DESCRIPTION_TOKEN, unescapeText(todo.getDescription()));
        } else {
            content = StringUtility.substitute(content, DESCRIPTION_TOKEN, "");
        }
        VAlarm[] alarms = todo.getAlarmComponents();
        if (alarms != null && alarms.length > 0) {
            content = substituteAlarm(content, alarms[0]);
        } else {
            content = StringUtility.substitute(content, ALARM_DESCRIPTION_TOKEN, "");
        }
        return content;
    }
}
