/*
 * Declares an empty class with no fields or methods.
 */
package com.calnemex.amoureuxv2;

public class PhotoIntent
{
}
