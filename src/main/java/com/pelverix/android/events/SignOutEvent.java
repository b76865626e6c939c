package com.pelverix.android.events;

/**
 * Posted when the user signs out; holders of user data drop it.
 */
public final class SignOutEvent
{
}
