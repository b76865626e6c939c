package com.pelverix.android.common;

import java.util.ArrayList;

/**
 * The callbacks waiting for one pending operation.
 */
public final class CallbackList<T> extends ArrayList<T>
{
}
