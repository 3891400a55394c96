package oracle.dbtools.crest.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * When and by whom an object was created or last changed.
 */
public class ObjectChange {

    /**
     * The zone name is written with the time, so text written in one zone parses to the same
     * instant in another.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss z"; //NOT !10n

    private Date time = new Date();
    /**
     * Every instance starts with the creation time and the operating system user.
     */
    private MDUser user = MDUserFactory.getInstance().getCurrentUser();

    public MDUser getUser() {
        return user;
    }

    public void setUser(MDUser user) {
        // A null user leaves the current one in place.
        if (user != null) {
            this.user = user;
        }
    }

    public Date getTime() {
        return time;
    }

    public void setTimeNow() {
        time = new Date();
    }

    /**
     * The time in the local time zone.
     */
    public String getTimeString() {
        return format(TimeZone.getDefault());
    }

    /**
     * The time in the named time zone, for example "UTC".
     */
    public String getTimeString(String timeZone) {
        return format(TimeZone.getTimeZone(timeZone));
    }

    /**
     * Text that does not parse leaves the time unchanged.
     */
    public void setTimeString(String timeString) {
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made for each call.
            time = new SimpleDateFormat(TIME_FORMAT).parse(timeString);
        } catch (ParseException e) {
            // keep the current time
        }
    }

    private String format(TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        format.setTimeZone(zone);
        return format.format(time);
    }
}
