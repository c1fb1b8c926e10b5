/*
 * Holds a date, each part -1 until set, plus a selection flag, label and path.
 */
package com.altelio.mydiary.model;

public class DiaryDate
{
    public int year = -1;
    public int month = -1;
    public int day = -1;
    public boolean selected = false;
    public String label = "";
    public String path = "";
}
