package com.pelverix.android.open;

/**
 * Marks a type that Gson reads and writes, so its names must stay as they are.
 */
public interface NPGsonSerializable
{
}
