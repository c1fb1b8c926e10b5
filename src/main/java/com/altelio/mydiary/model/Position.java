package com.altelio.mydiary.model;

/**
 * Plain pair of bounds, both starting at zero.
 */
public class Position
{
    public int minValue = 0;
    public int maxValue = 0;
}
