package fendato.sree.soap.schedule;

import java.util.Date;

/**
 * One time condition of a scheduled task. No setter checks ranges, so any int is stored as given.
 * dayOfWeek, weekOfMonth, weekOfYear, hour, minute and second start at -1. dayOfMonth starts at 0.
 * Date and type start as null.
 */
public class TimeConditionStruct {
    
    /**
     * Setter for property date.
     * @param date New value of property date.
     */
    public void setDate(Date date) {
        this.date = date;
    }
    
    /**
     * Getter for property date.
     * @return Value of property date.
     */
    public Date getDate() {
        return date;
    }
    
    /**
     * Setter for property dayOfMonth.
     * @param dayOfMonth New value of property dayOfMonth.
     */
    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }
    
    /**
     * Getter for property dayOfMonth.
     * @return Value of property dayOfMonth.
     */
    public int getDayOfMonth() {
        return dayOfMonth;
    }
    
    /**
     * Setter for property dayOfWeek.
     * @param dayOfWeek New value of property dayOfWeek.
     */
    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }
    
    /**
     * Getter for property dayOfWeek.
     * @return Value of property dayOfWeek.
     */
    public int getDayOfWeek() {
        return dayOfWeek;
    }
    
    /**
     * Setter for property weekOfMonth.
     * @param weekOfMonth New value of property weekOfMonth.
     */
    public void setWeekOfMonth(int weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }
    
    /**
     * Getter for property weekOfMonth.
     * @return Value of property weekOfMonth.
     */
    public int getWeekOfMonth() {
        return weekOfMonth;
    }
    
    /**
     * Setter for property weekOfYear.
     * @param weekOfYear New value of property weekOfYear.
     */
    public void setWeekOfYear(int weekOfYear) {
        this.weekOfYear = weekOfYear;
    }
    
    /**
     * Getter for property weekOfYear.
     * @return Value of property weekOfYear.
     */
    public int getWeekOfYear() {
        return weekOfYear;
    }
    
    /**
     * Setter for property hour.
     * @param hour New value of property hour.
     */
    public void setHour(int hour) {
        this.hour = hour;
    }
    
    /**
     * Getter for property hour.
     * @return Value of property hour.
     */
    public int getHour() {
        return hour;
    }
    
    /**
     * Setter for property minute.
     * @param minute New value of property minute.
     */
    public void setMinute(int minute) {
        this.minute = minute;
    }
    
    /**
     * Getter for property minute.
     * @return Value of property minute.
     */
    public int getMinute() {
        return minute;
    }
    
    /**
     * Setter for property second.
     * @param second New value of property second.
     */
    public void setSecond(int second) {
        this.second = second;
    }
    
    /**
     * Getter for property second.
     * @return Value of property second.
     */
    public int getSecond() {
        return second;
    }
    
    /**
     * Setter for property type.
     * @param type New value of property type.
     */
    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * Getter for property type.
     * @return Value of property type.
     */
    public String getType() {
        return type;
    }
    
    private Date date = null;
    /**
     * Starts at 0 rather than -1, because -1 is LAST_DAY_OF_MONTH. A new condition therefore does
     * not read as the last day of the month.
     */
    private int dayOfMonth = 0;
    private int dayOfWeek = -1;
    private int weekOfMonth = -1;
    private int weekOfYear = -1;
    private int hour = -1;
    private int minute = -1;
    private int second = -1;
    private String type;
    
    /**
     * Value -1, the same as the start value of the other int fields. Only dayOfMonth compares
     * against it in a meaningful way.
     */
    public final static int LAST_DAY_OF_MONTH = -1;
}
