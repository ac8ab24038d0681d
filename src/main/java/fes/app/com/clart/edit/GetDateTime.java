/*
 * Formats the current moment as text: a date, an underscore-joined date and time stamp, or epoch
 * milliseconds. Each method reads the clock itself, so nothing is shared between calls.
 */
package fes.app.com.clart.edit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GetDateTime {

    public static void main(String[] args) {
    }


    /**
     * The month appears as the default locale's short name, so the output varies with device
     * language.
     */
    public String date() {
        Calendar calendarobj = Calendar.getInstance();
        Date datenow = calendarobj.getTime();
        SimpleDateFormat databaseFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return databaseFormat.format(datenow);
    }



    public String datetime() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = new Date();
        System.out.println("system print"+dateFormat.format(date));
        //Get Current date in simple format
        Calendar calendarobj = Calendar.getInstance();
        Date datenow = calendarobj.getTime();
        System.out.println("Current time => "+datenow);
        // Dots and the underscore keep the stamp free of spaces and colons; 14:05:09 becomes
        // 14.05.09 on a 24-hour clock.
        SimpleDateFormat databaseFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat time = new SimpleDateFormat("HH.mm.ss");
        return (databaseFormat.format(datenow)+"_"+time.format(datenow));
    }

    // Returns the current time as epoch milliseconds
    public String time() {
        Calendar calendarobj = Calendar.getInstance();
        Date datenow = calendarobj.getTime();

        return(String.valueOf(datenow.getTime()));
    }
}
