/*
 * Appends text lines to one CSV file per day, named dir/prefix_year_month_day.csv, and switches to
 * a new file on the first log call after the day or year changes. init creates the directory,
 * records the current day and opens the file, and log refuses to write until it has run. log,
 * delete and destroy are synchronized on the logger and share the open RandomAccessFile. destroy
 * closes that file and clears the init flag. delete closes the file, removes older files that
 * match the naming scheme and then runs init again.
 */
package com.renmeno.eam;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FileLogger
{
    /**
     * Each logger has its own calendar. openFile() reads the month and day left in it by the
     * preceding init or newFile call.
     */
    private Calendar calendar = new GregorianCalendar();

    /**
     * Null before init, after destroy, or after a failed open; newFile treats null as a reason to
     * reopen.
     */
    private RandomAccessFile w;
    private String prefix;
    private String dir;
    /**
     * Day of year and year of the open file; both are compared because day-of-year numbers repeat
     * every year.
     */
    private int today;
    private int year;
    private boolean init;

    public void init(String dir,String fileprefix) throws IOException
    {
        File _dir=new File(dir);
        if(_dir.exists()==false)
        {
            if(_dir.mkdirs()==false)
                throw new IOException(Common.format(1200047,new Object[]{dir}));
        }
        init=true;
        this.prefix=fileprefix;
        this.dir=dir;

        calendar.setTimeInMillis(Common.getTime());
        today=calendar.get(Calendar.DAY_OF_YEAR);
        year=calendar.get(Calendar.YEAR);
        openFile();
    }

    /**
     * Builds the same name as openFile from its own calendar, so no instance is needed; the month
     * gets +1 because Calendar months start at zero, and no field is zero-padded.
     */
    public static String format(String dir, String prefix, long date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date);
        return new StringBuffer()
            .append(dir)
            .append(File.separator)
            .append(prefix)
            .append("_")
            .append(calendar.get(Calendar.YEAR))
            .append("_")
            .append(calendar.get(Calendar.MONTH)+1)
            .append("_")
            .append(calendar.get(Calendar.DAY_OF_MONTH))
            .append(".csv")
            .toString();
    }

    /**
     * Closes the writer before deleting, so today's open file is not held, then reopens it.
     * Synchronized, like log and destroy, so that no line is written between the two.
     */
    public synchronized void delete(int days) {
        File root = new File(dir);
        if (!root.exists() || !root.canRead()) return;
        destroy();
        // 24L forces long arithmetic: 30 days gives 2,592,000,000 ms, which exceeds the int
        // maximum of 2,147,483,647.
        final _FileFilter ff = new _FileFilter(prefix, Common.getTime() - days * 24L * 60 * 60 * 1000);
        File[] fs = root.listFiles(ff);
        for (int i = 0; i < fs.length; i++) fs[i].delete();
        try {
            // If reopening fails, the error is only printed and w stays null; the next log call
            // then tries to open the file again.
            init(dir, prefix);
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("[TMAXEAM]").append(Common.format(1000000, new Object[]{Common.toString(ex)})).toString());
        }
    }

    static class _FileFilter implements FileFilter {
        SimpleDateFormat sdf;
        long _before;
        _FileFilter(String prefix, long before) {
            // The prefix is quoted so that its letters are not read as date pattern letters.
            sdf = new SimpleDateFormat(new StringBuffer().append("'").append(prefix).append("'_yyyy_MM_dd'.csv'").toString());
            // day boundary shifted back by nine hours
            _before = before / 86400000 * 86400000 - 9 * 3600 * 1000;
        }
        /**
         * Returns true, meaning delete, only for names that parse with the pattern and whose date
         * falls before the cutoff; unparseable names are kept.
         */
        public boolean accept(File f) {
            String n = f.getName();
            try {
                Date d = sdf.parse(n);
                long t = d.getTime();
                if (t >= _before) return false;
                return true;
            } catch (ParseException ex) {
                return false;
            }
        }
    }

    public synchronized void destroy()
    {
        if(w!=null)
        {
            try{w.close();}catch(IOException ex){}
            w=null;
        }
        // With the flag cleared, log drops every message until init runs again.
        init=false;
    }

    private void openFile() throws IOException
    {
        if(w!=null)
        {
            w.close();
        }
        // The year comes from the field, and the month and day from the calendar last set by init
        // or newFile.
        String name=dir+File.separator+prefix+"_"+year
            +"_"
            +(calendar.get(Calendar.MONTH)+1)
            +"_"
            +calendar.get(Calendar.DAY_OF_MONTH)+".csv";
        File f=new File(name);
        // Mode "rw" creates a missing file; the seek below moves to its end so that writes append
        // instead of overwriting existing lines.
        w=new RandomAccessFile(name,"rw");

        if(f.exists()==true)
        {
            w.seek(f.length());
        }
    }

    private boolean newFile()
    {
        calendar.setTimeInMillis(Common.getTime());
        int _today=calendar.get(Calendar.DAY_OF_YEAR);
        int _year=calendar.get(Calendar.YEAR);
        if(w==null || _today!=today || _year!=year)
        {
            today=_today;
            year=_year;
            return true;
        }
        return false;
    }

    public synchronized void log(final String msg)
    {
        if(init==false)
        {
            new Exception(Common.format(1200048,null)).printStackTrace();
            return;
        }

        try
        {
            if(newFile()==true)
            {
                openFile();
            }
            // getBytes uses the platform default charset, and each message ends with a single
            // '\n'.
            w.write(msg.getBytes());
            w.write('\n');
        }
        catch(IOException ex)
        {
            // I/O errors are printed, not thrown, and that message is lost.
            System.out.println(new StringBuffer().append("[TMAXEAM]").append(Common.format(1000000, new Object[]{Common.toString(ex)})).toString());
        }
    }
}
