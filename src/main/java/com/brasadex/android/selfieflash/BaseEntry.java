/*
 * Empty abstract base class, extended by AppEntry.
 */
package com.brasadex.android.selfieflash;

public abstract class BaseEntry
{
}
